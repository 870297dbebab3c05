/*
 * Declares the localized text keys used by client views; GWT generates the implementation at
 * compile time from a properties bundle named after the interface, and each method returns the
 * value whose key equals the method name. Extending ConstantsWithLookup also lets code fetch a
 * value by a runtime string, for example getString("js_version"), which fails for a name not
 * declared here.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

/**
 * Interface to represent the constants contained in the PelvoraConstants resource bundle.
 */
public interface PelvoraConstants extends ConstantsWithLookup {

    /**
     * A key with no value in the default properties file stops the GWT compile, so a method added
     * here needs a matching entry there, and renaming a method renames its key.
     */
    String ws_logged_users();

    String js_version();

    String js_billing_flows();

    String js_traffic_in();

    String js_traffic_out();

    String js_billing_active();

    String js_billing_loop();

    String js_billing_queue();

    String js_billing_exceptions();

    String js_billing_nas();

    String js_monitored();

    String js_num_contracts();

    String js_num_cgroups();

    String js_num_services();

    String js_num_accounts();

    String js_num_acctunits();

    String js_num_currencies();

    String js_num_tariffs();

    String js_system_name();

    String js_rpc_calls();

    String js_db_path();

    String js_db_size();

    String js_disk_free();

    String js_disk_total();

    String js_sql_url();

    String js_sql_name();

    String js_sql_version();

    String js_jdbc_name();

    String js_jdbc_version();

    String js_sql_size();

    String js_sql_queue();

    String js_ds_number();

    String js_ds_running();

    String js_aem_cpuload();

    String js_aem_memused();

    String js_aem_memfree();

    String js_auth_logged();

    String js_discovery_req();

    String js_discovery_items();

    String ws_server_info();

    String config_xml_saved();

    String config_xml_backed();

    String config_xml_restored();

    String config_db_backed();

    String report_html();

    String report_pdf();

    String report_ods();

    String report_odt();

    String newpayment();

    String confirmed();

    String rejected();

    String internal();

    String osmp();

    String yandexmoney();

    String qiwi();

    String paypal();

    String paysafecard();

    String fortumo();
}
