/*
 * Holds a list of Star entries, each with a description, a single poster, a poster list, an
 * external value, a name and ids.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.List;

public class RespStarList extends BaseResponse {
    private static final long serialVersionUID = 2221072645869227566L;

    /**
     * Star is a non-static inner class, so each instance is tied to an enclosing RespStarList.
     */
    public class Star implements Serializable{
        private static final long serialVersionUID = 7407336133987895525L;

        public String desc;
        /**
         * A single HomedPoster sits beside poster_list, so a star can carry one poster, a list of
         * posters, or both.
         */
        public BaseMedia.HomedPoster poster;
        public PosterList poster_list;
        public String external;
        public String name;
        public String original_id;
        public String sublemmaid;

    }

    public List<Star> list;
}
