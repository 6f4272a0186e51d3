// Stand-in for the vendor toolkit's bundled copy of Bolts tasks: a thin wrapper over the served
// bolts-tasks library (com.parse.bolts:bolts-tasks), which does the work.
package com.sunrain.toolkit.bolts.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class Task<TResult> {
    public static final ExecutorService BACKGROUND_EXECUTOR = bolts.Task.BACKGROUND_EXECUTOR;
    public static final Executor UI_THREAD_EXECUTOR = bolts.Task.UI_THREAD_EXECUTOR;
    /**
     * Overloads without an executor run continuations inline through this, at any nesting depth,
     * unlike Bolts, whose own default immediate executor hands work to its background executor
     * once calls nest past a fixed depth.
     */
    private static final Executor IMMEDIATE = Runnable::run;

    private final bolts.Task<TResult> task;

    Task(bolts.Task<TResult> task) {
        this.task = task;
    }

    public static <TResult> Task<TResult> forResult(TResult value) {
        return new Task<>(bolts.Task.forResult(value));
    }

    public TResult getResult() {
        return task.getResult();
    }

    public Exception getError() {
        return task.getError();
    }

    public boolean isCancelled() {
        return task.isCancelled();
    }

    public boolean isFaulted() {
        return task.isFaulted();
    }

    public void waitForCompletion() throws InterruptedException {
        task.waitForCompletion();
    }

    private static <T, R> bolts.Continuation<T, R> wrap(Continuation<T, R> c) {
        return t -> c.then(new Task<>(t));
    }

    private static bolts.CancellationToken tokenOf(CancellationToken ct) {
        return ct == null ? null : ct.token;
    }

    public <R> Task<R> onSuccess(Continuation<TResult, R> c) {
        return onSuccess(c, IMMEDIATE, null);
    }

    public <R> Task<R> onSuccess(Continuation<TResult, R> c, Executor executor) {
        return onSuccess(c, executor, null);
    }

    public <R> Task<R> onSuccess(Continuation<TResult, R> c, CancellationToken ct) {
        return onSuccess(c, IMMEDIATE, ct);
    }

    public <R> Task<R> onSuccess(Continuation<TResult, R> c, Executor executor, CancellationToken ct) {
        return new Task<>(task.onSuccess(wrap(c), executor, tokenOf(ct)));
    }

    public <R> Task<R> continueWith(Continuation<TResult, R> c) {
        return continueWith(c, IMMEDIATE, null);
    }

    public <R> Task<R> continueWith(Continuation<TResult, R> c, Executor executor, CancellationToken ct) {
        return new Task<>(task.continueWith(wrap(c), executor, tokenOf(ct)));
    }
}
