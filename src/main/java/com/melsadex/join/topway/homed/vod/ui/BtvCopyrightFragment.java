/*
 * Shows a restriction notice over playback, driven by an Event.RestrictionMsg stored as the
 * fragment value. onCreateView inflates the layout and keeps the message container and text view.
 * onShow branches on the message type: it calls onLoadingDone(true), shows the text, loads an
 * image into the root view, or hands a player intent to resetPlayData. Back and escape run the
 * activity's back action.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class BtvCopyrightFragment extends BaseFragment
{
    private RelativeLayout rootView;
    private LinearLayout msgWrap;
    private TextView msg;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = (RelativeLayout)inflater.inflate(R.layout.btv_frag_copyright, 
                                                    container, false);
        msgWrap = rootView.findViewById(R.id.msg_wrap);
        msg = rootView.findViewById(R.id.msg);
        return rootView;
    }

    public void onShow()
    {
        // Any other value, null included, returns early, so the view keeps whatever it showed last
        // time.
        if(getValue() == null || !(getValue() instanceof Event.RestrictionMsg))
            return;
        Event.RestrictionMsg rMsg = (Event.RestrictionMsg) getValue();
        // Hidden first so only the text type makes the container visible, and image or other types
        // never show stale text.
        msgWrap.setVisibility(View.GONE);
        if(TextUtils.equals("videourl", rMsg.type))
        {
            getVodActivity().onLoadingDone(true);
        } else if(TextUtils.equals("text", rMsg.type))
        {
            msgWrap.setVisibility(View.VISIBLE);
            msg.setText(rMsg.content);
        } else if(TextUtils.equals("image", rMsg.type))
        {
            ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(getActivity());
            fetcher.loadImage(rMsg.content, rootView);
        } else if(TextUtils.equals("videoid", rMsg.type))
        {
            // The intent carries the content as the id, with type "2" and details turned off.
            Intent intent = EntryRouter.getVodPlayer();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", rMsg.content);
            intent.putExtra("type", "2");
            intent.putExtra("show_details", false);
            // The fragment hides itself before resetPlayData, so playback restarts without this
            // overlay on top.
            getVodActivity().getUIManager().hideFragment(this);
            getVodActivity().resetPlayData(intent);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
        {
            getVodActivity().doBackAction();
            return true;
        }
        // Both branches return true, so every key stops here, not just back and escape.
        return true;
    }
}
