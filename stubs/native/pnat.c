/*
 * Stand-in for libpnat, the VPN's packet engine (tun NAT, UDP hook, redsocks client, socket cache).
 * handleTun/handleUDP/redsocksMain block until their stop call; no socket cache entries; counters 0.
 */
#include "engine.h"

static engine_t tun = ENGINE_INIT, udp = ENGINE_INIT, redsocks = ENGINE_INIT;

JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_TunPacketHandler_handleTun(JNIEnv *env, jobject self, jint fd) { engine_run(&tun); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_TunPacketHandler_stopServer(JNIEnv *env, jobject self) { engine_stop(&tun); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_TunPacketHandler_createGlobalRef(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_UdpHookHandler_handleUDP(JNIEnv *env, jobject self, jint fd) { engine_run(&udp); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_UdpHookHandler_stopServer(JNIEnv *env, jobject self) { engine_stop(&udp); }
JNIEXPORT jlong JNICALL Java_com_talsafen_sfly_vpn_TcpSocketCache_getCacheEntry(JNIEnv *env, jclass cls, jint key) { return 0; }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_vpn_ErrorStorage_updateNativeCounters(JNIEnv *env, jclass cls, jintArray counters) {}
JNIEXPORT jint JNICALL Java_com_talsafen_sfly_proxy_SocksClient_redsocksMain(JNIEnv *env, jclass cls, jobjectArray argv) { return engine_run(&redsocks); }
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_SocksClient_redsocksReload(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talsafen_sfly_proxy_SocksClient_redsocksTerminate(JNIEnv *env, jclass cls) { engine_stop(&redsocks); }
