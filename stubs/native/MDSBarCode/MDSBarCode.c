/*
 * Stand-in for the native MDSBarCode library behind com.velmera.barcode.BarCodeDecoder. The
 * decoding itself is handed on to ZXing's Java classes (com.google.zxing, on the class path at
 * run time) through JNI calls.
 *
 * DoDecode(mask, width, height, frame), as DecodeHandler calls it:
 *   mask   - which decoders may answer: 1 = 1D codes (UPC/EAN, Code 39/93/128, ITF, Codabar,
 *            DataBar), 2 = QR code, 4 = Data Matrix; 7 = all, 6 = 2D only;
 *   width, height - frame size in pixels;
 *   frame  - camera frame in NV21; only its luminance plane (the first width * height bytes)
 *            is read.
 * It returns the code text, or null when no code of the allowed kinds is found (or the frame is
 * smaller than width * height bytes). The luminance plane goes to a PlanarYUVLuminanceSource,
 * a HybridBinarizer and a MultiFormatReader limited to the mask's formats.
 *
 * GetType() gives the kind of the last code found: 1 = 1D, 2 = QR code, 3 = Data Matrix
 * (0 before the first code).
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define MASK_1D 1
#define MASK_QR 2
#define MASK_DATAMATRIX 4

static const char *const formats1D[] = {
    "UPC_A", "UPC_E", "EAN_8", "EAN_13", "CODE_39", "CODE_93", "CODE_128", "ITF", "CODABAR",
    "RSS_14", "RSS_EXPANDED"
};

static int lastType = 0;

static jobject staticField(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
    jclass c = (*env)->FindClass(env, cls);
    jfieldID f;
    if (c == NULL) {
        return NULL;
    }
    f = (*env)->GetStaticFieldID(env, c, name, sig);
    if (f == NULL) {
        return NULL;
    }
    return (*env)->GetStaticObjectField(env, c, f);
}

static jobject newObject(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m;
    jobject o;
    va_list args;
    if (c == NULL) {
        return NULL;
    }
    m = (*env)->GetMethodID(env, c, "<init>", sig);
    if (m == NULL) {
        return NULL;
    }
    va_start(args, sig);
    o = (*env)->NewObjectV(env, c, m, args);
    va_end(args);
    return o;
}

static int addFormat(JNIEnv *env, jobject list, jmethodID add, const char *name)
{
    jobject format = staticField(env, "com/google/zxing/BarcodeFormat", name,
                                 "Lcom/google/zxing/BarcodeFormat;");
    if (format == NULL) {
        return 0;
    }
    (*env)->CallBooleanMethod(env, list, add, format);
    return !(*env)->ExceptionCheck(env);
}

/* Map of DecodeHintType.POSSIBLE_FORMATS to the mask's formats, or NULL. */
static jobject hintsFor(JNIEnv *env, jint mask)
{
    jobject list, hints, key;
    jmethodID add, put;
    size_t i;

    list = newObject(env, "java/util/ArrayList", "()V");
    if (list == NULL) {
        return NULL;
    }
    add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    if (add == NULL) {
        return NULL;
    }
    if (mask & MASK_1D) {
        for (i = 0; i < sizeof(formats1D) / sizeof(formats1D[0]); i++) {
            if (!addFormat(env, list, add, formats1D[i])) {
                return NULL;
            }
        }
    }
    if ((mask & MASK_QR) && !addFormat(env, list, add, "QR_CODE")) {
        return NULL;
    }
    if ((mask & MASK_DATAMATRIX) && !addFormat(env, list, add, "DATA_MATRIX")) {
        return NULL;
    }
    hints = newObject(env, "java/util/HashMap", "()V");
    key = staticField(env, "com/google/zxing/DecodeHintType", "POSSIBLE_FORMATS",
                      "Lcom/google/zxing/DecodeHintType;");
    if (hints == NULL || key == NULL) {
        return NULL;
    }
    put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, hints), "put",
                              "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    if (put == NULL) {
        return NULL;
    }
    (*env)->CallObjectMethod(env, hints, put, key, list);
    return (*env)->ExceptionCheck(env) ? NULL : hints;
}

static int typeOf(JNIEnv *env, jobject result)
{
    jclass c = (*env)->GetObjectClass(env, result);
    jmethodID getFormat = (*env)->GetMethodID(env, c, "getBarcodeFormat", "()Lcom/google/zxing/BarcodeFormat;");
    jmethodID getName;
    jobject format;
    jstring name;
    const char *chars;
    int type = 1;

    if (getFormat == NULL) {
        return 0;
    }
    format = (*env)->CallObjectMethod(env, result, getFormat);
    if ((*env)->ExceptionCheck(env) || format == NULL) {
        return 0;
    }
    getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, format), "name", "()Ljava/lang/String;");
    if (getName == NULL) {
        return 0;
    }
    name = (*env)->CallObjectMethod(env, format, getName);
    if ((*env)->ExceptionCheck(env) || name == NULL) {
        return 0;
    }
    chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        return 0;
    }
    if (strcmp(chars, "QR_CODE") == 0) {
        type = 2;
    } else if (strcmp(chars, "DATA_MATRIX") == 0) {
        type = 3;
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return type;
}

static jstring decode(JNIEnv *env, jint mask, jint width, jint height, jbyteArray frame)
{
    jobject hints, source, binarizer, bitmap, reader, result;
    jclass readerClass, readerException;
    jmethodID decodeMethod, getText;
    jstring text;
    int type;

    hints = hintsFor(env, mask);
    if (hints == NULL) {
        return NULL;
    }
    source = newObject(env, "com/google/zxing/PlanarYUVLuminanceSource", "([BIIIIIIZ)V",
                       frame, width, height, 0, 0, width, height, JNI_FALSE);
    if (source == NULL) {
        return NULL;
    }
    binarizer = newObject(env, "com/google/zxing/common/HybridBinarizer",
                          "(Lcom/google/zxing/LuminanceSource;)V", source);
    if (binarizer == NULL) {
        return NULL;
    }
    bitmap = newObject(env, "com/google/zxing/BinaryBitmap", "(Lcom/google/zxing/Binarizer;)V", binarizer);
    if (bitmap == NULL) {
        return NULL;
    }
    reader = newObject(env, "com/google/zxing/MultiFormatReader", "()V");
    if (reader == NULL) {
        return NULL;
    }
    readerClass = (*env)->GetObjectClass(env, reader);
    decodeMethod = (*env)->GetMethodID(env, readerClass, "decode",
                                       "(Lcom/google/zxing/BinaryBitmap;Ljava/util/Map;)Lcom/google/zxing/Result;");
    if (decodeMethod == NULL) {
        return NULL;
    }
    result = (*env)->CallObjectMethod(env, reader, decodeMethod, bitmap, hints);
    if ((*env)->ExceptionCheck(env)) {
        /* No code found (or a bad one) is a ReaderException: the answer is null. */
        jthrowable thrown = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        readerException = (*env)->FindClass(env, "com/google/zxing/ReaderException");
        if (readerException != NULL && !(*env)->IsInstanceOf(env, thrown, readerException)) {
            (*env)->Throw(env, thrown);
        }
        return NULL;
    }
    if (result == NULL) {
        return NULL;
    }
    getText = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, result), "getText", "()Ljava/lang/String;");
    if (getText == NULL) {
        return NULL;
    }
    text = (*env)->CallObjectMethod(env, result, getText);
    if ((*env)->ExceptionCheck(env) || text == NULL) {
        return NULL;
    }
    type = typeOf(env, result);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    lastType = type;
    return text;
}

JNIEXPORT jstring JNICALL Java_com_velmera_barcode_BarCodeDecoder_DoDecode
  (JNIEnv *env, jobject self, jint mask, jint width, jint height, jbyteArray frame)
{
    jstring text;

    (void)self;
    if (frame == NULL || width <= 0 || height <= 0
            || (mask & (MASK_1D | MASK_QR | MASK_DATAMATRIX)) == 0
            || (*env)->GetArrayLength(env, frame) / width < height) {
        return NULL;
    }
    if ((*env)->PushLocalFrame(env, 64) != 0) {
        return NULL;
    }
    text = decode(env, mask, width, height, frame);
    return (*env)->PopLocalFrame(env, text);
}

JNIEXPORT jint JNICALL Java_com_velmera_barcode_BarCodeDecoder_GetType
  (JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return lastType;
}
