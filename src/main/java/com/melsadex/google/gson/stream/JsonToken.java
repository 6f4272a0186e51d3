/*
 * The kinds of token a JSON stream reader reports, ending with END_DOCUMENT.
 */
package com.melsadex.google.gson.stream;

public enum JsonToken {

    BEGIN_ARRAY,

    END_ARRAY,

    BEGIN_OBJECT,

    END_OBJECT,

    NAME,

    STRING,

    NUMBER,

    BOOLEAN,

    NULL,

    END_DOCUMENT
}
