// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.ijk.player;

/** One ijk option: type 0 carries a long value, type 1 a string value. */
public class IjkMediaOption {
    private final int type;
    private final int category;
    private final String name;
    private long longValue;
    private String stringValue;

    public IjkMediaOption(int category, String name, long value) {
        this.type = 0;
        this.category = category;
        this.name = name;
        this.longValue = value;
    }

    public IjkMediaOption(int category, String name, String value) {
        this.type = 1;
        this.category = category;
        this.name = name;
        this.stringValue = value;
    }

    public int getType() {
        return type;
    }

    public int getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
