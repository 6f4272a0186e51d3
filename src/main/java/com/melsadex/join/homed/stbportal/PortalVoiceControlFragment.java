/*
 * Builds the voice scene for the main activity and reports it as JSON on each query. Each onQuery
 * clears the scene's commands and action map, then adds again the global actions, the fixed
 * "column_ip" command and the commands from the theme's voice config. When the activity supplies
 * dynamic commands, they go into a clone of the scene, so the base scene is left without them.
 */
package com.melsadex.join.homed.stbportal;

import android.content.Intent;
import android.util.Log;

import cn.melsadex.android.util.IntentUtils;

import com.iflytek.xiri.scene.ISceneListener;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stb.voice.iflytek.GlobalVoiceControlScene;
import com.melsadex.xiri.XiriScene;

import java.util.Map;

import org.json.JSONObject;

public class PortalVoiceControlFragment extends BaseVoiceControlFragment<MainActivity> implements ISceneListener
{

    static final String TAG = PortalVoiceControlFragment.class.getSimpleName();

    /**
     * Each configured intent is parsed from JSON and given FLAG_ACTIVITY_NEW_TASK. If parsing
     * throws, the command is still added, with a null intent.
     */
    protected void addCustomCommands()
    {
        addCommands("column_ip", null, "最近哪个节目比较火", "最热门的影片");
        
        ThemeManager.VoiceSceneConfig voiceSceneConfig = ThemeManager.mainTheme.portalVoiceSceneConfig;
        if (voiceSceneConfig != null)
        {
            for (Map.Entry<String, ThemeManager.VoiceSceneCommand> item : voiceSceneConfig.commandMap.entrySet())
            {
                Intent param = null;
                try
                {
                    param = IntentUtils.fromJson(getActivity(), new JSONObject(item.getValue().intent));
                    if (param != null)
                    {
                        param.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                addCommands(item.getKey(), param, item.getValue().keywords);
            }
        }
    }
    
    @Override
    protected boolean handleCommand(String command, Intent param)
    {
        // Only "column_ip" is handled here; every other command goes to the base class.
        if ("column_ip".equals(command))
        {
            getAttachedActivity().moveToIpColumn();
            return true;
        }
        return super.handleCommand(command, param);
    }

    @Override
    public String onQuery()
    {
        XiriScene newScene = scene;
        scene._commands.clear();
        actionMap.clear();
        GlobalVoiceControlScene.addGlobalActions(this);
        addCustomCommands();
        
        if (getAttachedActivity() instanceof IDynamicVoiceCommands)
        {
            // The click map is cleared before each fill, so it holds only the entries from this
            // query.
            dynamicClickMap.clear();
            newScene = scene.clone();
            ((IDynamicVoiceCommands) getAttachedActivity()).fillDynamicCommands(newScene, dynamicClickMap);
        }
        
        String json = HomedDataManager.gson.toJson(newScene);
        Log.d(TAG, "onQuery json=" + json);
        return json;
    }

}
