/*
 * Reads a book's text file, named by the upper-cased bookId plus .txt, decoding it as GBK. It can
 * unpack the archive to a folder first (readTxt, then readTxtInDePath) or read straight from the
 * zip entry (readTxtInZip). Lines are joined with no separator, so line breaks are lost.
 */
package com.garbelor.greenservice.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookZipTxtReaderUtil {
	/**
	 * Unpacks the whole archive into the folder UnZipUtil derives from filePath before reading.
	 * Unpack errors propagate to the caller, while read errors are swallowed.
	 */
	public static String readTxt(String filePath,String bookId) throws Exception {
		String dePath = UnZipUtil.getDeCompressionFilePath(filePath);
		UnZipUtil.deCompressionZipFile(filePath, dePath);
		String sJson = readTxtInDePath(dePath,bookId);
		return sJson;
	}

	/**
	 * Any failure, such as a missing entry or file, is printed, and the text gathered so far,
	 * often empty, is returned.
	 */
	public static String readTxtInZip(File thefile,String bookId) {
		String sJson = "";
		try {
			ZipFile zip = new ZipFile(thefile);
			ZipEntry entry = zip.getEntry(bookId.toUpperCase() + ".txt");
			InputStream in = zip.getInputStream(entry);
			InputStreamReader isr = new InputStreamReader(in,"GBK");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			while ((line = br.readLine()) != null) {
				sJson += line;
			}
			in.close();
			isr.close();
			br.close();
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sJson;
	}
	
	public static String readTxtInDePath(String dePath, String bookId) {
		String sJson = "";
		try {
			// Example: dePath /a/b and bookId ab12 read /a/b/AB12.txt.
			String txtPath = dePath + "/" + bookId.toUpperCase() + ".txt";
			FileInputStream in = new FileInputStream(txtPath);
			InputStreamReader isr = new InputStreamReader(in,"GBK");
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			while ((line = br.readLine()) != null) {
				sJson += line;
			}
			in.close();
			isr.close();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sJson;
	}
}
