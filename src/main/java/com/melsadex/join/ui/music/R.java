package com.melsadex.join.ui.music;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int music_default = 0x7f050010;
    public static final int music_progress = 0x7f050011;
    public static final int music_progress_background = 0x7f050012;
    public static final int music_selected = 0x7f050013;
  }

  public static final class dimen {
    private dimen() {}

    public static final int music_left_padding = 0x7f06002a;
    public static final int music_lyric_width = 0x7f06002b;
  }

  public static final class drawable {
    private drawable() {}

    public static final int music_background = 0x7f0700b0;
    public static final int music_control_add = 0x7f0700b1;
    public static final int music_control_add_1 = 0x7f0700b2;
    public static final int music_control_add_2 = 0x7f0700b3;
    public static final int music_control_background = 0x7f0700b4;
    public static final int music_control_favor = 0x7f0700b5;
    public static final int music_control_favor_1 = 0x7f0700b6;
    public static final int music_control_favor_2 = 0x7f0700b7;
    public static final int music_control_mode_loop = 0x7f0700b8;
    public static final int music_control_mode_loop_1 = 0x7f0700b9;
    public static final int music_control_mode_loop_2 = 0x7f0700ba;
    public static final int music_control_mode_random = 0x7f0700bb;
    public static final int music_control_mode_random_1 = 0x7f0700bc;
    public static final int music_control_mode_random_2 = 0x7f0700bd;
    public static final int music_control_mode_single = 0x7f0700be;
    public static final int music_control_mode_single_1 = 0x7f0700bf;
    public static final int music_control_mode_single_2 = 0x7f0700c0;
    public static final int music_control_pause = 0x7f0700c1;
    public static final int music_control_pause_1 = 0x7f0700c2;
    public static final int music_control_pause_2 = 0x7f0700c3;
    public static final int music_control_play = 0x7f0700c4;
    public static final int music_control_play_1 = 0x7f0700c5;
    public static final int music_control_play_2 = 0x7f0700c6;
    public static final int music_control_sing = 0x7f0700c7;
    public static final int music_control_sing_1 = 0x7f0700c8;
    public static final int music_control_sing_2 = 0x7f0700c9;
    public static final int music_processbar = 0x7f0700ca;
  }

  public static final class id {
    private id() {}

    public static final int music_controlContent = 0x7f0801d9;
    public static final int music_control_add = 0x7f0801da;
    public static final int music_control_favor = 0x7f0801db;
    public static final int music_control_mode = 0x7f0801dc;
    public static final int music_control_pause = 0x7f0801dd;
    public static final int music_control_playOrPause = 0x7f0801de;
    public static final int music_control_sing = 0x7f0801df;
    public static final int music_control_timer = 0x7f0801e0;
    public static final int music_info_composer = 0x7f0801e1;
    public static final int music_info_lyricist = 0x7f0801e2;
    public static final int music_info_name = 0x7f0801e3;
    public static final int music_info_singer_name = 0x7f0801e4;
    public static final int music_lyricContent = 0x7f0801e6;
    public static final int music_lyricTextView = 0x7f0801e7;
    public static final int music_progressbar = 0x7f0801e8;
    public static final int music_progressbarThinner = 0x7f0801e9;
    public static final int music_textView_lyrics1 = 0x7f0801ea;
    public static final int music_textView_lyrics2 = 0x7f0801eb;
    public static final int music_textView_lyrics3 = 0x7f0801ec;
    public static final int music_textView_lyrics4 = 0x7f0801ed;
    public static final int music_textView_lyrics5 = 0x7f0801ee;
    public static final int music_textView_lyrics6 = 0x7f0801ef;
    public static final int music_textView_lyrics7 = 0x7f0801f0;
    public static final int music_textView_nextLine = 0x7f0801f1;
  }

  public static final class layout {
    private layout() {}

    public static final int music_activity_player = 0x7f09005a;
  }
}
