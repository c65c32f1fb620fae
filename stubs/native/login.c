/*
 * Stand-in for liblogin, the sign-in client behind manager.UserHandler's native methods.
 * A thin JNI bridge: each call is handed to the static method of the same name in
 * com.talsafen.sfly.stub.login.LoginClient (stubs/java), which does the work against the server.
 */
#include <jni.h>
#include <stdarg.h>

#define CLIENT "com/talsafen/sfly/stub/login/LoginClient"
#define STR "Ljava/lang/String;"
#define BEAN(name) "Lcom/talsafen/sfly/data/bean/" name ";"

static jobject call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, CLIENT);
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    jobject result = NULL;
    if (m != NULL) {
        va_list args;
        va_start(args, sig);
        result = (*env)->CallStaticObjectMethodV(env, cls, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

JNIEXPORT void JNICALL Java_com_talsafen_sfly_manager_UserHandler_clearUserInfo(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, CLIENT);
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "clearUserInfo", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_loginByEmail(JNIEnv *env, jobject self, jstring email, jstring pwd) {
    return call(env, "loginByEmail", "(" STR STR ")" BEAN("UserLoginToCBean"), email, pwd);
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_loginByPhone(JNIEnv *env, jobject self, jstring phone, jstring pwd) {
    return call(env, "loginByPhone", "(" STR STR ")" BEAN("UserLoginToCBean"), phone, pwd);
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_getLoginedUserInfo(JNIEnv *env, jobject self) {
    return call(env, "getLoginedUserInfo", "()" BEAN("UserStatusToCBean"));
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_getUnloginedUserInfo(JNIEnv *env, jobject self) {
    return call(env, "getUnloginedUserInfo", "()" BEAN("UserStatusToCBean"));
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_getUserInfo(JNIEnv *env, jobject self) {
    return call(env, "getUserInfo", "()" BEAN("UserStatusToCBean"));
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_resetUserPassword(JNIEnv *env, jobject self, jstring account,
        jstring pwd, jstring code, jstring verifyCode, jstring channel) {
    return call(env, "resetUserPassword", "(" STR STR STR STR STR ")" BEAN("UserRegisterToCBean"), account, pwd, code, verifyCode, channel);
}

JNIEXPORT jobject JNICALL Java_com_talsafen_sfly_manager_UserHandler_registerAccount(JNIEnv *env, jobject self, jstring account,
        jstring pwd, jstring code, jstring verifyCode, jstring channel, jstring referral) {
    return call(env, "registerAccount", "(" STR STR STR STR STR STR ")" BEAN("UserRegisterToCBean"), account, pwd, code, verifyCode,
                channel, referral);
}

JNIEXPORT jstring JNICALL Java_com_talsafen_sfly_manager_UserHandler_getDeviceUuid(JNIEnv *env, jclass cls) {
    return (jstring) call(env, "getDeviceUuid", "()" STR);
}
