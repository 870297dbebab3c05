/*
 * Edits a discovery rule: a subnet and data source, plus flags choosing whether accounting units,
 * contracts, accounts and services are created. It also holds the naming, type, group, currency,
 * starting balance and tariff each of those uses. The read lambda copies the form into u, and
 * check then enforces the dependencies between the flags.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_discovery;

public class ee_discovery extends ee<obj4_discovery> {

	public ee_discovery() {
		super(M.discovery_title(), M.enabled(), M.subnet(), M.data_source(), M.AU(), M.Con(), M.AC(), M.service());
	}

	protected obj4_discovery create() {
		obj4_discovery d = new obj4_discovery();
		// New rules default to personal contracts and to the naming pattern given here.
		d.setContract_naming("%1.%2.%3.%4");
		d.setContract_type(ContractType.PERSONAL.getName());
		return d;
	}

	protected String[] cells(obj4_discovery o) {
		return new String[] { "" + o.getEnabled(), o.getHr_subnet(), o.getHr_datasource(), "" + o.getCreate_acctunit(),
				"" + o.getCreate_contract(), "" + o.getCreate_account(), "" + o.getCreate_service() };
	}

	protected void build() {
		final CheckBox en = check(M.enabled(), u.getEnabled());
		final LookupPanel ds = lookup(M.data_source(), "datasource", u.getDatasource(), u.getHr_datasource());
		final LookupPanel sn = lookup(M.subnet(), "subnet", u.getSubnet_id(), u.getHr_subnet());
		final CheckBox cau = check(M.create_acc(), u.getCreate_acctunit());
		final CheckBox cco = check(M.create_contract(), u.getCreate_contract());
		final TextBox naming = text(M.contract_name(), u.getContract_naming());
		final ListBox ctype = list(M.contract_type(), u.getContract_type(), names(ContractType.values()));
		final LookupPanel cg = lookup(M.contract_group(), "cgroup", u.getContract_cgroup(), u.getHr_contract_cgroup());
		final CheckBox cac = check(M.create_account(), u.getCreate_account());
		final LookupPanel cur = lookup(M.account_currency(), "currency", u.getAccount_currency(), u.getHr_account_currency());
		final TextBox bal = text(M.initial_balance(), "" + u.getAccount_balance());
		final CheckBox cse = check(M.create_service(), u.getCreate_service());
		final LookupPanel ta = lookup(M.tariff_plan(), "tariff", u.getService_tariff(), u.getHr_service_tariff());
		read(() -> {
			u.setEnabled(en.getValue());
			// The data source takes the lookup's selected id directly, while the other lookups
			// here go through id.
			u.setDatasource(ds.getSelectedObjectId());
			u.setSubnet_id(id(sn, u.getSubnet_id()));
			u.setCreate_acctunit(cau.getValue());
			u.setCreate_contract(cco.getValue());
			u.setContract_naming(naming.getText().trim());
			u.setContract_type(sel(ctype));
			u.setContract_cgroup(id(cg, u.getContract_cgroup()));
			u.setCreate_account(cac.getValue());
			u.setAccount_currency(id(cur, u.getAccount_currency()));
			// Text that does not parse as a number is stored as a balance of 0.
			u.setAccount_balance(WAUtils.safeParseDouble(bal.getText().trim(), 0));
			u.setCreate_service(cse.getValue());
			u.setService_tariff(id(ta, u.getService_tariff()));
		});
	}

	protected String check() {
		// The first failing rule wins, in this order: a subnet is required; an account needs a
		// contract; an account needs a currency; a service needs an account, an accounting unit
		// and a tariff. For example, ticking account and service without contract returns only the
		// account-contract message.
		if (u.getSubnet_id() == 0)
			return M.subnet_declaration_alert();
		if (u.getCreate_account() && !u.getCreate_contract())
			return M.create_account_alert();
		if (u.getCreate_account() && u.getAccount_currency() == 0)
			return M.create_account_alert2();
		if (u.getCreate_service() && (!u.getCreate_account() || !u.getCreate_acctunit() || u.getService_tariff() == 0))
			return M.create_service_alert();
		return null;
	}
}
