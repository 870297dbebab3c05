// Stand-in for the unavailable jdbreport library (jdbreport.ReportService): renders a report template with its data.
package jdbreport;

import java.net.URL;
import java.util.Map;

public interface ReportService {
	String getMimeType(String format);

	byte[] getReportBuf(URL template, Map<String, Object> dataSets, Map<Object, Object> vars, String format) throws Exception;
}
