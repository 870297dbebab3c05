/*
 * Declares the synchronous GWT RPC contract between the web admin client and a servlet at the
 * relative path run. It covers element queries and edits, tariffs, logins, alarms, contracts and
 * accounts, messages, payments, SNMP and DHCP commands, files and invoices. Client code never
 * calls these methods directly: GWT.create on this interface yields a proxy typed as
 * N4InteractionServiceAsync, and each method here has a match there with an AsyncCallback
 * appended. Arguments and results are serialized by value, so a returned object is a fresh copy
 * and server edits to an argument are not seen by the caller. Methods that declare a checked
 * failure use either WebadminException or PelvoraException.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PelvoraException;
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
import com.pelvora.pelvora4.wa.types.WebadminException;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The client side stub for the PELVORA web admin interaction service.
 */
@RemoteServiceRelativePath("run")
public interface N4InteractionService extends RemoteService {
    /**
     * Interface fields are implicitly public static final, so this one-character newline constant
     * is a compile-time constant shared by client code and by any class implementing the service.
     */
    public static final String ATTACH_DELIMITER = "\n";

    String execCommand(String command) throws WebadminException;
    /**
     * Paged fetch: minRange and maxRange are a 1-based inclusive range of rows, so minRange 41,
     * maxRange 60 asks for rows 41 to 60.
     */
    dataset getElementCollection(String query, int minRange, int maxRange, String elementType) throws WebadminException;
    String setElementCollection(Vector<obj4> elements, String type) throws WebadminException;
    String deleteElements(Vector<obj4> elements, String type) throws WebadminException;
    /**
     * Declares PelvoraException rather than WebadminException, so callers must handle both
     * exception types across this interface.
     */
    obj4 updateElement(obj4 element) throws PelvoraException;
    Vector<obj4_unidata> dsCommand(String command, int dsId, Vector<obj4_unidata> data) throws WebadminException;
    Vector<obj4_utilization> qrepCommand(int serviceId, int paramId, Date start, Date end) throws WebadminException;
    Vector<ss_tariff> getTariffParams(String tariff) throws WebadminException;
    obj4_tariff setTariffParams(int tariffId, Vector<obj4_unidata> data) throws WebadminException;
    boolean isDemoVersion() throws WebadminException;
    Vector<obj4_unidata> getDashboard(String category) throws WebadminException;
    String tryLogin(String login, String password) throws WebadminException;
    String importConfig(String size, String lastModified) throws WebadminException;
    /**
     * Unlike newCustWiz, this wizard call also takes an int step and declares PelvoraException
     * instead of WebadminException.
     */
    Vector<obj4> addWiz(HashMap<String, String> data, int step) throws PelvoraException;
    Vector<obj4> newCustWiz(HashMap<String, String> data) throws WebadminException;
    Vector<obj4_unidata> getAuthServiceInfo() throws WebadminException;
    String setAuthServiceInfo(Vector<obj4_unidata> data) throws WebadminException;
    boolean setAuthServiceForceLogoff(long session) throws WebadminException;
    dataset getAlarmsAndEvents(int type, String filter) throws PelvoraException;
    void clearAlarm(long id) throws PelvoraException;
    Vector<String> getDistinctValues(String objectType, String column) throws PelvoraException;
    String applyUnitProfile(int profileId, String action) throws PelvoraException;
    int changeTariff(HashMap<String, String> data) throws PelvoraException;
    void reload() throws WebadminException;
    /**
     * Declares no checked exception, as do getServiceInfo, logout, getUser and isExtIds; an async
     * caller still gets transport or server failures through onFailure.
     */
    boolean isEnableReportServer();
    void restartJetty() throws WebadminException;
    Map<String, String> getServiceInfo();
    void logout();
    LoggedUser getUser();
    obj4_holiday getDay(Date date) throws WebadminException;
    /**
     * weekend is a boxed Boolean, so null can be passed as a value distinct from true and false.
     */
    Collection<obj4_holiday> getHolidays(int year, Boolean weekend) throws WebadminException;
    String getHash(String text) throws WebadminException;
    /**
     * Returns void, so the outcome of the role check can only be conveyed by returning normally or
     * by throwing WebadminException.
     */
    void hasRole(RoleModel.Role[] roles) throws WebadminException;
    List<obj4_contract> getContracts(String filter, String elementType) throws WebadminException;
    /**
     * Here the second argument is a tariff id; the contracts on that tariff are returned.
     */
    List<obj4_contract> getContracts(String filter, int tariffId) throws PelvoraException;
    /**
     * Because RPC arguments are copied, the account passed in is not updated on the client; the
     * returned obj4_account is the copy that reflects the balance change of sum.
     */
    obj4_account changeBalance(obj4_account account, double sum, Map<String, String> data)
            throws PelvoraException;
    List<AccntEntry> getAccountTransactions(int accountId, Date startDate, Date endDate)
            throws PelvoraException;
    boolean checkUserName(String name, int id) throws PelvoraException;
    boolean checkEmail(String email, int contrid) throws PelvoraException;
    boolean checkSysUserName(String sysname, int id) throws PelvoraException;
    dataset getContractElements(String filter, int contractId, int minRange, int maxRange, String elementType)
            throws PelvoraException;
    /**
     * Returns an obj4_unidata; as with changeBalance, the argument object on the client is not
     * changed by the server, so the result is the copy to keep.
     */
    obj4_unidata updateAttachFile(obj4_unidata file, String fileName) throws PelvoraException;
    obj4_unidata deleteAttachFile(obj4_unidata p, String fileName) throws PelvoraException;

    void recalculation(Map<String, String> data, List<Integer> accounts) throws PelvoraException;
    /**
     * start and amount page the message heads of contract contractId, so start 0, amount 25
     * returns the first 25 heads.
     */
    QueryResult<MessageHead> getMessages(int start, int amount, int contractId) throws PelvoraException;
    QueryResult<MessageHead> getNewMessages(int start, int amount) throws PelvoraException;
    Message getMessage(int messageId) throws PelvoraException;
    void updateMessageStatus(Integer[] ids, int status, int contractId) throws PelvoraException;
    void sendMessage(Message message) throws PelvoraException;
    int getNewMessageCount(int contractId) throws PelvoraException;
    void deleteMessages(Integer[] ids) throws PelvoraException;

    boolean isExtIds();
    boolean checkContractNumber(String nb, int id) throws PelvoraException;
    boolean checkAccountNumber(String nb, int id) throws PelvoraException;
    /**
     * Each map value is a two-dimensional double array; the name is spelled getPaymetStat, and the
     * async method has to carry exactly the same spelling.
     */
    Map<String, double[][]> getPaymetStat() throws PelvoraException;
    List<AccntEntry> getPayments(String payType, Date start, Date end) throws PelvoraException;
    void changePaymentStatus( List<AccntEntry> payObj, PaymentStatus status) throws PelvoraException;
    String existsNewVersion() throws PelvoraException;
    obj4_snmpdevice snmpPopulateIfTable(int deviceId) throws PelvoraException;

    obj4_snmpdevice snmpCreateAcctUnits(int deviceId, Vector<obj4_unidata> data) throws PelvoraException;

    String getLicData(String sign) throws PelvoraException;

    obj4_contract getAutoLogin(String hash) throws WebadminException;
    public List<obj4_contract> getLastContracts() throws PelvoraException;
    public void setLastContract(int id) throws  PelvoraException;
    public Vector<obj4_unidata> DHCPServiceCfg(Vector<obj4_unidata> unidata) throws  WebadminException;
    public Vector<obj4_unidata> DHCPLeasesCmd(obj4_unidata unidata) throws  WebadminException;

    String getFileData(String name) throws PelvoraException;
    void setFileData(String name, String value) throws PelvoraException;
    void runScript(String scriptName, String extFileName) throws PelvoraException;

    List<Invoice> getInvoices(obj4_contract contract, Date startDate, Date endDate) throws PelvoraException;

}
