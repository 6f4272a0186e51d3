package com.melsadex.join.homed.lib.data.account.admin;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * Locks or unlocks (lock_status) the user targetid.
 */
public class SetLockStatusRequest extends BaseRequest {
	public long targetid;
	public int lock_status;
}
