/*
 * Edits one calendar day. The date and the original day type are only shown, and just the
 * overriding type and the description can change. apply saves the day to the server itself once
 * the base checks pass.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.DayType;
import com.pelvora.pelvora4.types.obj4_holiday;

public class ee_holiday extends ee<obj4_holiday> {

	public ee_holiday() {
		super(M.holiday_title(), M.holiday_date(), M.holiday_dayType(), M.holiday_newType(), M.description());
	}

	protected obj4_holiday create() {
		return new obj4_holiday();
	}

	protected String[] cells(obj4_holiday o) {
		return new String[] { day(o), "" + o.getOriginal(), "" + o.getOverrided(), o.getDescription() };
	}

	private static String day(obj4_holiday o) {
		// A day without a date shows as empty; otherwise it gets the day, full month name, year
		// and weekday name.
		return o.getDate() == null ? "" : DateTimeFormat.getFormat("dd MMMM, yyyy EEEE").format(o.getDate());
	}

	protected void build() {
		// The texts are indexed by DayType ordinal, so these four must stay in DayType's
		// declaration order.
		String[] texts = { M.workingday(), M.weekend(), M.holiday(), M.holiday_disabled() };
		show(M.holiday_date(), day(u));
		show(M.holiday_dayType(), texts[u.getOriginal().ordinal()]);
		final ListBox type = list(M.holiday_newType(), u.getOverrided().name(), names(DayType.values()), texts);
		final TextBox desc = text(M.description(), u.getDescription());
		read(() -> {
			// The list values are DayType names, so valueOf turns the selection straight back into
			// the enum.
			u.setOverrided(DayType.valueOf(sel(type)));
			u.setDescription(desc.getText());
		});
	}

	/** CalendarPanel binds no table, so the day is saved here. */
	public boolean apply() {
		// When the base apply fails, nothing is sent and false is returned.
		if (!super.apply())
			return false;
		wa().N4UpdateElement(u, getUpdateHandler());
		return true;
	}
}
