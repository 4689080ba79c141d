package com.garbelor.greenservice.utils;

/**
 * 文件名:HctResult<br>
 */ 
public class HctResult {
	/** 返回状态 */
	public int status = -1;
	/** 返回信息 */
	public String message = "";
	/** 总条数 */
	public int totalSize = 0;
	/** 返回数据 */
	public Object data = null;
	/** 工号 */
	public String phone;
}
