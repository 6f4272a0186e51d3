/*
 * Holds the result of an authority query: the access and purchase state, the basic live and
 * on-demand rights, the play urls and token, the price, the rate list and message texts. The class
 * only carries these values and does nothing with them.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.io.Serializable;
import java.util.List;

public class RespAuthorityInfo extends BaseResponse {
    private static final long serialVersionUID = 9110426012639061626L;


    /**
     * The two rights are longs kept apart from the other fields in their own nested object; being
     * static, it can be created without an enclosing response.
     */
    public static class BasicRights implements Serializable {
        public long live_right;
        public long vod_right;
    }

    public String access_channel;
    public BasicRights basic_rights;
    public String buyTag;
    public String package_code;
    public String encryption;
    public long free_trial_time;
    public int is_purchased;
    public List<String> play_url;
    public List<String> rate_list;
    public String auth_msg;
    public String play_token;
    public int price;
    public int play_detail_upload;
    public String auth_random_sn;
    public String package_path;
    public String message;

}
