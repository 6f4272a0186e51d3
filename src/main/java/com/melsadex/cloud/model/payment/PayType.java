package com.melsadex.cloud.model.payment;

import java.io.Serializable;

/**
 * Payment method entry inside a Price: one main type plus the sub types it allows, as in the
 * sample below.
 */
public class PayType implements Serializable {

    public int type;
    public int[] sub_types;

   /* "pay_types": [
    {
        "type": 4,
            "sub_types": [
        1,
                401,
                402
        ]
    }
  ]*/
}
