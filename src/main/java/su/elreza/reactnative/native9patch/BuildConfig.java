package su.elreza.reactnative.native9patch;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "su.elreza.reactnative.native9patch";

    public static final String BUILD_TYPE = "debug";
}
