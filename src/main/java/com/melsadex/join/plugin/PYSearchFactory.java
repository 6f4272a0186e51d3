/*
 * Each create call reflectively builds a new IPYSearch from a class found by name, returning null
 * when that class is missing or cannot be instantiated.
 */
package com.melsadex.join.plugin;

import java.util.List;

public class PYSearchFactory {
    public static IPYSearch create() {
        try {
            return (IPYSearch) Class.forName("com.melsadex.join.plugin.impl.PYSearch").newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public interface IPYSearch {
        void init(List<String> list) throws Exception;

        String search(String str, int threshold) throws Exception;
    }
}
