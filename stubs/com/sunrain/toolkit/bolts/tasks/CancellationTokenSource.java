// Stand-in for the vendor toolkit's bundled copy of Bolts tasks: a thin wrapper over the served
// bolts-tasks library (com.parse.bolts:bolts-tasks), which does the work.
package com.sunrain.toolkit.bolts.tasks;

public class CancellationTokenSource {
    private final bolts.CancellationTokenSource source = new bolts.CancellationTokenSource();

    public CancellationToken getToken() {
        return new CancellationToken(source.getToken());
    }

    public boolean isCancellationRequested() {
        return source.isCancellationRequested();
    }

    public void cancel() {
        source.cancel();
    }
}
