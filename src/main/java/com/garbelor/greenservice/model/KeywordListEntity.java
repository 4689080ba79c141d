/*
 * Holds a list of keyword entries, each a single string; the list is null until assigned.
 */
package com.garbelor.greenservice.model;

import java.util.List;

public class KeywordListEntity extends BaseEntity {
	
	private static final long serialVersionUID = 8157499065054708315L;

	public List<KeywordEntity> dataList = null;
	
	public static class KeywordEntity extends BaseEntity {
		private static final long serialVersionUID = -2704270757392666761L;
		
		public String keyword = "";
		
	}
}
