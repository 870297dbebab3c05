/*
 * Declares the synchronous GWT RPC contract for report handling, served at the relative path
 * report: listing, adding, rendering, running and deleting reports, managing scheduled jobs and
 * saved reports, and querying service information. Each method declares PelvoraException, which
 * reaches async callers through onFailure.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4_report;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The client side stub for the PELVORA Report Service.
 */
@RemoteServiceRelativePath("report")
public interface N4ReportService extends RemoteService {

    List<obj4_report> getReports() throws PelvoraException;
    Collection<String> getReportParams(String name) throws PelvoraException;
    String getReportHtml(obj4_report element) throws PelvoraException;
    obj4_report addReport(obj4_report element) throws PelvoraException;
    /**
     * saveReport returns nothing, whereas addReport returns an obj4_report; because arguments are
     * copied, the caller sees no server-side changes from saveReport.
     */
    void saveReport(obj4_report element) throws PelvoraException;
    Map<String, String> getReportServices() throws PelvoraException;
    String runReport(obj4_report element) throws PelvoraException;
    void deleteReport(obj4_report element) throws PelvoraException;
    List<JobData> getSchedules() throws PelvoraException;
    void addJob(JobData element) throws PelvoraException;
    void deleteJob(JobData element) throws PelvoraException;
    List<SavedReport> getSavedReports() throws PelvoraException;
    void deleteSavedReports(List<SavedReport> elements) throws PelvoraException;
    /**
     * Unlike the other interaction reload, this one throws PelvoraException.
     */
    void reload()  throws PelvoraException;
    Map<String, String> getServiceInfo() throws PelvoraException;
	/**
	 * Takes a host string and returns a plain String array, which is serialized by value like the
	 * other results.
	 */
	String[] getReportFormats(String host) throws PelvoraException;

}
