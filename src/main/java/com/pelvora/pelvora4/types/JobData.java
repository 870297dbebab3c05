/*
 * Scheduled job entry holding a name, a cron pattern, the previous and next run times and the last
 * report; the getters return stored values except getName and getStatus.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.Date;

/**
 * Расписание заданий.
 */
public class JobData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name; // название задания
	private String cronExpr; // cron - шаблон
	private Date prevTime; // время выполнения задания в прошлый раз
	private Date nextTime; // время выполнения задания в следующий раз
	private obj4_report report; // последний отчет выполнения задания
	
	public String getName() {
		// A non-empty own name wins; otherwise the report's name is used if it is not null, else
		// the own null or empty name is returned. When the name is empty the report must be set,
		// or report.getName() throws.
		return name != null && name.length() != 0 ? name : report.getName() != null ? report.getName() : name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCronExpr() {
		return cronExpr;
	}
	
	public void setCronExpr(String cronExpr) {
		this.cronExpr = cronExpr;
	}

	public void setPrevTime(Date time) {
		this.prevTime = time;	
	}

	public void setNextTime(Date time) {
		this.nextTime = time;
	}
	
	public Date getPrevTime() {
		return this.prevTime;
	}
	
	public Date getNextTime() {
		return this.nextTime;
	}
	
	public void setReport(obj4_report report) {
		this.report = report;		
	}

	public obj4_report getReport() {
		return this.report;
	}
	
	public String getStatus() {
		// Null when no report has been attached.
		return report != null ? report.getStatus() : null;
	}
}
