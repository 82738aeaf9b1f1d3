/*
 * Stand-in for the host platform's base-data thread pools: a task runs at once in the calling
 * thread, which carries the request context and the store's connection.
 */
package kd.bos.base.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.logging.LogFactory;

public class BaseDataThreadPools {
    public static <T> Future<T> submit(Callable<T> task, BaseDataTaskType type) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /** Runs the task; a failure is logged, not thrown. */
    public static <T> void tryExecuteIncludeRequestContext(Callable<T> task, BaseDataTaskType type) {
        try {
            task.call();
        } catch (Exception e) {
            LogFactory.getLog(BaseDataThreadPools.class).error(type + " task failed: " + e);
        }
    }

    public static void tryExecuteIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        tryExecuteIncludeRequestContext(() -> {
            task.run();
            return null;
        }, type);
    }
}
