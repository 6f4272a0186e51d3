/*
 * Holds the header data of a person's page as read from JSON: texts, poster and buttons.
 */
package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * Header of a person's page.
 */
public class StarTopComponent extends Component {
    public String title;
    public String sub_title;
    public String content;
    public ImageSrc poster;
    public List<Button> buttons;
}
