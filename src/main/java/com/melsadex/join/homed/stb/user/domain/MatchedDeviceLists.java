/*
 * Carries a reply and one result whose type string sits beside a list of bonded entries, each with
 * an integer key, a bond date string and a name.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.List;

public class MatchedDeviceLists {

    public String reply;
    public Result result;

    public static class Result {

        public String type;
        public List<BondedInfo> bonded_info;

        public static class BondedInfo {

            public int key;
            public String bond_date;
            public String name;
        }
    }
}
