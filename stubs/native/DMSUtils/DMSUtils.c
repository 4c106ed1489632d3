/*
 * Stand-in for the native DMSUtils library behind com.talbemex.dms.utils.DMDatabarInfo.
 *
 * databarHelper(String) reads a GS1 element string, as carried by a GS1 DataBar code, and
 * returns it as JSON:
 *   {"AI_List":[{"AI":"01","Description":"GTIN","Value":"09501101530003"}, ...]}
 * The element string may be written
 *   - with the application identifiers (AIs) in parentheses: (01)09501101530003(17)140704(10)AB1,
 *     each value running up to the next '(' or the end;
 *   - as plain characters: 010950110153000317140704 10AB1 without the space; an AI of fixed
 *     length takes exactly that many characters, a variable one runs up to a GS character
 *     (0x1D) or the end;
 *   - as 14 digits alone: the GTIN of a DataBar Omnidirectional code (AI 01 implied).
 * The AIs known are the common ones in the table below; 4-digit AIs such as 310n take the
 * decimal point position as their last digit. Numeric AIs take digits only, fixed ones exactly
 * their length, variable ones 1 up to their maximum. Anything else (an unknown AI, a wrong
 * length, an empty string) gives null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GS 0x1D

typedef struct {
    const char *prefix;     /* the AI, or its first digits for 4-digit AIs like 310n */
    int aiLength;           /* digits of the whole AI */
    int fixedLength;        /* value length, 0 if variable */
    int maxLength;          /* longest value */
    int numeric;            /* digits only */
    const char *description;
} AiInfo;

static const AiInfo aiTable[] = {
    { "00", 2, 18, 18, 1, "SSCC" },
    { "01", 2, 14, 14, 1, "GTIN" },
    { "02", 2, 14, 14, 1, "CONTENT" },
    { "10", 2, 0, 20, 0, "BATCH/LOT" },
    { "11", 2, 6, 6, 1, "PROD DATE" },
    { "12", 2, 6, 6, 1, "DUE DATE" },
    { "13", 2, 6, 6, 1, "PACK DATE" },
    { "15", 2, 6, 6, 1, "BEST BEFORE" },
    { "16", 2, 6, 6, 1, "SELL BY" },
    { "17", 2, 6, 6, 1, "USE BY OR EXPIRY" },
    { "20", 2, 2, 2, 1, "VARIANT" },
    { "21", 2, 0, 20, 0, "SERIAL" },
    { "22", 2, 0, 20, 0, "CPV" },
    { "240", 3, 0, 30, 0, "ADDITIONAL ID" },
    { "241", 3, 0, 30, 0, "CUST. PART No." },
    { "250", 3, 0, 30, 0, "SECONDARY SERIAL" },
    { "251", 3, 0, 30, 0, "REF. TO SOURCE" },
    { "254", 3, 0, 20, 0, "GLN EXTENSION COMPONENT" },
    { "30", 2, 0, 8, 1, "VAR. COUNT" },
    { "310", 4, 6, 6, 1, "NET WEIGHT (kg)" },
    { "311", 4, 6, 6, 1, "LENGTH (m)" },
    { "312", 4, 6, 6, 1, "WIDTH (m)" },
    { "313", 4, 6, 6, 1, "HEIGHT (m)" },
    { "314", 4, 6, 6, 1, "AREA (m2)" },
    { "315", 4, 6, 6, 1, "NET VOLUME (l)" },
    { "316", 4, 6, 6, 1, "NET VOLUME (m3)" },
    { "320", 4, 6, 6, 1, "NET WEIGHT (lb)" },
    { "330", 4, 6, 6, 1, "GROSS WEIGHT (kg)" },
    { "37", 2, 0, 8, 1, "COUNT" },
    { "390", 4, 0, 15, 1, "AMOUNT" },
    { "391", 4, 0, 18, 1, "AMOUNT (with ISO currency code)" },
    { "392", 4, 0, 15, 1, "PRICE" },
    { "393", 4, 0, 18, 1, "PRICE (with ISO currency code)" },
    { "400", 3, 0, 30, 0, "ORDER NUMBER" },
    { "410", 3, 13, 13, 1, "SHIP TO LOC" },
    { "411", 3, 13, 13, 1, "BILL TO" },
    { "412", 3, 13, 13, 1, "PURCHASE FROM" },
    { "413", 3, 13, 13, 1, "SHIP FOR LOC" },
    { "414", 3, 13, 13, 1, "LOC No." },
    { "415", 3, 13, 13, 1, "PAY TO" },
    { "420", 3, 0, 20, 0, "SHIP TO POST" },
    { "422", 3, 3, 3, 1, "ORIGIN" },
    { "7003", 4, 10, 10, 1, "EXPIRY TIME" },
    { "8005", 4, 6, 6, 1, "PRICE PER UNIT" },
    { "8020", 4, 0, 25, 0, "REF No." },
    { "90", 2, 0, 30, 0, "INTERNAL" },
    { "91", 2, 0, 90, 0, "INTERNAL" },
    { "92", 2, 0, 90, 0, "INTERNAL" },
    { "93", 2, 0, 90, 0, "INTERNAL" },
    { "94", 2, 0, 90, 0, "INTERNAL" },
    { "95", 2, 0, 90, 0, "INTERNAL" },
    { "96", 2, 0, 90, 0, "INTERNAL" },
    { "97", 2, 0, 90, 0, "INTERNAL" },
    { "98", 2, 0, 90, 0, "INTERNAL" },
    { "99", 2, 0, 90, 0, "INTERNAL" }
};

typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} Buffer;

static int append(Buffer *b, const char *s, size_t n)
{
    if (b->length + n + 1 > b->capacity) {
        size_t capacity = (b->length + n + 1) * 2;
        char *data = realloc(b->data, capacity);
        if (data == NULL) {
            return 0;
        }
        b->data = data;
        b->capacity = capacity;
    }
    memcpy(b->data + b->length, s, n);
    b->length += n;
    b->data[b->length] = '\0';
    return 1;
}

static int appendString(Buffer *b, const char *s, size_t n)
{
    size_t i;
    char escape[8];

    if (!append(b, "\"", 1)) {
        return 0;
    }
    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        int ok;
        if (c == '"' || c == '\\') {
            escape[0] = '\\';
            escape[1] = (char)c;
            ok = append(b, escape, 2);
        } else if (c < 0x20) {
            snprintf(escape, sizeof(escape), "\\u%04x", c);
            ok = append(b, escape, 6);
        } else {
            ok = append(b, (const char *)&s[i], 1);
        }
        if (!ok) {
            return 0;
        }
    }
    return append(b, "\"", 1);
}

static int isDigits(const char *s, size_t n)
{
    size_t i;
    for (i = 0; i < n; i++) {
        if (s[i] < '0' || s[i] > '9') {
            return 0;
        }
    }
    return 1;
}

/* The table entry for the AI at the start of s (n characters available), or NULL. */
static const AiInfo *findAi(const char *s, size_t n)
{
    size_t i;
    for (i = 0; i < sizeof(aiTable) / sizeof(aiTable[0]); i++) {
        const AiInfo *ai = &aiTable[i];
        size_t prefix = strlen(ai->prefix);
        if ((size_t)ai->aiLength <= n && strncmp(s, ai->prefix, prefix) == 0
                && isDigits(s, ai->aiLength)) {
            return ai;
        }
    }
    return NULL;
}

static int appendElement(Buffer *b, const AiInfo *ai, const char *aiText, const char *value, size_t n)
{
    if (n == 0 || n > (size_t)ai->maxLength || (ai->fixedLength > 0 && n != (size_t)ai->fixedLength)
            || (ai->numeric && !isDigits(value, n))) {
        return 0;
    }
    if (b->data[b->length - 1] != '[' && !append(b, ",", 1)) {
        return 0;
    }
    return append(b, "{\"AI\":", 6) && appendString(b, aiText, ai->aiLength)
        && append(b, ",\"Description\":", 15)
        && appendString(b, ai->description, strlen(ai->description))
        && append(b, ",\"Value\":", 9) && appendString(b, value, n) && append(b, "}", 1);
}

/* Fills b with the AI list of s; 0 if s can't be read. */
static int parse(Buffer *b, const char *s)
{
    size_t n = strlen(s);
    size_t pos = 0;

    if (!append(b, "{\"AI_List\":[", 12)) {
        return 0;
    }
    if (n == 0) {
        return 0;
    }
    if (n == 14 && isDigits(s, n)) {
        if (!appendElement(b, findAi("01", 2), "01", s, n)) {
            return 0;
        }
    } else if (s[0] == '(') {
        while (pos < n) {
            const char *close;
            const AiInfo *ai;
            size_t start, end;
            if (s[pos] != '(') {
                return 0;
            }
            close = strchr(s + pos, ')');
            if (close == NULL) {
                return 0;
            }
            ai = findAi(s + pos + 1, (size_t)(close - s) - pos - 1);
            if (ai == NULL || (size_t)ai->aiLength != (size_t)(close - s) - pos - 1) {
                return 0;
            }
            start = (size_t)(close - s) + 1;
            end = start;
            while (end < n && s[end] != '(') {
                end++;
            }
            if (!appendElement(b, ai, s + pos + 1, s + start, end - start)) {
                return 0;
            }
            pos = end;
        }
    } else {
        while (pos < n) {
            const AiInfo *ai = findAi(s + pos, n - pos);
            size_t start, end;
            if (ai == NULL) {
                return 0;
            }
            start = pos + ai->aiLength;
            if (ai->fixedLength > 0) {
                end = start + ai->fixedLength;
                if (end > n) {
                    return 0;
                }
            } else {
                end = start;
                while (end < n && s[end] != GS) {
                    end++;
                }
            }
            if (!appendElement(b, ai, s + pos, s + start, end - start)) {
                return 0;
            }
            pos = end;
            if (pos < n && s[pos] == GS) {
                pos++;
            }
        }
    }
    return append(b, "]}", 2);
}

JNIEXPORT jstring JNICALL Java_com_talbemex_dms_utils_DMDatabarInfo_databarHelper
  (JNIEnv *env, jclass cls, jstring dl)
{
    Buffer b = { NULL, 0, 0 };
    const char *s;
    jstring json = NULL;

    (void)cls;
    if (dl == NULL) {
        return NULL;
    }
    s = (*env)->GetStringUTFChars(env, dl, NULL);
    if (s == NULL) {
        return NULL;
    }
    if (parse(&b, s)) {
        json = (*env)->NewStringUTF(env, b.data);
    }
    (*env)->ReleaseStringUTFChars(env, dl, s);
    free(b.data);
    return json;
}
