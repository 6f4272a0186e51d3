/*
 * Serializable package listed in RespPackages, offering several Price tiers and related links.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.Link;

import java.io.Serializable;
import java.util.List;

public class Package implements Serializable {

    public String id;
    public String name;
    public String desc;
    public String type;
    public List<Price> price_list;
    public List<Link> link_list;
}
