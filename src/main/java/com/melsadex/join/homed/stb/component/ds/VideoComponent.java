package com.melsadex.join.homed.stb.component.ds;

/**
 * A video window playing the post's video, with the post's author, name and desc as its info.
 */
public class VideoComponent extends Component {
    public Post post;
    public VideoItem video;

    public VideoComponent() {
    }

    public VideoComponent(Post post) {
        this.post = post;
        this.video = post.video;
        this.id = post.id;
        this.name = post.name;
    }
}
