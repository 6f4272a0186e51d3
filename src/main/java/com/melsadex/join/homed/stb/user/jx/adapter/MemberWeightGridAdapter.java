/*
 * Lays out one page of Member cells, using MemberPagerAdapter.COLUMNS for the column count and
 * with looping turned off. Each bound cell fills in its name and icon and installs fresh focus and
 * click listeners. These look up the base adapter's listeners when the event fires, so listeners
 * set after binding still receive events.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * One page of family members (icon and shown name); a cell reports its focus and click to the listeners.
 */
public class MemberWeightGridAdapter extends BaseWeightGridAdapter<Member> {
    private final Context mContext;

    public MemberWeightGridAdapter(Context context, List<Member> members) {
        super(MemberPagerAdapter.COLUMNS);
        mContext = context;
        setEnableLoop(false);
        setItems(members);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_grid_member_item, parent, false);
        // Cells must be focusable for the remote's focus to land on them and fire the focus
        // listener below.
        view.setFocusable(true);
        return view;
    }

    @Override
    public void bindData(View view, final int position) {
        final Member member = getItem(position);
        ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
        TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
        // A show_name of 1 shows the user name; any other value, such as 0, shows the nick name.
        nameTv.setText(member.getShow_name() == 1 ? member.getUser_name() : member.getNick_name());
        // An empty or null icon URL sets the placeholder drawable instead of fetching an image.
        if (!TextUtils.isEmpty(member.getIconUrl())) {
            SharedImageFetcher.getSharedFetcher(mContext).loadImage(member.getIconUrl(), iconIv);
        } else {
            iconIv.setImageResource(R.drawable.user_icon_place_holder);
        }
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is reported, with the bound position and member.
                if (hasFocus && getFocusListener() != null) {
                    getFocusListener().onFocus(position, member);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getClickListener() != null) {
                    getClickListener().OnItemClick(member);
                }
            }
        });
    }
}
