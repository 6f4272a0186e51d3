/*
 * Copies a BaseEntity's code and message into a NetResponse; a null entity leaves the response
 * unchanged.
 */
package com.ixrerix.dvblive.base.net;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.entity.BaseEntity;

public class ResponseEntityMapper {

    protected static void fillFromEntity(BaseEntity entity, NetResponse netResponse){
        if(entity != null){
            String code = entity.getCode();
            // A null or empty code becomes the fixed code "VOD000005".
            if(TextUtils.isEmpty(code)){
                netResponse.setErrorCode("VOD000005");
            }else {
                netResponse.setErrorCode(code);
            }
            netResponse.setDesc(entity.getMessage());
        }
    }
}
