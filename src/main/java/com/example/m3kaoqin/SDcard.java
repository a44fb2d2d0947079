package com.example.m3kaoqin;

import android.os.Environment;

import java.io.File;

/**
 * Folders and files on the external storage, where the sign-in photos are kept.
 */
public class SDcard {

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	// Makes the folder when it is missing and returns its path.
	public static String isExist(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getPath();
	}

	public static boolean delFile(String path) {
		// False when the file is missing or cannot be deleted.
		return new File(path).delete();
	}
}
