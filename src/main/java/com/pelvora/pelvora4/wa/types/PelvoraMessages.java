/*
 * Declares the localized text for the web admin screens as a GWT Messages interface, where each
 * method returns one message string for the current locale. GWT.create in Resources supplies the
 * implementation. Methods without parameters return fixed text, while methods with parameters fill
 * their arguments into the message placeholders by position. The interface is package-private, so
 * only types in this package can name it, and they reach it through Resources.MSG.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.i18n.client.Messages;

/**
 * GWT builds the implementation from the message text it finds for each method, so a new method
 * needs that text as well.
 */
interface PelvoraMessages extends Messages
{
    String attachDocument();
    /**
     * Both arguments are strings, so size arrives already formatted. size goes into placeholder
     * {0} and fileName into {1}.
     */
    String uploadSuccess(String size, String fileName);
    /**
     * fileName fills placeholder {0}.
     */
    String uploadFailed(String fileName);
    String unknownFile();
    String status();
    String ds_configuration();
    String ds_start();
    String ds_stop();
    String ds_delete();
    String name();
    String members();
    String ds_version();
    String type();
    String ds_running();
    String ds_stopped();
    String datasource();
    String refresh();
    String close();
    String key();
    String value();
    String apply();
    String changingNotSupported();
    String account_title();
    String currency();
    String balance();
    String unit_type();
    String netmask();
    String macaddr();
    String owning_contract();
    String dynamicip();
    String swapSrcDst();
    String swapInOut();
    String autoprovide();
    String acctunit_title();
    String unitprofile_title();
    String cgroup_title();
    String contract_title();
    String contract_type();
    String parent();
    
    String web_username();
    String web_password();
    
    String currency_title();
    String iso_code();
    String abbreviation();
    String description();
    String discovery_title();
    String enabled();
    String data_source();
    String subnet();
    String create_acc();
    String create_contract();
    String contract_name();
    String contract_group();
    String create_account();
    String account_currency();
    String initial_balance();
    String create_service();
    String tariff_plan();
    String any();
    String subnet_declaration_alert();
    String create_account_alert();
    String create_account_alert2();
    String create_service_alert();
    String service();
    String AU();
    String Con();
    String AC();
    String service_title();
    String contract();
    String flushblock();
    String tariff();
    String account();
    String replacing();
    String valid_until();
    String acctunit();
    String valid();
    String isblocked();
    String admin_blocked();
    String valid_from();
    String tariff_period();
    String tariff_period_next();
    String tariff_period_daysleft();
    String tariff_included_in_left();
    String tariff_included_out_left();
    String service_hasfunds();
    String service_tpstarted();
    String service_promoend();
    String sysuser_title();
    String login();
    String active();
    String password();
    String realName();
    String email();
    String role();
    String from();
    String roles();
    String lastLogin();
    
    String tariff_title();
    String engineName();
    String periodType();
    String serviceType();
    String replacement();
    String dsnew_title();
    /**
     * MessageDlg uses ok and cancel as the captions of its two buttons.
     */
    String ok();
    String javaEngine();
    String version();
    String moreSettings();
    String cancel();
    String search();
    String newer();
    /**
     * Two ints fill {0} and {1} in order: currentPage, then totalPage.
     */
    String lookupdlg_page(int currentPage, int totalPage); 
    String selectDatasource_title();
    String anyRunning();
    String none();
    String selectRole_title();
    String selectRole_enabled();
    String selectTariff_title();

    String exception_undefined();
    String exception_serverTimeout();
    String exception_sessionExpired();
    String exception_sessionNotFound();
    String exception_sessionModified();
    String exception_noPermissions();
    String exception_notAllowedLogin();
    String exception_unknown();
    String language();
    String byDefault();
    
    String uprofile_name();
    String uprofile_monitor();
    String uprofile_monitor_url();
    String uprofile_ds();
    String uprofile_ds_id();
    String uprofile_ds_tag();
    String uprofile_policies();
    String uprofile_policies_permit();
    String uprofile_policies_block();
    String uprofile_policies_restrict();
    String selectReportService_title();
    String selectReport_title();
    String uprofile_to_all();
    String uprofile_to_all_add();
    String uprofile_to_all_remove();
    String uprofile_to_all_confirm();
    String tariffSpecific();
    String tariffUsed();
    String holiday_title();
    String holiday_dayType();
    String workingday();
    String weekend();
    String holiday();
    String holiday_newType();
    String holiday_date();
    String holiday_disabled();
    String holiday_show();
    String holiday_withWeekend();
    String lookup_element();
    String created();
    String add();
    String clear();
    String edit();
    String delete();
    String delete_accounts();
    String delete_acctunits();
    String back();
    String delete_contract();
    String delete_services();
    String block();
    String services_block();
    String account_transfer();
    String account_invoice();
    String account_charge();
    String dinamicip();
    String date();
    String account_user();
    String account_operations();
    String account_debit();
    String account_kredit();
    String account_total();
    String account_descr();
    String account_chargeTitle();
    String account_invoiceTitle();
    String amount();
    String account_receipt();
    
    String contract_params();
    String customer_phone();
    String customer_passport();
    String customer_address();
    String customer_email();
    String customer_genPass();
    String customer_nameExists();
    String customer_showPass();
    String customer_back();
    String customer_contractDeleted();
    String customer_document();
    String customer_description();
    /**
     * MessageDlg sets this as the title of its attachment uploader.
     */
    String attach_file();
    String view_file();
    String customer_printAcc();
    String customer_printAccTitle();
    String customer_accountNotSeleceted();
    String customer_card();
    String customer_print();
    
    
    String report_web();
    String report_pdf();
    String report_ods();
    String report_odt();
    String report_format();
    String report_amount_not_defined();
    
    String basis();
    String advance_payment();
    String number();
    String include_deleted();
    String deleted();
    String copy();
    String copy_title();
    String tariff_not_saved();
    String tariffclass_not_specified();
    String acctunit_del_profile();
    String service_acctunit_exists();
    String launch_customer();
    String service_not_saved();
    String serviceSpecific();
    String service_tariff_not_selected();
    String support();
    String code();
    
    /**
     * topic and receiver label the first two rows of MessageDlg.
     */
    String topic();
    String receiver();
    String createDate();
    String records_total();
    /**
     * message_new titles MessageDlg when composing, and message_title when opening an existing
     * message.
     */
    String message_new();
    String message_read();
    String message_closed();
    /**
     * Caption of the in-process checkbox in MessageDlg, which that dialog pairs with status 4.
     */
    String message_process();
    String all();
    String not_selected();
    /**
     * Label above the reply text area in MessageDlg, hidden together with it when a message cannot
     * be answered.
     */
    String message_text();
    String closeMessage();
    String delete_messages();
    String message_title();
    /**
     * Heading over the history panel, shown only for an existing message.
     */
    String message_history();
    /**
     * Shown through Window.alert when the topic of a new message is blank.
     */
    String topic_not_specified();
    /**
     * Inserted into the history HTML without escaping, so any markup in the translated text is
     * rendered. The sender name follows with no separator added by the code.
     */
    String message_from();
    /**
     * Caption of the send-all checkbox, present only for a new message.
     */
    String send_all();
    String password2();
    String passwords_not_match();
    /**
     * Written unescaped into the history, before two non-breaking spaces and the attachment link.
     */
    String message_attach(); //attached file in message
    String attach_load();
    String deleteMessage();
    String close_messages();
    String closeMessagesTitle();
    String deleteMessagesTitle();
    String admins();
    String acctunit_identifier();
    String params();
    
    String customer_numberExists();
    String expireService();
    String resumeService();
    
    String snmpdevice_title();
    String snmpName();
    String snmpIpAddr();
    String snmpDeviceType();
    String snmpPortsStatus();
    String snmpIndividualPortSetup();
    String snmpCommunity();
    String snmpDescription();
    String snmpPopulate();
    String snmpIfName();
    String snmpIfDesciption();
    String snmpIfStatus();
    String snmpAU();
    String snmpBindTo();
    String snmpDevicePortSettings();
    String snmpVersion();
    
    String subnet_title();
    String subnet_type();
    String subnet_address();
    String subnet_property();
    String subnet_range();
    
    String service_access_username();
    String service_access_password();
    String customer_number_not_defined();
    String customer_emailExists();
    String customer_additional_email();
    
    String as_title();
    String as_type();
    String as_subtype();
    String as_secret();
    String acct_disabled();
    String as_wrong_secret();
    String as_wrong_ip();
    
    String dhcp_pool_title(); 
    String dhcp_range_begin(); 
    String dhcp_range_end(); 
    String dhcp_excluded(); 
    String dhcp_policy();
    String dhcp_radius();
    String dhcp_relays();
    String dhcp_range();
    String dhcp_pool_usage();
    String dhcp_allocations();
    String dhcp_addr_property();
    String dhcp_ip_gateway();
    String dhcp_ip_mask();
    String dhcp_ip_dns1();
    String dhcp_ip_dns2(); 
    String dhcp_ip_dns3();
    String dhcp_ip_domain();
    String dhcp_ip_wins1();
    String dhcp_ip_wins2();
    
    String dhcp_lease_title();
    String dhcp_lease_clearall();
    String dhcp_confirm_clear_leases();
    String dhcp_lease_ip_address();
    String dhcp_lease_mac_address();
    String dhcp_lease_acctunit();
    String dhcp_lease_time();
    String dhcp_lease_clear();
    String dhcp_leased();
    String dhcp_total();
    
    String file_title();
    String file_path();
    String file_viewonly();
    String file_script();
    String file_edit();
    String file_edit_title();
    String file_run();
    String save();
    String file_run_successfully();
    String service_started();
    String service_last_used();
    String service_parameters();
}
