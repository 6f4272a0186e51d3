// Stand-in for the STB DVB framework's android.net.telecast.ProgramInfo (a DVB program's stream
// description), absent from the Android framework: the DVB player hands it to the app, which only
// passes it on.
package android.net.telecast;

public class ProgramInfo {
}
