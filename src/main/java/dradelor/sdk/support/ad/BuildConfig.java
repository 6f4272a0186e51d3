package dradelor.sdk.support.ad;

/**
 * Build constants of the ad library.
 */
public final class BuildConfig {
    /** ADManager.init returns once the SDK is set up, so ADPlayer reports the init at once. */
    public static final boolean SUPPORT_ASYNC_INIT = true;
}
