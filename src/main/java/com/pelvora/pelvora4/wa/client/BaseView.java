/*
 * Base widget for admin views: it supplies factory methods for styled labels, text boxes, HTML
 * blocks, buttons and panels, a modal loading popup, and an asynchronous role check. Buttons built
 * by createButton send their clicks to this object's onClick, so a subclass overrides onClick to
 * react to them. checkRole asks the server through the shared Webadmin service and reports back
 * through the roleSuccess and roleFailure hooks, which do nothing unless a subclass overrides
 * them.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.wa.types.WebadminException;

public abstract class BaseView extends Composite implements InnerPanel,
		ClickHandler, StyleConst {

	/**
	 * Loading-image popup. It stays null until the first showWait call builds it, and is reused
	 * after that.
	 */
	private PopupPanel imagePopup;

	protected void createWaitWidget() {
		Image loading = new Image("/images/loading.gif");
		// false turns off auto-hide, so a click outside does not close the popup. Together with
		// modal mode, it stays up until hideWait runs.
		imagePopup = new PopupPanel(false);
		imagePopup.setModal(true);
		imagePopup.setAnimationEnabled(true);
		imagePopup.setWidget(loading);
	}

	protected void showWait() {
		if (imagePopup == null)
			createWaitWidget();
		// center() both positions the popup and shows it.
		imagePopup.center();
	}

	protected void hideWait() {
		// Does nothing if showWait has never run.
		if (imagePopup != null)
			imagePopup.hide();
	}

	/**
	 * Cuts s to at most sz characters: "abcdef" with sz 3 gives "abc", while "ab" or null comes
	 * back unchanged.
	 */
	public static String truncate(final String s, final int sz) {
		if (s != null) {
			if (s.length() > sz) {
				return s.substring(0, sz);
			}
		}
		return s;
	}

	@Override
	public void initControls(final Panel buttonPanel) {
	}

	public static TextBox createTextBox() {
		return createTextBox(null);
	}

	public static TextBox createTextBox(final String str) {
		final TextBox tb = new TextBox();
		tb.setStyleName("plainText");
		if (str != null)
			tb.setText(str);
		return tb;
	}

	public static TextBox createHTextBox(final String str) {
		final TextBox tb = new TextBox();
		tb.addStyleName("headText");
		if (str != null)
			tb.setText(str);
		return tb;
	}

	public static TextBox createPassBox(final String str) {
		final TextBox tb_wp = new PasswordTextBox();
		tb_wp.setStyleName("plainText");
		tb_wp.setText(str);
		return tb_wp;
	}

	/**
	 * Null or empty text is replaced by one space, so the label never starts empty.
	 * createBoldLabel and createHLabel do the same with other style names.
	 */
	public static Label createLabel(String str) {
		if ((str == null) || (str.length() == 0))
			str = " ";
		final Label lbl = new Label(str);
		lbl.addStyleName("plainText");
		return lbl;
	}

	public static Label createBoldLabel(String str) {
		if ((str == null) || (str.length() == 0))
			str = " ";
		final Label lbl = new Label(str);
		lbl.addStyleName("boldText");
		return lbl;
	}

	public static Label createHLabel(String str) {
		if ((str == null) || (str.length() == 0))
			str = " ";
		final Label lbl = new Label(str);
		lbl.addStyleName("headText");
		return lbl;
	}

	/**
	 * Uses &nbsp; rather than a space because this widget renders its text as HTML, and HTML
	 * collapses plain whitespace.
	 */
	public static HTML createHTML(String str) {
		if ((str == null) || (str.length() == 0))
			str = "&nbsp;";
		final HTML lbl = new HTML(str);
		lbl.addStyleName("plainText");
		return lbl;
	}

	protected Button createButton(final String title) {
		return createButton(title, null);
	}

	/**
	 * Registers this view as the click handler, so every button built here reaches onClick. Title
	 * and tip are applied only when they are non-null.
	 */
	protected Button createButton(final String title, final String tip) {
		final Button btn = new Button();
		if (title != null)
			btn.setText(title);
		btn.setStyleName("navSmallButton");
		btn.addClickHandler(this);
		if (tip != null)
			btn.setTitle(tip);
		return btn;
	}

	public static HorizontalPanel createHorizontalPanel() {
		final HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(5);
		hp.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		return hp;
	}

	@Override
	public void onClick(final ClickEvent ev) {
	}

	/**
	 * Asks the server whether the current user holds the given roles. The answer arrives later
	 * through roleSuccess or roleFailure, so the outcome is not known when this method returns.
	 */
	public void checkRole(final RoleModel.Role... roles) {

		final AsyncCallback<Void> cb = new AsyncCallback<Void>() {

			public void onFailure(final Throwable caught) {
				// roleFailure runs before any error dialog. A WebadminException with cause
				// NO_PERMISSIONS shows no dialog.
				BaseView.this.roleFailure();
				if (caught instanceof WebadminException)
					if (((WebadminException) caught).getWebadminCause()
							!= WebadminException.Cause.NO_PERMISSIONS)
						new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(final Void result) {
				BaseView.this.roleSuccess();
			}
		};
		Webadmin.getInstance().n4Svc.hasRole(roles, cb);
	}

	protected void roleFailure() {
	}

	protected void roleSuccess() {
	}

	protected PushButton createHelpButton(String help_id) {
		HelpButton help = new HelpButton(help_id);
		return help;
	}

}
