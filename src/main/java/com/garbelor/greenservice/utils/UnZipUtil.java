/*
 * Streams a zip entry by entry into a target folder and refuses any entry that would resolve
 * outside it.
 */
package com.garbelor.greenservice.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded book zip next to itself, into the zip's path without ".zip".
 */
public class UnZipUtil {

	/**
	 * The folder a book zip is unpacked to: the zip path without ".zip", the same folder
	 * Util.tryToDeleteBook removes.
	 */
	public static String getDeCompressionFilePath(String zipPath) {
		// For example, books/123.zip becomes books/123.
		return zipPath.replace(".zip", "");
	}

	/**
	 * Extracts every entry of the zip into destDir, creating folders as needed and overwriting
	 * files already there.
	 */
	public static void deCompressionZipFile(String zipPath, String destDir) throws IOException {
		File destFolder = new File(destDir);
		destFolder.mkdirs();
		// The separator is added on both sides of the check below, so a sibling such as dest2
		// cannot pass as a prefix match for dest. An entry like ../dest2/a resolves outside and is
		// refused.
		String destCanonical = destFolder.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File outFile = new File(destFolder, entry.getName());
				if (!(outFile.getCanonicalPath() + File.separator).startsWith(destCanonical)) {
					// The exception ends the whole extraction; entries written before it stay on
					// disk.
					throw new IOException("Zip entry outside destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
				} else {
					// Parents are created here because a zip need not list folder entries before
					// the files inside them.
					outFile.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
					try {
						int len;
						// zis.read stops at the end of the current entry, so each file gets only
						// its own bytes.
						while ((len = zis.read(buffer)) > 0) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
					}
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}
	}
}
