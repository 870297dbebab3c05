/*
 * Base class for report services: it wraps the subclass's genReport in start/finish logging and
 * supplies helpers that subclasses combine to build HTML output. A typical path loads a template
 * with loadTemplate, which prefers a language-suffixed file over the default. It then strips the
 * template's embedded property block with extractProperties and fills placeholders with
 * replaceParams. The factory must be set through setFactory before getReportService, loadAcctUnit
 * or loadAcctUnits run, since each calls through it. Static helpers turn stored longs into IP
 * text, date text, durations and byte sizes.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_acctunit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jdbreport.ReportService;

import org.apache.log4j.Logger;

public abstract class AbstractReportService implements IReportService {

    /**
     * Binary multiples of 1024; bytesToString uses them as its unit thresholds and divisors.
     */
    public static final long KILOBYTE = 1024L;
    public static final long MEGABYTE = 1048576L;
    public static final long GIGABYTE = 1073741824L;
    public static final long TERABYTE = 1099511627776L;
    protected static Logger logger = Logger.getLogger(AbstractReportService.class);


    /**
     * Returned by loadTemplate in place of template text when the file is missing or unreadable,
     * so callers still get a renderable page.
     */
    public static final String INTERNAL_ERROR_STRING =
            "<head><title>ReportServer internal error</title></head>" +
                    "<body>Internal error</body>";
    public static final String TEMPLATE_PATH = "templates/";

    protected ReportServiceFactoryImpl factory;
    /**
     * Date-only formatter used by replaceParams for ranges longer than a day; dtf adds the time
     * and also formats %EXEC_TIME%.
     */
    protected DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    protected DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    public void setFactory(ReportServiceFactoryImpl factory) {
        this.factory = factory;
    }

    protected ReportService getReportService() {
        return factory.getReportService();
    }


    private String name;

    @Override
    public String getName(String lang) {
        // A null or empty configured name falls back to the subclass default for the requested
        // language.
        return name != null && name.length() != 0 ? name : getDefaultName(lang);
    }
    
    @Override
    public String getName() {
    	// Passes a null language to the subclass default.
    	return name != null && name.length() != 0 ? name : getDefaultName(null);
    }

    public void setName(String name) {
        this.name = name;
    }

    protected abstract String getDefaultName(String lang);

    @Override
    public String getId() {
        // The simple class name serves as the id and also fills %REPORT_ENGINE%.
        return this.getClass().getSimpleName();
    }

    @Override
    public Collection<String> getParams() {
        // A new empty list on each call; subclasses that take parameters override this.
        return new ArrayList<>();
    }

    @Override
    public byte[] getReport(Map<String, Object> params, String format)
            throws Exception {
        logger.info("Start creation report - " + this.getName());
        byte[] buf;
        // The exception is logged and rethrown, so the caller still sees the failure and the
        // finish line is logged only on success.
        try {
            buf = genReport(params, format);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
        logger.info("Finish creation report - " + this.getName());
        return buf;
    }
    
    @Override
	public String[] getFormats() {
		// Only HTML by default; subclasses supporting more formats override this.
		return new String[]{"html"};
	}

    /**
     * Internal logic of report generation
     *
     * @param params - list of report parameters
     * @param format - report format
     * @return output report stream in byte array
     */
    protected abstract byte[] genReport(Map<String, Object> params, String format)
            throws PelvoraException;

    public static String longToIp(long i) {
        return (i >> 24 & 0xFF) + "."
                + (i >> 16 & 0xFF) + "."
                + (i >> 8 & 0xFF) + "."
                + (i & 0xFF);
    }

    /**
     * 0 and 1 are sentinel values; any other value is taken as epoch milliseconds and formatted
     * with a new default-locale formatter.
     */
    public static String longToDateText(long valid) {
        if (valid == 0) {
            return "past";
        } else if (valid == 1) {
            return "infinite";
        } else {
            DateFormat fmt = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM
            );
            return fmt.format(new Date(valid));
        }
    }

    /**
     * Get URL of the template page by language and file name.
     * Check template resource with _language added into file name before
     * extension. If the template for such language is absent, use
     * default template.
     *
     * @param lang     - language code
     * @param fileName - localized file name
     * @return URL for located template
     */
    protected URL getTemplateURL(String lang, String fileName) {
        // A null language falls back to the JVM default locale's language.
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        String ext = extractFileExtension(fileName);
        String name = extractFileName(fileName);
        // For "report.html" and "de" this looks up "report_de.html" through Class.getResource, so
        // a relative name resolves against the subclass's package. The extension is lowercased, so
        // "Report.HTML" is looked up as "Report_de.html".
        URL url = this.getClass().getResource(name + "_" + lang + ext);
        if (url != null) {
            return url;
        }
        // The default may also be absent, in which case null is returned.
        return this.getClass().getResource(fileName);
    }

    /**
     * Get File of the template page by language and file name.
     * Check template resource with _language added into file name before
     * extension. If the template for such language is absent, use
     * default template.
     *
     * @param lang     - language code
     * @param fileName - localized file name
     * @return File to located template
     */
    protected File getTemplateFile(String lang, String fileName) {
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        String ext = extractFileExtension(fileName);
        String name = extractFileName(fileName);
        // Unlike getTemplateURL, this is a filesystem path resolved against the working directory,
        // not the classpath.
        File file = new File(name + "_" + lang + ext);
        if (file.exists()) {
            return file;
        }
        // Returned even when it does not exist; loadTemplate then hits FileNotFoundException and
        // falls back to the error page.
        return new File(fileName);
    }

    protected StringBuilder loadTemplate(String lang, String filename) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(getTemplateFile(lang, filename)), "UTF-8")
            )) {
            while (r.ready()) {
                // Each line is trimmed and rejoined with "\n", so indentation is lost and the
                // result always ends with a newline.
                String s = r.readLine().trim();
                sb.append(s + "\n");
            }
            return sb;
        } catch (FileNotFoundException x) {
            logger.error("Specified template file, \"" + filename + "\", is not found.");
            return new StringBuilder(INTERNAL_ERROR_STRING);
        } catch (IOException x) {
            logger.error("IO error while reading template file, \"" + filename + "\".");
            return new StringBuilder(INTERNAL_ERROR_STRING);
        }
    }

    protected Properties extractProperties(StringBuilder templ) {
        Properties properties = new Properties();
        // Only the first "<!--Properties ... -->" block is read; if its closing marker is missing,
        // the template is left unchanged and the properties are empty.
        int i = templ.indexOf("<!--Properties");
        if (i >= 0) {
            int n = templ.indexOf("-->", i);
            if (n > 0) {
                String[] prop = templ.substring(i + "<!--Properties".length(), n).trim().split("\n");
                for (String p : prop) {
                    p = p.trim();
                    // The split is on the first '=', so "a=b=c" gives key "a" and value "b=c".
                    // Lines with no '=' or starting with '=' are skipped.
                    int l = p.indexOf("=");
                    if (l > 0)
                        properties.put(p.substring(0, l), p.substring(l + 1));
                }
                // Removes the whole block, including the three-character "-->", from the caller's
                // builder in place.
                templ.replace(i, n + 3, "");
            }
        }
        return properties;
    }

    /**
     * For example, 3723045 ms gives t=3723, ms=45, h=1, m=2 and s=3, producing "1:02:03.45".
     * Minutes and seconds are padded to two digits; hours and milliseconds are not.
     */
    protected String timeFormat(long time) {
        long t = time / 1000;
        long ms = time - t * 1000;
        long h = t / 3600;
        long m = (t - h * 3600) / 60;
        long s = t - h * 3600 - m * 60;
        String result = "";
        result += h + ":";
        if (m < 10) result += "0" + m + ":";
        else result += m + ":";
        if (s < 10) result += "0" + s;
        else result += s;
        result += "." + ms;
        return result;
    }

    protected String replaceParams(Map<String, Object> params, long startTime, String templ) {
        String sd, ed;
        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");
        sd = "";
        ed = "";
        // When both dates are present and at most 24 hours apart (86,400,000 ms), times are shown
        // as well; otherwise each date that is present is shown as a date only.
        if (startDate != null && endDate != null && endDate.getTime() - startDate.getTime() <= (24 * 3600 * 1000)) {
            sd = dtf.format(startDate);
            ed = dtf.format(endDate);
        } else {
            if (startDate != null)
                sd = df.format(startDate);
            if (endDate != null)
                ed = df.format(endDate);
        }
        // The replace helper substitutes "&nbsp;" for null or empty values so HTML cells keep
        // their shape.
        templ = replace(templ, "%startDate%", sd);
        templ = replace(templ, "%endDate%", ed);
        String userName = (String) params.get("userName");
        templ = replace(templ, "%USER_NAME%", userName);
        // These use String.replace directly, so there is no "&nbsp;" fallback, and a null name or
        // id would throw.
        templ = templ.replace("%REPORT_NAME%", this.getName());
        templ = templ.replace("%REPORT_ENGINE%", this.getId());
        // DateFormat.format accepts a Number as epoch milliseconds, so the start time is shown as
        // a date-time.
        templ = templ.replace("%EXEC_TIME%", dtf.format(Long.valueOf(startTime)));
        // A fixed contact block, a phone line and a mailto link, that is the same for every
        // report.
        String outputTarget = "+1 (555) 010 0199" +
                "<br> " +
                "<a class=\"h2_href\" href=\"mailto:" + "support@helpdesk.example" + "\">" +
                "support@helpdesk.example" +
                "</a>";
        templ = templ.replace("%OUTPUT_TARGET%", outputTarget);
        // Elapsed time is measured when this line runs, so it covers generation up to the
        // substitution.
        templ = templ.replace("%FORM_TIME%", timeFormat(System.currentTimeMillis() - startTime));
        return templ;
    }

    protected String replace(String template, String key, String value) {
        return template.replace(key, (value != null && value.length() > 0) ? value : "&nbsp;");
    }

    /**
     * Below 10 KB the raw count is shown with grouping, e.g. 5000 gives "5,000" in an English
     * locale. Larger values are scaled to two decimals in a 15-character field, e.g. 1572864 gives
     * "1.50 Mb" padded on the left.
     */
    public static String bytesToString(long bytes) {
        if (bytes < 10 * 1024)
            return String.format("%,d", bytes);
        if (bytes >= 10 * 1024 && bytes < MEGABYTE)
            return String.format("%,15.2f", bytes / 1024.0) + " Kb";
        if (bytes >= MEGABYTE && bytes < GIGABYTE)
            return String.format("%,15.2f", bytes / 1048576.0) + " Mb";
        if (bytes >= GIGABYTE && bytes < TERABYTE)
            return String.format("%,15.2f", bytes / 1073741824.0) + " Gb";
        if (bytes >= TERABYTE)
            return String.format("%,15.2f", bytes / 1099511627776.0) + " Tb";
        else return "too much!";
    }

    public static String extractFileExtension(String filename) {
        // The extension includes the dot and is lowercased. A dot at position 0 or at the end
        // yields "", so ".htaccess" and "name." have no extension.
        int i = filename.lastIndexOf('.');
        if (i > 0 && i < filename.length() - 1) {
            return filename.substring(i).toLowerCase();
        }
        return "";
    }

    public static String extractFileName(String fileName) {
        // Cuts at the last dot, so "a.b.html" gives "a.b", matching extractFileExtension's rules.
        int i = fileName.lastIndexOf('.');
        if (i > 0 && i < fileName.length() - 1) {
            return fileName.substring(0, i);
        } else {
            return fileName;
        }
    }

    /**
     * "1,2,3" gives {1,2,3}. Parts are not trimmed, so "1, 2" throws NumberFormatException, and
     * null or empty input gives an empty array.
     */
    public static int[] splitList(String current_list) {
        if (current_list == null || current_list.length() == 0) {
            return new int[0];
        }
        String[] ids = current_list.split(",");
        if (ids == null) {
            return new int[0];
        }
        int[] ret = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ret[i] = Integer.parseInt(ids[i]);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    protected obj4_acctunit loadAcctUnit(int id) throws Exception {
        // Asks the factory for a one-element range filtered by "id=<id>" over type "acctunit",
        // then picks the element by id; the raw cast leaves the element type unchecked.
        collection<obj4_acctunit> coll = (collection) factory.getObjCollection("id=" + id, 1, 1, "acctunit");
        return coll.getById(id);
    }

    @SuppressWarnings("unchecked")
	protected List<obj4_acctunit> loadAcctUnits(int[] ids) throws Exception {
        // The double cast through the raw List only silences generics; element types are not
        // checked here.
        return (List<obj4_acctunit>) (List) factory.getObjectList(ids, "acctunit");
    }
}
