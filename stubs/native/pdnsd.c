/* Stand-in for libpdnsd, the VPN's DNS proxy: pdnsdMain blocks until Terminate, then returns 0. */
#include "engine.h"

static engine_t pdnsd = ENGINE_INIT;

JNIEXPORT jint JNICALL Java_com_talsafen_sfly_proxy_DnsProxy_pdnsdMain(JNIEnv *env, jclass cls, jobjectArray argv) { return engine_run(&pdnsd); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_DnsProxy_Terminate(JNIEnv *env, jclass cls) { engine_stop(&pdnsd); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_DnsProxy_Reload(JNIEnv *env, jclass cls) {}
