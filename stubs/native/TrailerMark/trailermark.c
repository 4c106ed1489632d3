/*
 * Stand-in: example watermark library for AlgorithmManager's DllEmbedder / DllDetector (JNI).
 * The embedder copies the cover and appends the trailer line "\nMARKER:<hex of message>\n";
 * the detector finds those lines and returns their messages, latest first. Parameters are kept
 * by name; MARKER (default "TRAILERLIB") is the text that starts a trailer line.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PARAMS 32
#define DEFAULT_MARKER "TRAILERLIB"

typedef struct {
	int count;
	int initialised;
	char *names[MAX_PARAMS];
	char *values[MAX_PARAMS];
} params_t;

static params_t embedder_params;
static params_t detector_params;

static char *dup_string(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;
	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void throw_io(JNIEnv *env, const char *what, const char *path)
{
	char msg[4200];
	jclass cls = (*env)->FindClass(env,
		"de/fraunhofer/sit/watermarking/algorithmmanager/exception/IOOperationException");
	snprintf(msg, sizeof msg, "%s: %s", what, path);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static int find_param(params_t *p, const char *name)
{
	int i;
	for (i = 0; i < p->count; i++)
		if (strcmp(p->names[i], name) == 0)
			return i;
	return -1;
}

static void set_param(JNIEnv *env, params_t *p, jstring name, jstring value)
{
	char *n = dup_string(env, name);
	int i;
	if (n == NULL)
		return;
	i = find_param(p, n);
	if (i < 0) {
		if (p->count == MAX_PARAMS) {
			free(n);
			return;
		}
		i = p->count++;
		p->names[i] = n;
	} else {
		free(n);
		free(p->values[i]);
	}
	p->values[i] = dup_string(env, value);
}

static jstring get_param(JNIEnv *env, params_t *p, jstring name)
{
	char *n = dup_string(env, name);
	int i;
	if (n == NULL)
		return NULL;
	i = find_param(p, n);
	free(n);
	if (i < 0 || p->values[i] == NULL)
		return NULL;
	return (*env)->NewStringUTF(env, p->values[i]);
}

static const char *marker(params_t *p)
{
	int i = find_param(p, "MARKER");
	if (i < 0 || p->values[i] == NULL || p->values[i][0] == '\0')
		return DEFAULT_MARKER;
	return p->values[i];
}

/* "file:/a%20b" or "file:///a%20b" -> "/a b"; anything else is taken as a path. */
static char *uri_to_path(JNIEnv *env, jstring uri)
{
	char *s = dup_string(env, uri);
	char *src, *dst;
	if (s == NULL)
		return NULL;
	src = s;
	if (strncmp(src, "file://", 7) == 0)
		src += 7;
	else if (strncmp(src, "file:", 5) == 0)
		src += 5;
	for (dst = s; *src; dst++) {
		unsigned int c;
		if (src[0] == '%' && sscanf(src + 1, "%2x", &c) == 1) {
			*dst = (char)c;
			src += 3;
		} else {
			*dst = *src++;
		}
	}
	*dst = '\0';
	return s;
}

static char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	char *data;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	fseek(f, 0, SEEK_SET);
	data = malloc(*size + 1);
	if (data != NULL && fread(data, 1, *size, f) != (size_t)*size) {
		free(data);
		data = NULL;
	}
	fclose(f);
	if (data != NULL)
		data[*size] = '\0';
	return data;
}

JNIEXPORT void JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_embedder_implemented_DllEmbedder_embed_1init(
	JNIEnv *env, jobject self)
{
	embedder_params.initialised = 1;
}

JNIEXPORT void JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_embedder_implemented_DllEmbedder_setDllParameter(
	JNIEnv *env, jobject self, jstring name, jstring value)
{
	set_param(env, &embedder_params, name, value);
}

JNIEXPORT jstring JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_embedder_implemented_DllEmbedder_getDllParameter(
	JNIEnv *env, jobject self, jstring name)
{
	return get_param(env, &embedder_params, name);
}

/* embed_dll(String cover, String message, String coverWatermarked, String key) */
JNIEXPORT void JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_embedder_implemented_DllEmbedder_embed_1dll__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
	JNIEnv *env, jobject self, jstring cover, jstring message, jstring marked, jstring key)
{
	char *in, *out, *msg;
	char *data;
	long size, i;
	FILE *f;

	if (!embedder_params.initialised) {
		throw_io(env, "Embedder not initialised", "embed_init");
		return;
	}
	in = uri_to_path(env, cover);
	out = uri_to_path(env, marked);
	msg = dup_string(env, message);
	data = in ? read_file(in, &size) : NULL;
	if (data == NULL) {
		throw_io(env, "Cannot read cover", in ? in : "(null)");
	} else if (out == NULL || (f = fopen(out, "wb")) == NULL) {
		throw_io(env, "Cannot write watermarked cover", out ? out : "(null)");
	} else {
		fwrite(data, 1, size, f);
		fprintf(f, "\n%s:", marker(&embedder_params));
		for (i = 0; msg != NULL && msg[i] != '\0'; i++)
			fprintf(f, "%02x", (unsigned char)msg[i]);
		fputc('\n', f);
		if (fclose(f) != 0)
			throw_io(env, "Cannot write watermarked cover", out);
	}
	free(data);
	free(in);
	free(out);
	free(msg);
}

JNIEXPORT void JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_detector_implemented_DllDetector_detect_1init(
	JNIEnv *env, jobject self)
{
	detector_params.initialised = 1;
}

JNIEXPORT void JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_detector_implemented_DllDetector_setDllParameter(
	JNIEnv *env, jobject self, jstring name, jstring value)
{
	set_param(env, &detector_params, name, value);
}

JNIEXPORT jstring JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_detector_implemented_DllDetector_getDllParameter(
	JNIEnv *env, jobject self, jstring name)
{
	return get_param(env, &detector_params, name);
}

/* Decodes the hex digits at s (up to the line end) into a new string, or NULL if malformed. */
static char *decode_hex(const char *s)
{
	size_t n = strcspn(s, "\n"), i;
	char *out;
	if (n % 2 != 0)
		return NULL;
	out = malloc(n / 2 + 1);
	for (i = 0; i < n / 2; i++) {
		unsigned int c;
		if (sscanf(s + 2 * i, "%2x", &c) != 1) {
			free(out);
			return NULL;
		}
		out[i] = (char)c;
	}
	out[n / 2] = '\0';
	return out;
}

/* WatermarkMessage[] detect_dll(String coverWatermarked, String key) */
JNIEXPORT jobjectArray JNICALL
Java_de_fraunhofer_sit_watermarking_algorithmmanager_detector_implemented_DllDetector_detect_1dll(
	JNIEnv *env, jobject self, jstring coverWatermarked, jstring key)
{
	jclass cls = (*env)->FindClass(env, "de/fraunhofer/sit/watermarking/algorithmmanager/WatermarkMessage");
	jmethodID ctor, parse;
	jobjectArray result;
	char *path, *data, *found[256];
	const char *m;
	char head[300];
	long size;
	int count = 0, i;
	char *p;

	if (cls == NULL)
		return NULL;
	if (!detector_params.initialised) {
		throw_io(env, "Detector not initialised", "detect_init");
		return NULL;
	}
	path = uri_to_path(env, coverWatermarked);
	data = path ? read_file(path, &size) : NULL;
	if (data == NULL) {
		throw_io(env, "Cannot read watermarked cover", path ? path : "(null)");
		free(path);
		return NULL;
	}
	m = marker(&detector_params);
	snprintf(head, sizeof head, "\n%s:", m);
	/* The trailer is text; a NUL in the cover must not end the search early. */
	for (p = data; p < data + size && count < 256; p++) {
		if (*p == '\n' && strncmp(p, head, strlen(head)) == 0) {
			char *msg = decode_hex(p + strlen(head));
			if (msg != NULL)
				found[count++] = msg;
		}
	}
	ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/util/Map;)V");
	parse = (*env)->GetStaticMethodID(env, cls, "parseMetaData", "(Ljava/lang/String;)Ljava/util/Map;");
	result = (*env)->NewObjectArray(env, count, cls, NULL);
	for (i = 0; i < count && result != NULL && !(*env)->ExceptionCheck(env); i++) {
		jstring source = (*env)->NewStringUTF(env, "Source=TrailerMarkLib");
		jstring text = (*env)->NewStringUTF(env, found[count - 1 - i]);
		jobject meta = (*env)->CallStaticObjectMethod(env, cls, parse, source);
		jobject msg = (*env)->NewObject(env, cls, ctor, text, meta);
		(*env)->SetObjectArrayElement(env, result, i, msg);
		(*env)->DeleteLocalRef(env, source);
		(*env)->DeleteLocalRef(env, text);
		(*env)->DeleteLocalRef(env, meta);
		(*env)->DeleteLocalRef(env, msg);
	}
	for (i = 0; i < count; i++)
		free(found[i]);
	free(data);
	free(path);
	return result;
}
