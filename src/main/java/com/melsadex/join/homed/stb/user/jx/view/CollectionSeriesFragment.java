/*
 * Reuses the favorites screen, and sets the presenter's function to "2" once the activity is
 * created.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;

public class CollectionSeriesFragment extends CollectionFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getPresenter().setFunction("2");
    }
}
