// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
// ijk's native libraries are not built here, so loading reports the platform's error.
package dradelor.sdk.support.player.ijk.player;

public class IjkLibManager {
    public interface IIjkLibLoadCallback {
        void onLibraryLoadSuccess();

        void onLibraryLoadError(Throwable e);
    }

    private static final IjkLibManager sInstance = new IjkLibManager();
    private volatile boolean loaded;

    public static IjkLibManager getInstance() {
        return sInstance;
    }

    public boolean isLibraryLoaded() {
        return loaded;
    }

    public synchronized void loadLibrary(IIjkLibLoadCallback callback) {
        try {
            if (!loaded) {
                System.loadLibrary("ijkffmpeg");
                System.loadLibrary("ijksdl");
                System.loadLibrary("ijkplayer");
                loaded = true;
            }
        } catch (Throwable e) {
            callback.onLibraryLoadError(e);
            return;
        }
        callback.onLibraryLoadSuccess();
    }
}
