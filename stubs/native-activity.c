/*
 * Stand-in for the native program of the language modules (the native-activity-<code> libraries).
 * It defines the JNI functions of LJHorizontalNumberPicker's native methods and prints one line
 * per call; it does nothing else.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_com_midadex_library_LJHorizontalNumberPicker_nativeOnValueChanged(
        JNIEnv *env, jobject picker, jlong pWindow, jint iCommand, jboolean bIntegerStep) {
    printf("nativeOnValueChanged(%lld, %d, %d)\n", (long long) pWindow, (int) iCommand, (int) bIntegerStep);
    fflush(stdout);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_midadex_library_LJHorizontalNumberPicker_nativeOnLayout(
        JNIEnv *env, jobject picker, jboolean changed, jint l, jint t, jint r, jint b) {
    printf("nativeOnLayout(%d, %d, %d, %d, %d)\n", (int) changed, (int) l, (int) t, (int) r, (int) b);
    fflush(stdout);
}
