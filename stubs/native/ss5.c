/* Stand-in for libss5, the SOCKS5 server shared with a PC: ss5ProxyMain blocks until ss5ProxyTerminate, then returns 0. */
#include "engine.h"

static engine_t ss5 = ENGINE_INIT;

JNIEXPORT jint JNICALL Java_com_talsafen_sfly_proxy_SS5Proxy_ss5ProxyMain(JNIEnv *env, jclass cls, jobjectArray argv) { return engine_run(&ss5); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_SS5Proxy_ss5ProxyTerminate(JNIEnv *env, jclass cls) { engine_stop(&ss5); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_SS5Proxy_ss5ProxyReload(JNIEnv *env, jclass cls) {}
