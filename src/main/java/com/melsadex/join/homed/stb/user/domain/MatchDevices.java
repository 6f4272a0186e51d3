/*
 * Carries a reply string and a list of results, each holding the two name strings cnName and
 * enName.
 */
package com.melsadex.join.homed.stb.user.domain;

import java.util.List;

public class MatchDevices {

    public String reply;
    public List<Result> result;

    public static class Result {

        public String cnName;
        public String enName;
    }
}
