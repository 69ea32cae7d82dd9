/*
 * st-player-native-lib: the native part of STPlayerSDK.
 * STAudioGenerator.generate fills one block of 16-bit mono samples at 44100 Hz with the sum of the
 * given tones, scaled to the amplitude, and fades the block in and out over FadeInOutTime ms.
 */
#include <jni.h>
#include <math.h>

#define SAMPLE_RATE 44100.0

JNIEXPORT void JNICALL
Java_net_calrotia_lib_STPlayerSDK_STAudioGenerator_generate(JNIEnv *env, jobject self,
        jfloatArray frequs, jint frequs_length, jshortArray samples, jint sampleSize,
        jdouble amplitude, jint fadeInOutTime) {
    jfloat *freq = (*env)->GetFloatArrayElements(env, frequs, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, samples, NULL);
    int fade = (int) (fadeInOutTime * SAMPLE_RATE / 1000.0);
    int i, k;

    if (fade * 2 > sampleSize) {
        fade = sampleSize / 2;
    }
    for (i = 0; i < sampleSize; i++) {
        double value = 0.0;
        double gain = 1.0;
        for (k = 0; k < frequs_length; k++) {
            value += sin(2.0 * M_PI * freq[k] * i / SAMPLE_RATE);
        }
        if (frequs_length > 0) {
            value /= frequs_length;
        }
        if (i < fade) {
            gain = (double) i / fade;
        } else if (i >= sampleSize - fade) {
            gain = (double) (sampleSize - 1 - i) / fade;
        }
        out[i] = (jshort) (value * gain * amplitude * 32767.0);
    }
    (*env)->ReleaseShortArrayElements(env, samples, out, 0);
    (*env)->ReleaseFloatArrayElements(env, frequs, freq, JNI_ABORT);
}
