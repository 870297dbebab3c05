/*
 * Edits a service that binds a contract, tariff, account and accounting units. build also shows
 * the replacement, validity and user-block details read-only. It lets an admin set or clear an
 * admin block and clear a billing block. spec_prop fetches the service's tariff and opens the
 * editor that fits its engine.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

public class ee_service extends ee<obj4_service> {

	public ee_service() {
		super(M.service_title(), M.contract(), M.tariff(), M.acctunit(), M.status());
	}

	protected obj4_service create() {
		obj4_service s = new obj4_service();
		// A new service is valid from the moment it is created.
		s.setValid_from(System.currentTimeMillis());
		s.setValid_until(1);
		return s;
	}

	protected String[] cells(obj4_service o) {
		return new String[] { o.getHr_contract(), o.getHr_tariff(), o.getHr_acctunit(), WAUtils.getServiceBlockingState(o) };
	}

	public String getMorePropertiesLabel() {
		return M.serviceSpecific();
	}

	protected void build() {
		final LookupPanel co = lookup(M.contract(), "contract", u.getContract_id(), u.getHr_contract());
		final LookupPanel ta = lookup(M.tariff(), "tariff", u.getTariff_id(), u.getHr_tariff());
		final LookupPanel ac = lookup(M.account(), "account", u.getAccount_id(), u.getHr_account());
		// The account lookup and the unit picker are both bound to the contract the service had
		// when the form was built.
		ac.setBoundedContractId(u.getContract_id());
		final TextBox aus = text(M.acctunit(), u.getAcctunit_list());
		// The picker starts with no selection and only feeds ids into the text list above.
		final LookupPanel au = lookup(M.AU(), "acctunit", 0, u.getHr_acctunit());
		au.setBoundedContractId(u.getContract_id());
		// a picked unit is added to the list of unit ids
		au.setChangeListener(p -> {
			// For example, an empty list plus unit 7 gives "7", and adding 12 then gives "7,12";
			// picking 7 again changes nothing.
			if (!WAUtils.isInList(aus.getText(), p.getSelectedObjectId()))
				aus.setText(aus.getText().trim().length() == 0 ? "" + p.getSelectedObjectId() : aus.getText().trim() + "," + p.getSelectedObjectId());
		});
		// A value of 0 marks no replaced service and shows as empty.
		show(M.replacing(), u.getReplacing_id() == 0 ? "" : "" + u.getReplacing_id());
		show(M.valid_from(), WAUtils.longDateToText(u.getValid_from()));
		show(M.valid_until(), WAUtils.longDateToText(u.getValid_until()));
		show(M.isblocked(), u.getBlocked_by_user() == 0 ? "" : WAUtils.longDateToText(u.getBlocked_by_user()));
		final CheckBox admin = check(M.admin_blocked(), u.getBlocked_by_admin() != 0);
		final CheckBox flush = check(M.flushblock(), false);
		read(() -> {
			u.setContract_id(id(co, u.getContract_id()));
			u.setTariff_id(id(ta, u.getTariff_id()));
			u.setAccount_id(id(ac, u.getAccount_id()));
			u.setAcctunit_list(aus.getText().trim());
			// The admin block is written only when the box changed. Ticking stores the current
			// time, unticking stores 0, and an unchanged tick keeps the original block time.
			if (admin.getValue() != (u.getBlocked_by_admin() != 0))
				u.setBlocked_by_admin(admin.getValue() ? System.currentTimeMillis() : 0);
			// Clearing the billing block only goes one way; an unticked box leaves it as it was.
			if (flush.getValue())
				u.setBlocked_by_billing(0);
		});
	}

	protected String check() {
		return u.getTariff_id() == 0 ? M.service_tariff_not_selected() : null;
	}

	/** Opens the editor of the service's tariff engine: guest access, VPN, or the remaining-volume view. */
	public void spec_prop() {
		// An unsaved service has id -1, so only an alert is shown instead of an engine editor.
		if (u.getId() == -1) {
			Window.alert(M.service_not_saved());
			return;
		}
		wa().n4Svc.getElementCollection("id=" + u.getTariff_id(), 1, 1, "tariff", new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(dataset r) {
				// When no tariff matches, the class name is empty and the remaining-volume editor
				// opens. "Guest" is tested before "VPN", so a name containing both opens the guest
				// editor.
				String c = r.elements.isEmpty() ? "" : ((obj4_tariff) r.elements.get(0)).getClassname();
				if (c.contains("Guest"))
					new GuestServiceEditor(u).center();
				else if (c.contains("VPN"))
					new VpnServiceEditor(u).center();
				else
					new SsServiceEditor(u).center();
			}
		});
	}
}
