package com.melsadex.ftp;

public final class BuildConfig {

	public static final boolean DEBUG = Boolean.parseBoolean( "true" );
	public static final String APPLICATION_ID = "com.melsadex.ftp";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 5;
	public static final String VERSION_NAME = "1.0.5";
	public static final String APK_UPDATE_MANIFEST_URL = "https://test.app-host.example/app/android/latest.json";
	public static final String WEBVIEW_DEV_URL = "https://test.app-host.example/mobile#/";
}
