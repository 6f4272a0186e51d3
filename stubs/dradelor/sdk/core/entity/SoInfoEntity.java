// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.entity;

/** The server's answer about a native-library package: where to get it and its MD5. */
public class SoInfoEntity {
    public String packageName;
    public String osCpuAbi;
    public int versionCode;
    public String md5;
    public String filePath;
}
