/*
 * Stand-in helper for the VPN's native engines (packet NAT, DNS proxy, SOCKS): each engine's main
 * call blocks until its matching stop call, then returns 0. A stop ends the runs under way when it
 * is made, not a run that starts after it. It carries no traffic.
 */
#include <jni.h>
#include <pthread.h>

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    unsigned long stops;
} engine_t;

#define ENGINE_INIT { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0 }

static int engine_run(engine_t *e) {
    pthread_mutex_lock(&e->lock);
    unsigned long started = e->stops;
    while (e->stops == started) pthread_cond_wait(&e->cond, &e->lock);
    pthread_mutex_unlock(&e->lock);
    return 0;
}

static void engine_stop(engine_t *e) {
    pthread_mutex_lock(&e->lock);
    e->stops++;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
}
