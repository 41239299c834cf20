/*
 * JNI side of com.ixvovio.sounds.ogg.VorbisEncoder on libvorbis and libogg. Java keeps the handle
 * in an int, so the open encoders are kept in a table and the handle is index + 1; 0 means failure.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <vorbis/vorbisenc.h>

#define MAX_ENCODERS 16

typedef struct {
    FILE *file;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} Encoder;

static Encoder *encoders[MAX_ENCODERS];

static Encoder *get(jint handle) {
    return handle > 0 && handle <= MAX_ENCODERS ? encoders[handle - 1] : NULL;
}

static int write_pages(Encoder *e, int flush) {
    ogg_page og;
    while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og)) {
        if (fwrite(og.header, 1, og.header_len, e->file) != (size_t) og.header_len
                || fwrite(og.body, 1, og.body_len, e->file) != (size_t) og.body_len) {
            return 0;
        }
    }
    return 1;
}

/* Takes the blocks that the analysis has ready and writes their packets out as pages. */
static int write_blocks(Encoder *e) {
    ogg_packet op;
    while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
        vorbis_analysis(&e->vb, NULL);
        vorbis_bitrate_addblock(&e->vb);
        while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
            ogg_stream_packetin(&e->os, &op);
            if (!write_pages(e, 0)) return 0;
        }
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_init(JNIEnv *env, jobject obj,
        jstring path, jint channels, jint rate, jfloat quality) {
    int i = 0;
    while (i < MAX_ENCODERS && encoders[i]) i++;
    Encoder *e = i < MAX_ENCODERS ? calloc(1, sizeof(Encoder)) : NULL;
    if (!e) return 0;
    vorbis_info_init(&e->vi);
    if (channels < 1 || vorbis_encode_init_vbr(&e->vi, channels, rate, quality) != 0) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    e->file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!e->file) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    vorbis_comment_init(&e->vc);
    vorbis_analysis_init(&e->vd, &e->vi);
    vorbis_block_init(&e->vd, &e->vb);
    srand(time(NULL));
    ogg_stream_init(&e->os, rand());

    ogg_packet header, comment, codebooks;
    vorbis_analysis_headerout(&e->vd, &e->vc, &header, &comment, &codebooks);
    ogg_stream_packetin(&e->os, &header);
    ogg_stream_packetin(&e->os, &comment);
    ogg_stream_packetin(&e->os, &codebooks);
    // The audio starts on a page of its own.
    write_pages(e, 1);
    encoders[i] = e;
    return i + 1;
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_encode(JNIEnv *env, jobject obj, jint handle,
        jfloatArray interleaved, jint frames) {
    Encoder *e = get(handle);
    if (!e) return JNI_FALSE;
    int channels = e->vi.channels;
    float **buffer = vorbis_analysis_buffer(&e->vd, frames);
    jfloat *in = (*env)->GetFloatArrayElements(env, interleaved, NULL);
    for (int f = 0; f < frames; f++) {
        for (int c = 0; c < channels; c++) buffer[c][f] = in[f * channels + c];
    }
    (*env)->ReleaseFloatArrayElements(env, interleaved, in, JNI_ABORT);
    vorbis_analysis_wrote(&e->vd, frames);
    return write_blocks(e) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_close(JNIEnv *env, jobject obj, jint handle) {
    Encoder *e = get(handle);
    if (!e) return;
    encoders[handle - 1] = NULL;
    // Marks the end of the stream, then writes the last pages.
    vorbis_analysis_wrote(&e->vd, 0);
    write_blocks(e);
    write_pages(e, 1);
    ogg_stream_clear(&e->os);
    vorbis_block_clear(&e->vb);
    vorbis_dsp_clear(&e->vd);
    vorbis_comment_clear(&e->vc);
    vorbis_info_clear(&e->vi);
    fclose(e->file);
    free(e);
}
