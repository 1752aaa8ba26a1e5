// Stand-in for the host platform: a pool that runs tasks, carrying the request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task, RequestContext ctx);
}
