/*
 * Edits a contract. build records the shown contract in current_contract and lays out name,
 * number, type, status, parent group, email and web login. It also attaches a server-side
 * uniqueness check to the number, the email and the login. The read lambda copies the fields into
 * u, and check then demands a number when external ids are in use.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_contract;

public class ee_contract extends ee<obj4_contract> {

	/** The contract the extra button opens in CustomerPanel. */
	public obj4_contract current_contract;

	public ee_contract() {
		super(M.contract_title(), M.name(), M.contract_type(), M.status(), M.parent());
	}

	protected obj4_contract create() {
		obj4_contract c = new obj4_contract();
		c.setContracttype(ContractType.PERSONAL.getName());
		c.setStatus(StatusType.ACTIVE.getName());
		return c;
	}

	protected String[] cells(obj4_contract o) {
		return new String[] { o.getName(), o.getContracttype(), o.getStatus(), o.getHr_parent() };
	}

	public String getMorePropertiesLabel() {
		return M.launch_customer();
	}

	protected void build() {
		// Set on every build, so current_contract follows the contract last built into the form.
		current_contract = u;
		final TextBox name = text(M.name(), u.getName());
		final TextBox nb = text(M.number(), u.getExt_id());
		// Each uniqueness check sends the typed value together with this contract's own id.
		unique(nb, M.customer_numberExists(), (v, cb) -> wa().n4Svc.checkContractNumber(v, u.getId(), cb));
		final ListBox type = list(M.contract_type(), u.getContracttype(), names(ContractType.values()));
		final ListBox status = list(M.status(), u.getStatus(), names(StatusType.values()));
		final LookupPanel parent = lookup(M.parent(), "cgroup", u.getParent(), u.getHr_parent());
		final TextBox email = text(M.email(), u.getEmail());
		unique(email, M.customer_emailExists(), (v, cb) -> wa().n4Svc.checkEmail(v, u.getId(), cb));
		final TextBox login = text(M.web_username(), u.getWeb_username());
		unique(login, M.customer_nameExists(), (v, cb) -> wa().n4Svc.checkUserName(v, u.getId(), cb));
		final TextBox pw = pass(M.web_password(), u.getWeb_password());
		read(() -> {
			u.setName(name.getText().trim());
			u.setExt_id(nb.getText().trim());
			u.setContracttype(sel(type));
			u.setStatus(sel(status));
			u.setParent(id(parent, u.getParent()));
			u.setEmail(email.getText().trim());
			u.setWeb_username(login.getText().trim());
			// The password is not trimmed, so leading or trailing spaces stay part of it.
			u.setWeb_password(pw.getText());
		});
	}

	protected String check() {
		// A null number and an empty number both fail, but only when wa().isExtIds() is true;
		// otherwise any number, even none, passes.
		if (wa().isExtIds() && (u.getExt_id() == null || u.getExt_id().length() == 0))
			return M.customer_number_not_defined();
		return null;
	}
}
