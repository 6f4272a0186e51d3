package com.melsadex.cloud.model;

import java.io.Serializable;

/**
 * A corner tag shown on a price, as text or as an image.
 */
public class CornerTag implements Serializable {
    public String name;
    public String color;
    public String img;
}
