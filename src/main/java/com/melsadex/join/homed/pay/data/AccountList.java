/*
 * Response that adds a list of Account entries, one per currency and balance, to BaseResponse.
 */
package com.melsadex.join.homed.pay.data;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class AccountList extends BaseResponse {
    private static final long serialVersionUID = 1160147329557204306L;

    public List<Account> list;
}
