/*
 * Splits long strings into fixed-size pieces so that each Log.d call prints at most one piece.
 */
package com.melsadex.join.protocol.a7;

import cn.melsadex.android.Log;

import java.util.ArrayList;

public class LogcatUtils {

    public static ArrayList<String> splitString(String str, final int maxSize) {
        ArrayList<String> strArray = new ArrayList<>();
        int start = 0;
        int strLength = str.length();
        int end = start + maxSize;
        // Example with maxSize 2000 and a 4500-character string: pieces 0-2000, 2000-4000, then
        // 4000-4500; an empty string yields an empty list.
        while (strLength != 0) {
            if (strLength < maxSize) {
                end = str.length();
                String aux = str.substring(start, end);
                strLength = 0;
            } else {
                end = start + maxSize;
                strLength = strLength - maxSize;
            }
            String aux = str.substring(start, end);
            strArray.add(aux);
            start = end;
        }
        return strArray;
    }

    public static ArrayList<String> splitString(String str) {
       return splitString(str,1000*2);
    }


    /**
     * Logs the text in chunks of at most 2000 characters.
     */
    public static void splitAndLog(String TAG, String log) {
        splitAndLog(TAG,log,2*1000);
    }
    public static void splitAndLog(String TAG, String log,int MAX_MSG_LENGTH) {
        // A log exactly MAX_MSG_LENGTH long takes the loop and is printed as one piece.
        if (log.length()<MAX_MSG_LENGTH) {
            Log.d(TAG, log);
        } else {
            for (int offset = 0; offset < log.length(); offset += MAX_MSG_LENGTH) {
                //extract max size string
                String sub = log.substring(offset, Math.min(offset + MAX_MSG_LENGTH, log.length()));
                Log.d(TAG,sub);
            }
        }
    }
}
