package com.melsadex.join.homed.lib.data.subject;

import com.melsadex.join.homed.lib.data.BaseRequest;

public class SubjectItemsRequest extends BaseRequest {
}
