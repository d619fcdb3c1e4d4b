/* Stand-in for the app's native-lib (libnative-lib.so), which RalleNiaApplication loads at start.
 * GlobalData.getPassword() hides the effect archives' password there; this stand-in holds none and
 * returns null: the backend replacement serves the archives without a password. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_rallenia_bemixapp_util_GlobalData_getPassword(JNIEnv *env, jclass cls) {
    return NULL;
}
