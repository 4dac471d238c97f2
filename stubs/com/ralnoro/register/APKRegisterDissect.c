/*
 * Stand-in for the native library libAPKRegisterDissect.so that com.ralnoro.register.Dissect
 * loads. The real library (the registration check and the backup of register.info) is not part
 * of the project and can't be had, so this one always refuses: doDissect says "not registered"
 * and BackupFiles says "not backed up", whatever it is given.
 * Built for the JVM that runs the tests (see the pom: gcc -shared -fPIC, output
 * target/native/libAPKRegisterDissect.so, put on java.library.path by surefire's argLine).
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_ralnoro_register_Dissect_doDissect(JNIEnv *env, jclass cls,
        jcharArray id, jcharArray key) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralnoro_register_Dissect_BackupFiles(JNIEnv *env, jclass cls,
        jboolean isFrom, jstring src1, jstring dest1, jstring src2, jstring dest2) {
    return JNI_FALSE;
}
