package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * Top of the programme details: title and subtitle, score, up to four info lines (a label with
 * its values as children), description with a "more" button, provider and action buttons.
 */
public class DetailsTopComponent extends Component {
    public String title;
    public String sub_title;
    public String score;
    public String content;
    public ImageSrc poster;
    public ImageText provider;
    public ImageText fullscreen_hint;
    public Button more;
    public List<TreeItem> lines;
    public List<Button> buttons;
}
