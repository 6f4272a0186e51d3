/*
 * Pairs a presenter and view for editing a channel list. The presenter changes the show, top, lock
 * and favorite state by list position, swaps two positions and saves the result. The view renders
 * the channels, the page numbers and one-item or whole-list refreshes.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.channel;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

public interface ChannelContract {

    interface View extends IBaseView {

        /**
         * Unlike the other view methods here, this one returns a List<EditChannel> to its caller.
         */
        List<EditChannel> showChannels(List<EditChannel> channels);

        void setTotalPage(int totalPage);

        void setCurrentPage(int page);

        void notifyChannel(int position);

        void nofityAll();

        void showTips(ToastHelper.ToastLevel level, String message);
    }

    interface Presenter extends IBasePresenter<View> {

        void onChannelSelected(int position);

        void setShow(int position);

        void setTop(int position);

        void setLock(int position);

        void setFavorite(int position);

        /**
         * Takes both positions, the source and the destination of the swap.
         */
        void swapChannels(int fromPosition, int toPosition);

        void setUserId(String userId);

        void getChannelList();

        /**
         * Persists the edits that have been made through the position-based setters.
         */
        void saveData();

    }
}
