/*
 * Renders a balance notice for a subscriber from a single template, with no header or footer.
 * genReport validates and loads the contract first and then the account within that contract. It
 * reads the account's currency and an administrator name from unidata records. It then substitutes
 * contract and account numbers, the balance, the current date and the currency label, and returns
 * the result as UTF-8 bytes. Errors are logged: PelvoraException is rethrown and anything else is
 * wrapped in a RuntimeException.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Balance notification report - a message for the subscriber<br/>
 * with the current account balance
 *
 */
public class BalanceNotifyReport extends AbstractReportService implements IReportService {
    /**
     * The only template used, whatever the requested format.
     */
    private static final String CONTENT_TEMPLATE = "templates/balance_content.html";

    public BalanceNotifyReport(ReportServiceFactoryImpl factory) {
        setFactory(factory);
    }

    /**
     * Escapes &, <, >, double and single quotes as entities, and returns null for null input.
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
        return Messages.getString("BalanceNotifyReport.name", lang);
    }

    /**
     * Only the two ids are accepted; no date range is needed because the balance shown is the
     * account's current one.
     */
    @Override
    public Collection<String> getParams() {
        List<String> list = new ArrayList<String>();
        list.add("contractId");
        list.add("accountId");
        return list;
    }

    /**
     * The description is the same localized text as the default name.
     */
    @Override
    public String getDescription(String lang) {
        return getDefaultName(lang);
    }

    /**
     * Requires a positive contractId and accountId in params; locale selects the template and the
     * messages.
     */
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) throws PelvoraException {
        String lang = (String) params.get("locale");
        StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
        Properties prop = extractProperties(content);
        String templ = content.toString();

        try {
            Integer contractId = (Integer) params.get("contractId");
            // The contract is checked and loaded before the account id is even read, so a bad
            // contract is reported first.
            if (contractId == null || contractId <= 0)
                throw new PelvoraException(Messages.getString("CustomerReport.not_specified", lang));

            collection<obj4_contract> coll = (collection) factory.getObjCollection("id=" + contractId, 1, 1, "contract");
            obj4_contract contract = coll.getById(contractId);
            if (contract == null)
                throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)
                        + contractId + Messages.getString("CustomerReport.not_found", lang));

            Integer accountId = (Integer) params.get("accountId");
            if (accountId == null || accountId <= 0)
                throw new PelvoraException(Messages.getString("BalanceNotifyReport.accountid_not_specified", lang));

            // As in AccountReport, the account is looked up among the elements of this contract.
            collection<obj4_account> acccoll = (collection) factory.getContractElements("id=" + accountId, contractId, 1, 1, "account");
            obj4_account account = acccoll.getById(accountId);
            if (account == null)
                throw new PelvoraException(Messages.getString("BalanceNotifyReport.account_with", lang)
                        + accountId + Messages.getString("CustomerReport.not_found", lang));

            // If the currency lookup yields null, the currency placeholder is filled with an empty
            // string.
            collection<obj4_currency> currcoll = (collection) factory.getObjCollection("id=" + account.getCurrency_id(), 1, 1,
                    "currency");
            obj4_currency currency = currcoll.get(account.getCurrency_id());

            // Every self_property unidata record is scanned; the last one whose attribute name is
            // "name" sets adminName, which stays empty when none matches.
            collection<obj4_unidata> unidata = (collection) factory.getObjCollection("mod_name=self_property", 1, Integer.MAX_VALUE,
                    "unidata");
            String adminName = "";
            for (obj4_unidata obj : unidata.values()) {
                if ("name".equals(obj.getAttribute_name())) {
                    adminName = obj.getAttribute_value();
                }
            }

            // External ids are shown when the factory has them enabled, otherwise the internal
            // numeric id.
            String number = factory.isExtids() ? contract.getExt_id() : contract.getId() + "";
            templ = replace(templ, "%CONTRACT_ID%", escapeHtml(number));
            templ = replace(templ, "%CONTRACT_NAME%", escapeHtml(contract.getName()));
            String accNumber = factory.isExtids() ? account.getExt_id() : account.getId() + "";
            templ = replace(templ, "%ACCOUNT_ID%", escapeHtml(accNumber + ""));
            templ = replace(templ, "%ACCOUNT_BALANCE%", String.format("%12.2f", account.getBalance()));
            // The date is the moment of generation, formatted with the inherited df.
            templ = replace(templ, "%DATE%", df.format(new Date()));
            templ = replace(templ, "%ADMIN_NAME%", escapeHtml(adminName));
            // The template's properties may map the currency abbreviation to a display label;
            // without a mapping, the abbreviation itself is shown.
            templ = replace(templ, "%ACCOUNT_CURRENCY%",
                    currency != null ? prop.getProperty(currency.getAbbreviation(), currency.getAbbreviation()) : "");
            return templ.getBytes("UTF-8");
        } catch (PelvoraException e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }

}
