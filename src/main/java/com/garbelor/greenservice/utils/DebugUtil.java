/*
 * Debug helpers: one measures the milliseconds since a start time and formats them with an
 * hh-mm-ss pattern; the other writes a string to a file under HctConstants.DEFAULT_ROOT_PATH.
 */
package com.garbelor.greenservice.utils;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 调试工具类
 * */
public class DebugUtil {

	/**
	 * @des 获取提取时间
	 * */
	public void getUseDate(long lStart) {
		long lEnd = System.currentTimeMillis();
		long lUse = lEnd - lStart;
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("hh-mm-ss");
		date.setTime(lUse);				
		formatter.format(date);
	}
	
	/**
	 * @des 向SD写文件
	 * */
	public void writeFile2Sd(String fileName,String jsonString){
		try {
			// fileName is appended directly to the root path, so it must begin with a separator.
			// An existing file is overwritten, and the bytes use the platform default charset.
			FileOutputStream fout = new FileOutputStream(HctConstants.DEFAULT_ROOT_PATH
					+ fileName);
			byte[] bytes = jsonString.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
