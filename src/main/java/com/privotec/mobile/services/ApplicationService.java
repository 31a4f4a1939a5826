package com.privotec.mobile.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

/*
 * The application's context and its folders
 */
@Singleton
public class ApplicationService {

	@Inject
	private Context context;

	/**
	 * This is the application context that DI binds, so holding it keeps no activity alive.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * The system may clear this folder, so files kept here can vanish.
	 */
	public String getCacheDirPath() {
		return context.getCacheDir().getAbsolutePath();
	}

	// A private folder of the application, created when missing
	public File getPrivateDir(String name) {
		return context.getDir(name, Context.MODE_PRIVATE);
	}

	// The application's folder on external storage, null when the storage is not available
	public File getExternalFilesDir() {
		return context.getExternalFilesDir(null);
	}
}
