package com.zenvivia.goalone.manager.howard.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
