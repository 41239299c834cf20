/*
 * Stand-in for the FAAC library, which is not in Debian's main: the FAAC calls that
 * src/main/jni/faac.c makes, handing the encoding on to libavcodec's AAC encoder. It writes the
 * 7-byte ADTS header itself when the configuration asks for ADTS.
 */
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "faac.h"

#define FRAME_LENGTH 1024

struct faacEncoder {
    faacEncConfiguration config;
    unsigned long sampleRate;
    unsigned int channels;
    AVCodecContext *context;
    AVFrame *frame;
    AVPacket *packet;
    int64_t pts;
    int flushing;
};

static const int sampleRates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                                  11025, 8000, 7350};

faacEncHandle faacEncOpen(unsigned long sampleRate, unsigned int numChannels,
                          unsigned long *inputSamples, unsigned long *maxOutputBytes) {
    if (numChannels < 1 || numChannels > 6) return NULL;
    faacEncHandle encoder = calloc(1, sizeof(struct faacEncoder));
    encoder->sampleRate = sampleRate;
    encoder->channels = numChannels;
    encoder->config.mpegVersion = MPEG4;
    encoder->config.aacObjectType = LOW;
    encoder->config.bitRate = 64000;
    encoder->config.outputFormat = 1;
    encoder->config.inputFormat = FAAC_INPUT_32BIT;
    *inputSamples = FRAME_LENGTH * numChannels;
    /* 6144 bits a channel at most, and the ADTS header. */
    *maxOutputBytes = 6144 / 8 * numChannels + 7;
    return encoder;
}

faacEncConfigurationPtr faacEncGetCurrentConfiguration(faacEncHandle handle) {
    return &handle->config;
}

int faacEncSetConfiguration(faacEncHandle handle, faacEncConfigurationPtr config) {
    if (config != &handle->config) handle->config = *config;
    if (handle->context || handle->config.aacObjectType != LOW) return 0;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVCodecContext *context = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!context) return 0;
    context->sample_fmt = AV_SAMPLE_FMT_FLTP;
    context->sample_rate = (int) handle->sampleRate;
    av_channel_layout_default(&context->ch_layout, (int) handle->channels);
    context->bit_rate = (int64_t) handle->config.bitRate * handle->channels;
    context->profile = FF_PROFILE_AAC_LOW;
    if (avcodec_open2(context, codec, NULL) < 0) {
        avcodec_free_context(&context);
        return 0;
    }
    handle->context = context;
    handle->frame = av_frame_alloc();
    handle->frame->format = AV_SAMPLE_FMT_FLTP;
    handle->frame->nb_samples = FRAME_LENGTH;
    av_channel_layout_copy(&handle->frame->ch_layout, &context->ch_layout);
    av_frame_get_buffer(handle->frame, 0);
    handle->packet = av_packet_alloc();
    return 1;
}

static void writeAdtsHeader(faacEncHandle handle, unsigned char *out, int frameLength) {
    int rateIndex = 0;
    while (rateIndex < 12 && sampleRates[rateIndex] > (int) handle->sampleRate) rateIndex++;
    unsigned int channels = handle->channels;
    out[0] = 0xFF;
    out[1] = 0xF1 | (handle->config.mpegVersion == MPEG2 ? 0x08 : 0);
    out[2] = ((handle->config.aacObjectType - 1) << 6) | (rateIndex << 2) | (channels >> 2);
    out[3] = ((channels & 3) << 6) | (frameLength >> 11);
    out[4] = (frameLength >> 3) & 0xFF;
    out[5] = ((frameLength & 7) << 5) | 0x1F;
    out[6] = 0xFC;
}

int faacEncEncode(faacEncHandle handle, int32_t *inputBuffer, unsigned int samplesInput,
                  unsigned char *outputBuffer, unsigned int bufferSize) {
    if (!handle->context) return -1;
    unsigned int channels = handle->channels;
    if (samplesInput > 0) {
        int frames = (int) (samplesInput / channels);
        if (frames > FRAME_LENGTH || av_frame_make_writable(handle->frame) < 0) return -1;
        int format = handle->config.inputFormat;
        float scale = format == FAAC_INPUT_16BIT ? 32768.0f : format == FAAC_INPUT_24BIT ? 8388608.0f : 2147483648.0f;
        for (int f = 0; f < frames; f++) {
            for (unsigned int c = 0; c < channels; c++) {
                int i = f * channels + c;
                float value = format == FAAC_INPUT_16BIT ? ((int16_t *) inputBuffer)[i] : (float) inputBuffer[i];
                ((float *) handle->frame->extended_data[c])[f] = value / scale;
            }
        }
        handle->frame->nb_samples = frames;
        handle->frame->pts = handle->pts;
        handle->pts += frames;
        if (avcodec_send_frame(handle->context, handle->frame) < 0) return -1;
    } else if (!handle->flushing) {
        handle->flushing = 1;
        avcodec_send_frame(handle->context, NULL);
    }
    int result = avcodec_receive_packet(handle->context, handle->packet);
    if (result == AVERROR(EAGAIN) || result == AVERROR_EOF) return 0;
    if (result < 0) return -1;
    int header = handle->config.outputFormat == 1 ? 7 : 0;
    int length = header + handle->packet->size;
    if ((unsigned int) length > bufferSize) {
        av_packet_unref(handle->packet);
        return -1;
    }
    if (header) writeAdtsHeader(handle, outputBuffer, length);
    memcpy(outputBuffer + header, handle->packet->data, handle->packet->size);
    av_packet_unref(handle->packet);
    return length;
}

int faacEncClose(faacEncHandle handle) {
    av_packet_free(&handle->packet);
    av_frame_free(&handle->frame);
    avcodec_free_context(&handle->context);
    free(handle);
    return 0;
}
