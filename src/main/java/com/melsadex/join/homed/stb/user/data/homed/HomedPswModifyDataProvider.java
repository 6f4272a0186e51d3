/*
 * Supplies the child-lock password screen. The menu comes from the inherited generatePswSetMenu,
 * with each entry wrapped under the 儿童锁设置 title, and the content is a single 修改密码 row. Menu
 * changes post message 1 and content changes post message 2.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;

import java.util.ArrayList;
import java.util.List;

public class HomedPswModifyDataProvider extends CommonDataProvider_3 {

	private List<MenuLabel> mMenuList;

	@Override
	public void getCurrentMenuList() {
		if (mMenuList == null) {
			mMenuList = new ArrayList<MenuLabel>();
		}
		mMenuList.clear();
		mMenuList = generatePswSetMenu();
		// currentMenuItemList is rebuilt from scratch, so repeated calls don't pile up entries.
		currentMenuItemList.clear();
		for (MenuLabel ml : mMenuList) {
			SuperDataProviderFragment.BaseUserMenuItem mis = new SuperDataProviderFragment.BaseUserMenuItem(ml);
			mis.topTitleName = "儿童锁设置";
			currentMenuItemList.add(mis);
		}
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessage(1);

	}

	@Override
	public void getCurrentContentList() {
		super.getCurrentContentList();
		currentContentList.clear();
		currentContentList.add(new ContentItem_3("修改密码", "", 4));
		uiHandler.removeMessages(2);
		uiHandler.sendEmptyMessage(2);
	}
	
	@Override
	public void modify(String data, String nameid) {
		super.modify(data, nameid);
	}
}
