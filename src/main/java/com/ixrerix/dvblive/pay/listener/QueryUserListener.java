/*
 * Delivers a UserRightInfo together with an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

import com.ixrerix.dvblive.pay.entity.UserRightInfo;

public interface QueryUserListener {
  void onQueryUserResult(UserRightInfo userRightInfo, String errorCode, String errorMsg);
}
