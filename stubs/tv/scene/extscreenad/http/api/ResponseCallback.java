// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.http.api;

public interface ResponseCallback<T> {
    void onSuccess(T t);

    void onFailure(int code, String msg);
}
