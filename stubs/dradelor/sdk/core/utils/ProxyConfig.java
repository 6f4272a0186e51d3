// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.utils;

public class ProxyConfig {
    public final String hostName;
    public final int port;

    public ProxyConfig(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }
}
