/*
 * Sends a balance notification by e-mail to each debtor that has an address, instead of rendering
 * a table. The contract group and balance limit are read from the parameters much as in
 * DebtorsReport, except that a non-numeric group is an error. factory.getDebtors then supplies the
 * debtors, and for each one a BalanceNotifyReport request is built and passed back to
 * factory.genReport. Parameter names come from DebtorsReport.getParams, and the returned body is
 * only a short confirmation message.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The class sends balance notification reports by e-mail to debtors
 * on a set sum and the contract group.
 */
public class DebtorsEmailReport extends DebtorsReport {
    /**
     * The factory is stored by the DebtorsReport constructor and is used below for the group
     * lookup, debtor selection and sending.
     */
    public DebtorsEmailReport(ReportServiceFactoryImpl factory) {
        super(factory);
    }
    
    @Override
    public String getDescription(String lang) {
        // The description is the same localised text as the report name.
        return getDefaultName(lang);
    }
    
    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("DebtorsEmailReport.name", lang);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    protected byte[] genReport(Map<String, Object> params, String format) 
            throws PelvoraException {
        try {
            String lang = (String) params.get("locale");
            // A missing contractGroupId leaves groupId at 0, which means no group
            // filter; a non-numeric one is reported as an unknown group.
            Integer groupId = 0;
            if (params.get("contractGroupId") != null) {
                try {
                    // For example "12" gives 12, while "abc" or "1.5" throw and become the error
                    // below.
                    groupId = Integer.parseInt(params.get("contractGroupId").toString());
                } catch (NumberFormatException e) {
                    logger.debug(e.getMessage(), e);
                    throw new PelvoraException(
                            Messages.getString("DebtorsEmailReport.group_not_found", lang));
                }
            }
            obj4_cgroup group = null;
            // If the contract group is defined.
            if (groupId > 0) {
                Map<Object, ? extends obj4> coll = 
                        factory.getObjCollection("id=" + groupId, 1, 1, "cgroup");
                // The collection is looked up by the Integer id; a missing entry means no such
                // group and stops the report before any mail is sent.
                group = (obj4_cgroup) coll.get(groupId);
                if (group == null) {
                    throw new PelvoraException(
                            Messages.getString("DebtorsEmailReport.group_not_found", lang));
                }
            }
            
            Double limit = 0d;
            if (params.get(LIMIT) != null) {
                try {
                    // A non-numeric limit is only logged, so it stays 0.
                    limit = Double.parseDouble(params.get(LIMIT).toString());
                } catch (NumberFormatException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            List<Debtors> debtors = factory.getDebtors(groupId, limit);
            for (Debtors d : debtors) {
                // A debtor with a null or empty address is logged by contract name and skipped, so
                // one missing e-mail does not stop the others.
                if (d.getEmail() == null || d.getEmail().length() == 0) {
                    logger.error(Messages.getString("DebtorsEmailReport.email_for_contract", lang) + " " + 
                                 d.getContractName() + " " + 
                                 Messages.getString("DebtorsEmailReport.not_specified", lang));
                    continue;

                }
                obj4_report obj = new obj4_report();
                // Each request gets its own attribute vector, so attributes never carry over
                // between debtors.
                obj.data = new Vector<obj4_unidata>();
                obj.setFormat("html");
                // Output mode EMAIL together with the address set as the output name sends each
                // BalanceNotifyReport to that debtor's e-mail.
                obj.setOut(ReportServiceFactory.EMAIL);
                obj.setOutName(d.getEmail());
                obj.setClazz("BalanceNotifyReport");
                obj4_unidata data = new obj4_unidata();
                // The contract and account ids are passed as string attributes named contractId
                // and accountId, so an id of 42 is sent as "42".
                data.setAttribute_name("contractId");
                data.setAttribute_value(String.valueOf(d.getContract().getId()));
                obj.data.add(data);
                data = new obj4_unidata();
                data.setAttribute_name("accountId");
                data.setAttribute_value(String.valueOf(d.getAccount().getId()));
                obj.data.add(data);
                // Requests are sent one at a time; an exception here leaves the loop, so debtors
                // later in the list get no mail.
                factory.genReport(obj);
            }
            
            // The reply is the confirmation text encoded as UTF-8, whatever format was requested.
            return Messages.getString("DebtorsEmailReport.mail_sent").getBytes("UTF-8");
        } catch (PelvoraException e) {
            // PelvoraException is rethrown unchanged, and any other failure is wrapped in a
            // RuntimeException.
            logger.error("Error of formation of the report " + getName(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }
    
}
