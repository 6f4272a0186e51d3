// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
package tv.scene.extscreenad.net.bean;

/** The ad configuration reply. */
public class AdConfigBean {
    public Data data;

    public static class Data {
        public SecuritySwitch ad_security_switch;
        public String ad_url;
        public String ad_point_url;
        public String ad_valid_url;
        public int req_interval;
        public int max_req_count;
    }

    public static class SecuritySwitch {
        public boolean simulator_switch;
        public boolean xposed_switch;
        public boolean ad_parent_view_size_switch;
        public boolean ad_parent_cover_switch;
        public float allow_ad_view_over_size_ratio;
        public float allow_ad_view_cover_ratio;
    }
}
