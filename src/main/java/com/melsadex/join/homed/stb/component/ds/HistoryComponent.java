package com.melsadex.join.homed.stb.component.ds;

/**
 * The history list of a post (its sub_items), shown in place of the post's poster.
 */
public class HistoryComponent extends Component {
    public Post post;

    public HistoryComponent() {
    }

    public HistoryComponent(Post post) {
        this.post = post;
        this.id = post.id;
        this.name = post.name;
    }
}
