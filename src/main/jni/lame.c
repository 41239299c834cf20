/*
 * JNI side of com.ixvovio.sounds.mp3.MP3Encoder on LAME. Java keeps the handle in an int, so the
 * open encoders are kept in a table and the handle is index + 1; 0 means failure.
 */
#include <jni.h>
#include <lame/lame.h>

#define MAX_ENCODERS 16

static lame_global_flags *encoders[MAX_ENCODERS];

static lame_global_flags *get(jint handle) {
    return handle > 0 && handle <= MAX_ENCODERS ? encoders[handle - 1] : NULL;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_initializeEncoder(JNIEnv *env, jobject obj,
        jint sampleRate, jint channelCount, jint mode, jint quality, jint routine, jint bitrate) {
    int i = 0;
    while (i < MAX_ENCODERS && encoders[i]) i++;
    lame_global_flags *lame = i < MAX_ENCODERS ? lame_init() : NULL;
    if (!lame) return 0;
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_num_channels(lame, channelCount);
    lame_set_mode(lame, (MPEG_mode) mode);
    lame_set_quality(lame, quality);
    lame_set_VBR(lame, (vbr_mode) routine);
    if (routine == vbr_abr) {
        lame_set_VBR_mean_bitrate_kbps(lame, bitrate);
    } else {
        lame_set_brate(lame, bitrate);
    }
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        return 0;
    }
    encoders[i] = lame;
    return i + 1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encode(JNIEnv *env, jobject obj, jint handle,
        jfloatArray buffer, jint samplesRead, jbyteArray mp3buf, jint mp3bufSize, jint isMono) {
    lame_global_flags *lame = get(handle);
    if (!lame) return -1;
    jfloat *pcm = (*env)->GetFloatArrayElements(env, buffer, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = isMono
            ? lame_encode_buffer_ieee_float(lame, pcm, pcm, samplesRead, (unsigned char *) out, mp3bufSize)
            : lame_encode_buffer_interleaved_ieee_float(lame, pcm, samplesRead, (unsigned char *) out, mp3bufSize);
    (*env)->ReleaseFloatArrayElements(env, buffer, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encodeShort(JNIEnv *env, jobject obj, jint handle,
        jshortArray bufferL, jshortArray bufferR, jint samplesRead, jbyteArray mp3buf, jint mp3bufSize) {
    lame_global_flags *lame = get(handle);
    if (!lame) return -1;
    jshort *left = (*env)->GetShortArrayElements(env, bufferL, NULL);
    jshort *right = bufferR ? (*env)->GetShortArrayElements(env, bufferR, NULL) : left;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_buffer(lame, left, right, samplesRead, (unsigned char *) out, mp3bufSize);
    if (bufferR) (*env)->ReleaseShortArrayElements(env, bufferR, right, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufferL, left, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_flushEncoder(JNIEnv *env, jobject obj, jint handle,
        jbyteArray mp3buf, jint mp3bufSize) {
    lame_global_flags *lame = get(handle);
    if (!lame) return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) out, mp3bufSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_closeEncoder(JNIEnv *env, jobject obj, jint handle) {
    lame_global_flags *lame = get(handle);
    if (!lame) return -1;
    encoders[handle - 1] = NULL;
    return lame_close(lame);
}
