package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/**
 * Event bundles. Keys used: "int_arg1", "int_arg2", "serializable_data", "error_message".
 */
public class EventBundles {

    public static Bundle create() {
        return new Bundle();
    }
}
