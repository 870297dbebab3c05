/*
 * Edits a system user: a login with a uniqueness check, an active flag, a password typed twice,
 * name, email, role and interface language. The read lambda stores both password entries in pw1
 * and pw2, and check compares them. check must therefore run after the read lambda.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_sysuser;

public class ee_sysuser extends ee<obj4_sysuser> {

	/** Interface languages, by locale code. */
	public enum Languages {
		en("English"), ru("Русский");
		private String text;
		Languages(String text) { this.text = text; }
		public String getName() { return text; }
	}

	/**
	 * These hold the two password entries between the read lambda and check; both are null until
	 * the read lambda has run.
	 */
	private String pw1, pw2;

	public ee_sysuser() {
		super(M.sysuser_title(), M.login(), M.realName(), M.roles(), M.active());
	}

	protected obj4_sysuser create() {
		obj4_sysuser s = new obj4_sysuser();
		s.setActive(true);
		return s;
	}

	protected String[] cells(obj4_sysuser o) {
		return new String[] { o.getLogin(), o.getReal_name(), o.getRole(), "" + o.getActive() };
	}

	protected void build() {
		// Language display texts are indexed by enum ordinal, so they line up with the names used
		// as list values.
		String[] texts = new String[Languages.values().length];
		for (Languages l : Languages.values())
			texts[l.ordinal()] = l.getName();
		final TextBox login = text(M.login(), u.getLogin());
		unique(login, M.customer_nameExists(), (v, cb) -> wa().n4Svc.checkSysUserName(v, u.getId(), cb));
		final CheckBox active = check(M.active(), u.getActive());
		// Both password boxes start empty, so the stored password is never put into the form.
		final TextBox p1 = pass(M.password(), "");
		final TextBox p2 = pass(M.password2(), "");
		final TextBox name = text(M.realName(), u.getReal_name());
		final TextBox email = text(M.email(), u.getEmail());
		final LookupPanel role = lookup(M.role(), "role", 0, u.getRole());
		final ListBox lang = list(M.language(), u.getLanguage(), names(Languages.values()), texts);
		// The last login time and its source are shown, or nothing when the time is 0.
		show(M.lastLogin(), u.getLast_login_time() == 0 ? "" : date(u.getLast_login_time()) + " " + M.from() + " " + u.getLast_login_from());
		read(() -> {
			pw1 = p1.getText();
			pw2 = p2.getText();
			u.setLogin(login.getText().trim());
			u.setActive(active.getValue());
			// The password changes only when the first entry is non-empty and matches the second;
			// leaving both empty keeps the current password.
			if (pw1.length() > 0 && pw1.equals(pw2))
				u.setPassword(pw1);
			u.setReal_name(name.getText().trim());
			u.setEmail(email.getText().trim());
			u.setRole(role.getSelectedValue());
			u.setLanguage(sel(lang));
		});
	}

	protected String check() {
		// Two empty entries are equal and pass; any mismatch, even an empty second entry, fails.
		return pw1.equals(pw2) ? null : M.passwords_not_match();
	}
}
