/*
 * Shows the current volume as a bar and a number. The bar's maximum comes from the setting manager
 * on onShow, and the current level on each onRefresh, which also restarts the hide timer. Back
 * hides the fragment, other keys go to the base class, and showing or hiding fades it over 400 ms.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class VodVolumeFragment extends BaseFragment {

    private SeekBar volume_progress;
    private TextView volume_value;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.live_frag_homed_volume, root, false);
        volume_progress = (SeekBar) container.findViewById(R.id.volume_progress);
        volume_value = (TextView) container.findViewById(R.id.volume_value);
        return container;
    }

    @Override
    public void onShow() {
        Log.i("HomedVolumeFragment", "" + getSettingManager().getMaxVoluome());
        // The maximum is set on each show, so the levels from onRefresh are drawn against it.
        volume_progress.setMax(getSettingManager().getMaxVoluome());
    }

    @Override
    public void onRefresh() {
        int value = getSettingManager().getCurrentVoluome();
        volume_progress.setProgress(value);
        volume_value.setText(value + "");
        // Each refresh restarts the hide timer, so repeated volume changes keep the panel on
        // screen.
        resetHideTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getUIManager().hideFragment(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onDataChange(int dataType, Object data) {
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering fades alpha from 0 to 1; leaving fades it from 1 to 0.
        final float alphaFrom = enter ? 0.0f : 1.0f;
        final float alphaTo = enter ? 1.0f : 0.0f;
        ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", alphaFrom, alphaTo);
        anim.setDuration(400);
        return anim;
    }
}
