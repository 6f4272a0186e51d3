package ipanel.join.widget;

import ipanel.join.configuration.View;

/**
 * A widget created from a configured {@link View}.
 */
public interface IConfigView {
    View getViewData();

    /**
     * Runs the action bound to the event, see {@link ActionUtils}.
     */
    void onAction(String eventType);

    boolean showFocusFrame();

    void setShowFocusFrame(boolean show);
}
