/*
 * Routes key events for an activity. A pre-dispatch hook passes each non-virtual key-down to an
 * optional key sequence detector. Dispatch sends digit keys to the shared channel-number input
 * buffer and sends every other key to KeyConfigManager's mapped actions. The detector exists only
 * after setupKeySequences finds a pattern list, so until then the pre-dispatch hook does nothing.
 */
package com.melsadex.join.homed.stb.keys;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.util.KeySequenceDetector;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseCommonKeyEventHandler {
    /**
     * Static, so it is shared by every handler instance; when false, both hooks return at once and
     * dispatch reports the event as unhandled.
     */
    public static boolean enable = true;
    protected String TAG = this.getClass().getSimpleName();

    private KeySequenceDetector keySequenceDetector;


    public void beforeDispatchKeyEvent(Activity activity, KeyEvent event){
        if(!enable) return;
        // Only ACTION_DOWN is counted, so each press reaches the detector once rather than twice.
        if(keySequenceDetector != null && event.getAction() == KeyEvent.ACTION_DOWN
                && !KeyConfigManager.isVKeyEvent(event)) {
            keySequenceDetector.onKeyDown(event.getKeyCode());
        }
    }

    public boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        if(!enable) return false;
        final int keyCode = event.getKeyCode();
        Log.d(TAG, "dispatchKeyEvent keyCode=" + keyCode + ", action=" + event.getAction() + ", activity=" + activity);
        Log.d(TAG, "dispatchKeyEvent event="+ event);
        if(keyCode >= KeyEvent.KEYCODE_0
                && keyCode <= KeyEvent.KEYCODE_9){
            final GlobalChannelNumberInputHandler inputHandler = GlobalChannelNumberInputHandler.get();
            // The && short-circuits, so the mapped action is tried only for a 0 typed into an
            // empty buffer: a lone 0 may run a mapped action, while 0 after "1" still builds "10".
            if(KeyEvent.KEYCODE_0 == keyCode
                    && inputHandler.getInputBuf().length() == 0
                    && KeyConfigManager.get().executeMappedKeyAction(activity, 0, event)){
                return true;
            }

            // Digit key-ups, and all digits when global number input is disabled, fall through to
            // the mapped action below; keyCode minus KEYCODE_0 gives the digit, e.g. KEYCODE_7
            // gives "7".
            if(event.getAction() == KeyEvent.ACTION_DOWN &&
                    BusinessConfig.sEnableGlobalChannelNumberInput) {
                inputHandler.append(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                return true;
            }
        }

        return KeyConfigManager.get().executeMappedKeyAction(activity, 0, event);
    }

    /**
     * Patterns for id come first and the "global" patterns follow. If neither list exists, an
     * existing detector keeps its old patterns. A second call reuses the detector and its
     * listener, so intents keep using the Context captured by the first call.
     */
    public void setupKeySequences(Context activity, String id){
        if(BusinessConfig.sKeySequenceConfig == null)
            return;
        List<KeySequenceDetector.SequenceItem> list = BusinessConfig.sKeySequenceConfig.get(id);
        Log.d(TAG, "setupKeySequences id=" + id + ", list=" + list);
        List<KeySequenceDetector.SequenceItem> globalList = BusinessConfig.sKeySequenceConfig.get("global");
        if(list == null){
            list = globalList;
        }else if(globalList != null){
            // Works on a copy so that addAll does not grow the list stored in the config map.
            List<KeySequenceDetector.SequenceItem> tmpList = new ArrayList<>(list);
            tmpList.addAll(globalList);
            list = tmpList;
        }
        if(list != null){
            if(keySequenceDetector != null){
                keySequenceDetector.clearPatterns();
            }else {
                keySequenceDetector = new KeySequenceDetector(2, new KeySequenceDetector.OnKeySequenceListenerExt() {
                    @Override
                    public boolean onSequenceItem(final String key, final KeySequenceDetector.SequenceItem item) {
                        // Items with an intent are claimed by returning true, and the intent is
                        // launched later on the UI handler; items without one return false.
                        if(!TextUtils.isEmpty(item.intent)){
                            StbApp.sApp.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Log.d(TAG, "onSequenceItem key = " + key + ", intent=" + item.intent);
                                        LocalIntentUtils.runIntentUri(activity, Uri.parse(item.intent), activity);
                                    }catch (Exception e){
                                        Log.w(TAG, "failed to run intent = " + item.intent, e);
                                    }
                                }
                            });
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onKeySequence(String name) {
                        Log.d(TAG, "onKeySequence name = " + name );
                    }
                });
                keySequenceDetector.setAutoClearDelay(1500);
            }
            for(KeySequenceDetector.SequenceItem item : list){
                Log.d(TAG, "add pattern " + item.id + ", keys=" + Arrays.toString(item.keys) + "key_names=" + item.key_names + ", intent=" + item.intent);
                keySequenceDetector.addPattern(item);
            }
        }
    }
}
