/*
 * Describes one saved report file as a serializable bean of its file name, save time and
 * description. No field has a default or a check, so each stays null until its setter is called.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * A report file saved by the report server (table SAVED_REPORTS).
 */
public class SavedReport implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fileName;
	private Date savedTime;
	private String description;

	public SavedReport() {
	}

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public Date getSavedTime() { return savedTime; }
	public void setSavedTime(Date savedTime) { this.savedTime = savedTime; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
