/*
 * Connects the channel-edit card to ChannelPresenter, acting as the presenter's view. Loading
 * builds the presenter once, bound to this provider, the activity and the page's user, and then
 * asks it for the channels. showChannels keeps the returned list, wraps it in a single
 * ContentItem_8 and posts message 2 so the card redraws. The card's top, lock, show and favourite
 * actions set modified and pass the row position on to the presenter. saveData has the presenter
 * save and clears the flag. notifyChannel and nofityAll refresh the adapter the presenter offered
 * through offerAdapter.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_8;
import com.melsadex.join.homed.stb.user.jx.adapter.ChannelLvAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.homed.stb.user.jx.contract.user.channel.ChannelContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.channel.ChannelPresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

/**
 * 频道管理: the channel edit card (CommonFragment_8) on top of ChannelPresenter, which loads the channels and sends
 * each hide, top, lock and favourite change (Homed) or keeps them until saveData (DVB).
 */
public class HomedChannelDataProvider extends CommonDataProvider_8 implements ChannelContract.View {
    private ChannelPresenter presenter;
    /** The list the presenter edits by position; the card's adapter shows a copy of it. */
    private List<EditChannel> channels;
    private ChannelLvAdapter adapter;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        // The presenter is made only on the first load. Later reloads reuse it, so the user id is
        // handed over only once, from changed_user_id as it stands at that first call.
        if (presenter == null) {
            presenter = new ChannelPresenter();
            presenter.attachView(this, mActivity);
            presenter.setUserId(changed_user_id);
        }
        presenter.getChannelList();
    }

    @Override
    public List<EditChannel> showChannels(List<EditChannel> list) {
        channels = list;
        currentContentList.clear();
        currentContentList.add(new ContentItem_8(list));
        // Dropping a pending message 2 first means several loads in quick succession lead to a
        // single content update rather than one per load.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
        return list;
    }

    @Override
    public void offerAdapter(ChannelLvAdapter mChannelAdapter) {
        adapter = mChannelAdapter;
    }

    @Override
    public void setTop(int position) {
        // The flag goes up before the change is forwarded.
        modified = true;
        presenter.setTop(position);
    }

    @Override
    public void setLock(int position) {
        modified = true;
        presenter.setLock(position);
    }

    @Override
    public void setShow(int position) {
        modified = true;
        presenter.setShow(position);
    }

    @Override
    public void setFavorite(int position) {
        modified = true;
        presenter.setFavorite(position);
    }

    @Override
    public void saveData() {
        // modified is cleared only after the presenter has been asked to save.
        presenter.saveData();
        modified = false;
    }

    @Override
    public void setTotalPage(int totalPage) {
        // The card counts its channels itself.
    }

    @Override
    public void setCurrentPage(int page) {
    }

    @Override
    public void notifyChannel(int position) {
        // adapter is null until offerAdapter has run, and then nothing is refreshed. The position
        // is not used; the whole list is redrawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void nofityAll() {
        // Hands the adapter the list the presenter edits, so its copy picks up changes made by
        // position. It needs both the adapter and a loaded list.
        if (adapter != null && channels != null) {
            adapter.setItems(channels);
        }
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String message) {
        ToastHelper.showToast(mActivity, level, message);
    }
}
