// Stands in for the device framework's class com.amazon.ebook.util.thread.ThreadPool.
package com.amazon.ebook.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The framework's shared pool of named background jobs.
 */
public final class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable, String name) {
        submit(runnable, name);
    }

    public Future<?> submit(Runnable runnable, String name) {
        pending.incrementAndGet();
        return executor.submit(() -> {
            Thread.currentThread().setName(name);
            try {
                runnable.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /**
     * Waits until every job submitted so far, and any it submitted in turn, has ended, at most the given time.
     *
     * @return true if the pool is idle
     */
    public boolean awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
