/*
 * Editor for unit profiles, built on ee. It shows name, monitoring flag and datasource list in the
 * table, and edits these plus the datasource tag and the three policy fields. The datasource value
 * is shown as "{any}" or "{none}" for its two special stored values, and read converts it back. A
 * profile that is already stored also gets two buttons, which apply it to all units through an RPC
 * call once the user confirms.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

public class ee_unitprofile extends ee<obj4_unitprofile> {

	public ee_unitprofile() {
		super(M.unitprofile_title(), M.uprofile_name(), M.uprofile_monitor(), M.uprofile_ds_id());
	}

	protected obj4_unitprofile create() {
		return new obj4_unitprofile();
	}

	protected String[] cells(obj4_unitprofile o) {
		return new String[] { o.getName(), "" + o.getMonitored(), ds(o.getDs_id()) };
	}

	/** The stored datasource list as SelectDatasourceDialog shows it: "" is any, "-1" none. */
	private static String ds(String v) {
		// Maps null or "" to "{any}", "-1" to "{none}" and passes any other list unchanged; for
		// example, "3,5" stays "3,5".
		return v == null || v.length() == 0 ? "{any}" : v.equals("-1") ? "{none}" : v;
	}

	protected void build() {
		final TextBox name = text(M.uprofile_name(), u.getName());
		final CheckBox mon = check(M.uprofile_monitor(), u.getMonitored());
		final CheckBox url = check(M.uprofile_monitor_url(), u.getMonitored_url());
		show(M.uprofile_ds(), "");
		// The multi-select lookup receives the display form from ds, so read must undo that
		// mapping.
		final LookupPanel ds = lookup(M.uprofile_ds_id(), "datasource-multi", 0, ds(u.getDs_id()));
		final TextBox tag = text(M.uprofile_ds_tag(), u.getDs_tag());
		show(M.uprofile_policies(), "");
		final TextBox permit = text(M.uprofile_policies_permit(), u.getPolicy_permit());
		final TextBox block = text(M.uprofile_policies_block(), u.getPolicy_block());
		final TextBox restrict = text(M.uprofile_policies_restrict(), u.getPolicy_restrict());
		// The "apply to all" buttons are offered only for a stored profile, because toAll sends
		// the profile's id to the server.
		if (u.getId() != -1) {
			show(M.uprofile_to_all(), "");
			button("", M.uprofile_to_all_add(), () -> toAll("add"));
			button("", M.uprofile_to_all_remove(), () -> toAll("remove"));
		}
		read(() -> {
			String d = ds.getSelectedValue();
			u.setName(name.getText().trim());
			u.setMonitored(mon.getValue());
			u.setMonitored_url(url.getValue());
			// Reverses ds by prefix: "{any}" is stored as "", "{none}" as "-1", and a real list
			// such as "3,5" as it is.
			u.setDs_id(d.startsWith("{a") ? "" : d.startsWith("{n") ? "-1" : d);
			u.setDs_tag(tag.getText().trim());
			u.setPolicy_permit(permit.getText().trim());
			u.setPolicy_block(block.getText().trim());
			u.setPolicy_restrict(restrict.getText().trim());
		});
	}

	private void toAll(String action) {
		// The call is made only when the user confirms. The server's answer string is shown as an
		// alert, and a failure goes to WebadminExceptionHandler.
		if (Window.confirm(M.uprofile_to_all_confirm()))
			wa().n4Svc.applyUnitProfile(u.getId(), action, new AsyncCallback<String>() {
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}

				public void onSuccess(String result) {
					Window.alert(result);
				}
			});
	}
}
