/*
 * Editor for tariffs, built on ee. The constructor's four labels after the title match, in order,
 * the four values cells returns for each tariff. create gives a new tariff its defaults. build
 * makes one form control per field, and its read callback copies the controls back into u. check
 * refuses a tariff without an engine class. spec_prop opens the tariff-specific parameters, but
 * only for a tariff that has been stored.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public class ee_tariff extends ee<obj4_tariff> {

	public ee_tariff() {
		super(M.tariff_title(), M.name(), M.engineName(), M.status(), M.serviceType());
	}

	/**
	 * A new tariff starts ACTIVE, with period type "ALL", service type "IP" and an empty parameter
	 * Vector, so parameters can be added to data without a null check.
	 */
	protected obj4_tariff create() {
		obj4_tariff t = new obj4_tariff();
		t.setStatus(StatusType.ACTIVE.getName());
		t.setPeriodtype("ALL");
		t.setServicetype("IP");
		t.data = new Vector<obj4_unidata>();
		return t;
	}

	protected String[] cells(obj4_tariff o) {
		return new String[] { o.getName(), o.getClassname(), o.getStatus(), o.getServicetype() };
	}

	public String getMorePropertiesLabel() {
		return M.tariffSpecific();
	}

	protected void build() {
		// The description is the only text field not trimmed when read back; name, period type and
		// service type are trimmed.
		final TextBox name = text(M.name(), u.getName());
		final TextBox desc = text(M.description(), u.getDescription());
		// Unlike the replacement and profile lookups, the engine lookup passes 0 as its id and
		// carries the class name itself, which read takes back from getSelectedValue.
		final LookupPanel engine = lookup(M.engineName(), "tariff_engine", 0, u.getClassname());
		final ListBox status = list(M.status(), u.getStatus(), names(StatusType.values()));
		final TextBox period = text(M.periodType(), u.getPeriodtype());
		final TextBox stype = text(M.serviceType(), u.getServicetype());
		final LookupPanel repl = lookup(M.replacement(), "tariff", u.getReplacement_id(), u.getHr_replacement());
		final LookupPanel pro = lookup(M.unitprofile_title(), "unitprofile", u.getProfile_id(), u.getHr_profile());
		// A locked tariff only gets an extra notice line; every field stays editable.
		if (u.getLocked())
			show(M.tariffUsed(), "");
		// Nothing reaches u until this callback runs, so the controls' values are copied in one
		// step, in the order listed.
		read(() -> {
			u.setName(name.getText().trim());
			u.setDescription(desc.getText());
			u.setClassname(engine.getSelectedValue().trim());
			u.setStatus(sel(status));
			u.setPeriodtype(period.getText().trim());
			u.setServicetype(stype.getText().trim());
			u.setReplacement_id(id(repl, u.getReplacement_id()));
			u.setProfile_id(id(pro, u.getProfile_id()));
		});
	}

	protected String check() {
		// Only an empty engine class name is refused, with its message; null means the tariff
		// passes the check.
		return u.getClassname().length() == 0 ? M.tariffclass_not_specified() : null;
	}

	public void spec_prop() {
		// An id of -1 marks a tariff that has never been stored, and the parameters editor is not
		// opened for it.
		if (u.getId() == -1)
			Window.alert(M.tariff_not_saved());
		else
			new SpecificTariffParametersEditor(u).center();
	}
}
