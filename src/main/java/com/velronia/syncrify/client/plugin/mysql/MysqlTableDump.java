package com.velronia.syncrify.client.plugin.mysql;

import java.io.File;

/** 
 * Holder class for a MySQL table dump
 */
public class MysqlTableDump implements Comparable {
	// Static configurable fields
	public static String fieldTerminator = System.getProperty("mysql.backup.fieldterminator", ",");
	public static String enclosedBy = System.getProperty("mysql.backup.enclosedby", "\"");
	/**
	 * The Java literal is two backslash characters. Inside the quoted SQL clause MySQL reads that
	 * as a single backslash.
	 */
	public static String escapeChar = System.getProperty("mysql.backup.escapedby", "\\\\");
	/**
	 * The Java "\\n" is a backslash and an n, which MySQL reads as a newline. Each row therefore
	 * ends with the text before it, then a newline. Export and load must use the same value or
	 * rows will not split back apart.
	 */
	public static String lineTerminator = System.getProperty("mysql.backup.lineterminator", "Syn_NLT\\n");
	
	private int objectType;	// 1 = Table
	private String tableName;
	@SuppressWarnings("unused")
	private int storageType;
	private long creationDate;	// Time stamp used for ordering
	
	/** Compares the creation dates and returns 1 = Greater, 0 = Equal, -1 = Less than */
	public int compareCreationDate(MysqlTableDump o) {
		// Orders by ascending creation date, so older dumps sort first. compareTo relies on this.
		if (o.creationDate > creationDate) return -1;
		else if (o.creationDate < creationDate) return 1;
		return 0;
	}
	
	/**
	 * Backslashes would be read as escape sequences inside the SQL string literal. For example,
	 * C:\data\t.csv becomes C:/data/t.csv.
	 */
	private String toForwardSlashes(String f) {
		StringBuffer s = new StringBuffer();
		for(int i=0; i < f.length(); i++) {
			if (f.charAt(i) == '\\') s.append('/');
			else s.append(f.charAt(i));
		}
		return s.toString();
	}
	
	/**
	 * Build a query to export the table into the provided CSV file.  
	 * If the caller wishes, it can delete the file first prior to attempting to create a 
	 * new one during the export.  
	 */
	public String buildExportSql(File csvFile, boolean deleteFirst) {
		StringBuffer s = new StringBuffer();
		
		// The delete result is ignored, and a missing file is not an error.
		if (deleteFirst) csvFile.delete();	// No sense in appending to an old data file
		// Only object type 1 (table) produces SQL. Any other type returns an empty string.
		if (objectType == 1) {
			// Single quotes in the path are doubled and backticks in the table name are doubled,
			// so neither ends its quoting early. A null table name becomes the text "null".
			s.append("SELECT * INTO OUTFILE '").append(toForwardSlashes(csvFile.getAbsolutePath()).replace("'", "''")).
				append("' FIELDS TERMINATED BY '").append(fieldTerminator).
				append("' OPTIONALLY ENCLOSED BY '").append(enclosedBy).
				append("' ESCAPED BY '").append(escapeChar).
				append("' LINES TERMINATED BY '").append(lineTerminator).
				append("' FROM `").append(String.valueOf(tableName).replace("`", "``")).append("`");
	}
		return s.toString();
	}
	
	public String buildLoadSql(File csvFile) {
		StringBuffer s = new StringBuffer();
		
		if (objectType == 1) {
			// LOAD DATA INFILE 'data.txt' INTO TABLE db2.my_table;
			
			s.append("LOAD DATA INFILE '").append(toForwardSlashes(csvFile.getAbsolutePath()).replace("'", "''")).append("' INTO TABLE `").append(String.valueOf(tableName).replace("`", "``")).append("`").
				append(" FIELDS TERMINATED BY '").append(fieldTerminator).
				append("' OPTIONALLY ENCLOSED BY '").append(enclosedBy).
				append("' ESCAPED BY '").append(escapeChar).
				append("' LINES TERMINATED BY '").append(lineTerminator).
				append("'");
		}
		return s.toString();
	}

	public File getBackupFile(File path) {
		// A null table name yields "null.bak".
		return new File(path, tableName + ".bak"); 
	}
	
	public String getTableName() {		return tableName;	}
	public int getObjectType() {		return objectType;	}

	public void setCreationDate(long l) {		creationDate = l;	}
	public void setTableName(String s) {		tableName = s;	}
	public void setObjectType(int c) {			objectType = c;	}
	public void setStorageType(int t) {			storageType = t;	}

	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException if o is not a MysqlTableDump.
		return compareCreationDate((MysqlTableDump) o);
	}
}
