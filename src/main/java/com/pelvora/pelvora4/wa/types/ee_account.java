/*
 * Edits an account record: the constructor supplies a title plus three labels that match, in
 * order, the three strings cells returns. build lays out the number, currency and balance, and the
 * read lambda copies the number and currency back into u.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_account;

public class ee_account extends ee<obj4_account> {

	public ee_account() {
		super(M.account_title(), M.number(), M.currency(), M.balance());
	}

	protected obj4_account create() {
		return new obj4_account();
	}

	protected String[] cells(obj4_account o) {
		return new String[] { o.getExt_id(), o.getHr_currency(), "" + o.getBalance() };
	}

	protected void build() {
		final TextBox nb = text(M.number(), u.getExt_id());
		unique(nb, M.customer_numberExists(), (v, cb) -> wa().n4Svc.checkAccountNumber(v, u.getId(), cb));
		final LookupPanel cur = lookup(M.currency(), "currency", u.getCurrency_id(), u.getHr_currency());
		// The balance is only shown; the read lambda never writes it back.
		show(M.balance(), "" + u.getBalance());
		read(() -> {
			u.setExt_id(nb.getText().trim());
			u.setCurrency_id(id(cur, u.getCurrency_id()));
		});
	}
}
