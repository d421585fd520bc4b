package com.zenlavex.allformatplayer.videodownloader.ads_data;

/**
 * Small-ad state flags. No ad is loaded in this project, so both stay false unless a screen
 * sets them.
 */
public class ads_varible_temp {
    public static boolean iscall_small = false;
    public static boolean isloaded_small = false;
}
