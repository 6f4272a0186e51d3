/*
 * Rom list for the smit dongle: it fetches the list from the USB CA list API and starts an upgrade
 * by launching a hosted entry.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Intent;

import com.melsadex.join.homed.stb.EntryRouter;

/**
 * Dongle 芯片软件版本列表
 */
public class SmitDongleRomListFragment extends DongleRomListFragment {

    @Override
    protected String getRomUrl() {
        return DongleUpgradeApi.apiUsbCAList();
    }

    @Override
    public void upgradeRom(DongleRomListFragment.RomItem rom) {
        startActivity(getUpgradeIntent(rom.file, rom.md5));
    }

    /**
     * Carries path and md5, the same extras SmitDongleFragment.handleIntent reads.
     */
    public static Intent getUpgradeIntent(String file, String md5) {
        Intent intent = EntryRouter.getHostedEntry("smit_dongle");
        intent.putExtra("path", file);
        intent.putExtra("md5", md5);
        return intent;
    }

}
