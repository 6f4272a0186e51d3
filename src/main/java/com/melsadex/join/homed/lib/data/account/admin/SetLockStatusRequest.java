package com.melsadex.join.homed.lib.data.account.admin;

import com.melsadex.join.homed.lib.data.BaseRequest;

public class SetLockStatusRequest extends BaseRequest {
}
