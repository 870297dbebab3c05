/*
 * Per-session state for the customer pages: the logged user, contract, active and previous page,
 * language, contract parameters, current elements, accounts, tariffs and paging values. Actions
 * store their results here between requests. Texts come from Messages for the user's language when
 * one is set, otherwise for the stored lang.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.CustomerResource;
import com.pelvora.pelvora4.wa.server.customer.Messages;
import com.pelvora.pelvora4.wa.types.LoggedUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CustomerResourceImpl implements CustomerResource {

	private static final long serialVersionUID = 1L;

	private LoggedUser user;

	/**
	 * Starts at data, so getUrl gives data.jsp until a page is set.
	 */
	private String activePage = "data";

	obj4_contract contract;

	private List<String> urls;

	private String lang;

	/**
	 * Keyed by attribute name; it starts empty, so lookups work before setParams is called.
	 */
	private Map<String, obj4_unidata> params = new HashMap<String, obj4_unidata>();

	private String error;

	private List<Object> elements;

	private Map<Object, Object> accounts;

	private Map<Object, Object> tariffs;

	private int total;

	private int offset;

	private String baseUrl;

	private String themeName;

	private String prevPage;

	/**
	 * The title is the localized text whose key is the active page name.
	 */
	public String getTitle() {
		if (activePage != null) {
			return getProp().getProperty(activePage);
		}
		return "";
	}

	@Override
	public Properties getProp() {
		return Messages.getProperties(getLang());
	}

	@Override
	public String getUserName() {
		return user != null ? user.getName() : "";
	}

	protected LoggedUser getUser() {
		return user;
	}

	public void setUser(LoggedUser user) {
		this.user = user;
	}

	public String getActivePage() {
		return activePage;
	}

	/**
	 * prevPage changes only when the page really changes, so setting the same page twice keeps the
	 * earlier previous page. A null page throws.
	 */
	public void setActivePage(String page) {
		if (!page.equals(activePage))
			prevPage = activePage;
		this.activePage = page;
	}

	public String getUrl() {
		return activePage + ".jsp";
	}

	public obj4_contract getContract() {
		return contract;
	}

	public void setContract(obj4_contract contract) {
		this.contract = contract;
	}

	public String getValue(String key) {
		return Messages.getString(key, getLang());
	}

	public List<String> getUrls() {
		return urls;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the given array.
	 */
	public void setUrls(String[] urls) {
		this.urls = Arrays.asList(urls);
	}

	/**
	 * The user's language takes priority over the stored lang when both exist.
	 */
	public String getLang() {
		return user != null && user.getLanguage() != null ? user.getLanguage() : lang;
	}

	/**
	 * Also written to the user, so both sources give the same language.
	 */
	public void setLang(String lang) {
		this.lang = lang;
		if (user != null) {
			user.setLanguage(lang);
		}
	}

	public Map<String, obj4_unidata> getParams() {
		return params;
	}

	public Map<Object, Object> getAccounts() {
		return accounts;
	}

	public void setAccounts(Map<Object, Object> accounts) {
		this.accounts = accounts;
	}

	public Map<Object, Object> getTariffs() {
		return tariffs;
	}

	public void setTariffs(Map<Object, Object> tariffs) {
		this.tariffs = tariffs;
	}

	/**
	 * Returns null, not an empty collection, when no tariffs are set.
	 */
	public Collection<Object> getTariffValues() {
		return tariffs != null ? tariffs.values() : null;
	}

	public List<Object> getElements() {
		return elements;
	}

	public void setElements(List<Object> elements) {
		this.elements = elements;
	}

	/**
	 * Rebuilds the map keyed by attribute name. Every value must be an obj4_unidata or the cast
	 * throws, and records with the same name keep only the last.
	 */
	public void setParams(Map<Object, obj4> params) {
		this.params = new HashMap<String, obj4_unidata>();
		for (obj4 obj : params.values()) {
			this.params.put(((obj4_unidata) obj).getAttribute_name(), (obj4_unidata) obj);
		}
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getContractNum() {
		if (contract != null) {
			// Returns the external id when UserHandler.extids is set, otherwise the numeric id as
			// text.
			return UserHandler.extids ? contract.getExt_id() : contract.getId() + "";
		}
		return "";
	}
	
	public boolean isExtids()
	{
		return UserHandler.extids;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getPrevPage() {
		return prevPage;
	}

}
