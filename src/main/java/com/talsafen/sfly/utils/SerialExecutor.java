/*
 * Each submitted task is wrapped so that, when it finishes or throws, its finally block hands off
 * the next queued task. The active field records whether a task is in flight. Both methods lock
 * this object around the queue and that field.
 */
package com.talsafen.sfly.utils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor.
 */
public class SerialExecutor implements Executor {

    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();

    final Executor executor;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public static SerialExecutor createWithDefaultExecutor() {
        return new SerialExecutor(Executors.newCachedThreadPool());
    }

    Runnable active;

    @Override
    public synchronized void execute(final Runnable runnable) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // A new chain starts only when nothing is running; otherwise the running task's finally
        // block picks up the new entry.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // When the queue is empty, active becomes null, so the next execute call restarts the
        // chain.
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
