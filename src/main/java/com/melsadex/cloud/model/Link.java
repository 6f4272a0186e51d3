package com.melsadex.cloud.model;

import java.io.Serializable;

/**
 * A link of a package: its name and where it leads.
 */
public class Link implements Serializable {
    public String name;
    public String type;
    public String url;
}
