package com.brivelin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
