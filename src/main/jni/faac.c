/*
 * JNI side of com.ixvovio.sounds.aac.FaacEncoder on FAAC's API. Java keeps the handle in an int,
 * so the open encoders are kept in a table and the handle is index + 1; 0 means failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <faac.h>

#define MAX_ENCODERS 16

typedef struct {
    faacEncHandle encoder;
    unsigned long inputSamples;
    unsigned long maxOutputBytes;
    int channels;
    int sampleBytes;
    /* Input kept until a whole faacEncEncode call of inputSamples can be made. */
    unsigned char *pending;
    unsigned int pendingSamples;
    /* 24-bit input unpacked for FAAC. */
    int32_t *wide;
} Encoder;

static Encoder *encoders[MAX_ENCODERS];

static Encoder *get(jint handle) {
    return handle > 0 && handle <= MAX_ENCODERS ? encoders[handle - 1] : NULL;
}

static int encodePending(Encoder *e, unsigned char *out, unsigned int outSize) {
    int32_t *input = (int32_t *) e->pending;
    if (e->sampleBytes == 3) {
        for (unsigned int i = 0; i < e->pendingSamples; i++) {
            unsigned char *b = e->pending + 3 * i;
            e->wide[i] = (int32_t) ((uint32_t) b[2] << 24 | (uint32_t) b[1] << 16 | (uint32_t) b[0] << 8) >> 8;
        }
        input = e->wide;
    }
    unsigned int samples = e->pendingSamples;
    e->pendingSamples = 0;
    return faacEncEncode(e->encoder, input, samples, out, outSize);
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_init(JNIEnv *env, jobject obj, jint sampleRate,
        jint channelCount, jint sampleSize, jboolean isAAC, jint targetBitrate) {
    int format = sampleSize == 16 ? FAAC_INPUT_16BIT : sampleSize == 24 ? FAAC_INPUT_24BIT
            : sampleSize == 32 ? FAAC_INPUT_32BIT : 0;
    int i = 0;
    while (i < MAX_ENCODERS && encoders[i]) i++;
    if (!format || i == MAX_ENCODERS || channelCount < 1) return 0;
    Encoder *e = calloc(1, sizeof(Encoder));
    e->encoder = faacEncOpen(sampleRate, channelCount, &e->inputSamples, &e->maxOutputBytes);
    if (!e->encoder) {
        free(e);
        return 0;
    }
    faacEncConfigurationPtr config = faacEncGetCurrentConfiguration(e->encoder);
    config->mpegVersion = MPEG4;
    config->aacObjectType = LOW;
    config->inputFormat = format;
    config->outputFormat = isAAC ? 1 : 0;
    config->bitRate = targetBitrate * 1000 / channelCount;
    if (!faacEncSetConfiguration(e->encoder, config)) {
        faacEncClose(e->encoder);
        free(e);
        return 0;
    }
    e->channels = channelCount;
    e->sampleBytes = sampleSize / 8;
    e->pending = malloc(e->inputSamples * e->sampleBytes);
    e->wide = malloc(e->inputSamples * sizeof(int32_t));
    encoders[i] = e;
    return i + 1;
}

/* bufSize is the count of samples of all channels in pcmBuffer. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_encode(JNIEnv *env, jobject obj, jint handle,
        jbyteArray pcmBuffer, jint bufSize, jbyteArray aacBuffer) {
    Encoder *e = get(handle);
    if (!e) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, pcmBuffer, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, aacBuffer, NULL);
    int outSize = (*env)->GetArrayLength(env, aacBuffer);
    int written = 0;
    unsigned int offset = 0;
    while (offset < (unsigned int) bufSize) {
        unsigned int take = e->inputSamples - e->pendingSamples;
        if (take > bufSize - offset) take = bufSize - offset;
        memcpy(e->pending + e->pendingSamples * e->sampleBytes, in + offset * e->sampleBytes, take * e->sampleBytes);
        e->pendingSamples += take;
        offset += take;
        if (e->pendingSamples == e->inputSamples) {
            int length = encodePending(e, (unsigned char *) out + written, outSize - written);
            if (length < 0) {
                written = -1;
                break;
            }
            written += length;
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcmBuffer, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, aacBuffer, out, 0);
    return written;
}

/* Encodes the input still kept, then the encoder's delayed output while the buffer has room. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_flush(JNIEnv *env, jobject obj, jint handle,
        jbyteArray aacBuffer, jint bufLen) {
    Encoder *e = get(handle);
    if (!e) return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, aacBuffer, NULL);
    int written = 0;
    if (e->pendingSamples > 0) written = encodePending(e, (unsigned char *) out, bufLen);
    while (written >= 0 && (unsigned long) (bufLen - written) >= e->maxOutputBytes) {
        int length = faacEncEncode(e->encoder, NULL, 0, (unsigned char *) out + written, bufLen - written);
        if (length <= 0) break;
        written += length;
    }
    (*env)->ReleaseByteArrayElements(env, aacBuffer, out, 0);
    return written;
}

/* The output bytes that one encode call of curBufLength frames can need. */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_getBufferSize(JNIEnv *env, jobject obj, jint handle,
        jint curBufLength) {
    Encoder *e = get(handle);
    return e ? (jint) ((curBufLength * e->channels / e->inputSamples + 1) * e->maxOutputBytes) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_maxBytesOutput(JNIEnv *env, jobject obj, jint handle) {
    Encoder *e = get(handle);
    return e ? (jint) e->maxOutputBytes : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_close(JNIEnv *env, jobject obj, jint handle) {
    Encoder *e = get(handle);
    if (!e) return;
    encoders[handle - 1] = NULL;
    faacEncClose(e->encoder);
    free(e->pending);
    free(e->wide);
    free(e);
}
