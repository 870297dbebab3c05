/*
 * Receives multipart uploads with a single file and stores it on disk, replying with a one-line OK
 * or FAIL text. An "XMLUpload" file replaces the stored configuration file, which is then read
 * back through an XStream XmlMap to report its last_saved value. An "XMLAttach" file is saved
 * under a random numeric prefix in the attachment directory. Both directories are relative and
 * gain a "../" prefix when the context attribute runInEclipse is true.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class FileUploader extends HttpServlet {

	private static final long serialVersionUID = -4688838347336512741L;

	public static final String DEFAULTXMLPATH = "upload/xml";
	public static final String DEFAULTATTACHPATH = "upload/tmp";
	
	Logger logger = Logger.getLogger(FileUploader.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// HttpServlet.doGet replies with a method-not-supported error, so only POST is served.
		super.doGet(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Non-multipart requests get no status or body set here.
		if (ServletFileUpload.isMultipartContent(req)) {
			// The runInEclipse context attribute must be set, because unboxing a null Boolean
			// throws outside the try block.
			boolean runInEclipse = (Boolean) req.getSession()
					.getServletContext().getAttribute("runInEclipse");
			System.err.println("waFU_multipartContent[size="
					+ req.getContentLength() + "]");
			resp.setStatus(201);
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
			PrintWriter pw = resp.getWriter();

			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			// A larger file causes FileSizeLimitExceededException, which is answered below.
			upload.setFileSizeMax(1024 * 1024 * 5); // 5 MiB

			try {
				List<FileItem> items = upload.parseRequest(req);

				// An empty list passes this check; the get(0) below then throws and is answered
				// through the generic catch.
				if (items.size() > 1) {
					pw.println("FAIL too_many_files_received");
				} else {
					FileItem item = items.get(0);

					if (item.getFieldName().equals("XMLUpload")) {
						String xml_path = (runInEclipse ? "../" : "")
								+ DEFAULTXMLPATH;
						// XStream's FilePersistenceStrategy stores the String key "ROOT" in a file
						// with this name, so get("ROOT") below reads the file just written.
						File uploadedFile = new File(xml_path, "string@ROOT.xml");

						item.write(uploadedFile);
						XStream xs = new XStream();
						// Default security with this wildcard lets XStream create only types it
						// allows by default and types under com.pelvora.pelvora4; "n4" can stand
						// for that package in the XML.
						XStream.setupDefaultSecurity(xs);
						xs.allowTypesByWildcard(new String[] { "com.pelvora.pelvora4.**" });
						xs.aliasPackage("n4", "com.pelvora.pelvora4");
						PersistenceStrategy strategy = new FilePersistenceStrategy(new File(
								xml_path), xs);
						XmlMap xm = new XmlMap(strategy);
						// Unparsable XML surfaces here as StreamException; a root object of
						// another type throws ClassCastException, answered by the generic catch.
						configuration tmp_cfg = (configuration) xm.get("ROOT");
						obj4_unidata last_cfg = null;
						// Takes the first unidata entry with mod name backup_restore, mod key xml
						// and attribute last_saved; "0" is reported if none matches.
						for (obj4_unidata ud : tmp_cfg.Unidata.values()) {
							if (ud.getMod_name().equals("backup_restore")
									&& ud.getMod_key().equals("xml")
									&& ud.getAttribute_name().equals(
											"last_saved")) {
								last_cfg = ud;
								break;
							}
						}
						String last_saved = (last_cfg != null) ? last_cfg
								.getAttribute_value() : "0";
						System.err.println("waFU_multipartContent[OK, size2="
								+ item.getSize() + ", last_saved="
								+ last_saved + "]");
						pw.print("OK-" + uploadedFile.length() + "-"
								+ last_saved);
					} else if (item.getFieldName().equals("XMLAttach")) {
						logger.debug("Attach file=" + item.getName());
						// The base name is taken both before and after URL decoding, so separators
						// that decoding brings back are also removed.
						String fileName = FilenameUtils.getName(item.getName());
						fileName = URLDecoder.decode(fileName, "UTF-8");
						// decoding may bring back path separators
						fileName = FilenameUtils.getName(fileName);
						// Removing hyphens keeps '-' unambiguous as the field separator in the OK
						// reply below.
						fileName = fileName.replace('-', '_');

						// A random prefix from 0 to Integer.MAX_VALUE-1 separates uploads that
						// have the same name; the full name is returned to the client.
						Integer cookie = new Random().nextInt(Integer.MAX_VALUE);
						String finalFileName = cookie.toString() + "@" + fileName;

						String att_path = (runInEclipse ? "../" : "")
								+ DEFAULTATTACHPATH;
						File uploadedFile = new File(att_path, finalFileName);
						item.write(uploadedFile);
						logger.debug("Write file=" + finalFileName);
						System.err.println("waFU_multipartContent[OK, Attach, size="
								+ item.getSize() + ", finalFileName=" + uploadedFile.getAbsolutePath() + "]");
						pw.println("OK-" + uploadedFile.length() + "-" + finalFileName);
					}
				}
			} catch (StreamException e) {
				pw.println("FAIL-not XML configuration.");

			} catch (FileUploadBase.FileSizeLimitExceededException x) {
				pw.println("FAIL-attachment size is too big.");

			} catch (Exception e) {
				String msg = String.valueOf(e.getMessage());
				// Only the first 20 characters of the message are sent; String.valueOf turns a
				// null message into "null".
				pw.println("FAIL-" + msg.substring(0, Math.min(20, msg.length())));
				System.err.print(e.getMessage());
				e.printStackTrace();
			}

			resp.flushBuffer();
		}
	}

}
