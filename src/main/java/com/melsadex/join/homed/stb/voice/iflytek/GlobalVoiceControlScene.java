/*
 * Registers four voice commands on a fragment, each pairing an id and two spoken phrases with an
 * EntryRouter intent that is set to start in a new task.
 */
package com.melsadex.join.homed.stb.voice.iflytek;

import android.content.Intent;

import com.melsadex.join.homed.stb.EntryRouter;

/**
 * Voice commands offered on every screen: home, live TV, search and settings.
 */
public class GlobalVoiceControlScene {

    public static void addGlobalActions(BaseVoiceControlFragment<?> fragment) {
        fragment.addCommands("global_home", newTask(EntryRouter.getHome()), "回到首页", "打开首页");
        fragment.addCommands("global_live", newTask(EntryRouter.getLive()), "看直播", "打开直播");
        fragment.addCommands("global_search", newTask(EntryRouter.getSearch()), "打开搜索", "我要搜索");
        fragment.addCommands("global_settings", newTask(EntryRouter.getSettings()), "打开设置", "系统设置");
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the given intent and returns that same object, so a null
     * router intent is passed on as null.
     */
    static Intent newTask(Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
