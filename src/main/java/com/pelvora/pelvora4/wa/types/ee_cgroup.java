/*
 * Edits a contract group's name and shows its members as read-only text; only the name goes back
 * through the read lambda.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_unidata;

public class ee_cgroup extends ee<obj4_cgroup> {

	public ee_cgroup() {
		super(M.cgroup_title(), M.name(), M.members());
	}

	protected obj4_cgroup create() {
		return new obj4_cgroup();
	}

	protected String[] cells(obj4_cgroup o) {
		// A null member list counts as zero members.
		return new String[] { o.getName(), "" + (o.members == null ? 0 : o.members.size()) };
	}

	protected void build() {
		final TextBox name = text(M.name(), u.getName());
		String m = "";
		// Member names are joined with ", ", so members A and B show as "A, B"; with no members
		// the row stays empty.
		if (u.members != null)
			for (obj4_unidata x : u.members)
				m += (m.length() == 0 ? "" : ", ") + x.getMod_name();
		show(M.members(), m);
		read(() -> u.setName(name.getText().trim()));
	}
}
