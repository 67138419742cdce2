/*
 * Read-only view of a version string, file name, file date and a Version.Type int; the fields are
 * package-private, so only code in this package sets them.
 */
package br.com.meldaria.applauncher;

import java.util.Date;

public class Version {
	String version;
	String fileName;
	Date fileDate;
	int type;
	public String getVersion() {
		return version;
	}
	public String getFileName() {
		return fileName;
	}
	public Date getFileDate() {
		return fileDate;
	}
	public int getType() {
		return type;
	}
	
	public static interface Type {
		int NEW = 0;
		int RELEASE = 1;
	}
	
	
}
