package ipanel.join.configuration;

import org.json.JSONObject;

/**
 * Holds the configuration in use and the listener of the focus frame that moves over configured
 * views.
 */
public class ConfigState {

    /**
     * The focus frame: frozen while a pager scrolls, moved to the focused view when it settles.
     */
    public interface FrameListener {
        void freezeFrame();

        void updateFrame();
    }

    private static final ConfigState sInstance = new ConfigState();

    private Configuration mConfiguration = new Configuration(new JSONObject());
    /** No frame is drawn until one is set. */
    private FrameListener mFrameListener = new FrameListener() {
        @Override
        public void freezeFrame() {
        }

        @Override
        public void updateFrame() {
        }
    };

    public static ConfigState getInstance() {
        return sInstance;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(Configuration configuration) {
        mConfiguration = configuration;
    }

    public FrameListener getFrameListener() {
        return mFrameListener;
    }

    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }
}
