/*
 * Maps a file name's extension, matched case-insensitively, to one of five MIME types, returning
 * null for anything else.
 */
package com.garbelor.greenservice.utils;

/**
 * 文件名:MimeTypeUtil<br>
 *
 */ 
public class MimeTypeUtil {
	/**
	 * 根据文件扩展名取MIME类型，未知类型返回null
	 * 
	 * @param pFileName 文件名
	 */
	public static String getMimeTypeByFileName(String pFileName){
		String cExtension = "";
		
		// With no dot, lastIndexOf gives -1, so the whole name is treated as the extension: "png"
		// maps to image/png.
		int cDotIndex = pFileName.lastIndexOf(".");
		
		cExtension = pFileName.substring(cDotIndex + 1, pFileName.length()).toLowerCase(); 
		
		if (cExtension.equals("jpg") || cExtension.equals("jpeg")) {
			return "image/jpeg";
		}
		
		if (cExtension.equals("png")) {
			return "image/png";
		}
		
		if (cExtension.equals("gif")) {
			return "image/gif";
		}
		
		if (cExtension.equals("mp4")) {
			return "video/mp4";
		}
		
		if (cExtension.equals("3gpp")) {
			return "video/3gpp";
		}
		
		return null;
	}
}
