package com.melsadex.join.homed.lib.data.subject;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * Asks for a page of the items of a subject.
 */
public class SubjectItemsRequest extends BaseRequest {
	public String subjectid;
	public int pageidx;
	public int pagenum;
}
