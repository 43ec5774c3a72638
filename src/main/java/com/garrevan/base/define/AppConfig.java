package com.garrevan.base.define;

public class AppConfig {
    /** Attach the location listener when a configuration starts. */
    public static boolean soundEnabled = true;
    /** The product package id (tid) of this app. */
    public static String appSecret = "wellevan";
}
