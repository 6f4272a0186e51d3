package com.melsadex.join.homed.stb.voice.iflytek;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.iflytek.xiri.scene.ISceneListener;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.xiri.XiriControlManager;
import com.melsadex.xiri.XiriScene;

import java.util.HashMap;
import java.util.Map;

/**
 * Voice commands of one screen: a fragment without a view, attached to the activity, that offers
 * its scene to the Xiri voice service while the activity is resumed and runs the command it
 * gets back (an intent registered with the command, or a click on a view the activity named).
 */
public class BaseVoiceControlFragment<A extends Activity> extends Fragment implements ISceneListener {
    protected final String TAG = getClass().getSimpleName();

    /**
     * An activity whose views (e.g. the titles on screen) are voice commands too.
     */
    public interface IDynamicVoiceCommands {
        void fillDynamicCommands(XiriScene scene, Map<String, View> commandMap);
    }

    protected XiriScene scene = new XiriScene();
    protected Map<String, Intent> actionMap = new HashMap<>();
    protected Map<String, View> dynamicClickMap = new HashMap<>();
    protected XiriControlManager xiriControlManager;

    public void attachTo(A activity) {
        activity.getFragmentManager().beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    public A getAttachedActivity() {
        return (A) getActivity();
    }

    protected void addCommands(String command, Intent intent, String... keywords) {
        scene.addCmd(command, keywords);
        actionMap.put(command, intent);
    }

    /**
     * Clicks the view the activity gave for the command, or starts its intent; false when the
     * command has neither.
     */
    protected boolean handleCommand(String command, Intent intent) {
        View view = dynamicClickMap.get(command);
        if (view != null) {
            view.performClick();
            return true;
        }
        if (intent != null && getActivity() != null) {
            getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        xiriControlManager = new XiriControlManager(getActivity());
        xiriControlManager.registerCustomExecutor(this);
    }

    @Override
    public void onPause() {
        if (xiriControlManager != null) {
            xiriControlManager.unregisterExecutor();
            xiriControlManager = null;
        }
        super.onPause();
    }

    @Override
    public String onQuery() {
        XiriScene query = scene;
        if (getAttachedActivity() instanceof IDynamicVoiceCommands) {
            dynamicClickMap.clear();
            query = scene.clone();
            ((IDynamicVoiceCommands) getAttachedActivity()).fillDynamicCommands(query, dynamicClickMap);
        }
        return HomedDataManager.gson.toJson(query);
    }

    @Override
    public void onExecute(Intent intent) {
        if (xiriControlManager != null) {
            xiriControlManager.feedbackBegin(intent);
        }
        String command = intent.getStringExtra("_command");
        Log.d(TAG, "onExecute " + command);
        if (command != null) {
            handleCommand(command, actionMap.get(command));
        }
    }
}
