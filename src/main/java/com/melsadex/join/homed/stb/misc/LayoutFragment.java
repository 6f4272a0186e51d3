/*
 * Shows a view that BeanFactory builds from the id fragment argument, and closes its activity when
 * no view results.
 */
package com.melsadex.join.homed.stb.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.util.BeanFactory;

public class LayoutFragment extends BaseFragment {
    final String TAG = LayoutFragment.class.getSimpleName();
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null; a null id leaves root null, which onActivityCreated
        // treats as failure.
        String id = getArguments().getString("id");
        Log.d(TAG, "onCreateView id = " + id);
        if (id != null) {
            root = (View) BeanFactory.sMe.evalFuncList(id);
            Log.d(TAG, "onCreateView root = " + root);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null root, from a missing id or a failed build, ends the activity because there is
        // nothing to display.
        if (root == null) {
            Log.d(TAG, "root is null exit");
            getActivity().finish();
        }
    }
}
