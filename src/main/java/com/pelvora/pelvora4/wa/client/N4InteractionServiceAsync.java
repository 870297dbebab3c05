/*
 * Declares the callback form of N4InteractionService that browser code actually calls, through the
 * proxy GWT.create returns for the sync interface. GWT pairs the two interfaces by method name and
 * parameter list, with an AsyncCallback added last, and reports a compile error if a method is
 * missing or differs, so renaming or retyping one side means changing the other. Each method
 * returns at once and later calls onSuccess or onFailure. Replies to several outstanding calls can
 * arrive in any order, so dependent calls must be chained inside onSuccess.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentStatus;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.types.ss_tariff;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The async counterpart of <code>N4InteractionService</code>.
 */
public interface N4InteractionServiceAsync {
    /**
     * The callback type parameter is the sync return type, boxed where it is primitive: boolean
     * becomes Boolean, int becomes Integer and void becomes Void, as in isDemoVersion,
     * changeTariff and clearAlarm.
     */
    void execCommand(String command, AsyncCallback<String> async);
    void getElementCollection(String query, int minRange, int maxRange, String elementType,
        AsyncCallback<dataset> async);
    void setElementCollection(Vector<obj4> elements, String type, AsyncCallback<String> async);
    void deleteElements(Vector<obj4> elements, String type, AsyncCallback<String> async);
    /**
     * A WebadminException or PelvoraException thrown by the sync method is delivered to onFailure,
     * so callers can test the type of the Throwable there.
     */
    void updateElement(obj4 element, AsyncCallback<obj4> async);
    void dsCommand(String command, int dsId, Vector<obj4_unidata> data,
        AsyncCallback<Vector<obj4_unidata>> async);
    void qrepCommand(int serviceId, int paramId, Date start, Date end, AsyncCallback<Vector<obj4_utilization>> async);
    void getTariffParams(String tariff, AsyncCallback<Vector<ss_tariff>> async);
    void setTariffParams(int tariffId, Vector<obj4_unidata> data, AsyncCallback<obj4_tariff> async);
    void isDemoVersion(AsyncCallback<Boolean> async);
    void getDashboard(String category, AsyncCallback<Vector<obj4_unidata>> async);
    void tryLogin(String login, String password, AsyncCallback<String> async);
    void importConfig(String size, String lastModified, AsyncCallback<String> async);
    /**
     * data is a HashMap rather than a Map to match the sync signature exactly, since the pairing
     * compares declared parameter types.
     */
    void addWiz(HashMap<String, String> data, int step, AsyncCallback<Vector<obj4>> async);
    void newCustWiz(HashMap<String, String> data, AsyncCallback<Vector<obj4>> async);
    void getAuthServiceInfo(AsyncCallback<Vector<obj4_unidata>> async);
    void setAuthServiceInfo(Vector<obj4_unidata> data, AsyncCallback<String> async);
    void setAuthServiceForceLogoff(long session, AsyncCallback<Boolean> async);
    void getAlarmsAndEvents(int type, String filter, AsyncCallback<dataset> async);
    /**
     * A Void callback receives null in onSuccess; only the fact that the call completed carries
     * meaning.
     */
    void clearAlarm(long id, AsyncCallback<Void> async);
    void getDistinctValues(String objectType, String column, AsyncCallback<Vector<String>> async);
    void applyUnitProfile(int profileId, String action, AsyncCallback<String> async);
    void changeTariff(HashMap<String, String> data, AsyncCallback<Integer> async);
    void reload(AsyncCallback<Void> async);
    /**
     * Resolves with a Boolean; because the sync method declares no exception, onFailure here sees
     * only unchecked or transport failures.
     */
    void isEnableReportServer(AsyncCallback<Boolean> async);
    void restartJetty(AsyncCallback<Void> async);
    void getServiceInfo(AsyncCallback<Map<String, String>> async);
    void logout(AsyncCallback<Void> async);
    void getUser(AsyncCallback<LoggedUser> async);
    void getDay(Date date, AsyncCallback<obj4_holiday> async);
    void getHolidays(int year, Boolean weekend, AsyncCallback<Collection<obj4_holiday>> async);
    void getHash(String text, AsyncCallback<String> async);
    void hasRole(RoleModel.Role[] roles, AsyncCallback<Void> async);
    /**
     * Takes the filter first and the element type second; both are Strings, so the order in
     * which the call site passes them decides which value the server reads as which.
     */
    void getContracts(String filter, String elementType, AsyncCallback<List<obj4_contract>> async);
    /**
     * The account handed to the callback is a newly deserialized object, not the one passed as
     * account.
     */
    void changeBalance(obj4_account account, double sum, Map<String, String> data,
        AsyncCallback<obj4_account> async);
    void getAccountTransactions(int accountId, Date startDate, Date endDate,
        AsyncCallback<List<AccntEntry>> async);
    /**
     * Because the sync method returns a primitive boolean, onSuccess never receives null here.
     */
    void checkUserName(String name, int id, AsyncCallback<Boolean> async);
    void checkEmail(String email, int contrid, AsyncCallback<Boolean> async);
    void getContractElements(String filter, int contractId, int minRange, int maxRange, String elementType,
        AsyncCallback<dataset> async);
    void updateAttachFile(obj4_unidata file, String fileName, AsyncCallback<obj4_unidata> async);
    void deleteAttachFile(obj4_unidata p, String fileName, AsyncCallback<obj4_unidata> async);
    /**
     * accounts is a List of boxed Integer values, sent together with the data map in one request.
     */
    void recalculation(Map<String, String> data, List<Integer> accounts, AsyncCallback<Void> async);
    /**
     * Pairs with the sync getContracts(String, int); the int is a tariff id.
     */
    void getContracts(String filter, int tariffId, AsyncCallback<List<obj4_contract>> async);
    /**
     * The arguments are forwarded unchanged to the sync getMessages, so start and amount page the
     * same way.
     */
    void getMessages(int start, int amount, int contractId,
            AsyncCallback<QueryResult<MessageHead>> async);
    void updateMessageStatus(Integer[] ids, int status, int contractId, AsyncCallback<Void> async);
    void sendMessage(Message message, AsyncCallback<Void> async);
    /**
     * Declaration order here differs from the sync interface; only names and parameter types have
     * to match.
     */
    void getMessage(int messageId, AsyncCallback<Message> async);
    void checkSysUserName(String sysname, int id, AsyncCallback<Boolean> async);
    void getNewMessageCount(int contractId, AsyncCallback<Integer> async);
    void deleteMessages(Integer[] ids, AsyncCallback<Void> async);

    void getNewMessages(int start, int amount,
            AsyncCallback<QueryResult<MessageHead>> async);

    void isExtIds(AsyncCallback<Boolean> async);

    void checkContractNumber(String nb, int id, AsyncCallback<Boolean> async);

    void checkAccountNumber(String nb, int id, AsyncCallback<Boolean> async);

    /**
     * Keeps the getPaymetStat spelling of the sync method; correcting it on one interface alone
     * breaks the pairing.
     */
    void getPaymetStat(AsyncCallback<Map<String, double[][]>> async);

    void getPayments(String payType, Date startDate, Date endDate, AsyncCallback<List<AccntEntry>> async);

    void changePaymentStatus(List<AccntEntry> payObj, PaymentStatus status,
            AsyncCallback<Void> async);

    void existsNewVersion(AsyncCallback<String> async);

    void getLicData(String sign, AsyncCallback<String> async);

    void snmpPopulateIfTable(int deviceId, AsyncCallback<obj4_snmpdevice> async);

    void snmpCreateAcctUnits(int deviceId, Vector<obj4_unidata> data, AsyncCallback<obj4_snmpdevice> async);

    void getAutoLogin(String hash, AsyncCallback<obj4_contract> async);

    void getLastContracts(AsyncCallback<List<obj4_contract>> async);

    void setLastContract(int id, AsyncCallback<Void> async);

    /**
     * Method names starting in upper case are kept as they stand, since the pairing is by exact
     * name.
     */
    void DHCPServiceCfg(Vector<obj4_unidata> unidata, AsyncCallback<Vector<obj4_unidata>> async);

    void DHCPLeasesCmd(obj4_unidata unidata, AsyncCallback<Vector<obj4_unidata>> async);

    void getFileData(String name, AsyncCallback<String> async);

    void setFileData(String name, String value, AsyncCallback<Void> async);

    void runScript(String scriptName, String extFileName, AsyncCallback<Void> async);

    void getInvoices(obj4_contract contract, Date startDate, Date endDate, AsyncCallback<List<Invoice>> async);
}
