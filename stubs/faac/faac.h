/*
 * Stand-in for the FAAC library, which is not in Debian's main: just the calls and configuration
 * fields that src/main/jni/faac.c uses. faac.c beside it hands the encoding on to libavcodec.
 */
#ifndef FAAC_STAND_IN_H
#define FAAC_STAND_IN_H

#include <stdint.h>

#define MPEG4 0
#define MPEG2 1
#define LOW 2

#define FAAC_INPUT_16BIT 1
#define FAAC_INPUT_24BIT 2
#define FAAC_INPUT_32BIT 3

typedef struct {
    unsigned int mpegVersion;
    unsigned int aacObjectType;
    /* Bits a second for each channel. */
    unsigned long bitRate;
    /* 0 raw AAC, 1 ADTS. */
    unsigned int outputFormat;
    /* FAAC_INPUT_16BIT: int16_t samples; 24BIT and 32BIT: int32_t samples of that range. */
    unsigned int inputFormat;
} faacEncConfiguration, *faacEncConfigurationPtr;

typedef struct faacEncoder *faacEncHandle;

/* inputSamples: the samples of all channels that one faacEncEncode takes; maxOutputBytes: the
 * most bytes that one faacEncEncode gives. */
faacEncHandle faacEncOpen(unsigned long sampleRate, unsigned int numChannels,
                          unsigned long *inputSamples, unsigned long *maxOutputBytes);

faacEncConfigurationPtr faacEncGetCurrentConfiguration(faacEncHandle handle);

/* 1 on success, 0 on failure. */
int faacEncSetConfiguration(faacEncHandle handle, faacEncConfigurationPtr config);

/* Encodes up to inputSamples samples; no samples flushes the delayed output. Returns the bytes
 * written, 0 when there are none yet, or -1 on error. */
int faacEncEncode(faacEncHandle handle, int32_t *inputBuffer, unsigned int samplesInput,
                  unsigned char *outputBuffer, unsigned int bufferSize);

int faacEncClose(faacEncHandle handle);

#endif
