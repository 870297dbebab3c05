/*
 * Callback counterpart of N4ReportService that client code uses; each method mirrors one sync
 * method by name and parameter list with an AsyncCallback appended, and the callback type is the
 * sync return type, with Void for void methods. Calls return immediately, so a report added with
 * addReport is only known once its callback runs.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4_report;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The async counterpart of <code>N4ReportService</code>.
 */
public interface N4ReportServiceAsync {

    void getReports(AsyncCallback<List<obj4_report>> async);
    void getReportParams(String name, AsyncCallback<Collection<String>> async);
    void addReport(obj4_report element, AsyncCallback<obj4_report> async);
    void getReportHtml(obj4_report element, AsyncCallback<String> async);
    void saveReport(obj4_report element, AsyncCallback<Void> async);
    void getReportServices(AsyncCallback<Map<String, String>> async);
    void runReport(obj4_report element, AsyncCallback<String> async);

    void deleteReport(obj4_report element, AsyncCallback<Void> async);
    void getSchedules(AsyncCallback<List<JobData>> async);
    void addJob(JobData element, AsyncCallback<Void> async);
    void deleteJob(JobData element, AsyncCallback<Void> async);
    void getSavedReports(AsyncCallback<List<SavedReport>> async);
    void deleteSavedReports(List<SavedReport> elements, AsyncCallback<Void> async);
    void reload(AsyncCallback<Void> async);
    void getServiceInfo(AsyncCallback<Map<String, String>> async);
    /**
     * String[] is used unchanged as the callback type, since arrays need no boxing.
     */
    void getReportFormats(String host, AsyncCallback<String[]> async);

}
