package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.wa.server.customer.Utils;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Check/pay endpoint for external payment requests. The outcome is reported in the XML body.
 */
public class ExternalPaymentsServlet extends PelvoraServlet {

	private static final long serialVersionUID = 482359682136891273L;
	static Logger logger = Logger.getLogger(ExternalPaymentsServlet.class);
	private String rpc_path;

	// HashMap for storing last replied transactions
	// keyed by command and txn_id (a pay follows the check of the same txn_id)
	// we use this hash for detecting retransmitted requests
	private HashMap<String, String> transaction_cache;

	public void init() throws ServletException {
		super.init();
		rpc_path = getRpcPath();
		transaction_cache = new HashMap<String, String>();
	}

	/**
	 * synchronized so the cache lookup, backend call and cache insert run one request at a time; a
	 * retransmitted request cannot overtake its original.
	 */
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String message = Utils.safeGetRemoteAddr(req) + "," + req.getRemoteUser() + "," + req.getQueryString();
		logger.info(message);

		String command = req.getParameter("command");
		String txn_id = req.getParameter("txn_id");
		String txn_date = req.getParameter("txn_date");
		String account = req.getParameter("account");
		String sum = req.getParameter("sum");

		// Answer with result = 8 by default
		int retcode = 8;
		String comment = "FAIL";
		long our_txn_id = 0;
		boolean backend_failed = false;

		// parse string representation of sum parameter
		double d_sum = com.pelvora.pelvora4.structures.Utils.safeParseDouble(sum, 0.0);

		// Check up the arguments for format
		if (command != null && txn_id != null && account != null && d_sum > 0.0
				&& ((command.equals("pay") && txn_date != null) ||
					 command.equals("check"))
			) {
			
			// parse string representation of txn_id int long
			long l_txn_id = com.pelvora.pelvora4.structures.Utils.safeParseLong(txn_id, 0L);
			// parse string representation of message date
			long l_txn_date = com.pelvora.pelvora4.structures.Utils.safeParseLong(txn_date, 0L);
			// parse string representation of account number in long
			long l_account = com.pelvora.pelvora4.structures.Utils.safeParseLong(account, 0L);
			
			// Check up parsed arguments
			if (l_txn_id == 0 || (l_txn_date == 0 && command.equals("pay")) || l_account == 0) {
				// safeParseLong returns 0 for missing or unparsable input, so 0 counts as invalid.
				retcode = 4;
			}
			
			// If arguments are correct
			else {
				// if retransmission - send the same response (contains in transactions cache)
				if (transaction_cache.containsKey(command + l_txn_id)) {

					retcode = -1; // retransmission

				// If first transmission - process request
				} else {
					try {
						Object rpc = Remote.getItem(rpc_path);
						Object args = new Object[] { command, l_txn_id, l_txn_date, l_account, d_sum };
						Object result = Remote.invoke(rpc, "extpay_get1_cmd", args);

						// The backend must return [Integer code, Long id, String comment]; any
						// other shape throws and counts as a backend failure.
						Object [] r = (Object[])result;
						retcode = (Integer)r[0]; // return code
						our_txn_id = (Long)r[1]; // our transaction id
						comment = (String)r[2]; // return message

					} catch (Exception e) {
						backend_failed = true;
						e.printStackTrace();
					}
				}
			}
		}

		// Always 200; the result is carried in the XML body.
		resp.setStatus(200);
		resp.setContentType("text/html");
		PrintWriter pw = resp.getWriter();

		String out;

		// --- Prepare the response for the non-retransmission
		if (retcode != -1) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<response>");
			sb.append("<osmp_txn_id>" + escapeXml(txn_id) + "</osmp_txn_id>");
			sb.append("<prv_txn>" + our_txn_id + "</prv_txn>");
			sb.append("<sum>" + escapeXml(sum) + "</sum>");
			sb.append("<result>" + retcode + "</result>");
			sb.append("<comment>" + comment + "</comment>");
			sb.append("</response>");

			out = sb.toString();

			// put the response of current request in the cache
			if (!backend_failed)
				transaction_cache.put(command + com.pelvora.pelvora4.structures.Utils.safeParseLong(txn_id, 0L), out);
		} else
			// Get the response of current request from the cache
			out = transaction_cache
					.get(command + com.pelvora.pelvora4.structures.Utils.safeParseLong(
							txn_id, 0L));

		// --- printing the response
		pw.append(out);
		resp.flushBuffer();
	}

	// escapes request values echoed back into the XML response
	private static String escapeXml(String s) {
		// null stays null, so a missing parameter is printed as "null" in the XML.
		if (s == null) return null;
		// "&" is replaced first so the entities added afterwards are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
