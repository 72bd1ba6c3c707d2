/*
 * Builds three separate thread pools. Each pool has its own 10-slot queue, at most 128 threads, a
 * one-second idle timeout for threads above the core size, and a policy that drops the oldest
 * queued task once the queue and the threads are both full.
 */
package com.vivo.upgrade.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskSetting {
    private static final int CORE_POOL_SIZE = 5;
    private static final int TASK_CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    /**
     * This must stay declared above THREAD_POOL_EXECUTOR, because static fields initialize in
     * textual order and moving it below would hand the executor a null queue.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
        new LinkedBlockingQueue<Runnable>(10);
    
    /**
     * Threads beyond the core size start only after the queue fills. With 5 core threads busy, the
     * next 10 tasks wait in the queue and the 16th submission starts a sixth thread.
     */
    public static final Executor THREAD_POOL_EXECUTOR
    = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final Executor TASK_POOL_EXECUTOR
    = new ThreadPoolExecutor(TASK_CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10), new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final Executor UI_POOL_EXECUTOR
    = new ThreadPoolExecutor(TASK_CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10), new ThreadPoolExecutor.DiscardOldestPolicy());
}
