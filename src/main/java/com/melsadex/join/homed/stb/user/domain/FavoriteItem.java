/*
 * Extends a program record with favorite and last-viewed fields, and treats two favorites as equal
 * when their inherited ids match.
 */
package com.melsadex.join.homed.stb.user.domain;

import com.melsadex.join.homed.lib.data.homed.Program;

public class FavoriteItem extends Program {
    private static final long serialVersionUID = -2457633942793294965L;
    public int favorite_num;
    public String last_viewed_idx;
    public int last_viewd_series_idx;
    public int off_time;

    @Override
    public boolean equals(Object o) {
        if (o instanceof FavoriteItem) {
            FavoriteItem item = (FavoriteItem) o;
            return this.id == item.id;
        } else {
            // Any object that is not a FavoriteItem falls back to Program's own equality.
            return super.equals(o);
        }
    }
}
