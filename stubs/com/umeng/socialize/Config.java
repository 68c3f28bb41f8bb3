// Stand-in for com.umeng.socialize.Config (Umeng share SDK, not served): the SDK's debug switch.
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
}
