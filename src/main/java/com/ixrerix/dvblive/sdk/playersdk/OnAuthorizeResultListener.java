/*
 * Reports an authorization result as a code, with an overload that adds a description.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public interface OnAuthorizeResultListener {
    /**
     * @param code "0000" when authorized
     */
    void onAuthorizeResult(IPlayerCore playerCore, String code);

    void onAuthorizeResult(IPlayerCore playerCore, String code, String desc);
}
