package com.melsadex.join.homed.list;

import android.content.Intent;

import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;

/**
 * Voice control of the list page: "next/previous page" moves to the next or previous label; the titles on screen
 * are commands too (ListActivity fills them in).
 */
public class ListVoiceControlScene extends BaseVoiceControlFragment<ListActivity> {

    public ListVoiceControlScene() {
        scene.addPageCmd();
    }

    @Override
    public void onExecute(Intent intent) {
        String command = intent.getStringExtra("_command");
        String action = intent.getStringExtra("_action");
        if (command != null && command.contains("key_page") && ("NEXT".equals(action) || "PREV".equals(action))) {
            getAttachedActivity().changeLabel("NEXT".equals(action));
            return;
        }
        super.onExecute(intent);
    }
}
