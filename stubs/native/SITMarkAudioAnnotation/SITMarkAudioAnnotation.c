/*
 * Stand-in for the native SITMarkAudioAnnotation library (the audio watermark detector behind
 * de.fraunhofer.sit.watermarking.sitmark.audio.SITMarkAudioAnnotationDetector). It reads a
 * simple mark of its own, described here so that tests and people can make marked audio.
 *
 * Audio: 16-bit signed little-endian mono PCM, any sample rate. A chunk may end in the middle
 * of a sample; the odd byte is kept for the next chunk.
 *
 * The mark: one bit per sample, in the sample's least significant bit (bit = sample & 1).
 * A block is, in this order, each part most significant bit first:
 *   - 16 sync bits: 0xE25B (1110 0010 0101 1011);
 *   - NetMessageLength message bits (the message's bit string, first character first);
 *   - 16 check bits: CRC-16/CCITT over the message bits only (polynomial 0x1021, start value
 *     0xFFFF, no reflection, no final XOR), fed one bit at a time in block order.
 * Blocks are repeated back to back (gaps between them are allowed). For NetMessageLength 24 a
 * block is 56 samples long, so 50 ms at 44.1 kHz hold about 39 blocks.
 *
 * Detection: the detector slides a window of one block over the bit stream (across chunks and
 * across feedDetector calls) and counts every window that starts with the sync word and whose
 * check bits match. Reading the same message WMRedundancy times (at least once) gives the score
 * 1.0; fewer reads give 0.45 * reads / WMRedundancy; nothing read gives 0.0. A different valid
 * message restarts the count with the new bits. getAccumulatedMessageFromDetector hands out the
 * message bits followed by the check bits as '0'/'1' with that score and then starts a new
 * count (the window itself is kept).
 *
 * Frame size: one millisecond of audio (SampleFrequence / 1000), kept between 16 and 64
 * samples. FreqMin, FreqMax, ErrorCorrectionType, RingbufferLength and the log file are
 * accepted and not used by this mark.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define SYNC_WORD 0xE25Bu
#define SYNC_BITS 16
#define CHECK_BITS 16
#define MAX_MESSAGE_BITS 4096
#define MAX_DETECTORS 32

typedef struct {
    int id;
    int netMessageLength;
    int blockBits;
    int redundancy;
    int frameSize;
    unsigned char *window;  /* ring of the last blockBits bits */
    int windowPos;          /* index of the oldest bit */
    int windowFill;
    int pendingByte;        /* low byte of a split sample, or -1 */
    unsigned char *message; /* message and check bits of the current count */
    int reads;
} Detector;

static Detector *detectors[MAX_DETECTORS];
static int nextId = 1;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static Detector *lookup(JNIEnv *env, jint id)
{
    Detector *d = NULL;
    if (id > 0) {
        d = detectors[id % MAX_DETECTORS];
    }
    if (d == NULL || d->id != id) {
        throwNew(env, "java/lang/IllegalArgumentException", "unknown detector id");
        return NULL;
    }
    return d;
}

static void freeDetector(Detector *d)
{
    if (d != NULL) {
        free(d->window);
        free(d->message);
        free(d);
    }
}

static unsigned int crc16Bits(const unsigned char *bits, int count)
{
    unsigned int crc = 0xFFFFu;
    int i;
    for (i = 0; i < count; i++) {
        unsigned int top = ((crc >> 15) & 1u) ^ bits[i];
        crc = (crc << 1) & 0xFFFFu;
        if (top) {
            crc ^= 0x1021u;
        }
    }
    return crc;
}

static double score(const Detector *d)
{
    if (d->reads >= d->redundancy) {
        return 1.0;
    }
    return 0.45 * d->reads / d->redundancy;
}

/* Looks at the window (oldest bit first) after a new bit went in. */
static void checkWindow(Detector *d)
{
    unsigned char bits[SYNC_BITS + MAX_MESSAGE_BITS + CHECK_BITS];
    unsigned int check = 0;
    int i;

    for (i = 0; i < SYNC_BITS; i++) {
        unsigned char want = (SYNC_WORD >> (SYNC_BITS - 1 - i)) & 1u;
        if (d->window[(d->windowPos + i) % d->blockBits] != want) {
            return;
        }
    }
    for (i = 0; i < d->blockBits; i++) {
        bits[i] = d->window[(d->windowPos + i) % d->blockBits];
    }
    for (i = 0; i < CHECK_BITS; i++) {
        check = (check << 1) | bits[SYNC_BITS + d->netMessageLength + i];
    }
    if (check != crc16Bits(bits + SYNC_BITS, d->netMessageLength)) {
        return;
    }
    if (d->reads > 0 && memcmp(d->message, bits + SYNC_BITS, d->netMessageLength + CHECK_BITS) == 0) {
        d->reads++;
    } else {
        memcpy(d->message, bits + SYNC_BITS, d->netMessageLength + CHECK_BITS);
        d->reads = 1;
    }
}

static void pushSample(Detector *d, int sample)
{
    d->window[(d->windowPos + d->windowFill) % d->blockBits] = (unsigned char)(sample & 1);
    if (d->windowFill < d->blockBits) {
        d->windowFill++;
    } else {
        d->windowPos = (d->windowPos + 1) % d->blockBits;
    }
    if (d->windowFill == d->blockBits) {
        checkWindow(d);
    }
}

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_initialize
  (JNIEnv *env, jobject self, jint netMessageLength, jint freqMin, jint freqMax, jint errorCorrectionType,
   jint wmRedundancy, jint sampleFrequency, jint ringBufferLength, jstring logFilePath)
{
    Detector *d;
    int slot;

    (void)self; (void)freqMin; (void)freqMax; (void)errorCorrectionType;
    (void)ringBufferLength; (void)logFilePath;
    if (netMessageLength < 1 || netMessageLength > MAX_MESSAGE_BITS) {
        throwNew(env, "java/lang/IllegalArgumentException", "NetMessageLength out of range");
        return -1;
    }
    d = calloc(1, sizeof(Detector));
    if (d == NULL) {
        throwNew(env, "java/lang/OutOfMemoryError", "detector");
        return -1;
    }
    d->netMessageLength = netMessageLength;
    d->blockBits = SYNC_BITS + netMessageLength + CHECK_BITS;
    d->redundancy = wmRedundancy < 1 ? 1 : wmRedundancy;
    d->frameSize = sampleFrequency / 1000;
    if (d->frameSize < 16) {
        d->frameSize = 16;
    } else if (d->frameSize > 64) {
        d->frameSize = 64;
    }
    d->pendingByte = -1;
    d->window = calloc(d->blockBits, 1);
    d->message = calloc(netMessageLength + CHECK_BITS, 1);
    if (d->window == NULL || d->message == NULL) {
        freeDetector(d);
        throwNew(env, "java/lang/OutOfMemoryError", "detector");
        return -1;
    }
    d->id = nextId++;
    if (nextId <= 0) {
        nextId = 1;
    }
    slot = d->id % MAX_DETECTORS;
    freeDetector(detectors[slot]);
    detectors[slot] = d;
    return d->id;
}

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getFrameSize
  (JNIEnv *env, jobject self, jint detectorId)
{
    Detector *d = lookup(env, detectorId);
    (void)self;
    return d == NULL ? 0 : d->frameSize;
}

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getDecodedMessageLength
  (JNIEnv *env, jobject self, jint detectorId)
{
    Detector *d = lookup(env, detectorId);
    (void)self;
    return d == NULL ? 0 : d->netMessageLength + CHECK_BITS;
}

JNIEXPORT jdouble JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_feedDetector
  (JNIEnv *env, jobject self, jint detectorId, jbyteArray chunk, jint chunkLength)
{
    Detector *d = lookup(env, detectorId);
    jbyte *bytes;
    jint length, i;

    (void)self;
    if (d == NULL) {
        return 0.0;
    }
    if (chunk == NULL) {
        throwNew(env, "java/lang/NullPointerException", "chunk");
        return 0.0;
    }
    length = (*env)->GetArrayLength(env, chunk);
    if (chunkLength < length) {
        length = chunkLength < 0 ? 0 : chunkLength;
    }
    bytes = (*env)->GetByteArrayElements(env, chunk, NULL);
    if (bytes == NULL) {
        return 0.0;
    }
    for (i = 0; i < length; i++) {
        int b = bytes[i] & 0xFF;
        if (d->pendingByte < 0) {
            d->pendingByte = b;
        } else {
            pushSample(d, (short)(d->pendingByte | (b << 8)));
            d->pendingByte = -1;
        }
    }
    (*env)->ReleaseByteArrayElements(env, chunk, bytes, JNI_ABORT);
    return score(d);
}

JNIEXPORT jdouble JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getAccumulatedMessageFromDetector
  (JNIEnv *env, jobject self, jint detectorId, jcharArray decodedMessageBuffer)
{
    Detector *d = lookup(env, detectorId);
    jchar *chars;
    jint length, i;
    double result;

    (void)self;
    if (d == NULL) {
        return 0.0;
    }
    if (decodedMessageBuffer == NULL) {
        throwNew(env, "java/lang/NullPointerException", "decodedMessageBuffer");
        return 0.0;
    }
    length = (*env)->GetArrayLength(env, decodedMessageBuffer);
    chars = (*env)->GetCharArrayElements(env, decodedMessageBuffer, NULL);
    if (chars == NULL) {
        return 0.0;
    }
    for (i = 0; i < length; i++) {
        unsigned char bit = (i < d->netMessageLength + CHECK_BITS && d->reads > 0) ? d->message[i] : 0;
        chars[i] = (jchar)(bit ? '1' : '0');
    }
    (*env)->ReleaseCharArrayElements(env, decodedMessageBuffer, chars, 0);
    result = score(d);
    d->reads = 0;
    return result;
}
