/*
 * Stand-in for the app's native library (libgrimper.so), which is not in the tree.
 * It implements the five native methods the Java code declares:
 *   WebserviceProxy.getWebServiceToken, ProtectedURLHelper.getProtectionAlgorithmSecretByIndex,
 *   ProtectedURLHelper.getTokenForRSSWithIndex, ProtectedURLHelper.getTokenForWebLink,
 *   ReaderDataHolder.getPDFKey.
 * It holds no secret and decodes nothing: each function returns a value made only from its
 * arguments (strings joined with '|', a null string counting as empty; getPDFKey returns its
 * argument). A server stand-in can rebuild every value from the request alone.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Joins count strings with '|' into a new Java string. */
static jstring join_strings(JNIEnv *env, jstring *parts, int count) {
    const char *chars[8];
    size_t length = 1;
    for (int i = 0; i < count; i++) {
        chars[i] = parts[i] != NULL ? (*env)->GetStringUTFChars(env, parts[i], NULL) : NULL;
        length += (chars[i] != NULL ? strlen(chars[i]) : 0) + 1;
    }
    char *joined = malloc(length);
    joined[0] = '\0';
    for (int i = 0; i < count; i++) {
        if (i > 0) {
            strcat(joined, "|");
        }
        if (chars[i] != NULL) {
            strcat(joined, chars[i]);
            (*env)->ReleaseStringUTFChars(env, parts[i], chars[i]);
        }
    }
    jstring result = (*env)->NewStringUTF(env, joined);
    free(joined);
    return result;
}

/* "url|currentTs|appId|rand" */
JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_WebserviceProxy_getWebServiceToken(JNIEnv *env, jclass clazz, jstring url,
        jstring currentTs, jstring appId, jstring rand) {
    jstring parts[] = {url, currentTs, appId, rand};
    return join_strings(env, parts, 4);
}

/* The decimal index, e.g. "1". */
JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getProtectionAlgorithmSecretByIndex(JNIEnv *env,
        jclass clazz, jint selectedAlgorithmIndex) {
    char buffer[16];
    snprintf(buffer, sizeof(buffer), "%d", (int) selectedAlgorithmIndex);
    return (*env)->NewStringUTF(env, buffer);
}

/* "timeStamp|login|subscriptionType|articleId|appId|selectedAlgorithm|selectedAlgorithmIndex" */
JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForRSSWithIndex(JNIEnv *env, jclass clazz,
        jstring timeStamp, jstring login, jstring subscriptionType, jstring articleId,
        jstring appId, jstring selectedAlgorithm, jint selectedAlgorithmIndex) {
    char buffer[16];
    snprintf(buffer, sizeof(buffer), "%d", (int) selectedAlgorithmIndex);
    jstring index = (*env)->NewStringUTF(env, buffer);
    jstring parts[] = {timeStamp, login, subscriptionType, articleId, appId, selectedAlgorithm, index};
    jstring result = join_strings(env, parts, 7);
    (*env)->DeleteLocalRef(env, index);
    return result;
}

/* "timeStamp|login|appId" */
JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForWebLink(JNIEnv *env, jclass clazz,
        jstring timeStamp, jstring login, jstring appId) {
    jstring parts[] = {timeStamp, login, appId};
    return join_strings(env, parts, 3);
}

/* The argument itself. */
JNIEXPORT jstring JNICALL
Java_com_melvarex_viewer_controller_ReaderDataHolder_getPDFKey(JNIEnv *env, jclass clazz,
        jstring pidKey) {
    return pidKey;
}
