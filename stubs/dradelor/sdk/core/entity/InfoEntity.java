// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.entity;

/** The server's answer about an ES app's newest version. */
public class InfoEntity {
    public String esPackage;
    public String esVersion;
    public String esUrl;
    public String esMd5;
    public String esMinSdk;
    public boolean es_enc;
    public boolean refresh;
}
