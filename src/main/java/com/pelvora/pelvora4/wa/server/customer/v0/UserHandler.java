/*
 * Serves the customer self-service web pages. The single entry point, service, takes the last path
 * segment of the request URI and handles login, logout, self-registration and attachment download
 * itself. Every other path goes to a page builder that fills an HTML template by replacing %NAME%
 * placeholders. Page builders read contract data from the billing core through cajo Remote calls,
 * some of which return XStream XML. They read support messages and invoices through the DAOs of
 * db. The logged-in customer lives in the session attribute "customer", and every path except
 * auth, logout and register requires it.
 */
package com.pelvora.pelvora4.wa.server.customer.v0;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.client.MessageHead;
import com.pelvora.pelvora4.wa.client.QueryResult;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.MessageDAO;
import com.pelvora.pelvora4.wa.server.PelvoraServlet;
import com.pelvora.pelvora4.wa.server.customer.AbstractPaymentHandler;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.Messages;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.ConnectException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Customer-facing handler. The theme root and template names below pick the page skeleton, and the
 * payment handlers registered in the constructor are looked up by PaymentMethod when the "payment"
 * path is served.
 */
public class UserHandler extends BaseUserHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Page size of the support message list. It is used both as the DAO row limit and as the
     * divisor for the page numbers and navigation offsets in addSupportPane.
     */
    private static final int ROWS_IN_PAGE = 25;

    /**
     * The header, content and footer templates are concatenated by loadTemplate(HttpSession) into
     * the outer page, whose %CONTENT% placeholder later receives the page body built for the path.
     */
    public static final String HEADER_TEMPLATE = "user_header.html";

    public static final String CONTENT_TEMPLATE = "user_content.html";

    public static final String FOOTER_TEMPLATE = "user_footer.html";

    public static final String LOGIN_TEMPLATE = "customer_login.html";

    public static final String CONTRACT_TEMPLATE = "contract.html";

    public static final String CONTRACT_PARAMS_TEMPLATE = "contract_params.html";

    public static final String CHANGE_PASS_TEMPLATE = "change_password.html";

    public static final String CHANGE_PASSCOMPLETE_TEMPLATE = "change_pass_complete.html";

    public static final String SERVICE_TEMPLATE = "service.html";

    public static final String REPORT_TEMPLATE = "report.html";

    public static final String MESSAGE_TEMPLATE = "message.html";

    public static final String REGISTER_TEMPLATE = "register.html";

    private static final String THEME_NAME = "red";

    private static final String root = "themes/v0/";

    /**
     * Lazily built in getMethodName and shared by every instance because it is static. It maps a
     * PaymentMethod name to the label shown in the payments table.
     */
    private static Map<String, String> METHOD_NAME = null;

    /**
     * Handlers are loaded only when getPaymentHandlers() is still empty, so a second instance that
     * sees an already filled registry does not register them again. The debug line reports how
     * many were loaded, which can be fewer than three if a constructor failed.
     */
    public UserHandler(String rpc_path, Properties properties, AbstractSQLEngine db) {
        super(rpc_path, properties, db);
        if (getPaymentHandlers().size() == 0)
            loadHandlers();
        logger.debug(new StringBuilder("loaded ").append(getPaymentHandlers().size()).append(" payment handlers")
                .toString());
    }

    /**
     * Each of the three payment handlers is built in its own try block. A constructor that throws
     * is logged and skipped, so the remaining handlers are still registered.
     */
    protected void loadHandlers() {
        try {
            addPaymentHandler(new BankPaymentHandler(this));
        } catch (Exception e) {
            logger.error(new StringBuilder("Error load BankPaymentHandler - ").append(e.getMessage()).toString());
        }
        try {
            addPaymentHandler(new YandexPaymentHandler(this));
        } catch (Exception e) {
            logger.error(new StringBuilder("Error load YandexPaymentHandler - ").append(e.getMessage()).toString());
        }
        try {
            addPaymentHandler(new QiwiPaymentHandler(this));
        } catch (Exception e) {
            logger.error(new StringBuilder("Error load QiwiPaymentHandler - ").append(e.getMessage()).toString());
        }
    }

    /**
     * Dispatches on the URI's last segment without its extension, so "/data.html" and "/data" both
     * give "data". Unauthenticated paths write their own page and return early. All other paths
     * build a content string that is inserted into the outer template at %CONTENT% after the try
     * block. Any exception becomes an "Error: ..." content string, and the outer template is
     * loaded first if it was not loaded yet, so the customer still receives a full page.
     */
    @Override
    public void service(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        // getSession(false) never creates a session, so session may be null here and every later
        // use checks for that.
        HttpSession session = req.getSession(false);
        final String from = Utils.safeGetRemoteAddr(req);

        // Example: a request URI ending in "/printReport.html" gives path "printReport". This
        // comparison value drives the whole if-else chain below.
        String path = PelvoraServlet.changeFileExtension(PelvoraServlet.extractLastPath(req.getRequestURI()), "");
        String t = "";
        String content = "";
        // Status and content type are set before any branch so that both the template pages and
        // the error pages go out as UTF-8 HTML. Branches that redirect override this.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html; charset=UTF-8");

        try {
            if (path.equals("auth"))
            {
                // A submitted username means a login attempt. A successful login redirects to the
                // contract data page. A failed one shows the login form with its "invalid" section
                // turned visible by enableSection. Without a username only the blank form is
                // shown.
                if (req.getParameter("username") != null)
					if (login(req, req.getParameter("username"), req.getParameter("password"))) {
						resp.sendRedirect("/data");
						return;
					} else {
						t = loadTemplate(session, LOGIN_TEMPLATE);
						t = enableSection(t, "invalid");
					}
				else
					t = loadTemplate(session, LOGIN_TEMPLATE);

				// The self-registration link section is shown only when is_self_register is on.
				// The client address is substituted into the login page.
				if (is_self_register)
					t = enableSection(t, "self_register");
				t = t.replace("%USER_IP%", from);

				final PrintWriter pw = resp.getWriter();
				pw.print(t);
				pw.close();
				return;
            }
            else if (path.equals("logout"))
            {
                // If the session has no "user" attribute it is invalidated entirely. If it has
                // one, only the "customer" entry is removed so that the other login survives. Both
                // cases end at the login page.
                if (session != null && session.getAttribute("user") == null)
					session.invalidate();
				else if (session != null)
					session.removeAttribute("customer");
				resp.sendRedirect("/auth");
				return;
            }
            else if (path.equals("register"))
            {
                // Registration is refused by redirect when self-registration is disabled. Any
                // existing customer login in the session is dropped before the form is shown.
                if (!is_self_register) {
                    resp.sendRedirect("/auth");
                    return;
                }
                if (session != null)
                    session.removeAttribute("customer");
                t = loadTemplate(session, REGISTER_TEMPLATE);
                t = t.replace("%USER_IP%", from);

                // register() signals success by putting "OK" in attribute_name, with the new login
                // name in mod_name. On success the customer is logged in with the submitted
                // password and sent to the data page. On failure attribute_value carries the error
                // text for %ERR_MSG%.
                if (req.getParameter("username") != null) {
					obj4_unidata reg_res = register(req);
					if ("OK".equals(reg_res.getAttribute_name())) {
						login(req, reg_res.getMod_name(), req.getParameter("password"));
						resp.sendRedirect("/data");
						return;
					} else {
						t = enableSection(t, "error");
						t = t.replace("%ERR_MSG%", reg_res.getAttribute_value());
					}
				}

				final PrintWriter pw = resp.getWriter();
				pw.print(t);
				pw.close();

				return;
            }

            // From here on a customer login is required. Without a session or without the
            // "customer" attribute the request goes to /auth.
            final LoggedUser user = (LoggedUser) ((session != null) ? session.getAttribute("customer") : null);
            if (user == null) {
				resp.sendRedirect("/auth");
				return;
			}
            // Attachments are streamed raw rather than wrapped in the page template, so this path
            // returns before the template is loaded.
            if (path.equals("attach")) {
                getAttach(req, resp);
                return;
            }

            // The outer page is loaded before the contract is fetched. This way the catch blocks
            // below find t already filled and do not load it a second time.
            t = loadTemplate(session);
			t = t.replaceAll("%USER_NAME%", user.toString());

			// A "data" request that carries an email parameter is a form save. It is written
			// before getContract, so the contract read next already reflects the new values.
			if (path.equals("data") && req.getParameter("email") != null)
				updateData(req, user.toString());
			final obj4_contract contract = getContract(user.toString());

			// All six contract tab paths share one builder, which selects the tab and appends the
			// matching pane.
			if (path.equals("data") || path.equals("accounts") || path.equals("acctunits")
					|| path.equals("services") || path.equals("reports") || path.equals("support"))
            {
                content = getContractData(req, contract, path);

            }
            else if (path.equals("payments"))
            {
                // Payments pages need an account id. If it is missing or empty the customer is
                // sent back to the account list.
                String accId = req.getParameter("accountId");
                if (accId == null || accId.length() == 0) {
                    resp.sendRedirect("/accounts");
                    return;
                }

                content = getPaymentsPane(contract, accId, req);

            }
            else if (path.equals("new_payment"))
            {
                String accId = req.getParameter("accountId");
                if (accId == null || accId.length() == 0) {
                    resp.sendRedirect("/accounts");
                    return;
                }

                // Null fee and tariff name give an editable advance-payment form. The addService
                // branch below passes both values to get a fixed, read-only amount.
                content = getNewPaymentPane(contract, accId, req, null, null);

            }
            else if (path.equals("payment"))
            {
                // findMethod turns the request into a PaymentMethod, which is used as the key into
                // the registered handlers. An unknown or unregistered method goes back to
                // /payments. A handler returning null has already written the response itself, so
                // nothing more is printed.
                String method = req.getParameter("method");
                if (method == null || method.length() == 0) {
                    resp.sendRedirect("/payments");
                    return;
                }
                PaymentMethod m = findMethod(req);

                AbstractPaymentHandler handler = getPaymentHandlers().get(m);
                if (handler == null) {
                    resp.sendRedirect("/payments");
                    return;
                }

                content = handler.service(contract, req, resp);
                if (content == null)
					return;

            }
            else if (path.equals("deleteInvoice"))
            {
                String accId = req.getParameter("accountId");
                if (accId == null || accId.length() == 0) {
                    resp.sendRedirect("/accounts");
                    return;
                }

                // Deletion is refused with a localized message when the invoice exists but its
                // account is not in the contract's account list. When no invoice is found,
                // deleteInvoice decides. A non-null result from either path is an error text shown
                // instead of the payments list.
                String invoiceId = req.getParameter("invoiceId");
                if (invoiceId != null && invoiceId.length() > 0) {
                    Invoice inv = db.getInvoiceDAO().getInvoice(Integer.parseInt(invoiceId));
                    String err = inv != null && !WAUtils.isInList(contract.getAccount_list(), inv.getAccountId())
                            ? Messages.getString("can_not_delete_invoice", user.getLanguage())
                            : deleteInvoice(Integer.parseInt(invoiceId), user.getLanguage());
                    if (err != null)
						content = err;
					else
						content = getPaymentsPane(contract, accId, req);
                }
                else {
                    content = getPaymentsPane(contract, accId, req);
                }
            }
            else if (path.equals("password"))
            {
                content = getChangePassword(user.toString(), req);
            }
            else if (path.equals("detailService"))
            {
                // Service details need a service id; without one the request returns to the
                // service list.
                String serviceId = req.getParameter("serviceId");
                if (serviceId == null || serviceId.length() == 0) {
                    resp.sendRedirect("/services");
                    return;
                }

                content = getDetailServicePane(contract, user.toString(), serviceId, req);
            }
            else if (path.equals("printReport"))
            {
                // reportId may be a numeric id or a report class name; getReportPane tries both.
                String reportId = req.getParameter("reportId");
                if (reportId == null || reportId.length() == 0) {
                    resp.sendRedirect("/reports");
                    return;
                }

                content = getReportPane(contract, reportId, req);
            }
            else if (path.equals("openMessage"))
            {
                String messageId = req.getParameter("messageId");
                if (messageId == null || messageId.length() == 0) {
                    resp.sendRedirect("/support");
                    return;
                }

                content = getMessagePane(contract, messageId, req);
            }
            else if (path.equals("closeMessage"))
            {
                // A missing or empty messageId leaves id at 0, so no status update happens and
                // only the redirect to /support is sent.
                String messageId = req.getParameter("messageId");
                int id = 0;

                if (messageId != null && messageId.length() > 0) {
                    id = Integer.parseInt(messageId);
                }
                if (id > 0) {
                    // 8 = closed
                    db.getMessageDAO().updateStatus(id, 8, contract.getId());
                }

                resp.sendRedirect("/support");
            }
            else if (path.equals("sendMessage"))
            {
                // Message posts are multipart forms that sendMessage parses and answers with a
                // redirect, so no page is rendered here.
                sendMessage(req, resp, contract);
                return;

            }
            else if (path.equals("addService"))
			{
				// addService packs the account id into mod_name, the fee into mod_key and the
				// tariff name into attribute_name. These fill the new payment form, so the first
				// payment for the new service is prefilled.
				obj4_unidata ud = addService(req, resp, contract);
				content = getNewPaymentPane(contract, ud.getMod_name(), req, ud.getMod_key(), ud.getAttribute_name());
			}
			else
			{
				content = "<h1>Запрашиваемая страница не найдена</h1>";
			}
			// The placeholder is replaced in both the content and the outer page, because builders
			// may emit %USER_NAME% inside content that is inserted into t only later.
			content = content.replaceAll("%USER_NAME%", user.toString());
			t = t.replaceAll("%USER_NAME%", user.toString());

        }
        catch (final java.rmi.ConnectException e) {
            // A refused RMI connection to the billing core gets a fixed message instead of the raw
            // exception text.
            if (t.length() == 0)
				t = loadTemplate(session);
			logger.error("Connection to jserver (billing core) is refused ");
			content = "Error: Connection to jserver (billing core) is refused ";
        }
        catch (final Exception e) {
            if (t.length() == 0)
				t = loadTemplate(session);
			logger.error(e.getMessage(), e);
			content = new StringBuilder("Error: ").append(e.getMessage()).toString();
        }

        // Any %USER_NAME% left unfilled, for example when an exception struck before the
        // replacement, is blanked before %CONTENT% is inserted. Because of this order, a
        // %USER_NAME% inside error content would be inserted unreplaced.
        t = t.replaceAll("%USER_NAME%", "");
        t = t.replace("%CONTENT%", content);

        final PrintWriter pw = resp.getWriter();
        pw.print(t);
		pw.close();
    }

    /**
     * Asks the billing core to add a service with the chosen tariff to the contract. The fee stays
     * "0" unless the core answers "OK", in which case attribute_value is the fee. The result is
     * repacked as mod_key = fee, mod_name = account id and attribute_name = the core's mod_name.
     * Any exception is logged at info level and null is returned.
     */
    private obj4_unidata addService(final HttpServletRequest req, final HttpServletResponse resp,
            final obj4_contract contract) {

        // Missing or non-numeric tariff_id and account_id parse to 0 instead of throwing.
        int tariff_id = WAUtils.safeParseInt(req.getParameter("tariff_id"), 0);
        int contract_id = contract.getId();
        int account_id = WAUtils.safeParseInt(req.getParameter("account_id"), 0);

        String fee = "0";

        try {
            final Object rpc = Remote.getItem(rpcPath);
            obj4_unidata ret = (obj4_unidata) Remote.invoke(rpc, "addService", new Object[]{contract_id, tariff_id});
            if ("OK".equals(ret.getAttribute_name()))
				fee = ret.getAttribute_value();
			obj4_unidata ret2 = new obj4_unidata();
            ret2.setMod_key(fee);
            ret2.setMod_name(new StringBuilder().append(account_id).toString());
            ret2.setAttribute_name(ret.getMod_name());
            return ret2;
        }
        catch (final Exception x) {
            logger.info(new StringBuilder("addService RPC call exception: ").append(x.getMessage()).toString());
        }
        return null;
    }

    /**
     * Builds the outer page by concatenating the header, content and footer templates. The
     * two-argument loadTemplate resolves each one for the session.
     */
    protected String loadTemplate(HttpSession session) {
        String t = loadTemplate(session, HEADER_TEMPLATE);
        t += loadTemplate(session, CONTENT_TEMPLATE);
        t += loadTemplate(session, FOOTER_TEMPLATE);
        return t;
    }

    /**
     * Parses a multipart support form, with each uploaded file limited to 2 MB. It then either
     * stores a new message, sent by the contract to the administrators with direction 1 and status
     * 0, or, when neither text nor attachment was sent, may only update the thread status. It
     * always finishes with a redirect to /support.
     */
    private void sendMessage(HttpServletRequest req, HttpServletResponse resp, obj4_contract contract)
            throws Exception {
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(2 * 1024 * 1024);
        /* Parse the request to get file items. */
        List<FileItem> items = upload.parseRequest(req);

        int id = 0;
        String messageText = null;
        String topic = null;
        String attachName = null;
        FileItem fileItem = null;
        int status = 0;
        int lastDirection = 0;

        // Fields may arrive in any order, so all are collected first and acted on after the loop.
        // The text fields are decoded as UTF-8. Numeric fields stay 0 when empty, and a
        // non-numeric value throws NumberFormatException to the caller.
        for (FileItem item : items) {
            if (item.isFormField()) {
                if ("messageId".equals(item.getFieldName())) {
                    String s = item.getString();
                    if (s != null && s.length() > 0) {
                        id = Integer.parseInt(s);
                    }
                }
                else if ("newMessage".equals(item.getFieldName())) {
                    messageText = item.getString("UTF-8");
                }
                else if ("topic".equals(item.getFieldName())) {
                    topic = item.getString("UTF-8");
                }
                else if ("messageStatus".equals(item.getFieldName())) {
                    String s = item.getString();
                    if (s != null && s.length() > 0) {
                        status = Integer.parseInt(s);
                    }
                }
                else if ("direction".equals(item.getFieldName())) {
                    String s = item.getString();
                    if (s != null && s.length() > 0) {
                        lastDirection = Integer.parseInt(s);
                    }
                }
            }
            else if ("attach".equals(item.getFieldName())) {
                fileItem = item;
                attachName = item.getName();
            }
        }
        if ((messageText != null && messageText.length() > 0)
                || (attachName != null && attachName.length() > 0)) {
            Message newMessage = new Message();
            newMessage.setDirection(1);
            newMessage.setContractId(contract.getId());
            newMessage.setSender(contract.getName());
            newMessage.setReceiver("Администраторы");
            newMessage.setSendDate(new Date());
            newMessage.setText(messageText);
            newMessage.setStatus(0);
            // An id of 0 or less starts a new thread, which must have a non-blank topic or a
            // PelvoraException is thrown. A positive id appends to that thread as a child, and the
            // topic field is ignored.
            if (id <= 0) {
                newMessage.setTopic(topic);
                if (newMessage.getTopic() == null || newMessage.getTopic().trim().length() == 0) {
                    throw new PelvoraException("Topic not specified");
                }
            }
            else {
                newMessage.setParentId(id);
            }
            if (attachName != null && attachName.length() > 0) {
                newMessage.setAttachName(attachName);
                logger.debug(new StringBuilder("Attach file=").append(fileItem.getName()).toString());
                // The whole upload is copied into memory through a 1 MB buffer and stored as a
                // byte array on the message. The per-file limit set above bounds its size.
                InputStream in = fileItem.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024 * 1024];
                int l = 0;
                while ((l = in.read(buf)) > 0) {
                    out.write(buf, 0, l);
                }
                newMessage.setAttach(out.toByteArray());
            }
            db.getMessageDAO().insert(newMessage);
        }
        else if (id > 0 && status == 0 && lastDirection == 0) {
            db.getMessageDAO().updateStatus(id, 2, contract.getId());
        }

        resp.sendRedirect("/support");
    }

    /**
     * Streams a message attachment as a download. Nothing is written when messageAttach is absent,
     * or when the message belongs to a different contract than the logged-in customer's. An owner
     * id of 0 is not treated as a mismatch. The file name from the DAO is placed in the
     * Content-disposition header.
     */
    private void getAttach(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (request.getParameter("messageAttach") != null) {
            int messageId = Integer.parseInt(request.getParameter("messageAttach"));
            final LoggedUser user = (LoggedUser) request.getSession().getAttribute("customer");
            int owner = db.getMessageDAO().getContractId(messageId);
            if (owner != 0 && owner != getContract(user.toString()).getId())
                return;

            MessageDAO.Attach attach = db.getMessageDAO().getAttach(messageId);

            response.addHeader("Content-disposition",
                    new StringBuilder("attachment; filename=\"").append(attach.name).append("\"").toString());
            ServletOutputStream out = response.getOutputStream();
            try {
                out.write(attach.attach);
            } finally {
                out.close();
            }
        }

    }

    /**
     * Renders one support thread, or the empty new-thread form when the id is 0 or less. A message
     * owned by another contract yields a "not found" heading instead. For existing threads the
     * topic field is disabled and the history block is shown. The reply block is hidden only when
     * an existing message reports that it cannot be answered.
     */
    private String getMessagePane(obj4_contract contract, String messageId, HttpServletRequest req) throws Exception {

        String error_message = "";
        int id = Integer.parseInt(messageId);
        Message message = null;
        if (id > 0)
			message = db.getMessageDAO().getMessage(id);
		if (message != null && message.getContractId() != 0 && message.getContractId() != contract.getId())
			return "<h2>Сообщение не найдено</h2>";

		String t = loadTemplate(req.getSession(), MESSAGE_TEMPLATE);
		t = t.replace("%CONTRACT_NAME%", contract.getName());
		t = t.replace("%CONTRACT_ID%", new StringBuilder().append(contract.getId()).toString());
		t = t.replace("%MESSAGE_ID%", messageId);
		if (id <= 0) {
			t = t.replace("%HISTORY_BLOCK%", "none");
			t = t.replace("%TOPIC_READ_ONLY%", "");
			t = t.replace("%TOPIC%", "");
			// The new-thread form starts with status 0 and direction 1, the same values
			// sendMessage sets on the messages it stores.
			t = t.replace("%MESSAGE_STATUS%", "0");
			t = t.replace("%DIRECTION%", "1");
		}
		else {
			t = t.replace("%HISTORY_BLOCK%", "block");
			t = t.replace("%HISTORY%", getHistory(message));
			t = t.replace("%TOPIC_READ_ONLY%", "disabled=\"disabled\"");
			t = t.replace("%TOPIC%", message.getTopic());
			t = t.replace("%MESSAGE_STATUS%", new StringBuilder().append(message.getStatus()).toString());
			t = t.replace("%DIRECTION%", new StringBuilder().append(message.getLastDirection()).toString());
		}

		if (message == null || message.getCanAnswer()) {
			t = t.replace("%MESSAGE_BLOCK%", "block");
		}
		else {
			t = t.replace("%MESSAGE_BLOCK%", "none");

		}

        t = t.replace("%ERROR_MESSAGE%", error_message);

        return t;
    }

    /**
     * The thread history is the parent message followed by its children in the order getChilds
     * returns them, each formatted by addMessageText.
     */
    private String getHistory(Message m) {
        StringBuilder sb = new StringBuilder();

        addMessageText(sb, m);

        if (m.getChilds() != null && m.getChilds().size() > 0) {
            for (Message mess : m.getChilds()) {
                addMessageText(sb, mess);
            }
        }
        return sb.toString();
    }

    /**
     * Appends one message as HTML: a sender and date line, the escaped text, an optional
     * attachment link and a separator. The text is escaped before newlines become <br>; in the
     * reverse order the inserted tags themselves would be escaped. A null text stays null and is
     * appended as the string "null".
     */
    protected void addMessageText(StringBuilder sb, Message mess) {
        sb.append("<p style=\"color:blue\" >").append("От:");
        sb.append((mess.getSender() != null) ? escapeHtml(mess.getSender()) : "");
        sb.append(" ").append(dtf.format(mess.getSendDate()));
        sb.append("</p>");
        sb.append("<p>");
        String text = escapeHtml(mess.getText());
        if (text != null)
			text = text.replaceAll("\n", "<br>");
		sb.append(text).append("</p>");
        if (mess.getAttachName() != null && mess.getAttachName().length() > 0) {
            sb.append("<p>").append("Вложение:&nbsp;&nbsp;")
                    .append("<a href=\"/attach?messageAttach=").append(mess.getId()).append("\" >")
                    .append(escapeHtml(mess.getAttachName()))
                    .append("</a>").append("</p>");
        }
        sb.append("<hr color=\"grey\" width=\"95%\" >");
    }

    /**
     * Null passes through as null, so callers can keep their own null checks; any other string
     * goes through GWT's HTML escaping.
     */
    private static String escapeHtml(String s) {
        return s == null ? null : SafeHtmlUtils.htmlEscape(s);
    }

    /**
     * Loads one report definition from the billing core and renders its parameter form. A numeric
     * reportId is looked up with "id=N"; any other value is looked up by class with "clazz=...",
     * and the last report in that collection is used. Each parameter present in report.data
     * becomes a date field or a select whose options come from the contract's elements or from all
     * tariffs.
     */
    private String getReportPane(obj4_contract contract, String reportId, HttpServletRequest req)
            throws Exception {
        Object rpc = Remote.getItem(rpcPath);
        XStream xs = new XStream();
        obj4_report report = null;

        try {
            int id = Integer.parseInt(reportId);
            String tmp = (String) Remote.invoke(rpc, "collection_subset",
                    new Object[]{new StringBuilder("id=").append(id).toString(), 1, 1, "report"});
            @SuppressWarnings({"unchecked"})
            collection<obj4_report> coll = (collection<obj4_report>) xs.fromXML(tmp);
            report = coll.getById(id);
        }
        catch (NumberFormatException e) {
            String tmp = (String) Remote.invoke(rpc, "collection_subset",
                    new Object[]{new StringBuilder("clazz=").append(reportId).toString(), 1, 1,
                            "report"});
            @SuppressWarnings({"unchecked"})
            collection<obj4_report> coll = (collection<obj4_report>) xs.fromXML(tmp);
            for (obj4_report r : coll.values()) {
                report = r;
            }
        }

        if (report == null) {
            return "<h2>Отчет не найден</h2>";
        }

        String t = loadTemplate(req.getSession(), REPORT_TEMPLATE);
        t = t.replace("%CONTRACT_NAME%", contract.getName());
        t = t.replace("%CONTRACT_ID%", new StringBuilder().append(contract.getId()).toString());
        t = t.replace("%REPORT_NAME%", report.getName());
        t = t.replace("%REPORT_CLASS%", report.getClazz());

        obj4_unidata param;
        StringBuilder sb = new StringBuilder();
        // =========== Set primary parameters custom method ===========
        if (req.getParameter("accountId") != null) {
            obj4_unidata u = new obj4_unidata();
            u.setAttribute_name("accountId");
            u.setAttribute_value(req.getParameter("accountId"));

            if (report.data == null) {
                // not previous filter
                report.data = new Vector<>();
                report.data.add(u);
            }
            else {
                obj4_unidata obj = findParam("accountId", report.data);
                if (obj == null)
					report.data.add(u);
				else
					obj.setAttribute_value(req.getParameter("accountId"));

            }

            t = t.replace("%BACK_FUNC%", "location.href='/accounts'");

        }
        // =========== #END ===========
        t = t.replace("%BACK_FUNC%", "formReport(this.form, '')");

        if (report.data != null) {

            param = findParam("startDate", report.data);
            if (param != null && param.getAttribute_value() != null) {
                t = t.replace("%START_TIME%", param.getAttribute_value());
            }
            else {
                t = t.replace("%START_TIME%", "");
            }
            param = findParam("endDate", report.data);
            if (param != null && param.getAttribute_value() != null) {
                t = t.replace("%END_TIME%", param.getAttribute_value());
            }
            else {
                t = t.replace("%END_TIME%", "");
            }

            // Services, accounting units and accounts come back from getContractElements as
            // collections. Tariffs come as XStream XML from collection_subset and are deserialized
            // here.
            param = findParam("serviceId", report.data);
            if (param != null) {
                collection<obj4> objects;
                objects = (collection<obj4>) Remote.invoke(rpc, "getContractElements",
                        new Object[]{"", contract.getId(), 1, Integer.MAX_VALUE, "service"});
                addParamControl(sb, param, objects, "Услуга", "serviceId");
            }

            param = findParam("acctunitId", report.data);
            if (param != null) {
                collection<obj4> objects;
                objects = (collection<obj4>) Remote.invoke(rpc, "getContractElements",
                        new Object[]{"", contract.getId(), 1, Integer.MAX_VALUE, "acctunit"});
                addParamControl(sb, param, objects, "Учетный объект", "acctunitId");
            }

            param = findParam("accountId", report.data);
            if (param != null) {
                collection<obj4> objects;
                objects = (collection<obj4>) Remote.invoke(rpc, "getContractElements",
                        new Object[]{"", contract.getId(), 1, Integer.MAX_VALUE, "account"});
                // The account select passes byAll = false, so it offers no "all" option and a
                // specific account must be chosen.
                addParamControl(sb, param, objects, "Лицевой счет", "accountId", false);
            }

            param = findParam("tariffId", report.data);
            if (param != null) {
                String tariffColl = (String) Remote.invoke(rpc, "collection_subset",
                        new Object[]{"", 1, Integer.MAX_VALUE, "tariff"});
                collection<obj4> objects = (collection<obj4>) xs.fromXML(tariffColl);
                addParamControl(sb, param, objects, "Тариф", "tariffId");
            }
        }

        // The date placeholders are cleared again here for the case where report.data was null and
        // the block above never ran.
        t = t.replace("%START_TIME%", "").replace("%END_TIME%", "");
        t = t.replace("%PARAMS%", sb.toString());

        return t;
    }

    /**
     * Convenience overload that always includes the "all" option with value 0.
     */
    private void addParamControl(StringBuilder sb, obj4_unidata param, collection<obj4> objects, String label,
            String objId) {
        addParamControl(sb, param, objects, label, objId, true);

    }

    /**
     * Appends one table row with a select named objId. The current selection is the integer in the
     * parameter's attribute_value, and an empty or null value means 0. Example: value "17" marks
     * the option whose object id is 17; value "" marks the "all" option when byAll is true. A
     * non-numeric value throws NumberFormatException.
     */
    private void addParamControl(StringBuilder sb, obj4_unidata param, collection<obj4> objects, String label,
            String objId,
            boolean byAll) {
        sb.append(new StringBuilder("<tr><td><b>").append(label).append(": </b></td><td><select name=\"").append(objId)
                .append("\" size=\"1\" >")
                .toString());
        int id = (param.getAttribute_value() != null && param.getAttribute_value().length() > 0)
                ? Integer.parseInt(param.getAttribute_value())
                : 0;

        if (byAll) {
            sb.append("<option value=\"0\" ");
            if (id == 0) {
                sb.append(" selected=\"selected\" ");
            }
            sb.append(">По всем</option>");
        }
        for (obj4 s : objects.values()) {
            sb.append("<option value=\"").append(s.getId()).append("\" ");
            if (id == s.getId()) {
                sb.append(" selected=\"selected\" ");
            }
            sb.append(">");
            sb.append(s.getHr());
            sb.append("</option>");
        }
        sb.append("</select></td></tr>");
    }

    /**
     * Renders one service of the contract and applies a requested change to its user block time.
     * The service is fetched with an "id=" filter restricted to the contract, so a service of
     * another contract is not found and an exception is thrown. Its accounting units are listed as
     * links, its validity period is shown, and the time its fee is paid up to is shown when
     * present.
     */
    private String getDetailServicePane(obj4_contract contract, String userName, String serviceId,
            HttpServletRequest req)
            throws Exception {

        Object rpc = Remote.getItem(rpcPath);

        collection<obj4_service> list = (collection<obj4_service>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{new StringBuilder("id=").append(serviceId).toString(), contract.getId(), 0, 1,
                        "service"});

        obj4_service service = list.getById(Integer.parseInt(serviceId));
        if (service == null) {
            throw new Exception("Service is not found");
        }

        collection<obj4_acctunit> acctlist = null;
        // The comma-separated unit ids become one OR query. Example: "3,5" gives "id=3 or id=5",
        // fetched in a single getContractElements call.
        String[] accts = (service.getAcctunit_list() != null) ? service.getAcctunit_list().split(",") : null;
        if (accts != null && accts.length > 0) {
            String query = "";
            for (String a : accts) {
                if (query.length() > 0) {
                    query += " or ";
                }
                query += "id=" + a;
            }
            acctlist = (collection<obj4_acctunit>) Remote.invoke(rpc, "getContractElements",
                    new Object[]{query, contract.getId(), 0, Integer.MAX_VALUE, "acctunit"});
        }

        String t = loadTemplate(req.getSession(), SERVICE_TEMPLATE);
        t = t.replace("%CONTRACT_ID%", new StringBuilder().append(contract.getId()).toString());
        t = t.replace("%SERVICE_ID%", serviceId);

        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String date = dtf.format(service.getWhen_created());
        t = t.replace("%CREATE_DATE%", date);

        // An absent blockTime keeps the current value and a blank one clears the block (0).
        // Otherwise the value is parsed as date-time with dtf, then as a medium date with df. If
        // both parses fail the current value is kept, so the change check below sees no
        // difference.
        long newTime = service.getBlocked_by_user();
        String v = req.getParameter("blockTime");
        if (v != null) {
            if (v.trim().length() == 0) {
                newTime = 0;
            }
            else {
                try {
                    newTime = dtf.parse(v).getTime();
                }
                catch (Exception e) {
                    try {
                        newTime = df.parse(v).getTime();

                    } catch (Exception e1) {
                        logger.debug(e1.getMessage(), e1);
                    }
                }
            }

        }
        // Only a real change is sent to the billing core. The action log entry is written only
        // when the returned, deserialized service actually carries the new time.
        if (newTime != service.getBlocked_by_user()) {
            service.setBlocked_by_user(newTime);
            String tmp = (String) Remote.invoke(rpc, "update_element", service);
            XStream xs = new XStream();
            obj4_service newservice = (obj4_service) xs.fromXML(tmp);

            try {
                if (newservice.getBlocked_by_user() == newTime) {
                    Remote.invoke(rpc, "logging", new Object[]{newservice.getContract_id(), "service", newservice.getId(),
                            "update", "blocked_by_user=" + newTime, userName, Utils.safeGetRemoteAddr(req)});
                }
            } catch (Exception e) {
                throw new PelvoraException(e);
            }
        }
        t = t.replace("%STATUS%", getServiceBlockingState(service, dtf));
        t = t.replace("%BLOCK_TIME%",
                (service.getBlocked_by_user() > 0) ? dtf.format(service.getBlocked_by_user()) : "");

        // longToText gives the markers "past" for 0 and "infinite" for 1, which are replaced here
        // by the texts shown to the customer.
        String t_from = longToText(service.getValid_from());
        if (t_from.equals("past")) {
            t_from = "момента создания";
        }
        t = t.replace("%PERIOD1%", t_from);
        String t_until = longToText(service.getValid_until());
        if (t_until.equals("infinite")) {
            t_until = "неограниченно";
        }
        t = t.replace("%PERIOD2%", t_until);

        String acctunits = "<table border=\"0\">";
        if (acctlist != null) {
            for (obj4_acctunit obj : acctlist.values()) {
                acctunits += "<tr><td><a href=\"/acctunits?id=" + obj.getId() + "\" >" + obj.getHr()
                        + "</a></td></tr>";
            }
        }
        acctunits += "</table>";
        t = t.replace("%ACCTUNITS%", acctunits);
        t = t.replace("%ACCOUNT%", service.getHr_account());
        t = t.replace("%ACCOUNT_ID%", new StringBuilder().append(service.getAccount_id()).toString());

        obj4_unidata persistent_periodinfo = null;
        String spu = "";

        // The last persistent entry whose mod_name is "persistent_periodinfo" wins. Its
        // attribute_name holds a millisecond time, which is formatted with a local date-time
        // format that shadows the field dtf.
        if (service.persistent != null)
        for (obj4_unidata ut : service.persistent) {

            if ("persistent_periodinfo".equals(ut.getMod_name()))
                persistent_periodinfo = ut;
        }

        if (persistent_periodinfo != null && persistent_periodinfo.getAttribute_name() != null) {
            DateFormat dtf = DateFormat.getDateTimeInstance();

            long pu = WAUtils.safeParseLong(persistent_periodinfo.getAttribute_name(), 0);
            spu = dtf.format(new Date(pu));

        }
        t = t.replace("%FEE_UNTIL%", spu);

        return t;
    }

    /**
     * Lists invoices of one account after checking that the account belongs to the contract. A
     * foreign or unknown id gives a "not found" heading. At most the first 10 invoices returned by
     * the DAO are shown. A paid invoice shows its pay date, and any other invoice shows the label
     * for its status.
     */
    private String getPaymentsPane(obj4_contract contract, String accId, HttpServletRequest req) throws Exception {

        Object rpc = Remote.getItem(rpcPath);
        @SuppressWarnings({"unchecked"})
        collection<obj4_account> accColl = (collection<obj4_account>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{"", contract.getId(), 0, Integer.MAX_VALUE, "account"});
        if (accColl.getById(Integer.parseInt(accId)) == null)
            return "<h2>Лицевой счет не найден</h2>";

        List<Invoice> invoices = db.getInvoiceDAO().getInvoices(Integer.parseInt(accId));

        StringBuilder sb = new StringBuilder();
        sb.append("<p><h1>Платежи</h1><br>(последние 10)</p>");
        sb.append("<p><h2>Контракт: ").append(contract.getHr()).append("</h2></p>");
        sb.append("<p><h2>Лицевой счет: ").append(accId).append("</h2></p>");

        sb.append("<br>");
        sb.append("<form method=\"post\" action=\"/new_payment\" >");

        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th width=\"50px\" class=\"pelvora_table_th\" >Номер</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Дата").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Метод оплаты").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Сумма").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Состояние").append("</th>");
        sb.append("</tr>");
        DateFormat format = DateFormat.getDateInstance();
        int c = 0;
        for (final Invoice invoice : invoices) {
            sb.append("<tr><td class=\"pelvora_table_td\">")
                    .append(invoice.getId())
                    .append("</td><td class=\"pelvora_table_td\">")
                    .append(format.format(invoice.getDate()))
                    .append("</td><td class=\"pelvora_table_td\">");
            sb.append(getMethodName(invoice.getMethod()));
            sb.append("</td><td class=\"pelvora_table_td\">")
                    .append(WAUtils.round(invoice.getAmount()))
                    .append("</td><td class=\"pelvora_table_td\">");
            if (invoice.getPayDate() != null) {
                sb.append("Оплачен ").append(format.format(invoice.getPayDate()));
            }
            else {
                sb.append(getPaymentStatus(invoice.getStatus()));
            }
            sb.append("</td></tr>");

            // The counter stops the loop after 10 rows; the order is whatever getInvoices returns.
            if (++c == 10)
				break; // показываем последние 10
        }
        sb.append("</table>");

        sb.append("<br><br>");
        sb.append("<input type=\"submit\" value=\"Новый\" />&nbsp;&nbsp;");
        sb.append(
                "<input type=\"button\" value=\"Назад\" onClick='this.form.action=\"/accounts\"; this.form.submit();' />");
        // The hidden accountId carries the account to /new_payment or /accounts, and invoiceId is
        // left for client script to fill.
        sb.append("<input type=\"hidden\" name=\"accountId\" value=\"").append(accId).append("\" />");
        sb.append("<input type=\"hidden\" name=\"invoiceId\" />");
        sb.append("</form>");

        return sb.toString();
    }

    /**
     * Builds the new payment form posted to /payment. A null fee leaves the amount editable; a fee
     * makes it read-only and prefilled. A null tariff_name gives the advance-payment description,
     * and a name gives the initial-payment description for that tariff. accId is escaped first
     * because it comes from the request and is written into the page twice.
     */
    private String getNewPaymentPane(obj4_contract contract, String accId, HttpServletRequest req, String fee,
            String tariff_name)
            throws Exception {
        accId = escapeHtml(accId);
        final String fixed_invoice_description;
        if (tariff_name == null)
			fixed_invoice_description = "Авансовый платеж";
		else
			fixed_invoice_description = new StringBuilder("Начальный платеж при включении услуги: ")
					.append(tariff_name).toString();
        final String fixed_fee_value;
        if (fee == null)
			fixed_fee_value = "";
		else
			fixed_fee_value = new StringBuilder("readonly=true value=\"").append(fee).append("\"").toString();

		StringBuilder sb = new StringBuilder();
		sb.append("<p><h1>Новый платеж</h1></p>");
		sb.append("<p><h2>Контракт: ").append(contract.getHr()).append("</h2></p>");
		sb.append("<p><h2>Лицевой счет: ").append(accId).append("</h2></p>");

		sb.append("<br>");
		sb.append("<form method=\"post\" action=\"/payment\" >");
		sb.append("<table border=\"0\" >");
		sb.append("<tr>");
		sb.append("<td><b>Сумма:</b></td>");
		sb.append(new StringBuilder("<td><input type=\"text\" name=\"invAmount\" ").append(fixed_fee_value)
				.append("/></td>").toString());
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<td><b>Основание платежа:</b></td>");
		sb.append(new StringBuilder("<td><input type=\"text\" size=70 name=\"invDescr\" value=\"")
				.append(fixed_invoice_description).append(", контракт ").append(contract.getName())
				.append(", л.с. ")
				.append(accId).append("\"").append(" readonly=\"readonly\"/></td>").toString());
		sb.append("</tr>");

		sb.append("</table>");

		// Payment methods buttons
		sb.append("<br><br><p> <b>Метод оплаты:</b></p>");
		// One button is added per registered handler whose pay system is enabled. The button
		// passes the PaymentMethod ordinal to the page's paymentForm script, and the hidden
		// "method" field starts at "0".
		for (AbstractPaymentHandler handler : getPaymentHandlers().values()) {
            if( handler.getPaySystem().isEnabled() ) {
            	sb.append("<p>")
            	.append("<input type=\"button\" value=\"")
            	.append(handler.getTitle())
            	.append("\" onClick='paymentForm(this.form,\"")
            	.append(handler.getPaySystem().getMethod().ordinal())
            	.append("\")' /></p>");
            }
		}
		sb.append("<br><br>");
		sb.append(
				"<input type=\"button\" value=\"Назад\" onClick=\"this.form.action='/payments'; this.form.submit();\" />");
		sb.append("<input type=\"hidden\" name=\"accountId\" value=\"").append(accId).append("\" />");
		sb.append("<input type=\"hidden\" name=\"method\" value=\"")
				.append("0")
				.append("\" />");
		sb.append("</form>");

		return sb.toString();
	}

    /**
     * Handles the password page in three modes. "gen" shows a freshly generated password. "change"
     * verifies the old password, requires a non-blank new one typed twice identically, saves it
     * through update_element and returns the completion page. Any other request, or a failed
     * check, re-renders the form with an error message and the submitted values escaped.
     */
    private String getChangePassword(String userName, HttpServletRequest req) throws Exception {
        final obj4_contract contract = getContract(userName);
        String error_message = "";

        final boolean change = Boolean.parseBoolean(req.getParameter("change"));
        final boolean gen = Boolean.parseBoolean(req.getParameter("gen"));

        String newpass = ("");
        if (gen)
			// WAUtils.genPassword draws in the browser only (GWT native): the server makes its own
			newpass = new java.math.BigInteger(41, new java.security.SecureRandom()).toString(36);
		else if (change) {
			if (!checkUser(userName, req.getParameter("oldpass"), Utils.safeGetRemoteAddr(req))) {
				error_message = "Неверный пароль, попробуйте еще раз";
			}
			else {
				String pass1 = req.getParameter("newpass");
				String pass2 = req.getParameter("newpass2");
				if (pass1 == null || pass1.trim().length() == 0) {
					error_message = "Введите новый пароль";
				}
				else {
					if (pass1.equals(pass2)) {
						contract.setWeb_password(pass1);
						
						final Object rpc = Remote.getItem(rpcPath);
						Remote.invoke(rpc, "update_element", contract);
						return loadTemplate(req.getSession(), CHANGE_PASSCOMPLETE_TEMPLATE);
					}
					else {
						error_message = "Пароли не совпадают";
					}
				}
			}
		}

        // Generated passwords are always shown as plain text fields so the customer can read them;
        // otherwise the showpass checkbox decides.
        final boolean show = gen || Boolean.parseBoolean(req.getParameter("showpass"));
        final String type = (show)
                ? "text"
                : "password";
        String t = loadTemplate(req.getSession(), CHANGE_PASS_TEMPLATE);
        t = t.replace("%CONTRACT_NAME%", contract.getName());
        t = t.replace("%PASS_TYPE%", type);
        if (gen && req.getParameter("oldpass") != null) {
            t = t.replace("%OLD_PASS%", escapeHtml(req.getParameter("oldpass")));
        }
        else {
            t = t.replace("%OLD_PASS%", "");
        }

        if (gen) {
            t = t.replace("%NEW_PASS%", newpass);
            t = t.replace("%NEW_PASS2%", newpass);
        }
        else {
            if (req.getParameter("newpass") != null) {
                t = t.replace("%NEW_PASS%", escapeHtml(req.getParameter("newpass")));
            }
            else {
                t = t.replace("%NEW_PASS%", "");
            }
            if (req.getParameter("newpass2") != null) {
                t = t.replace("%NEW_PASS2%", escapeHtml(req.getParameter("newpass2")));
            }
            else {
                t = t.replace("%NEW_PASS2%", "");
            }
        }
        if (show) {
            t = t.replace("%SHOW_PASS%", "checked=\"checked\"");
        }
        else {
            t = t.replace("%SHOW_PASS%", "");
        }

        t = t.replace("%ERROR_MESSAGE%", error_message);

		return t;
	}

    /**
     * Saves the data form. The email is stored on the contract itself. email2, phone and phone2
     * are separate unidata records of the contract and are created or updated one by one against a
     * single fetched list.
     */
    private void updateData(HttpServletRequest req, String userName) throws Exception {
        final obj4_contract contract = getContract(userName);
        if (req.getParameter("email") != null) {
            contract.setEmail(req.getParameter("email"));
            updateElement(contract);
        }

        final Object rpc = Remote.getItem(rpcPath);
        @SuppressWarnings({"unchecked"})
        final collection<obj4_unidata> coll = (collection<obj4_unidata>) Remote.invoke(rpc, "getContractElements",
                new Object[]{
                        "", contract.getId(), 0, Integer.MAX_VALUE, "unidata"});
        updateElement(req, "email2", coll.values(), contract);
        updateElement(req, "phone", coll.values(), contract);
        updateElement(req, "phone2", coll.values(), contract);
    }

    /**
     * An absent parameter is ignored. An empty value with no existing record creates nothing.
     * Otherwise a missing record is built with mod_name "contract" and mod_key set to the contract
     * id. The record is written only when the value differs from the stored one.
     */
    private void updateElement(HttpServletRequest req, String name, Collection<obj4_unidata> coll,
            obj4_contract contract)
            throws Exception {
        obj4_unidata param;
        String s = req.getParameter(name);
        if (s != null) {
            param = findParam(name, coll);
            if (param == null) {
                if (s.length() == 0)
					return;
				param = new obj4_unidata();
				param.setMod_name("contract");
                param.setMod_key(new StringBuilder().append(contract.getId()).toString());
                param.setAttribute_name(name);
            }

            if (!s.equals(param.getAttribute_value())) {
                param.setAttribute_value(s);
                updateElement(param);
            }
        }
    }

    /**
     * Builds the contract page for one of the six tabs. Each tab's placeholders are switched, the
     * support tab label gets the count of new messages, and the pane for the selected path is
     * appended after the template.
     */
    private String getContractData(HttpServletRequest req, obj4_contract contract, String path) throws Exception {

        String t = loadTemplate(req.getSession(), CONTRACT_TEMPLATE);
        t = t.replace("%CONTRACT_NAME%", contract.getName());

        StringBuilder sb = new StringBuilder();

        t = addTab(t, "data", "data".equals(path));
        t = addTab(t, "accounts", "accounts".equals(path));
        t = addTab(t, "acctunits", "acctunits".equals(path));
        t = addTab(t, "services", "services".equals(path));
        t = addTab(t, "reports", "reports".equals(path));
        t = addTab(t, "support", "support".equals(path));

        int newMessage = db.getMessageDAO().getNewMessageCount(contract.getId());
        String supportLabel = "Тех. поддержка";
        // Example: 3 new messages make the support tab label end in " <b>+3</b>"; a count of 0
        // leaves it plain.
        if (newMessage > 0) {
            supportLabel += " <b>+" + newMessage + "</b>";
        }
        t = t.replace("%SUPPORT_LABEL%", supportLabel);

        sb.append(t);
        if ("data".equals(path)) {
            sb.append(addDataPane(req, contract));
        }
        else if ("accounts".equals(path)) {
            addAccountPane(sb, contract);
        }
        else if ("acctunits".equals(path)) {
            addAcctunitPane(sb, contract);
        }
        else if ("services".equals(path)) {
            addServicePane(sb, contract);
        }
        else if ("reports".equals(path)) {
            addReportPane(sb, contract);
        }
        else if ("support".equals(path)) {
            addSupportPane(req, sb, contract);
        }

        return sb.toString();
    }

    /**
     * Example: for path "accounts" with select true, %ACCOUNTS_SEL% becomes "block" and
     * %ACCOUNTS_NOSEL% becomes "none"; unselected tabs get the reverse, so the template shows
     * exactly one variant of each tab.
     */
    private String addTab(String t, String path, boolean select) {
        if (select) {
            t = t.replace(new StringBuilder("%").append(path.toUpperCase()).append("_SEL%").toString(), "block");
            t = t.replace(new StringBuilder("%").append(path.toUpperCase()).append("_NOSEL%")
                    .toString(),
                    "none");
        }
        else {
            t = t.replace(new StringBuilder("%").append(path.toUpperCase()).append("_SEL%").toString(), "none");
            t = t.replace(new StringBuilder("%").append(path.toUpperCase()).append("_NOSEL%")
                    .toString(),
                    "block");
        }

        return t;
    }

    /**
     * Renders one page of the contract's support threads, starting at the firstMessage offset
     * (default 1). Clicking a row opens the thread. Navigation buttons resend the form with the
     * offset of the first, previous, next or last page.
     */
    private void addSupportPane(HttpServletRequest req, StringBuilder sb, obj4_contract contract) throws Exception {

        int firstMessage = 1;
        if (req.getParameter("firstMessage") != null) {
            firstMessage = Integer.parseInt(req.getParameter("firstMessage"));
        }

        QueryResult<MessageHead> messages = db.getMessageDAO().getMessages(firstMessage, ROWS_IN_PAGE,
                contract.getId());

        // Example: total 60 gives countPage ceil(60/25) = 3. Offset 26 gives page ceil(1.04) = 2,
        // and offset 1 gives page ceil(0.04) = 1. The clamp keeps page at least 1 when there are
        // messages and sets it to 0 when there are none.
        int countPage = (int) Math.ceil((double) messages.getTotal() / (double) ROWS_IN_PAGE + 0.0);
        int page = (int) Math.ceil((double) messages.getOffset() / (double) ROWS_IN_PAGE + 0.0);
        if (countPage == 0)
			page = 0;
		else if (page < 1)
			page = 1;

		logger.debug(new StringBuilder("Load messages offset=").append(messages.getOffset())
				.append(" total=").append(messages.getTotal()).toString());

        sb.append("<form name=\"supportForm\" method=\"post\"  >");
        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Тема").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Дата").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Статус").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Действие").append("</th>");
        sb.append("</tr>");
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        for (MessageHead mh : messages) {
            String onclick = new StringBuilder(" onClick=\"openMessage(document.supportForm, ").append(mh.getId())
                    .append(")\" ").toString();
            sb.append("<tr>").append("<td class=\"pelvora_table_td\" ").append(onclick).append(" >")
                    .append(mh.getTopic());
            sb.append("</td><td class=\"pelvora_table_td\" ").append(onclick).append(" >")
                    .append(format.format(mh.getSendDate())).append("</td><td class=\"pelvora_table_td\" ")
                    .append(onclick).append(" >")
                    .append(getStatusIcon(mh.getStatus())).append("</td><td class=\"pelvora_table_td\">&nbsp;");
            // Threads already at status 8 get no close button.
            if (mh.getStatus() != 8)
				sb.append("<img src=\"/images/remove.gif\" title=\"Закрыть\" onClick=\"closeMessage(document.supportForm, ")
						.append(mh.getId())
						.append(")\" />");
			sb.append("</td></tr>");
		}
		sb.append("</table>");
		sb.append("<input type=\"hidden\" name=\"firstMessage\" value=\"").append(messages.getOffset())
				.append("\"/>");
		sb.append("<input type=\"hidden\" name=\"messageId\" />");
		sb.append("<br><br>");

		sb.append("<table border=\"0\" cellpadding=\"5\"><tr>");
		sb.append("<td>");
		sb.append("<img src=\"/images/left_nav.gif\" onclick=\"loadMessages(document.supportForm, '1')\" >");
		sb.append("</td>");
		// Example with total 60 and page 2: previous is 25*0+1 = 1. Next is 25*2+1 = 51, which is
		// within 60 and so kept. Last is 25*2+1 = 51. On the last page the next offset passes the
		// total and is pulled back to the last page's offset.
		int offset = ROWS_IN_PAGE * (page - 2) + 1;
		if (offset < 1)
			offset = 1;
		sb.append("<td>");
		sb.append("<img src=\"/images/backward_nav.gif\" onclick=\"loadMessages(document.supportForm, '")
				.append(offset)
				.append("')\" >");
		sb.append("</td>");

		sb.append("<td> Страница ").append(page).append(" из ").append(countPage).append("</td>");

		offset = ROWS_IN_PAGE * page + 1;
		if (offset > messages.getTotal())
			offset = ROWS_IN_PAGE * (countPage - 1) + 1;
		sb.append("<td>");
		sb.append("<img src=\"/images/forward_nav.gif\" onclick=\"loadMessages(document.supportForm, '")
				.append(offset)
				.append("')\" >");
		sb.append("</td>");

		offset = ROWS_IN_PAGE * (countPage - 1) + 1;
		sb.append("<td>");
		sb.append("<img src=\"/images/right_nav.gif\" onclick=\"loadMessages(document.supportForm, '")
				.append(offset)
				.append("')\" >");
		sb.append("</td>");
		sb.append("<td> Всего сообщений: ").append(messages.getTotal()).append("</td>");
		sb.append("</tr></table>");

		sb.append("<br><br>");
		sb.append(
				"<input type=\"button\" value=\"Новое сообщение\" onclick=\"openMessage(document.supportForm, '0')\" >");
		sb.append("</form>");
	}

    /**
     * Only statuses 0, 4 and 8 have an icon; any other status renders as a non-breaking space.
     */
    private String getStatusIcon(int status) {
        switch (status) {
            case 0:
                return "<img src=\"/images/message_new.png\" title=\"Новое сообщение\" >";
            case 8:
                return "<img src=\"/images/message_closed.gif\" title=\"Сообщение закрыто\" >";
            case 4:
                return "<img src=\"/images/message_process.png\" title=\"Сообщение в обработке\" >";
        }
        return "&nbsp;";
    }

    /**
     * Lists every report the billing core marks with share=true, each with a print icon that posts
     * its id to /printReport. The list is not filtered by contract.
     */
    private void addReportPane(StringBuilder sb, obj4_contract contract) throws Exception {

        Object rpc = Remote.getItem(rpcPath);

        String tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{"share=true", 0, Integer.MAX_VALUE, "report"});

        XStream xs = new XStream();
        @SuppressWarnings({"unchecked"})
        collection<obj4_report> coll = (collection<obj4_report>) xs.fromXML(tmp);

        sb.append("<form name=\"reportForm\" method=\"post\" action=\"/printReport\" >");
        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th class=\"pelvora_table_th\" >")
                .append("Наименование отчета")
                .append("</th>");
        sb.append("<th width=\"50px\" class=\"pelvora_table_th\" >Печать</th>");
        sb.append("</tr>");
        for (obj4_report obj : coll.values()) {
            sb.append("<tr><td class=\"pelvora_table_td\">")
                    .append(obj.getName())
                    .append("</td>")
                    .append("<td class=\"pelvora_table_td\">")
                    .append("<img src=\"/images/print.png\" title=\"Печать\" onClick=\"formReport(document.reportForm, ")
                    .append(obj.getId())
                    .append(")\" />")
                    .append("</td>")
                    .append("</tr>");
        }
        sb.append("</table>");
        sb.append("<input type=\"hidden\" name=\"reportId\" />");
        sb.append("</form>");
    }

    /**
     * Lists the contract's services with tariff, billing period and account balance. Tariffs and
     * accounts are fetched once and looked up by id for each row, and a missing tariff or account
     * falls back to defaults. The period starts as "Monthly" and is replaced by the translated
     * "period" value of the tariff data.
     */
    private void addServicePane(StringBuilder sb, obj4_contract contract) throws Exception {

        Object rpc = Remote.getItem(rpcPath);
        @SuppressWarnings({"unchecked"})
        collection<obj4_service> coll = (collection<obj4_service>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{"", contract.getId(), 0, Integer.MAX_VALUE, "service"});
        @SuppressWarnings({"unchecked"})
        collection<obj4_account> accColl = (collection<obj4_account>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{"", contract.getId(), 0, Integer.MAX_VALUE, "account"});

        String tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{"", 0, Integer.MAX_VALUE, "tariff"});

        XStream xs = new XStream();
        @SuppressWarnings({"unchecked"})
        collection<obj4_tariff> tariffColl = (collection<obj4_tariff>) xs.fromXML(tmp);

        sb.append("<form method=\"post\" action=\"/detailService\" >");
        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Тарифный план").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Период").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Баланс").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >&nbsp;").append("</th>");
        sb.append("</tr>\n");

        for (obj4_service obj : coll.values()) {

            obj4_account acc = accColl.getById(obj.getAccount_id());
            obj4_tariff tariff = tariffColl.getById(obj.getTariff_id());

            sb.append("<tr><td class=\"pelvora_table_td\">").append(obj.getHr_tariff());
            if (tariff != null && tariff.getDescription() != null && tariff.getDescription().length() > 0) {
                sb.append("<br><small>").append(tariff.getDescription()).append("</small>");
            }
            String period = "Monthly";
            if (tariff != null)
            for (obj4_unidata ud : tariff.data) {
                if ("period".equals(ud.getAttribute_name())) {
                    period = periodTranslate(ud.getAttribute_value());

                }
            }
            sb.append("</td><td class=\"pelvora_table_td\" >").append(period).append("</td>");
            sb.append("<td class=\"pelvora_table_td\">")
                    .append((acc != null)
                            ? WAUtils.round(acc.getBalance())
                            : "&nbsp;")
                    .append("</td><td class=\"pelvora_table_td\">")
                    .append("<input type=\"button\" value=\"Подробнее...\" onClick=\"detailService(this.form,")
                    .append(obj.getId())
                    .append(")\" />")
                    .append("</td></tr>");

        }
        sb.append("</table>");
        sb.append("<input type=\"hidden\" name=\"serviceId\" />");
        sb.append("</form>");

        // Адаптация мастера активации услуг
        if (is_self_register && coll.size() == 0) {
            obj4_account account = accColl.values().iterator().next();
            sb.append(
                    "<br>У вас нет ни одной зарегистрированной услуги. Создайте новую, выбрав тарифный план:<br><form method=\"post\" action=\"/addService\" >");
            sb.append(new StringBuilder("<input type=hidden name=contract_id value=")
                    .append(contract.getId())
                    .append(">").toString());
            sb.append(new StringBuilder("<input type=hidden name=account_id value=")
                    .append(account.getId())
                    .append(">").toString());
            sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
            sb.append("<tr>");
            sb.append("<th width=\"50px\" class=\"pelvora_table_th\" >Выбор</th>");
            sb.append("<th class=\"pelvora_table_th\" >")
                    .append("Тарифный план")
                    .append("</th>");
            sb.append("<th class=\"pelvora_table_th\" >").append("Описание").append("</th>");
            sb.append("<th class=\"pelvora_table_th\" >").append("Период").append("</th>");
            sb.append("<th class=\"pelvora_table_th\" >")
                    .append("Абонентская плата")
                    .append("</th>");
            sb.append("</tr>\n");
            int j = 0;
            for (obj4_tariff tariff : tariffColl.values()) {
                String period = "Monthly";
                String fee = "[unknown]";
                String selected;
                // The first tariff's radio button is checked so the form always submits a
                // tariff_id. Fee defaults to "[unknown]" when the tariff data has no "fee" entry.
                if (++j == 1) {
                    selected = " checked";
                }
                else {
                    selected = "";

                }
                for (obj4_unidata ud : tariff.data) {
                    if ("period".equals(ud.getAttribute_name())) {
                        period = ud.getAttribute_value();
                    }
                    if ("fee".equals(ud.getAttribute_name())) {
                        fee = ud.getAttribute_value();
                    }
                }
                period = periodTranslate(period);
                sb.append("<tr>");
                sb.append(new StringBuilder("<td width=\"50px\" class=\"pelvora_table_td\" ><input type=radio name=tariff_id value=")
                        .append(tariff.getId())
                        .append(selected)
                        .append("></td>").toString());
                sb.append("<td class=\"pelvora_table_td\" >").append(tariff.getName()).append("</td>");
                sb.append("<td class=\"pelvora_table_td\" >").append(tariff.getDescription()).append("&nbsp;</td>");
                sb.append("<td class=\"pelvora_table_td\" >").append(period).append("</td>");
                sb.append("<td class=\"pelvora_table_td\" >").append(fee).append("</td>");
                sb.append("</tr>\n");
            }
            sb.append(
                    "</table><br><input type=submit value=\"Выбрать и активировать\"></form>\n");
            // Конец адаптации мастера активации услуг
        }
    }

    /**
     * Lists the contract's accounting units with id, type, parameters and creation time.
     */
    private void addAcctunitPane(StringBuilder sb, obj4_contract contract) throws Exception {
        Object rpc = Remote.getItem(rpcPath);
        @SuppressWarnings({"unchecked"})
        collection<obj4_acctunit> coll = (collection<obj4_acctunit>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{"", contract.getId(), 0, Integer.MAX_VALUE, "acctunit"});

        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th width=\"50px\" class=\"pelvora_table_th\" >ID</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Тип объекта").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Параметры").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Создан").append("</th>");
        sb.append("</tr>");
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        for (obj4_acctunit obj : coll.values()) {
            sb.append("<tr><td class=\"pelvora_table_td\">")
                    .append(obj.getId())
                    .append("</td><td class=\"pelvora_table_td\">")
                    .append(obj.getUnittype())
                    .append("</td><td class=\"pelvora_table_td\">");
            String param;
            // IP units show their address converted from its long form, plus "/bits" only when the
            // mask is not 32. Example: mask bits 24 add "/24". Other types show their property
            // text, and an empty result becomes a non-breaking space.
            if (UnitType.IP.name().equals(obj.getUnittype())) {
                param = new StringBuilder("IP: ").append(WAUtils.longToString(obj.getIp())).toString();
                if (obj.getMaskbits() != 32) {
                    param += "/" + obj.getMaskbits();
                }
            }
            else {
                param = obj.getProperty();
            }
            if (param == null || param.length() == 0) {
                param = "&nbsp";
            }
            sb.append(param)
                    .append("</td><td class=\"pelvora_table_td\">")
                    .append(format.format(obj.getWhen_created()))
                    .append("</td></tr>");
        }
        sb.append("</table>");

    }

    /**
     * Lists the contract's accounts. The number column shows the external id when extids is set
     * and the internal id otherwise. The top-up and money-flow buttons always pass the internal id
     * to the page scripts.
     */
    private void addAccountPane(StringBuilder sb, obj4_contract contract) throws Exception {
        Object rpc = Remote.getItem(rpcPath);
        @SuppressWarnings({"unchecked"})
        collection<obj4_account> coll = (collection<obj4_account>) Remote.invoke(rpc,
                "getContractElements",
                new Object[]{"", contract.getId(), 0, Integer.MAX_VALUE, "account"});

        sb.append("<form method=\"post\" action=\"/payment\" >");

        sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"pelvora_table\" >");
        sb.append("<tr>");
        sb.append("<th width=\"100px\" class=\"pelvora_table_th\" >Номер счета</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Валюта").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Баланс").append("</th>");
        sb.append("<th class=\"pelvora_table_th\" >").append("Действия").append("</th>");
        sb.append("</tr>");
        for (obj4_account obj : coll.values()) {
            sb.append("<tr>").append("<td class=\"pelvora_table_td\">");
            String num = (extids)
                    ? obj.getExt_id()
                    : new StringBuilder().append(obj.getId()).toString();
            if (num == null || num.length() == 0)
				num = "&nbsp;";
			sb.append(num)
					.append("</td><td class=\"pelvora_table_td\">")
					.append(obj.getHr_currency())
					.append("</td><td class=\"pelvora_table_td\">")
					.append(WAUtils.round(obj.getBalance()))
					.append("</td><td class=\"pelvora_table_td\">")
					.append("<input type=\"button\" value=\"Пополнить\" onClick=\"pay(this.form, ")
					.append(obj.getId())
					.append(")\" />&nbsp;&nbsp;&nbsp;")
					.append("<input type=\"button\" value=\"Движение средств\" onClick=\"formAccountReport(this.form, ")
					.append(obj.getId())
					.append(")\" />&nbsp;")
					.append("</td></tr>");
		}
		sb.append("</table>");
		sb.append("<input type=\"hidden\" name=\"accountId\" />");
		sb.append("<input type=\"hidden\" name=\"reportId\" />");
		sb.append("</form>");
	}

    /**
     * Fills the contract details template from the contract and its unidata records: address,
     * phones and second email. The passport row is filled only for PERSONAL contracts and blanked
     * otherwise. A contract with status NEW also gets its "noservice" section made visible.
     */
    private String addDataPane(HttpServletRequest req, obj4_contract contract) throws Exception {
        Map result = getContractElements(contract.getId(), "unidata");
        Map<Object, obj4_unidata> coll = (Map<Object, obj4_unidata>) result;

        String t = loadTemplate(req.getSession(), CONTRACT_PARAMS_TEMPLATE);
        t = t.replace("%CONTRACT_ID%", new StringBuilder().append(contract.getId()).toString());
        String num = (extids)
                ? contract.getExt_id()
                : new StringBuilder().append(contract.getId()).toString();
        if (num == null || num.length() == 0)
			num = "&nbsp;";
		t = t.replace("%CONTRACT_NUM%", num);
		t = t.replace("%CONTRACT_TYPE%", contract.getContracttype());
		t = t.replace("%CONTRACT_STATUS%", contract.getStatus());
		t = t.replace("%CONTRACT_PARENT%",
				new StringBuilder(String.valueOf(contract.getHr_parent())).append("&nbsp;").toString());

		obj4_unidata address = findParam("address", coll.values());
		t = t.replace("%CONTRACT_ADDRESS%", (address != null)
				? address.getAttribute_value()
				: "&nbsp;");

		if ("PERSONAL".equals(contract.getContracttype())) {

			obj4_unidata passport = findParam("passport", coll.values());

			t = t.replace("%CONTRACT_PASSPORT_LABEL%", "Паспорт");
			t = t.replace("%CONTRACT_PASSPORT%", (passport != null)
					? passport.getAttribute_value()
					: "&nbsp;");

		}
		else {
			t = t.replace("%CONTRACT_PASSPORT_LABEL%", "");
			t = t.replace("%CONTRACT_PASSPORT%", "");

		}

		obj4_unidata phone = findParam("phone", coll.values());
		obj4_unidata phone2 = findParam("phone2", coll.values());
		t = t.replace("%CONTRACT_PHONE%", (phone != null)
				? phone.getAttribute_value()
				: "");
		t = t.replace("%CONTRACT_PHONE2%", (phone2 != null)
				? phone2.getAttribute_value()
				: "");

		String email = contract.getEmail();
		t = t.replace("%CONTRACT_EMAIL%", (email != null)
				? email
				: "");
		obj4_unidata email2 = findParam("email2", coll.values());
		t = t.replace("%CONTRACT_EMAIL2%", (email2 != null)
				? email2.getAttribute_value()
				: "");

		if ("NEW".equals(contract.getStatus()))
			t = enableSection(t, "noservice");
        return t;
    }

    /**
     * Returns the first parameter whose attribute_name equals name, or null if none matches. Every
     * element must have a non-null attribute_name, because equals is called on it.
     */
    private obj4_unidata findParam(String name, Collection<obj4_unidata> params) {
        for (final obj4 obj : params) {
            if (((obj4_unidata) obj).getAttribute_name().equals(name)) {
                return (obj4_unidata) obj;
            }

        }
        return null;
    }

    /**
     * Makes a hidden template section visible. It finds the marker name="visual_<section>", then
     * the first style="display: none; " after it. Offset 16 is where "none;" starts after
     * style="display: , so the five characters from k+16 to k+21 are replaced with "block;". The
     * template is returned unchanged when either marker is missing.
     */
    private String enableSection(String t, String section) {
        int j = t.indexOf(new StringBuilder("name=\"visual_").append(section).toString());
        if (j != -1) {
            // turns style="display: none; " into style="display: block; "
            int k = t.indexOf("style=\"display: none; \"", j);
            if (k != -1) {
                StringBuilder sb = new StringBuilder(t);
                sb = sb.replace(k + 16, k + 21, "block;");
                t = sb.toString();
            }
        }
        return t;
    }

    /**
     * Converts a validity time to text: 0 means "past", 1 means "infinite", and any other value is
     * formatted as a medium date-time.
     */
    public static String longToText(long valid) {
        if (valid == 0) return "past";
        if (valid == 1) return "infinite";
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        return format.format(valid);
	}

    /**
     * Lists the active admin, user and billing blocks, each with its time, joined by <br>.
     * Example: admin and billing blocks give "ADM_BLK [t1]<br>BILL_BLK [t3]". No block at all
     * gives "ACTIVE".
     */
    public String getServiceBlockingState(obj4_service se, DateFormat dtf) {
        String out = "";
        if (se.getBlocked_by_admin() > 0) {
			out += "ADM_BLK [" + dtf.format(new Date(se.getBlocked_by_admin())) + "]";
		}
		if (se.getBlocked_by_user() > 0) {
			out += ((out.length() > 0) ? "<br>" : "") + "USR_BLK [" + dtf.format(new Date(se.getBlocked_by_user())) + "]";
		}
		if (se.getBlocked_by_billing() > 0) {
			out += ((out.length() > 0) ? "<br>" : "") + "BILL_BLK [" + dtf.format(new Date(se.getBlocked_by_billing())) + "]";
		}
		if (out.length() == 0) {
			return "ACTIVE";
		}
		return out;
	}

    /**
     * Maps an invoice status code to its label. Any code not listed falls back to the "not paid"
     * label.
     */
    private String getPaymentStatus(int status) {

        switch (status) {
            case 50:
                return "Выставлен";
            case 52:
                return "Проводится";
            case 60:
                return "Оплачен";
            case 160:
                return "Отменен";
            case 150:
                return "Отменен (ошибка на терминале)";
            case 151:
                return "Отменен (ошибка авторизации)";
            case 161:
                return "Отменен (Истекло время)";
        }

		return "Не оплачен";
	}

	/**
	 * The map is built on the first call and reused. Methods without an entry render as a
	 * non-breaking space so the table cell keeps its shape.
	 */
	private String getMethodName(PaymentMethod method) {

		if (METHOD_NAME == null) {
			METHOD_NAME = new HashMap<String, String>();
			METHOD_NAME.put(PaymentMethod.BANK.getName(), "Банковский перевод");
			METHOD_NAME.put(PaymentMethod.QIWI.getName(), "QIWI");
			METHOD_NAME.put(PaymentMethod.OSMP.getName(), "ОСМП");
			METHOD_NAME.put(PaymentMethod.YANDEXMONEY.getName(), "Яндекс.Деньги");
			METHOD_NAME.put(PaymentMethod.PAYPAL.getName(), "PayPal");
			METHOD_NAME.put(PaymentMethod.PAYSAFECARD.getName(), "Paysafecard");
		}
		String result = METHOD_NAME.get(method.getName());
		if (result == null) {
			result = "&nbsp;";
		}
		return result;
	}

	@Override
	public String getThemeName() {
		return THEME_NAME;
	}

	@Override
	public String getRoot() {
		return root;
	}
}
