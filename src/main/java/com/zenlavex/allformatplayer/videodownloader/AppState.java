/*
 * One process-wide static flag for foreground state, false until something sets it.
 */
package com.zenlavex.allformatplayer.videodownloader;

public class AppState {
    public static boolean inForeground = false;
}
