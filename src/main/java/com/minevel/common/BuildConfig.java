package com.minevel.common;

/** Build flags of this library; a release build logs no lifecycle debug messages. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
