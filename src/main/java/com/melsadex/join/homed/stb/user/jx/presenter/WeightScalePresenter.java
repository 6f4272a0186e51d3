package com.melsadex.join.homed.stb.user.jx.presenter;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.CommonActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The health page of the user centre: its one entry opens the health pages of the weight scale and the
 * blood-pressure meter.
 */
public class WeightScalePresenter extends UserPresenter {
    private static final int TYPE_WEIGHT_SCALE = 1063;

    @Override
    protected void showMenu() {
        List<MenuLabel> menu = new ArrayList<>();
        menu.add(new MenuLabel(TYPE_WEIGHT_SCALE, "我的健康"));
        getView().showMenuList(menu);
    }

    @Override
    public void onItemClick(MenuLabel menu) {
        getContext().startActivity(CommonActivity.getIntent(menu.name, menu.name, menu.type));
    }
}
