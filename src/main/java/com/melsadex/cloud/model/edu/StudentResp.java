/*
 * Response wrapping one student's profile in a nested data object: identity and name spelling,
 * contact numbers, school, class and grade, and record creation and change times.
 */
package com.melsadex.cloud.model.edu;

import com.melsadex.cloud.model.BaseResponse;

public class StudentResp extends BaseResponse {
    public static class Data {
        public long id;
        public String name;
        public String tvid;
        public String pinyin;
        public String number;
        public String mainPhone;
        public String emerPhone;
        public long school;
        public String schoolName;
        public long clazz;
        public String clazzName;
        public String gradePeriod;
        public String gradeName;
        public String role;
        public String createTime;
        public String modifyTime;
    }
    public Data data;

}
