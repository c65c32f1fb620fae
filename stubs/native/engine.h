/*
 * Stand-in helper for the VPN's native engines (packet NAT, DNS proxy, SOCKS): each engine's main
 * call blocks until its matching stop call, then returns 0. It carries no traffic.
 */
#include <jni.h>
#include <pthread.h>

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int running;
    int stop;
} engine_t;

#define ENGINE_INIT { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0, 0 }

static int engine_run(engine_t *e) {
    pthread_mutex_lock(&e->lock);
    e->running++;
    while (!e->stop) pthread_cond_wait(&e->cond, &e->lock);
    if (--e->running == 0) e->stop = 0;
    pthread_mutex_unlock(&e->lock);
    return 0;
}

static void engine_stop(engine_t *e) {
    pthread_mutex_lock(&e->lock);
    if (e->running) {
        e->stop = 1;
        pthread_cond_broadcast(&e->cond);
    }
    pthread_mutex_unlock(&e->lock);
}
