// Stand-in for the vendor toolkit's bundled copy of Bolts tasks: a thin wrapper over the served
// bolts-tasks library (com.parse.bolts:bolts-tasks), which does the work.
package com.sunrain.toolkit.bolts.tasks;

public class CancellationToken {
    final bolts.CancellationToken token;

    CancellationToken(bolts.CancellationToken token) {
        this.token = token;
    }

    public boolean isCancellationRequested() {
        return token.isCancellationRequested();
    }
}
