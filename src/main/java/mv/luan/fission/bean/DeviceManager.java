/*
 * Holds device and client fields that are filled through setters and serialized to JSON by
 * fastjson in toString. fastjson reads values through the getters, so the JSON shows the constants
 * that some getters return, not the stored values. getParam_b and getParam_n always return an
 * empty string, getParam_f returns "android", and getParam_l returns 3. param_l and param_n have
 * no setter, so their fields keep their defaults.
 */
package mv.luan.fission.bean;

import com.alibaba.fastjson.JSON;

public class DeviceManager {
    private String param_a;
    private String param_b;
    private String param_c;
    private String param_d;
    private String param_e;
    private String param_f;
    private String param_g;
    private String param_h;
    private String param_k;
    private int param_l;
    private String param_m;
    private String param_n;
    private String param_o;
    private boolean param_p;
    private boolean param_q;
    private boolean param_r;
    private String param_s;
    private int[] param_u;
    // Getters and Setters
    public String getParam_a() {
        return param_a;
    }

    /**
     * Ignores the value given to setParam_b, so it never appears in getters or JSON.
     */
    public String getParam_b() {
        return "";
    }

    public String getParam_c() {
        return param_c;
    }

    public String getParam_d() {
        return param_d;
    }

    public String getParam_e() {
        return param_e;
    }

    /**
     * Always "android", whatever setParam_f stored.
     */
    public String getParam_f() {
        return "android";
    }

    public String getParam_g() {
        return param_g;
    }

    public String getParam_h() {
        return param_h;
    }

    public String getParam_k() {
        return param_k;
    }

    /**
     * Always 3; param_l itself is never written.
     */
    public int getParam_l() {
        return 3;
    }

    public String getParam_m() {
        return param_m;
    }

    public String getParam_n() {
        return "";
    }

    public String getParam_o() {
        return param_o;
    }

    public boolean isParam_p() {
        return param_p;
    }
    public boolean isParam_q() {
        return param_q;
    }
    public boolean isParam_r() {
        return param_r;
    }
    public String getParam_s() {
        return param_s;
    }
    /**
     * Returns the stored array itself, so a caller changing its elements changes this bean's state
     * and its JSON.
     */
    public int[] getParam_u() {
        return param_u;
    }
    public void setParam_a(String param_a) {
        this.param_a = param_a;
    }

    public void setParam_b(String param_b) {
        this.param_b = param_b;
    }

    public void setParam_c(String param_c) {
        this.param_c = param_c;
    }

    public void setParam_d(String param_d) {
        this.param_d = param_d;
    }

    public void setParam_e(String param_e) {
        this.param_e = param_e;
    }

    public void setParam_f(String param_f) {
        this.param_f = param_f;
    }

    public void setParam_g(String param_g) {
        this.param_g = param_g;
    }

    public void setParam_h(String param_h) {
        this.param_h = param_h;
    }

    public void setParam_k(String param_k) {
        this.param_k = param_k;
    }

    public void setParam_m(String param_m) {
        this.param_m = param_m;
    }

    public void setParam_o(String param_o) {
        this.param_o = param_o;
    }

    public void setParam_p(boolean param_p) {
        this.param_p = param_p;
    }
    public void setParam_q(boolean param_q) {
        this.param_q = param_q;
    }
    public void setParam_r(boolean param_r) {
        this.param_r = param_r;
    }
    public void setParam_s(String param_s) {
        this.param_s = param_s;
    }
    public void setParam_u(int[] param_u) {
        this.param_u = param_u;
    }
    @Override
    public String toString() {
        // Serializes through the getters, so the output carries the constant values above.
        return JSON.toJSONString(this);
    }
}
