package com.melsadex.join.homed.stb.component.ds;

import java.util.List;
import java.util.Map;

/**
 * Chosen filter values: filter (row) id to the ids chosen in it.
 */
public class DictArray {
    public Map<String, List<String>> filters;
}
