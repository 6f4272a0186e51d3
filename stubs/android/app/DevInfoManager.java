// Stand-in for the China Mobile set-top-box framework's device-info service (system service
// "data"), which the vendor framework provides and the Android framework lacks; on such a box the
// framework's own class is loaded in its place. getValue reads a named device parameter and update
// writes one.
package android.app;

public interface DevInfoManager {

    String getValue(String name);

    int update(String name, String value, int attribute);
}
