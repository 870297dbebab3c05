/*
 * Help page keys as a GWT ConstantsWithLookup interface: each method name is a key whose value
 * comes from the matching properties entry. Because this is the lookup variant, a value can also
 * be fetched by its key string through getString, which throws when the key is absent.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

/**
 * Свойства страниц помощи.
 */
public interface HelpConstants extends ConstantsWithLookup {
	public String dashboard();
	public String services();
	//*** Configuration:
	public String config();
	public String sources();
	public String authService();
	public String account();
	public String acctunit();
	public String cgroup();
	public String contract();
	public String currency();
	public String discovery();
	public String holiday();
	public String service();
	public String sysuser();
	public String tariff();
	public String unitprofile();
	//*** Wizards:
	public String customer();
	public String addToAccountWizard();
	public String changeTariffWizard();
	public String chargeWizard();
	public String recalculationWizard();
	public String newCustomerWizard();
	//*** Reports:
	public String quickReport();
	public String reports();
	public String reportSheduler();
	public String savedReports();
	//*** Tariffs:
	public String flatrate2();
	public String policybasedengine();
	public String periodicfeeincludedvolume();
}
