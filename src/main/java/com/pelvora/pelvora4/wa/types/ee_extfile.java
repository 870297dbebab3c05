/*
 * Edits an external file entry: its name, path, view-only flag and script, all copied back into u
 * by the read lambda.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_extfile;

public class ee_extfile extends ee<obj4_extfile> {

	public ee_extfile() {
		super(M.file_title(), M.name(), M.file_path(), M.file_viewonly(), M.file_script());
	}

	protected obj4_extfile create() {
		return new obj4_extfile();
	}

	protected String[] cells(obj4_extfile o) {
		return new String[] { o.getName(), o.getPath(), "" + o.getViewonly(), o.getScript() };
	}

	protected void build() {
		final TextBox name = text(M.name(), u.getName());
		final TextBox path = text(M.file_path(), u.getPath());
		final CheckBox view = check(M.file_viewonly(), u.getViewonly());
		final TextBox script = text(M.file_script(), u.getScript());
		// The edit dialog is opened by the file's id, so the button is offered only once the file
		// is saved; an id of -1 marks an unsaved file.
		if (u.getId() != -1)
			button("", M.file_edit(), () -> new ExtfileEditor(u.getId()).center());
		read(() -> {
			u.setName(name.getText().trim());
			u.setPath(path.getText().trim());
			u.setViewonly(view.getValue());
			u.setScript(script.getText().trim());
		});
	}
}
