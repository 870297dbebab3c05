/*
 * Declares the localised texts of the web administration client as a GWT Messages interface,
 * reached elsewhere in this package through Resources.MSG. GWT generates an implementation in
 * which each method returns the text stored under the key equal to the method's name. A parameter
 * fills the pattern's numbered placeholder by position, the first into {0} and the second into
 * {1}, so the translated pattern decides where each value appears. The interface is
 * package-private, so only code in this package can name the type. The section comments only group
 * keys and play no part in lookup.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.i18n.client.Messages;

interface PelvoraMessages extends Messages {
  
	/**
	 * The method name is the lookup key, so renaming a method here also needs the entry renamed in
	 * every properties file, or the new key has no text.
	 */
	String loginIncorrect();
	String loginSuccess();
	String login();
	String username();
	String password();
	String add();
	String edit();
	String delete();
	String search();
	String back();
	String next();
	String cancel();
	String help();
	String selectAccountID();
	String or();
	String browseAccount();
	String selectByServiceID();
	String browseService();
	String finish();
	String selectContract();
	String selectedAccount();
	String currency();
	String balance();
	String contract();
	String contractGroup();
	String tariff();
	String service();
	String acctUnit();
	String account();
	String amountToAdd();
	String referenceOtherTag();
	String referenceDocument();
	String transactionID();
	String referenceID();
	String completeTransactionComment();
	/**
	 * current fills {0} and total fills {1}. Swapping the arguments at a call site swaps the two
	 * numbers in the shown text, for example 5 and 2 instead of 2 and 5.
	 */
	String accountWizardStep(int current, int total);
	String nothingSelected();
	String needPositiveAmount();
	String needReferenceID();
	/**
	 * The trailing underscore is part of the key and must appear in the properties entries as
	 * well.
	 */
	String now_();
	String changingNotSupported();
	String serverError();
	String applicationError();
	/**
	 * The detail is ready-made text shown after the completion notice, so any formatting or
	 * localisation has to happen before the call.
	 */
	String transactionComplete(String detail);
	
	String selectAccUnit();

	//manage worker
	String name();
	/**
	 * These keys carry no prefix, so nothing ties them to the screen the comment above names, and
	 * any screen may use them.
	 */
	String description();
	String clazz();

	//Action menu item
	String webadmin_system();
	/**
	 * Underscores mean nothing special to Messages. A prefix such as webadmin_ only groups keys,
	 * and properties entries must match the full name character for character.
	 */
	String webadmin_configuration();
	String webadmin_dump();
	String webadmin_dataSources();
	String webadmin_systemUsers();
	String webadmin_authService();
	String webadmin_unitDiscovery();
	String webadmin_snmpDevices();
	String webadmin_contracts();
	String webadmin_contractGroups();
	String webadmin_services();
	String webadmin_accounts();
	String webadmin_acctUnits();
	String webadmin_uprofiles();
	String webadmin_currencies();
	String webadmin_tariffs();
	String webadmin_elements();
	String webadmin_billing();
	String webadmin_addAccountWizard();
	String webadmin_newCustomerWizard();
	String webadmin_quickReport();
	String webadmin_reporting();
	String webadmin_home();
	String webadmin_documentation();
	String webadmin_about();
	String webadmin_help();

	//confirm delete dialog
	String webadmin_goHome();
	String webadmin_delNotSupported();
	String webadmin_del1();
	String webadmin_del2();
	/**
	 * ndeps fills {0}. Of the delete-confirmation keys, only this one takes a value.
	 */
	String webadmin_del3(int ndeps);

	//AlarmManager
	String alarmManager_alarms();
	String alarmManager_events();

	//AuthService
	String authService_serviceEnabled();
	String authService_authAllowed();
	String authService_inactivity();
	String authService_redirect_url();
	String authService_keepsessions();
	String authService_numberUnits();
	String authService_sessionId();
	String authService_userName();
	String authService_address();
	String authService_activated();	
	String authService_sessionLength();
	String authService_method();
	/**
	 * user is inserted into the pattern as given, and the method returns a plain String, so any
	 * escaping of the name is left to the caller.
	 */
	String authService_forciblyDisconnect(String user);
	String authService_seconds();
	/**
	 * apply has no prefix even though it sits in a prefixed section, like refresh and close
	 * further down.
	 */
	String apply();

	//Configurator WebDialog
	String config_configuration();
	/**
	 * config_ keys appear in several places in the interface, and where a key is declared makes no
	 * difference to its lookup.
	 */
	String config_lastSaved();
	String config_lastBacked();
	String config_status();
	String config_saveNow();
	String config_saveAndBackup();
	String config_restore();
	String config_useMethod();
	String config_localPath();
	String config_urlOrPath();
	String config_username();
	String config_password();
	String config_enableBackup();
	String config_export();
	String config_analyzed();
	String config_uploadedBroken();
	String config_import();
	String config_from();
	String config_sqlStorage();
	String config_backup();
	String config_enableAutoBackup();
	String refresh();
	String config_restoring();
	
	//Dashboard
	String dashboard();

	//datasource dialog
	String datasource_add();
	String datasource_delete();
	//ElementTable widget
	String elementtable_page(int currentPage, int pages);

	//AboutDialog
	String about_release();
	String about_copyright();
	String about_comment();
	String about_jserverVersion();
	String about_version();
	String about_webadminVersion();
	String about_webserver();
	String about_system();
	String about_licensed();
	String about_licensed_features();
	String about_licensed_hostname();
	String about_licensed_until();
	String about_licensed_issue_date();
	String about_public();
	
	/**
	 * This is a second block of alarmManager_ keys. Java rejects two methods with the same name
	 * and parameters, so a new key must use a name not declared anywhere else in the interface.
	 */
	String alarmManager_eventsView();
	String alarmManager_alarmsView();
	String events_when();
	String events_key();
	String events_owner();
	String events_element();
	String events_message();
	String events_showPeriod();
	String events_lastHour();
	String events_lastDay();
	String events_lastWeek();
	String events_lastMonth();
	String events_all();
	String events_period();
	String events_total();
	String events_from();
	String events_on();
	String events_filter();
	String events_filterkey();
	String events_filterowner();
	String events_find();
	String events_findtitle();
	String events_reset();
	String events_resettitle();
	String close();
	String copy();
	String events_kind();
	String events_notification();
	String alarms_clear();
	String alarms_error();
	
	String logout();
	String settings();
	String loggedLabel();

	//user settings
	String userSettings_title();
	/**
	 * Short names such as active, old and newer are keys in their own right and are not tied to
	 * the user settings screen.
	 */
	String active();
	String realName();
	String assignedRoles();
	String emailAddress();
	String lastLogged();
	String lastLoggedFrom();
	String changePassword();
	String old();
	String newer();
	String retypeNew();
	String passwordsNotIdentical();
	String passwordIncorrect();
	String updateFailed();

	// quick report
	String qr_services();
	/**
	 * More qr_ keys, such as qr_serviceNotSelected and qr_exec, are declared further down.
	 */
	String qr_params();
	String qr_from();
	String qr_to();
	String qr_run();
	String qr_save();
	String qr_saverun();
	String qr_date();
	String qr_input();
	String qr_output();
	String qr_volume();
	String qr_cost();
	String qr_total();
	String qr_includedleft();

	// new customer
	String newcust_newContract();
	String newcust_contractName();
	String newcust_type();
	String newcust_corporate();
	String newcust_personal();
	String newcust_activate();
	String newcust_parentContract();
	String newcust_or();
	String newcust_browseContract();
	String newcust_contractGroup();
	String newcust_browseContractGroup();
	String newcust_webuser();
	String newcust_webpassword();
	String newcust_confirm();
	String newcust_params();
	String newcust_currency();
	String newcust_useExisting();
	String newcust_browse();
	String newcust_unitparams();
	String newcust_subnet();
	String newcust_mask();
	String newcust_useExistingUnit();
	String newcust_newServiceParams();
	String newcust_selectTariff();
	String newcust_validFrom();
	String newcust_validUntil();
	String newcust_contractType();
	String newcust_activateContract();
	String newcust_parentContractGroup();
	String newcust_referenceDocument();
	String newcust_useAccount();
	String newcust_useAccountUnit();
	String newcust_createWithTariff();
	String newcust_effectiveFrom();
	String newcust_effectiveUntil();
	String newcust_pleasePress();
	/**
	 * current fills {0} and total fills {1}, the same pair as accountWizardStep,
	 * wizard_tariffStep, wizard_transfer and wizard_recalculationStep.
	 */
	String newcust_title(int current, int total);
	String newcust_contractShouldSpecified();
	String newcust_passwordShouldMatch();
	String newcust_setUnitParams();
	String newcust_tariffShouldSpecified();
	String newcust_newCurrency();
	String newcust_newType();
	String newcust_now();
	String newcust_infinite();
	String newcust_newCustomer(String accountName);
	String newcust_appError();
	String newcust_active();

	String no();
	String yes();
	String save();
	String newcust_bytes();
	String language();
	
	String webadmin_reports();
	String reportName();
	String report_all();
	String report_not_selected();
	String report_format();
	String report_class();
	String webadmin_schedule();
	String webadmin_completed_reports();
	String report_share();
	String report_lasttime();
	String report_createTime();
	String period_hour();
	String period_day();
	String period_week();
	String period_month();
	String period_year();
	String period_lasthour();
	String period_lastday();
	String period_lastweek();
	String period_lastmonth();
	String period_lastyear();
	String period_custom();
	String period();
	String report_webprint();
	String report_screen();
	String report_file();
	String report_email();
	String report_target();
	String report_forprint();
	String report_fileTitle();
	String report_emailTitle();
	String report_deleteReport();
	String report_deleteReports();
	
	String schedule_prevtime();
	String schedule_status();
	
	String schedule_nexttime();
	String schedule_cron();
	String schedule_taskNotSpecified();
	String schedule_taskAdded();
	String schedule_taskDeleted();
	String schedule_Error();
	String schedule_selectReport();
	String schedule_repeat();
	String schedule_taskName();
	String schedule_runtime();
	String schedule_minutes();
	String schedule_hours();
	String schedule_days();
	String schedule_months();
	String schedule_dayweek();
	String schedule_dayNotSpecified();
	String schedule_lastDay();
	String schedule_lastDayInMonth();
	String schedule_workDay();
	String schedule_errorDayMonthDayWeek();
	String schedule_cronNotSpecified();
	/**
	 * Month and weekday names are twelve and seven separate keys rather than one indexed message,
	 * so turning a month or day number into text means the caller picks the method.
	 */
	String january();
	String february();
	String march();
	String april();
	String may();
	String june();
	String july();
	String august();
	String september();
	String october();
	String november();
	String december();
	String monday();
	String tuesday();
	String wednesday();
	String thursday();
	String friday();
	String saturday();
	String sunday();
	String schedule_deleteTask();
	String schedule_title();
	String schedule_cron_help();
	
	
	String wizard_selectTariff();
	String wizard_tariffStep(int current, int total);
	String wizard_servicesByTariff();
	String wizard_selectNewTariff();
	String wizard_changeServices();
	String wizard_oldTariffShouldSpecified();
	String webadmin_changeTariffWizard();
	/**
	 * oldTariff fills {0} and newTariff fills {1}, so a translation can put the two names in
	 * either order without changing callers.
	 */
	String wizard_changeTariff(String oldTariff, String newTariff);
	String wizard_newTariffShouldSpecified();
	String wizard_complete();
	/**
	 * nservices fills {0}. wizard_noServices is a separate key a caller can show instead of
	 * passing zero.
	 */
	String wizard_servicesCount(int nservices);
	String wizard_noServices();
	String tariffUsed();
	
	String webadmin_servers();
	String services_service();
	String services_version();
	String services_description();
	String services_status();
	String services_jservdescr();
	String services_restart();
	String services_repservdescr();
	String services_webservdescr();
	String services_running();
	String services_stopped();
	String services_time();
	
	
	String webadmin_holiday();
	
	String webadmin_customer();
	String select();
	String customer_id();
	String customer_name();
	String customer_phone();
	String customer_passport();
	String customer_address();
	String customer_email();
	String customer_account();
	String customer_service();
	String customer_ip();
	String customer_webname();
	String customer_searchNotSet();
	String customer_notfound();
	String customer_select();
	String customer_criteria();
	String wizard_transfer(int step, int total);
	String wizard_transfer_selfcontract();
	String wizard_transfer_othercontract();
	String wizard_transfer_selectContract();
	String wizard_transfer_notSelectContract();
	String wizard_transfer_noaccounts();
	String wizard_transfer_notSelectAcc();
	/**
	 * n fills {0} and name fills {1}, the same shape as wizard_transfer_to, so the two ends of a
	 * transfer can be worded alike.
	 */
	String wizard_transfer_from(int n, String name);
	/**
	 * The number n is the target account id and name the name of the contract that owns it; both
	 * go into the message.
	 */
	String wizard_transfer_to(int n, String name);
	String wizard_transfer_sum();
	String wizard_transfer_nosum();
	String wizard_transfer_sumbig();
	String wizard_transfer_complete();
	/**
	 * descrTo and descrFrom take only the number n, with no name.
	 */
	String wizard_transfer_descrTo(int n);
	String wizard_transfer_descrFrom(int n);
	String lookup_element();
	String wizard_charge_complete();

	String config_org_property();
	String inn();
	String kpp();
	String address();
	String phone();
	String fax();
	String bank();
	String bik();
	String corrAcc();
	String account_num();
	String chief();
	String nds();
	String only_one_currency();
	String customer_nameExists();
	String customer_showPass();
	String customer_genPass();
	String include_deleted();
	String report_localIp();
	String report_remoteIp();
	String report_protocol();
	String report_protocol_setport();
	String report_arg_by_protocol();
	String report_recordCount();
	String report_datasource();
	String report_order();
	String config_sys_properties();
	String config_sys_globalmon();
	String config_sys_globalmon_url();
	String config_sys_skip_internal_traffic();
	String config_remotecheckin_key();
	String config_enable_remotecheckin();
	String config_remotecheckin_wrong();
	String dashboard_actively_units();
	String dashboard_traffic();
    String dashboard_elements();
    String dashboard_processes();
    String dashboard_database();
    String dashboard_resources();
    String report_not_selected_group();
    String report_not_selected_contract();
	String report_not_selected_service();
	String webadmin_recalculationWizard();
	String wizard_recalculationStep(int step, int total);
	String wizard_recalc_sum();
	String wizard_recalc_descr();
	String wizard_nothingSpecified();
	String wizard_sumNotSpecified();
	String wizard_reasonNotSpecified();
	String wizard_recalc_kind();
	String wizard_recalc_contract();
	String wizard_recalc_service();
	String wizard_contractNotSpecified();
	String wizard_contract_count();
	String wizard_service_count();
	String wizard_serviceNotSpecified();
	String wizard_selectAccount();
	String wizard_account();
	String report_limit();
	String webadmin_invoices();
	String qr_serviceNotSelected();
	String report_send_debtors();
	String report_send_debtors_title();
	String code();
	String topic();
	String sender();
	String createDate();
	String messages_from_customers();
	String number();
	String newcust_numberShouldSpecified();
	String customer_numberExists();
	String contract_number();
	String selectedContract();
	String notAccounts();
	/**
	 * payment_ keys feed PaySystemPanel and PayStatPanel. There payment_enable is followed by a
	 * space and the method's constant, so its translation has to read as the start of that phrase.
	 */
	String webadmin_payments();
	String webadmin_settings();
	String webadmin_stat();
	String webadmin_confirmation();
	String payment_enable();
	String payment_ourId();
	String payment_ip();
	String payment_min();
	String payment_max();
	String payment_type();
	String payment_id();
	String payment_status();
	String payment_on();
	String payment_off();
	/**
	 * payment_period and the four payment_period_ keys label the header and first column of the
	 * PayStatPanel grid, with rows in hour, day, week, month order.
	 */
	String payment_period();
	String payment_transactions();
	String payment_amount();
	String payment_period_hour();
	String payment_period_day();
	String payment_period_week();
	String payment_period_month();
	String payment_confirm();
	String payment_reject();
	String payment_paymentId();
	String payment_date();
	String payment_abonent();
	String payment_account();
	String payment_paymentAmount();
	String payment_from();
	String payment_to();
	/**
	 * paymentId fills {0} of the question asked before a payment is rejected.
	 */
	String payment_rejectQuestion(int paymentId);
	String payment_create_date();
	String payment_notpaid();
	String payment_paid();
	String wizard_accountNotSpecified();
	String wizard_recalc_complete();
	String payment_rejectReason();
	String helpNotFound();

	String config_notify_updates();
	/**
	 * Used as the title of NewVersionDlg.
	 */
	String new_version_notification();
	/**
	 * NewVersionDlg passes its version argument as version and its available argument as
	 * newVersion, filling {0} and {1}.
	 */
	String newVersionMessage(String version, String newVersion);
	/**
	 * openVersionInfo labels the button that opens the version page, and laterView labels the one
	 * that only closes the dialog.
	 */
	String openVersionInfo();
	String laterView();
	String wizard_deleteOldServices();
	String wizard_deactivateOldServices();
	String wizard_oldServices();
	String report_not_selected_format();
	String report_group_by_path();
	String report_group_by_domain();
	String report_exclude_url();
	String report_by_url();
	String report_internal_sites();
	String qr_exec();
	String report_sum();
	String report_period_later();
	String webadmin_subnets();
	String invalid_value();
	String config_url_action();
	String config_theme0();
	String config_theme1();
	String config_block_user();
	String config_redirect_admin();
	String config_redirect_authsvc();
	String webadmin_as();
	String config_theme_vpn();
	String config_cust_autologin_static();
	String config_cust_autologin_dynamic();
	String last_contracts();
	String webadmin_dhcpService();
	String dhcpService_active();
	String dhcpService_option82();
	String dhcpService_server_address();
	String dhcpService_lease_duration();
	String dhcpService_allowed_relays();
	String dhcpService_status();
	String dhcpService_pools();
	String dhcpService_status_requests();
	String dhcpService_status_leases();
	String webadmin_files();
	String customer_find();
	/**
	 * New keys can go anywhere in the interface, since declaration order plays no part in lookup.
	 */
	String error_dialog();
}
