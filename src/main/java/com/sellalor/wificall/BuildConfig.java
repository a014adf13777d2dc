package com.sellalor.wificall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
