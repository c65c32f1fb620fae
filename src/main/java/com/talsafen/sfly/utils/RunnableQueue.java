package com.talsafen.sfly.utils;

import java.util.LinkedList;

/**
 * Runs pushed tasks on worker threads, at most MAX_RUNNING at a time, in the order pushed. A task
 * calls didComplete when it has finished, which lets the next waiting task start.
 */
public class RunnableQueue {
    private static final int MAX_RUNNING = 4;
    private static RunnableQueue instance;

    private final LinkedList<Runnable> waiting = new LinkedList<Runnable>();
    private int running = 0;

    public static synchronized RunnableQueue getInstance() {
        if (instance == null) {
            instance = new RunnableQueue();
        }
        return instance;
    }

    public synchronized void push(Runnable task) {
        waiting.add(task);
        startNext();
    }

    public synchronized void didComplete(Runnable task) {
        running--;
        startNext();
    }

    private void startNext() {
        while (running < MAX_RUNNING && !waiting.isEmpty()) {
            running++;
            new Thread(waiting.removeFirst()).start();
        }
    }
}
