/*
 * Edit form for one payment method: an enable checkbox, an id box, an IP range text area, and
 * minimum and maximum amount boxes. The panel keeps one PaySystem. setData replaces it and copies
 * its values into the widgets. getData writes the widget values back into that same object and
 * returns it, so edits land in whichever instance was last passed to setData. If setData was never
 * called, they land in the fresh instance built from the method in the constructor.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;

public class PaySystemPanel extends VerticalPanel implements StyleConst {
	private CheckBox enableBox;
	private TextBox idTextBox;
	private TextArea ipTextArea;
	private TextBox minTextBox;
	private TextBox maxTextBox;
	private PaySystem paySystem;
	
	public PaySystemPanel(PaymentMethod method) {
		super();
		setWidth("600px");
		
		// Gives getData an object to fill even when setData is never called.
		paySystem = new PaySystem(method);
		FlexTable table = new FlexTable();
		table.setWidth("100%");
		table.getColumnFormatter().setWidth(0, "200px");

		table.getFlexCellFormatter().setColSpan(0, 0, 2);
		// The label is the fixed payment_enable text, a space, and the constant looked up by the
		// method's name.
		enableBox = new CheckBox(Resources.MSG.payment_enable() + " " + Resources.CONST.getString(method.getName()));
		enableBox.setStyleName("plainText");
		table.setWidget(0, 0, enableBox);

		table.setWidget(1, 0, BaseView.createLabel(Resources.MSG.payment_ourId()));
		idTextBox = BaseView.createTextBox();
		table.setWidget(1, 1, idTextBox);

		table.setWidget(2, 0, BaseView.createLabel(Resources.MSG.payment_ip()));
		ipTextArea = new TextArea();
		ipTextArea.setWidth("100%");
		ipTextArea.setHeight("40px");
		ipTextArea.setStyleName("plainText");
		table.setWidget(2, 1, ipTextArea);

		table.setWidget(3, 0, BaseView.createLabel(Resources.MSG.payment_min()));
		minTextBox = BaseView.createTextBox();
		table.setWidget(3, 1, minTextBox);

		table.setWidget(4, 0, BaseView.createLabel(Resources.MSG.payment_max()));
		maxTextBox = BaseView.createTextBox();
		table.setWidget(4, 1, maxTextBox);
		add(table);
	}

	public void setData(PaySystem paySystem) {
		this.paySystem = paySystem;
		// reset fields to defaults before filling in the values
		enableBox.setValue(false);
		idTextBox.setValue("");
		ipTextArea.setValue("");
		minTextBox.setValue("10");
		maxTextBox.setValue("5000");
		
		enableBox.setValue(paySystem.isEnabled());
		// Whether the box can be clicked follows isDisabled, separately from its checked state,
		// which follows isEnabled.
		enableBox.setEnabled(!paySystem.isDisabled());
		idTextBox.setValue(paySystem.getId());
		ipTextArea.setValue(paySystem.getIpRange());
		minTextBox.setValue(paySystem.getMinValue() + "");
		maxTextBox.setValue(paySystem.getMaxValue() + "");
	}

	
	public PaySystem getData() {
		// Enabled, id and IP range are copied as they stand, overwriting whatever setData loaded,
		// including an empty id box.
		paySystem.setEnabled(enableBox.getValue());
		paySystem.setId(idTextBox.getValue());
		paySystem.setIpRange(ipTextArea.getValue());
		
		// invalid numbers leave the previous limits unchanged
		try {
			// Double.parseDouble throws on text such as "abc" or an empty box, and the empty catch
			// then keeps the old limit. The two limits are parsed independently, so a valid
			// maximum is still stored when the minimum fails.
			paySystem.setMinValue(Double.parseDouble(minTextBox.getValue()));
		} catch (Exception e) {}
		try {
			paySystem.setMaxValue(Double.parseDouble(maxTextBox.getValue()));
		} catch (Exception e) {}
		
		return paySystem;
	}

}
