package com.webapp.NewsArabia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
