package com.melsadex.join.homed.stb.voice;

import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.List;

/**
 * An activity that offers its own voice commands while the voice key is held.
 */
public interface IVoiceCmdClient {
    /**
     * Adds the activity's commands to the list.
     */
    void addVoiceCmds(List<ThemeManager.VoiceSceneCommand> cmds);

    /**
     * 0 cloud and local commands, 1 cloud only, 2 local commands only.
     */
    int getVoiceAIType();
}
