/*
 * Holds a person's profile: the text fields, catalog and subtype codes, posters, counters for
 * follows, praise and comments, the viewer's own follow and praise state, and a nested card of
 * personal details.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;

public class RespStarInfo extends BaseResponse {
    private static final long serialVersionUID = 4689230125917696105L;

    public String card_info;
    public String desc;
    public String external;
    /**
     * catalog and subtype are int arrays, so Gson reads them from JSON arrays of numbers.
     */
    public int[] catalog;
    public int[] subtype;
    public PosterList poster_list;
    public long comment_num;
    public long follow_num;
    public int is_follow;
    public int is_favorite;
    public String label;
    public String name;
    public long praise_num;
    public long times;
    public String provider;
    public String tab;
    public String importTime;
    public int my_praise_record;
    public int status;
    public int contenttype;
    /**
     * The JSON key "abstract" is mapped here, because abstract cannot be a Java field name.
     */
    @SerializedName("abstract")
    public String abstract_info;
    public int rank_position;
    /**
     * The field and its type share the name card; inside this class the type name refers to the
     * nested class below.
     */
    public card card;

    /**
     * card is a non-static inner class, so each instance holds a reference to the RespStarInfo
     * that encloses it.
     */
    public class card implements Serializable{
        private static final long serialVersionUID = -6240639178561939772L;

        public String department;
        public String bloodtype;
        public String weight;
        public String height;
        public String nameC;
        public String nameE;
        public String bornDay;
        public String grade;
        public String nation;
        public String constellation;
        public String ethnic;
        /**
         * career and masterpiece are string arrays, so each can hold several entries, while the
         * other details are single strings apart from the int region.
         */
        public String[] career;
        public String gender;

        public String professionalTitle;
        public String[] masterpiece;
        public String phoneNum;
        public String subject;

        public int region;
        public String extend;
    }
}
