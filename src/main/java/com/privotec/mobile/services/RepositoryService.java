package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/*
 * The application's files: its bundle id, and the files it ships or keeps
 */
@Singleton
public class RepositoryService {

	@Inject
	private ApplicationService applicationService;

	public String getBundleID() {
		return applicationService.getContext().getPackageName();
	}

	public boolean deleteFile(String path) {
		// Returns false when the file is missing or can't be removed.
		return new File(path).delete();
	}

	/**
	 * The path of a file the application ships as an asset; the asset is copied to the cache
	 * folder so it can be read as a file. Null when there is no such asset.
	 */
	public String resolveFilename(String filename) {
		File file = new File(applicationService.getCacheDirPath(), filename);
		try {
			// The copy overwrites any earlier one, so every call refreshes the cached file from
			// the asset.
			InputStream inputStream = applicationService.getContext().getAssets().open(filename);
			try {
				FileUtils.copyInputStreamToFile(inputStream, file);
			} finally {
				// The stream is closed even when the copy fails.
				inputStream.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
