package com.baidu.mobads;

import android.content.Context;

/**
 * STAND-IN for the Baidu ad SDK's AdView (an ad service is not rebuilt here; README,
 * "Stand-ins"): keeps the app id it is given.
 */
public class AdView {
    public static String appSid;

    public static void setAppSid(Context context, String sid) {
        appSid = sid;
    }
}
