/*
 * Specializes the ROM list for the remote (iStick): each upgrade is a type 2 whole-ROM flash that
 * carries the item's release_id. Before the list is loaded, device data is read from the remote
 * through the dongle when it is connected.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Intent;

import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;

import org.json.JSONException;
import org.json.JSONObject;

public class IStickRomListFragment extends DongleRomListFragment {

	@Override
	public void upgradeRom(RomItem item) {
		// A null name makes DongleUpgradeFragment treat this as a full ROM upgrade.
		Intent intent = DongleUpgradeFragment.getUpgradeIntent(2, null, item.version, item.file, item.md5);
		intent.putExtra("release_id", item.release_id);
		startActivity(intent);
	}

	@Override
	protected void getDeviceData() {
		boolean ret;
		// rcStatus 1 counts as a connected remote, the same check DongleUpgradeFragment makes.
		if (DongleManager.sMe.isDongleOpened() && DongleManager.sMe.protocol.rcStatus == 1) {
			ret = DongleManager.sMe.protocol.getRcUploadData(new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String data) {
					// The callback result is wrapped as {"upload_data": data} and sent as params
					// for the list request.
					JSONObject json = new JSONObject();
					try {
						json.put("upload_data", data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					params = json.toString();
					getList();
				}
			});
			// When the request cannot be sent, the list is not loaded.
			if (!ret) {
				Messager.show("获取设备信息失败", 3000);
			}
		} else {
			// Without a remote, the list is still fetched, with params unchanged.
			Messager.show("设备未连接", 3000);
			getList();
		}
	}

	@Override
	protected String getRomUrl() {
		return DongleUpgradeApi.apiIStickRomList();
	}
}
