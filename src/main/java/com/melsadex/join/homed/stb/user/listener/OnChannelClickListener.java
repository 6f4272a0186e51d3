/*
 * Callback contract for a channel-editing list: six per-item actions each receive only the item's
 * position, while saveMoveData receives a whole List of EditChannel entries at once.
 */
package com.melsadex.join.homed.stb.user.listener;

import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;

import java.util.List;

public interface OnChannelClickListener {
    /**
     * 收藏
     */
    void onFavorite(int position);

    /**
     * 加锁
     */
    void onLock(int position);

    /**
     * 选择
     */
    void onSelected(int position);

    /**
     * 显示隐藏
     */
    void onShow(int position);

    /**
     * 交换
     */
    void onSwap(int position);

    /**
     * 置顶
     */
    void onTop(int position);

    /**
     * 保存移动数据
     */
    void saveMoveData(List<EditChannel> list);
}
