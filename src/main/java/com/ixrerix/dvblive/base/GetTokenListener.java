/*
 * Receives the outcome of a token request: success flag, token, code and description.
 */
package com.ixrerix.dvblive.base;

public interface GetTokenListener {
    void onGetTokenDone(boolean result, String token, String code, String desc);
}
