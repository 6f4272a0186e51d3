/*
 * Reuses the ROM list screen of IStickRomListFragment with the cloud's APK list URL, and upgrades
 * a chosen item into the fat0 partition.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Intent;

/**
 * APK packages the cloud offers for the iStick's "fat0" partition ("dongle_apkfat_list").
 */
public class DongleApkFatListFragment extends IStickRomListFragment {

    @Override
    protected String getRomUrl() {
        return DongleUpgradeApi.apiApkFatList();
    }

    @Override
    public void upgradeRom(RomItem item) {
        Intent intent = DongleUpgradeFragment.getUpgradeIntent(2, "fat0", item.version, item.file, item.md5);
        // The item's release_id is added as an extra on top of the values getUpgradeIntent sets.
        intent.putExtra("release_id", item.release_id);
        startActivity(intent);
    }
}
