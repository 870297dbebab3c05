/*
 * Edits a currency's numeric ISO code, abbreviation and description.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_currency;

public class ee_currency extends ee<obj4_currency> {

	public ee_currency() {
		super(M.currency_title(), M.iso_code(), M.abbreviation(), M.description());
	}

	protected obj4_currency create() {
		return new obj4_currency();
	}

	protected String[] cells(obj4_currency o) {
		return new String[] { "" + o.getIso_code(), o.getAbbreviation(), o.getDescription() };
	}

	protected void build() {
		// The numeric code is shown as text and turned back into a number by num in the read
		// lambda.
		final TextBox iso = text(M.iso_code(), "" + u.getIso_code());
		final TextBox abbr = text(M.abbreviation(), u.getAbbreviation());
		final TextBox desc = text(M.description(), u.getDescription());
		read(() -> {
			u.setIso_code(num(iso));
			// The abbreviation and description are stored untrimmed, unlike most text fields in
			// these editors.
			u.setAbbreviation(abbr.getText());
			u.setDescription(desc.getText());
		});
	}
}
