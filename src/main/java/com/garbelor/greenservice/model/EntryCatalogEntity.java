/*
 * Holds a catalogue as a tree of up to four levels of entries, each with id, book id, parent id,
 * level and title text. Each level keeps its children in its own dataList, down to
 * EntryLevel4Entity, which has none. No parsing is defined here, so the lists stay null until
 * other code fills them.
 */
package com.garbelor.greenservice.model;

import java.util.List;

public class EntryCatalogEntity extends BaseEntity {
	
	private static final long serialVersionUID = 2158083573307409193L;
	
	/**
	 * Top-level entries; null until assigned.
	 */
	public List<EntryLevel1Entity> dataList = null;
	
	public static class EntryLevel1Entity extends BaseEntity {
		private static final long serialVersionUID = -1925452833311723161L;

		public String id = "";
		public String bookId = "";
		public String parentId = "";
		public String level = "";
		public String titleContents = "";

		public List<EntryLevel2Entity> dataList = null;
		
		/**
		 * Starts true for each level-one entry and is not changed by this class.
		 */
		public boolean isOff = true;
		
		public static class EntryLevel2Entity extends BaseEntity {
			private static final long serialVersionUID = -495343141035545287L;
			
			public String id = "";
			public String bookId = "";
			public String parentId = "";
			public String level = "";
			public String titleContents = "";
			
			/**
			 * Children of this level-two entry; null until assigned.
			 */
			public List<EntryLevel3Entity> dataList = null;

			public static class EntryLevel3Entity extends BaseEntity {
				private static final long serialVersionUID = -495343141035545287L;
				
				public String id = "";
				public String bookId = "";
				public String parentId = "";
				public String level = "";
				public String titleContents = "";

				/**
				 * Deepest children; null until assigned.
				 */
				public List<EntryLevel4Entity> dataList = null;

				public static class EntryLevel4Entity extends BaseEntity {
					private static final long serialVersionUID = -3626530893568477743L;
					
					public String id = "";
					public String bookId = "";
					public String parentId = "";
					public String level = "";
					public String titleContents = "";

				}
			}
			
		}
	}

}
