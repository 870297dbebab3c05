// Stand-in for the unavailable jdbreport library (jdbreport.service.JDBReportService): a .jdbr template here is plain
// HTML with ${name.prop} values and <!--rows set-->...<!--/rows--> blocks repeated for each item of a data set (a name
// that is no variable is read from the item); the result is written as html, or its text as pdf, odt or ods.
package jdbreport.service;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jdbreport.ReportService;

public class JDBReportService implements ReportService {
	private static final Pattern ROWS = Pattern.compile("<!--rows (\\w+)-->(.*?)<!--/rows-->", Pattern.DOTALL);
	private static final Pattern VAR = Pattern.compile("\\$\\{([\\w.]+)\\}");
	private static final String ODF = "application/vnd.oasis.opendocument.";

	public String getMimeType(String format) {
		switch (String.valueOf(format)) {
		case "pdf": return "application/pdf";
		case "odt": return ODF + "text";
		case "ods": return ODF + "spreadsheet";
		default: return "text/html";
		}
	}

	public byte[] getReportBuf(URL template, Map<String, Object> dataSets, Map<Object, Object> vars, String format) throws Exception {
		String t;
		try (InputStream in = template.openStream()) {
			t = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = ROWS.matcher(t);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder rows = new StringBuilder();
			Object set = dataSets.get(m.group(1));
			if (set instanceof Collection) {
				for (Object item : (Collection<?>) set) rows.append(fill(m.group(2), item, vars));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rows.toString()));
		}
		m.appendTail(sb);
		String html = fill(sb.toString(), null, vars);
		if ("pdf".equals(format)) return pdf(lines(html));
		if ("odt".equals(format) || "ods".equals(format)) return odf(format, lines(html));
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private static String fill(String t, Object item, Map<Object, Object> vars) throws Exception {
		Matcher m = VAR.matcher(t);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] path = m.group(1).split("\\.");
			int i = vars.containsKey(path[0]) || item == null ? 1 : 0;
			Object v = i == 1 ? vars.get(path[0]) : item;
			for (; v != null && i < path.length; i++) v = prop(v, path[i]);
			m.appendReplacement(sb, Matcher.quoteReplacement(xml(v == null ? "" : v.toString())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Object prop(Object o, String name) throws Exception {
		if (o instanceof Map) return ((Map<?, ?>) o).get(name);
		String n = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : o.getClass().getMethods()) {
			if (m.getParameterCount() == 0 && (m.getName().equals("get" + n) || m.getName().equals("is" + n))) return m.invoke(o);
		}
		return null;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The text of the page: a line per row, paragraph or break, cells apart by tabs. */
	private static List<String> lines(String html) {
		String s = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", "").replaceAll("\\s+", " ")
				.replaceAll("(?i)</t[dh]>", "\t").replaceAll("(?i)<br\\s*/?>|</(tr|p|div|h\\d|li|table)>", "\n").replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		List<String> out = new ArrayList<>();
		for (String l : s.split("\n")) {
			l = l.replaceAll(" *\t *", "\t").trim();
			if (l.length() > 0) out.add(l);
		}
		return out;
	}

	/** A4 pages of 70 lines in Helvetica. */
	private static byte[] pdf(List<String> lines) {
		List<String> objs = new ArrayList<>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add(null);
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p == 0 || p < lines.size(); p += 70) {
			StringBuilder text = new StringBuilder("BT /F1 9 Tf 11 TL 36 820 Td");
			for (String l : lines.subList(p, Math.min(p + 70, lines.size()))) {
				text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\t", "    ")).append(") '");
			}
			text.append(" ET");
			kids.append(objs.size() + 1).append(" 0 R ");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (objs.size() + 2) + " 0 R >>");
			objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + (objs.size() - 3) / 2 + " >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An OpenDocument text of a paragraph per line, or a sheet of a row per line. */
	private static byte[] odf(String format, List<String> lines) throws Exception {
		boolean ods = "ods".equals(format);
		StringBuilder body = new StringBuilder(ods ? "<office:spreadsheet><table:table table:name=\"Report\">" : "<office:text>");
		for (String l : lines) {
			if (!ods) {
				body.append("<text:p>").append(xml(l.replace('\t', ' '))).append("</text:p>");
				continue;
			}
			body.append("<table:table-row>");
			for (String c : l.split("\t")) body.append("<table:table-cell office:value-type=\"string\"><text:p>").append(xml(c)).append("</text:p></table:table-cell>");
			body.append("</table:table-row>");
		}
		body.append(ods ? "</table:table></office:spreadsheet>" : "</office:text>");
		String type = ODF + (ods ? "spreadsheet" : "text");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			byte[] mime = type.getBytes(StandardCharsets.US_ASCII);
			ZipEntry e = new ZipEntry("mimetype");
			e.setMethod(ZipEntry.STORED);
			e.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			e.setCrc(crc.getValue());
			zip.putNextEntry(e);
			zip.write(mime);
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"" + type + "\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
					+ " office:version=\"1.2\"><office:body>" + body + "</office:body></office:document-content>").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
