/*
 * Runs a queue of asynchronous tasks one after another, then reports once to a final handler. Each
 * task gets the shared taskHandler and calls next with its output. next drops the finished task
 * and starts the following one. An empty queue reports success, while an Exception passed to next
 * or thrown by a task reports failure.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class AsyncHelper {
    public interface CallApiResultHandler<T> {
        void onResult(Exception exception, T result);
    }

    public interface AsyncExecutionHandler {
        void next(Object o);
    }

    public interface AsyncExecutionTask {
        void execute(AsyncExecutionHandler handler) throws InvocationTargetException, IllegalAccessException;
    }

    public static class AsyncExecutionContext {
        private final ArrayList<AsyncExecutionTask> tasks;
        private final CallApiResultHandler finallyHandler;
        private final AsyncExecutionHandler taskHandler;

        AsyncExecutionContext(CallApiResultHandler finalHandler) {
            finallyHandler = finalHandler;
            tasks = new ArrayList<>();
            taskHandler = new AsyncExecutionHandler() {
                @Override
                public void next(Object result) {
                    // An Exception result ends the chain at once, and the remaining tasks are left
                    // queued and never run.
                    if (result instanceof Exception) {
                        fail((Exception) result);
                        return;
                    }
                    if (tasks.isEmpty()) {
                        ok(result);
                        return;
                    }
                    // Trace with tasks A and B: execute(x) runs A, A's next(r1) removes A and runs
                    // B, and B's next(r2) removes B and finds the queue empty, so ok(r2) passes
                    // the last task's output on. A task never receives the previous task's value.
                    tasks.remove(0);
                    execute(result);
                }
            };
        }

        boolean hasPendingTask() {
            return !tasks.isEmpty();
        }

        void execute(Object argument) {
            if (tasks.isEmpty()) {
                ok(argument);
                return;
            }
            try {
                AsyncExecutionTask task = tasks.get(0);
                task.execute(taskHandler);
            } catch (Exception e) {
                fail(e);
            }
        }

        void addAsyncTask(AsyncExecutionTask task) {
            tasks.add(task);
        }

        private void ok(Object result) {
            finallyHandler.onResult(null, result);
        }

        private void fail(Exception e) {
            finallyHandler.onResult(e, null);
        }
    }
}
