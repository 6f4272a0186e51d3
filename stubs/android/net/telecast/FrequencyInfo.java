// Stand-in for the STB DVB framework's android.net.telecast.FrequencyInfo (a tuner frequency's
// delivery parameters), absent from the Android framework: the DVB player hands it to the app,
// which only passes it on.
package android.net.telecast;

public class FrequencyInfo {
}
