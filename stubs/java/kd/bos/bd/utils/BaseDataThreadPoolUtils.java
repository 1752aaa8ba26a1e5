// Stand-in for the host platform: the base-data engine's common thread pool.
package kd.bos.bd.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class BaseDataThreadPoolUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "bd-common");
        thread.setDaemon(true);
        return thread;
    });

    private static final ThreadPool POOL = new ThreadPool() {
        public void execute(Runnable task) {
            RequestContext ctx = RequestContext.get();
            EXECUTOR.execute(() -> {
                RequestContext.set(ctx);
                task.run();
            });
        }

        public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
            return EXECUTOR.submit(() -> {
                RequestContext.set(ctx);
                return task.call();
            });
        }
    };

    public static ThreadPool getBdCommonThreadPool() {
        return POOL;
    }
}
