// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core;

import dradelor.sdk.support.args.EsMap;

/** What a host asks the SDK to open: the ES app's package and version, its arguments and flags. */
public class EsData {
    private String esPackage;
    private String esVersion;
    private String esMinVersion;
    private String appDownloadUrl;
    private String appMd5;
    private boolean useEncrypt;
    private boolean debug;
    private boolean homePage;
    private EsMap args;
    private EsMap exp;
    private int loadState;

    public String getEsPackage() { return esPackage; }
    public void setEsPackage(String v) { esPackage = v; }
    public String getEsVersion() { return esVersion; }
    public void setEsVersion(String v) { esVersion = v; }
    public String getEsMinVersion() { return esMinVersion; }
    public String getAppDownloadUrl() { return appDownloadUrl; }
    public void setAppDownloadUrl(String v) { appDownloadUrl = v; }
    public String getAppMd5() { return appMd5; }
    public boolean isUseEncrypt() { return useEncrypt; }
    public void setUseEncrypt(boolean v) { useEncrypt = v; }
    public boolean isDebug() { return debug; }
    public boolean isHomePage() { return homePage; }
    public EsMap getArgs() { return args; }
    public EsMap getExp() { return exp; }
    public int getLoadState() { return loadState; }
    public void setLoadState(int v) { loadState = v; }
}
