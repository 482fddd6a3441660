package com.lorredor.nongxun;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
