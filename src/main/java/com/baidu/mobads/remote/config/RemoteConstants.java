/*
 * Gathers process-wide constants and mutable static settings: SDK version, platform and product
 * names, retry limit, build code, an error-message table and a request counter.
 */
package com.baidu.mobads.remote.config;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConstants {

	public static final Object sdkVersion = "3.76";
	
	public static  String videoProductName = "androidvideo_1.0";
	public static final Object platform = "android";
    public static final Object lunpanProductName= "androidlunpan";
    public static final Object interProductName= "androidinter";
    public static final Object intinProductName= "androidintin";
    public static final Object liteProductName= "androidlite";
	public static int maxRetryCount = 5;
	public static int buildCode = 3468;
	
	/**
	 * Starts empty and is mutable, so lookups yield null until entries are put in.
	 */
	public static final Map<Integer, String> errorMessages = new HashMap<Integer, String>();
	
	public static  int requestSequence = 0;
	
}
