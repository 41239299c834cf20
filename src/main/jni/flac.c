/*
 * JNI side of com.ixvovio.sounds.flac.FlacEncoder on libFLAC. Java keeps the handle in an int, so
 * the open encoders are kept in a table and the handle is index + 1; 0 means failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <FLAC/stream_encoder.h>

#define MAX_ENCODERS 16

static FLAC__StreamEncoder *encoders[MAX_ENCODERS];

static FLAC__StreamEncoder *get(jint handle) {
    return handle > 0 && handle <= MAX_ENCODERS ? encoders[handle - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_initialize(JNIEnv *env, jobject obj,
        jstring outputFile, jint channels, jint rate, jint bitsPerSample, jint compression) {
    int i = 0;
    while (i < MAX_ENCODERS && encoders[i]) i++;
    FLAC__StreamEncoder *encoder = i < MAX_ENCODERS ? FLAC__stream_encoder_new() : NULL;
    if (!encoder) return 0;
    FLAC__bool ok = FLAC__stream_encoder_set_channels(encoder, channels)
            && FLAC__stream_encoder_set_bits_per_sample(encoder, bitsPerSample)
            && FLAC__stream_encoder_set_sample_rate(encoder, rate)
            && FLAC__stream_encoder_set_compression_level(encoder, compression);
    if (ok) {
        const char *path = (*env)->GetStringUTFChars(env, outputFile, NULL);
        ok = FLAC__stream_encoder_init_file(encoder, path, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK;
        (*env)->ReleaseStringUTFChars(env, outputFile, path);
    }
    if (!ok) {
        FLAC__stream_encoder_delete(encoder);
        return 0;
    }
    encoders[i] = encoder;
    return i + 1;
}

/* data holds little-endian PCM of sampleWidth bytes a sample; 8-bit is unsigned. */
JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_process(JNIEnv *env, jobject obj, jint handle,
        jbyteArray data, jint frames, jint sampleWidth, jint channels) {
    FLAC__StreamEncoder *encoder = get(handle);
    if (!encoder || sampleWidth < 1 || sampleWidth > 4) return JNI_FALSE;
    int count = frames * channels;
    FLAC__int32 *samples = malloc(sizeof(FLAC__int32) * (count ? count : 1));
    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i < count; i++) {
        unsigned char *b = in + i * sampleWidth;
        if (sampleWidth == 1) {
            samples[i] = b[0] - 128;
        } else {
            FLAC__int32 value = (signed char) b[sampleWidth - 1];
            for (int k = sampleWidth - 2; k >= 0; k--) value = (FLAC__int32) ((FLAC__uint32) value << 8) | b[k];
            samples[i] = value;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) in, JNI_ABORT);
    FLAC__bool ok = FLAC__stream_encoder_process_interleaved(encoder, samples, frames);
    free(samples);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_finish(JNIEnv *env, jobject obj, jint handle) {
    FLAC__StreamEncoder *encoder = get(handle);
    return encoder ? FLAC__stream_encoder_finish(encoder) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_delete(JNIEnv *env, jobject obj, jint handle) {
    FLAC__StreamEncoder *encoder = get(handle);
    if (!encoder) return 0;
    encoders[handle - 1] = NULL;
    FLAC__stream_encoder_delete(encoder);
    return 1;
}
