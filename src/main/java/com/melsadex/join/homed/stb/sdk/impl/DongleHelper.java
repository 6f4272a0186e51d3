/*
 * Bridges the SDK's JSON callbacks to the dongle protocol's asynchronous pairing calls. A queued
 * request is answered through the protocol's result. When the dongle is not open, or the protocol
 * does not queue the request, the callback gets -1 and "dongle not ready" at once.
 */
package com.melsadex.join.homed.stb.sdk.impl;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.sdk.SdkInf;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote-control pairing of the dongle for the SDK's app: how many remotes may pair and which
 * ones (JSON: limitNum, pairedNum, cfglist of {rctype, mac}).
 */
public class DongleHelper {

    public static void getDonglePairInfo(final SdkInf.Callback callback) {
        DongleManager dm = DongleManager.sMe;
        // The && short-circuits, so the protocol is only asked while the dongle is open; a closed
        // dongle leaves queued false.
        boolean queued = dm.isDongleOpened() && dm.protocol.getDonglePairInfo(new DongleProtocol.AsyncCallback<DongleProtocol.IStickInfo>() {
            @Override
            public void onResult(DongleProtocol.IStickInfo info) {
                callback.onResult(info != null ? 0 : -1, info != null ? HomedDataManager.gson.toJson(info) : null);
            }
        });
        if (!queued) {
            callback.onResult(-1, "dongle not ready");
        }
    }

    public static void setDonglePairInfo(JSONObject json, final SdkInf.Callback callback) {
        // Stays null when cfglist is absent, and is passed on as null rather than as an empty
        // list. Entries that are not objects are skipped, and a missing rctype or mac becomes 0 or
        // an empty string.
        List<DongleProtocol.BleConfigInfo> list = null;
        JSONArray cfg = json.optJSONArray("cfglist");
        if (cfg != null) {
            list = new ArrayList<>();
            for (int i = 0; i < cfg.length(); i++) {
                JSONObject o = cfg.optJSONObject(i);
                if (o != null) {
                    list.add(new DongleProtocol.BleConfigInfo(o.optInt("rctype"), o.optString("mac")));
                }
            }
        }
        DongleManager dm = DongleManager.sMe;
        boolean queued = dm.isDongleOpened() && dm.protocol.setDonglePairLimit(json.optInt("limitNum"), list,
                new DongleProtocol.AsyncCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean ok) {
                        // A null answer counts as failure, the same as false.
                        callback.onResult(Boolean.TRUE.equals(ok) ? 0 : -1, null);
                    }
                });
        if (!queued) {
            callback.onResult(-1, "dongle not ready");
        }
    }
}
