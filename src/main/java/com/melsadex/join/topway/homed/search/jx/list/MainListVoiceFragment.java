/*
 * Routes recognised voice commands to the attached list activity. The constructor registers page
 * and episode commands with the scene. handleCommand turns a page on a NEXT or PREV page action,
 * or opens the spoken index on an INDEX episode action. Anything else goes to the base class.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.content.Intent;

import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;

/**
 * Voice control of the catch-up list: "next/previous page" turns the result pages and "the n-th"
 * (episode index) opens that event.
 */
public class MainListVoiceFragment extends BaseVoiceControlFragment<MainListActivity> {

    public MainListVoiceFragment() {
        scene.addPageCmd();
        scene.addEpisodeCmd();
    }

    @Override
    protected boolean handleCommand(String command, Intent intent) {
        String action = intent.getStringExtra("_action");
        if (command.contains("key_page")) {
            if ("NEXT".equals(action)) {
                getAttachedActivity().turnPage(true);
                return true;
            } else if ("PREV".equals(action)) {
                getAttachedActivity().turnPage(false);
                return true;
            }
        } else if (command.contains("key_episode") && "INDEX".equals(action)) {
            // A missing index gives -1, and 0 is also refused, so only indexes of 1 or more open
            // an item; the rest fall through.
            int index = intent.getIntExtra("index", -1);
            if (index > 0) {
                getAttachedActivity().openVideoByXiaoWei(index);
                return true;
            }
        }
        return super.handleCommand(command, intent);
    }
}
