/* Stand-in for the maker's native library globofleet3, which can't be had. It holds only the two
 * natives that GloboFleetStarter calls, and each passes the bytes through unchanged: it returns a
 * new array with the first length bytes of data. */
#include <jni.h>

static jbyteArray copyBytes(JNIEnv *env, jbyteArray data, jint length) {
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, result, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_de_eldanex_globofleet_starter_GloboFleetStarter_A1kPAqaifA1r4iIeTWgg221u2eeUBF0X(
        JNIEnv *env, jobject self, jbyteArray data, jint length) {
    return copyBytes(env, data, length);
}

JNIEXPORT jbyteArray JNICALL Java_de_eldanex_globofleet_starter_GloboFleetStarter_SqewGF69rWoqPcpcan6IjiR9tOQRJKTN(
        JNIEnv *env, jobject self, jbyteArray data, jint length) {
    return copyBytes(env, data, length);
}
