// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support;

public interface EsEmptyCallback {
    void onCallback();
}
