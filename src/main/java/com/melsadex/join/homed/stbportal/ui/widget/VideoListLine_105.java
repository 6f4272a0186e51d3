package com.melsadex.join.homed.stbportal.ui.widget;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * The request beans of the subject video list lines.
 */
public class VideoListLine_105 {
    static class SubjectInfoRequest extends BaseRequest {
        public String subjectid;
    }

    static class SubjectItemsRequest extends SubjectInfoRequest {
        public int pageidx;
        public int pagenum;
    }
}
