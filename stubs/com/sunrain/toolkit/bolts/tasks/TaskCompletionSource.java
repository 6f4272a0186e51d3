// Stand-in for the vendor toolkit's bundled copy of Bolts tasks: a thin wrapper over the served
// bolts-tasks library (com.parse.bolts:bolts-tasks), which does the work.
package com.sunrain.toolkit.bolts.tasks;

public class TaskCompletionSource<TResult> {
    private final bolts.TaskCompletionSource<TResult> source = new bolts.TaskCompletionSource<>();

    public Task<TResult> getTask() {
        return new Task<>(source.getTask());
    }

    public void setResult(TResult result) {
        source.setResult(result);
    }

    public void setError(Exception error) {
        source.setError(error);
    }
}
