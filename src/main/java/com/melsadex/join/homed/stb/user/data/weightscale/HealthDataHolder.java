package com.melsadex.join.homed.stb.user.data.weightscale;

import cn.melsadex.android.otto.OttoUtils;

/**
 * The latest readings of the health devices (blood-pressure meter, weight scale), posted on the Otto bus as they
 * arrive, for the health pages and the RN bridge.
 */
public class HealthDataHolder {

    public static class BPMData {
        public int state;
        public int press;
        public int hasHB;
        public int systolic;
        public int diastolic;
        public int pulse;
        public int heartAnomaly;
    }

    public static class WeightScaleData {
        public String brand;
        public int state;
        public int deviceType;
        public int heartRate;
        public float weight;
        public int resistent;
    }

    public static BPMData lastBPM;
    public static WeightScaleData lastWeight;

    public static void notifyBPMData(BPMData data) {
        lastBPM = data;
        OttoUtils.postOnUiThread(data);
    }

    public static void notifyWeightData(WeightScaleData data) {
        lastWeight = data;
        OttoUtils.postOnUiThread(data);
    }
}
