// Stand-in for the STB DVB framework's android.net.telecast.SignalStatus (a tuner's signal state),
// absent from the Android framework: the app turns the DVB player's status text into one and posts it.
package android.net.telecast;

public class SignalStatus {
    private final String status;

    private SignalStatus(String status) {
        this.status = status;
    }

    public static SignalStatus fromString(String status) {
        return new SignalStatus(status);
    }

    @Override
    public String toString() {
        return status;
    }
}
