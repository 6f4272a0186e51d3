package com.melsadex.join.ui.star;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int detail_btn_color_seletor = 0x7f050008;
    public static final int live_selector_recommend_text_color = 0x7f05000e;
    public static final int white = 0x7f050025;
  }

  public static final class drawable {
    private drawable() {}

    public static final int detail_arrow_down = 0x7f070022;
    public static final int detail_btn_2_focus_shape = 0x7f070028;
    public static final int detail_btn_2_seletor = 0x7f070029;
    public static final int detail_btn_2_shape = 0x7f07002a;
    public static final int detail_desc_line = 0x7f07002d;
    public static final int detail_text_background = 0x7f07003c;
    public static final int live_selector_recommend_text_bg = 0x7f070088;
    public static final int recommend_title_background = 0x7f070125;
    public static final int star_icon_add = 0x7f070133;
    public static final int star_icon_people = 0x7f070134;
    public static final int star_top_cover = 0x7f070135;
    public static final int text_gradient_black_to_white = 0x7f070139;
  }

  public static final class id {
    private id() {}

    public static final int attention_text = 0x7f080009;
    public static final int btn_attention = 0x7f08001d;
    public static final int btn_more = 0x7f080029;
    public static final int desc_scroll = 0x7f0800a6;
    public static final int desc_wrap = 0x7f0800a8;
    public static final int detail_star_layout = 0x7f0800b2;
    public static final int end_line_text = 0x7f0800ca;
    public static final int item_desc = 0x7f080136;
    public static final int item_icon = 0x7f08013b;
    public static final int item_img = 0x7f08013e;
    public static final int item_name = 0x7f080140;
    public static final int item_title = 0x7f080147;
    public static final int line1_title = 0x7f080171;
    public static final int line1_value = 0x7f080172;
    public static final int line2_title = 0x7f080177;
    public static final int line2_value = 0x7f080178;
    public static final int line3_title = 0x7f080179;
    public static final int line3_value = 0x7f08017a;
    public static final int line4_title = 0x7f08017b;
    public static final int line4_value = 0x7f08017c;
    public static final int line5_title = 0x7f08017d;
    public static final int line5_value = 0x7f08017e;
    public static final int list_footer_content = 0x7f080191;
    public static final int list_layout = 0x7f080192;
    public static final int lb_tag = 0x7f0806ff;
    public static final int music_item = 0x7f0801e5;
    public static final int star_attention = 0x7f0802df;
    public static final int star_desc = 0x7f0802e0;
    public static final int star_info = 0x7f0802e1;
    public static final int star_item = 0x7f0802e2;
    public static final int star_message = 0x7f0802e3;
    public static final int star_movie = 0x7f0802e4;
    public static final int star_music = 0x7f0802e5;
    public static final int star_name = 0x7f0802e6;
    public static final int star_poster = 0x7f0802e7;
    public static final int star_rank = 0x7f0802e8;
    public static final int star_related_message = 0x7f0802e9;
    public static final int star_related_message_title = 0x7f0802ea;
    public static final int star_related_movie = 0x7f0802eb;
    public static final int star_related_movie_title = 0x7f0802ec;
    public static final int star_related_music = 0x7f0802ed;
    public static final int star_related_music_title = 0x7f0802ee;
    public static final int star_related_tv = 0x7f0802ef;
    public static final int star_related_tv_title = 0x7f0802f0;
    public static final int star_related_var = 0x7f0802f1;
    public static final int star_related_var_title = 0x7f0802f2;
    public static final int star_title = 0x7f0802f3;
    public static final int star_title_icon = 0x7f0802f4;
    public static final int star_title_name = 0x7f0802f5;
    public static final int star_title_type = 0x7f0802f6;
    public static final int star_tv = 0x7f0802f7;
    public static final int star_type = 0x7f0802f8;
    public static final int star_var = 0x7f0802f9;
    public static final int tag = 0x7f08030f;
    public static final int vod_desc = 0x7f0803b9;
    public static final int vod_line1 = 0x7f0803c1;
    public static final int vod_line2 = 0x7f0803c2;
    public static final int vod_line3 = 0x7f0803c5;
    public static final int vod_line4 = 0x7f0803c6;
    public static final int vod_line5 = 0x7f0803c7;
    public static final int vod_name = 0x7f0803c9;
    public static final int vod_poster = 0x7f0803cb;
    public static final int vscroll = 0x7f0803d7;
  }

  public static final class layout {
    private layout() {}

    public static final int detail_music_item = 0x7f09001b;
    public static final int detail_program_desc_layout = 0x7f09001c;
    public static final int detail_star_item = 0x7f09001f;
    public static final int detail_star_layout = 0x7f090020;
    public static final int detail_star_layout_new = 0x7f090021;
  }

  public static final class string {
    private string() {}

    public static final int detail_star_attention = 0x7f0a0018;
    public static final int detail_star_attentioned = 0x7f0a0019;
    public static final int detail_star_follow = 0x7f0a001a;
    public static final int detail_star_follow_info = 0x7f0a001b;
    public static final int detail_star_message = 0x7f0a001c;
    public static final int detail_star_movie = 0x7f0a001d;
    public static final int detail_star_music = 0x7f0a001e;
    public static final int detail_star_tv = 0x7f0a001f;
    public static final int detail_star_unfollow = 0x7f0a0020;
    public static final int detail_star_var = 0x7f0a0021;
    public static final int more = 0x7f0a006e;
  }
}
