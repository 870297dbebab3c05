/*
 * Builds an account statement for one account of one contract over a date range and returns it as
 * UTF-8 bytes. genReport joins the header, content and footer templates, checks the contract and
 * account ids, and loads the contract and account through the factory. It then fetches the
 * period's transactions and opening balance, derives the closing balance, and renders a styled
 * HTML table with debit, credit and total rows. Last, it fills the template placeholders. Any
 * failure is logged: a PelvoraException is rethrown as is, and any other exception is wrapped in a
 * RuntimeException.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * AccountReport class implements<br>
 * an account report.
 *
 */

public class AccountReport extends AbstractReportService
        implements IReportService {
    /**
     * Template paths joined in this order by genReport; the header is prepended only when the
     * requested format is html.
     */
    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE = "templates/account_content.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

    /**
     * The factory stored here serves every lookup in genReport: contract, account, transactions,
     * opening balance and the choice between external and internal ids.
     */
    public AccountReport(ReportServiceFactoryImpl factory) {
        setFactory(factory);
    }

    @Override
    public String getDescription(String lang) {
        return Messages.getString("AccountReport.descr", lang);
    }

    /**
     * Reads locale, contractId, accountId, startDate and endDate from params; the two ids must be
     * positive, and the dates are passed unchecked to the transaction and balance queries.
     */
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) throws PelvoraException {
        final long startTime = System.currentTimeMillis();
        final String lang = (String) params.get("locale");
        String templ = "";
        if (format.equals("html"))
            templ += loadTemplate(lang, HEADER_TEMPLATE);
        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
        // Properties taken from the content template supply the column captions and the total
        // label used when the table is built.
        Properties prop = extractProperties(content);
        templ += content;
        templ += loadTemplate(lang, FOOTER_TEMPLATE);

        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");

        try {
            Integer contractId = (Integer) params.get("contractId");
            Integer accountId = (Integer) params.get("accountId");
            // A missing or non-positive id stops the report before any lookup, with a localized
            // PelvoraException.
            if (contractId == null || contractId <= 0)
                throw new PelvoraException(Messages.getString("CustomerReport.not_specified", lang));
            if (accountId == null || accountId <= 0)
                throw new PelvoraException(Messages.getString("AccountReport.acc_not_specified", lang));

            // The contract is requested with an id filter and then picked out by id; a null from
            // getById ends in the localized not-found error.
            collection<obj4_contract> coll = (collection) factory.getObjCollection("id=" + contractId, 1, 1, "contract");
            obj4_contract contract = coll.getById(contractId);
            if (contract == null)
                throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)
                        + contractId + Messages.getString("CustomerReport.not_found", lang));

            // The account is requested as an element of the given contract, with both ids passed,
            // and it must be found or the report fails.
            collection<obj4_account> accs = (collection) factory.getContractElements("id=" + accountId, contractId, 1, 1, "account");
            obj4_account acc = accs.getById(accountId);
            if (acc == null)
                throw new PelvoraException(Messages.getString("AccountReport.acc_with_id", lang) + accountId
                        + Messages.getString("AccountReport.not_found", lang));

            List<AccntEntry> entries = factory.getAccountTransactions(accountId, startDate, endDate);
            // The closing balance is the opening balance plus every transaction amount, e.g.
            // 100.00 with entries +50 and -30 gives 120.00.
            double beginAmount = factory.getAccountBalance(accountId, startDate);
            double endAmount = beginAmount;
            for (AccntEntry entry : entries)
                endAmount += entry.getAmount();

            Properties styles = new Properties();
            // The relative path resolves against the process working directory, and the finally
            // block closes the stream even if loading fails.
            FileInputStream in = new FileInputStream("templates/account_styles.properties");
            try {
                styles.load(in);
            } finally {
                in.close();
            }

            StringBuilder sb = new StringBuilder();
            String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
            String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
            sb.append("<table cellpadding=\"3\" cellspacing=\"0\" " + tableStyle + " >");
            sb.append("<thead align=\"center\" >");
            sb.append("<tr>");
            // Each caption falls back to an English word when the template properties lack the
            // key.
            sb.append("<th width=\"90px\" " + style + " >").append(prop.getProperty("date", "Date")).append("</th>");
            sb.append("<th width=\"100px\" " + style + " >").append(prop.getProperty("debit", "Debit")).append("</th>");
            sb.append("<th width=\"100px\" " + style + " >").append(prop.getProperty("credit", "Credit")).append("</th>");
            sb.append("<th width=\"230px\" " + style + " >").append(prop.getProperty("reason", "Reason")).append("</th>");
            sb.append("<th width=\"90px\" " + style + " >").append(prop.getProperty("operator", "Operator")).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");
            sb.append("<tbody>");
            // debet accumulates positive amounts and kredit accumulates the rest as negatives, so
            // the totals row can show both as positive sums.
            double debet = 0;
            double kredit = 0;
            for (AccntEntry entry : entries) {
                sb.append("<tr>");
                sb.append("<td").append(style).append(" align=\"center\" >").append(df.format(entry.getDate())).append("</td>");
                // A positive amount fills the debit cell and a negative one fills the credit cell
                // with its sign removed; a zero amount leaves both cells blank.
                sb.append("<td").append(style).append(" align=\"right\" >")
                        .append((entry.getAmount() > 0) ? String.format("%12.2f", entry.getAmount()) : "&nbsp;").append("</td>");
                sb.append("<td").append(style).append(" align=\"right\" >")
                        .append((entry.getAmount() < 0) ? String.format("%12.2f", -entry.getAmount()) : "&nbsp;").append("</td>");
                String descr = entry.getDescr();
                // The payment type and invoice id are appended only when both are present, e.g.
                // "Payment (cash, 17)".
                if (entry.getPayType() != null && entry.getInvId() > 0)
                    descr += " (" + entry.getPayType() + ", " + entry.getInvId() + ")";
                sb.append("<td").append(style).append(" >").append(escapeHtml(descr)).append("&nbsp;</td>");
                sb.append("<td").append(style).append(" >").append(escapeHtml(entry.getUser())).append("&nbsp;</td>");
                sb.append("</tr>");
                // A zero amount takes the else branch but adds nothing to kredit.
                if (entry.getAmount() > 0)
                    debet += entry.getAmount();
                else
                    kredit += entry.getAmount();
            }
            sb.append("<tr>");
            sb.append("<td").append(style).append(" >").append("<b>").append(prop.getProperty("total")).append("</b></td>");
            sb.append("<td").append(style).append(" align=\"right\" ><b>").append(String.format("%12.2f", debet)).append("</b></td>");
            // kredit is negated for display, so entries of -30 and -20 show a credit total of
            // 50.00.
            sb.append("<td").append(style).append(" align=\"right\" ><b>").append(String.format("%12.2f", -kredit)).append("</b></td>");
            sb.append("<td colspan=\"2\" ").append(style).append(" >&nbsp;</td>");
            sb.append("</tr>");
            sb.append("</tbody>");
            sb.append("</table>");

            templ = templ.replace("%beginAmount%", String.format("%12.2f", beginAmount));
            templ = templ.replace("%endAmount%", String.format("%12.2f", endAmount));
            // replaceParams receives the request params and the start time after the balance
            // placeholders have been filled.
            templ = replaceParams(params, startTime, templ);
            templ = templ.replace("%CONTRACT_NAME%", escapeHtml(contract.getName()));
            // With external ids on, the account's ext_id is shown, and a null one becomes empty;
            // otherwise the numeric id is used, e.g. 42 gives "№42".
            String accNumber = factory.isExtids() ? acc.getExt_id() : acc.getId() + "";
            if (accNumber == null)
                accNumber = "";
            templ = templ.replace("%ACCOUNT_NAME%", "№" + escapeHtml(accNumber));
            templ = templ.replace("%ACCOUNT_CURRENCY%", escapeHtml(acc.getHr_currency()));
            // The table is inserted last, so none of the earlier replace calls can touch
            // placeholder-like text inside transaction descriptions.
            templ = templ.replace("%CONTENT%", sb.toString());
            return templ.getBytes("UTF-8");
        } catch (PelvoraException e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null, e.g. a<b
     * becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("AccountReport.name", lang);
    }

    /**
     * Returns the parameter names this report accepts, in a new list on each call.
     */
    @Override
    public Collection<String> getParams() {
        List<String> list = new ArrayList<String>();
        list.add("period");
        list.add("startDate");
        list.add("endDate");
        list.add("contractId");
        list.add("accountId");
        return list;
    }
}
