/*
 * Works on whole file trees by recursion: copy mirrors a file or folder into another folder,
 * delete removes a tree bottom-up, and length adds up file sizes, with FormetFileSize turning the
 * total into text. The delete and length walks share one rule for excludePaths. A path matches
 * only by exact string equality with File.getPath(), so an excluded entry must be spelled as the
 * root path plus child names, and a match skips that whole subtree.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * File tree helpers for the download cache: size text, copying between storage roots, measuring
 * and deleting.
 */
public class FileCacheUtil {

	/**
	 * A byte count as text with two decimals and a unit, for example "12.34MB".
	 */
	public static String FormetFileSize(long fileSize) {
		DecimalFormat df = new DecimalFormat("0.00");
		// The unit is chosen by the first bound the size falls under. For example, 1536 gives
		// 1536/1024.0 = 1.5, shown as 1.50KB; below 1024 the plain count is used without decimals.
		if (fileSize < 1024) {
			return fileSize + "B";
		} else if (fileSize < 1024 * 1024) {
			return df.format(fileSize / 1024.0) + "KB";
		} else if (fileSize < 1024 * 1024 * 1024) {
			return df.format(fileSize / (1024.0 * 1024)) + "MB";
		} else {
			return df.format(fileSize / (1024.0 * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * Copies src, a file or a whole folder, into destDir as destDir/src.getName(). A src that does
	 * not exist copies nothing.
	 */
	public static void copy(File src, File destDir) throws IOException {
		File dest = new File(destDir, src.getName());
		if (src.isDirectory()) {
			// Folder contents are copied into the newly made dest, so the tree keeps its shape one
			// level below destDir.
			dest.mkdirs();
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, dest);
				}
			}
		} else if (src.isFile()) {
			// destDir may not exist yet when a single file is copied, and the stream to dest would
			// fail without its parent.
			destDir.mkdirs();
			InputStream in = new BufferedInputStream(new FileInputStream(src));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
	}

	/**
	 * Deletes the file or folder at path with everything in it.
	 */
	public void deleteFileDirectory(String path) {
		deleteFileDirectory(path, new ArrayList<String>());
	}

	/**
	 * Deletes the file or folder at path with everything in it, except the paths listed in
	 * excludePaths (and the folders that hold them).
	 */
	public void deleteFileDirectory(String path, ArrayList<String> excludePaths) {
		delete(new File(path), excludePaths);
	}

	private void delete(File file, ArrayList<String> excludePaths) {
		if (excludePaths.contains(file.getPath())) {
			return;
		}
		// Children are deleted first because File.delete only removes empty folders.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child, excludePaths);
				}
			}
		}
		// A folder that still holds an excluded file is not empty, so it stays.
		file.delete();
	}

	/**
	 * Total size of the files under path, leaving out the paths in excludePaths, formatted like
	 * FormetFileSize.
	 */
	public String getFileDirectoryLength(Context context, String path, ArrayList<String> excludePaths) {
		return FormetFileSize(length(new File(path), excludePaths));
	}

	private long length(File file, ArrayList<String> excludePaths) {
		if (excludePaths.contains(file.getPath())) {
			return 0;
		}
		if (file.isDirectory()) {
			long total = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					total += length(child, excludePaths);
				}
			}
			return total;
		}
		// File.length gives 0 for a path that does not exist, so a missing root counts as 0 bytes.
		return file.length();
	}
}
