// Stand-in for the vendor toolkit's bundled copy of Bolts tasks: a thin wrapper over the served
// bolts-tasks library (com.parse.bolts:bolts-tasks), which does the work.
package com.sunrain.toolkit.bolts.tasks;

public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
