/*
 * Two-step wizard that credits a payment to one account. The first page shows the account's id,
 * currency, balance and contract, and collects an amount, an optional uploaded reference document
 * and a reference text. runStep(2) validates these inputs, stores the parsed amount and fills the
 * summary page. finishStep sends the account, amount and reference data to the server; when the
 * server answers, it copies the new balance into the account object the caller passed in and
 * closes the wizard.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.types.Uploader;

import java.util.HashMap;
import java.util.Map;

public class ChargeWizard extends AbstractWizard {

	private Webadmin wa;

	/**
	 * Supplied by the caller and updated in place with the new balance after a successful charge.
	 */
	private obj4_account account;
	private obj4_contract contract;

	// page 1
	private VerticalPanel paymentPanel;
	private Label lb_id;
	private Label lb_currency;
	private Label lb_balance;
	private Label lb_contract;
	private TextBox tb_amount;
	private Uploader uploader;
	private TextBox tb_reference;

	// page 2
	private VerticalPanel finishPanel;
	private Label rg_lb_account;
	private Label rg_lb_amount;
	private Label rg_lb_refdoc;
	private Label rg_lb_trid;
	private Label rg_lb_refid;

	/**
	 * Set by runStep(2) and read by finishStep, so finishStep sends the value from the last
	 * validation.
	 */
	private double amount;

	public ChargeWizard(final ClickHandler backHandler, final Webadmin wa,
			final obj4_account account, final obj4_contract contract) {
		super(backHandler);
		this.wa = wa;
		this.account = account;
		this.contract = contract;
		init();
	}

	@Override
	protected int getSteps() {
		return 2;
	}

	@Override
	protected void initSteps() {
		// getPaymentPanel has to run first, because it creates the labels filled in below.
		addPanel(1, getPaymentPanel());
		lb_id.setText("" + account.getId());
		lb_currency.setText(account.getHr_currency());
		lb_balance.setText("" + account.getBalance());
		lb_contract.setText(contract.getName());
		addPanel(2, getFinishPanel());
	}

	/**
	 * Built once and cached, so later calls return the same panel and the same input fields.
	 */
	protected Panel getPaymentPanel() {
		if (paymentPanel == null) {
			paymentPanel = new VerticalPanel();
			paymentPanel.setSpacing(5);
			paymentPanel.add(new Label(Resources.MSG.selectedAccount() + ":"));
			Grid acg = new Grid(2, 4);
			acg.setBorderWidth(1);
			acg.setCellPadding(3);
			acg.setCellSpacing(0);
			acg.setWidth("100%");
			acg.getColumnFormatter().setWidth(0, "50px");
			acg.getRowFormatter().addStyleName(0, "elementTable_H");
			acg.addStyleName("elementTable_A");
			acg.setWidget(0, 0, createBoldLabel("ID"));
			lb_id = createLabel(" ");
			acg.setWidget(1, 0, lb_id);
			acg.setWidget(0, 1, createBoldLabel(Resources.MSG.currency()));
			lb_currency = createLabel(" ");
			acg.setWidget(1, 1, lb_currency);
			acg.setWidget(0, 2, createBoldLabel(Resources.MSG.balance()));
			lb_balance = createLabel(" ");
			acg.setWidget(1, 2, lb_balance);
			acg.setWidget(0, 3, createBoldLabel(Resources.MSG.contract()));
			lb_contract = createLabel(" ");
			acg.setWidget(1, 3, lb_contract);
			paymentPanel.add(acg);

			HorizontalPanel hp = createHorizontalPanel();
			hp.add(createLabel(Resources.MSG.amountToAdd() + ":"));
			tb_amount = createTextBox();
			tb_amount.setVisibleLength(15);
			hp.add(tb_amount);
			paymentPanel.add(hp);
			// Upload form for the reference document. Its status, file name and transaction id
			// feed both the validation and the request.
			uploader = new Uploader();
			paymentPanel.add(uploader.getForm());
			hp = createHorizontalPanel();
			hp.add(createLabel(Resources.MSG.referenceOtherTag()));
			tb_reference = createTextBox();
			tb_reference.setVisibleLength(15);
			hp.add(tb_reference);
			paymentPanel.add(hp);
		}
		return paymentPanel;
	}

	protected Panel getFinishPanel() {
		if (finishPanel == null) {
			finishPanel = new VerticalPanel();
			finishPanel.setSpacing(5);
			// Five rows, one per summary item. The value cells start as a space and are filled by
			// runStep(2).
			Grid rg = new Grid(5, 2);
			rg.setBorderWidth(1);
			rg.setCellPadding(3);
			rg.setCellSpacing(0);
			rg.setWidth("100%");
			rg.getColumnFormatter().addStyleName(0, "elementTable_H");
			rg.addStyleName("elementTable_A");
			rg.setWidget(0, 0, createBoldLabel(Resources.MSG.selectedAccount()));
			rg_lb_account = createLabel(" ");
			rg.setWidget(0, 1, rg_lb_account);
			rg.setWidget(1, 0, createBoldLabel(Resources.MSG.amountToAdd()));
			rg_lb_amount = createLabel(" ");
			rg.setWidget(1, 1, rg_lb_amount);
			rg.setWidget(2, 0, createBoldLabel(Resources.MSG.referenceDocument()));
			rg_lb_refdoc = createLabel(" ");
			rg.setWidget(2, 1, rg_lb_refdoc);
			rg.setWidget(3, 0, createBoldLabel(Resources.MSG.transactionID()));
			rg_lb_trid = createLabel(" ");
			rg.setWidget(3, 1, rg_lb_trid);
			rg.setWidget(4, 0, createBoldLabel(Resources.MSG.referenceID()));
			rg_lb_refid = createLabel(" ");
			rg.setWidget(4, 1, rg_lb_refid);
			finishPanel.add(rg);
			finishPanel.add(createHTML(Resources.MSG.completeTransactionComment()));
		}
		return finishPanel;
	}

	@Override
	protected String getTitle(final int current_step, final int steps) {
		return Resources.MSG.accountWizardStep(current_step, steps);
	}

	@Override
	protected boolean runStep(final int step) {
		if (step == 2) {
			amount = 0;
			try {
				// A parse failure leaves amount at 0, so "abc" is rejected like "-5", while "12.5"
				// passes.
				amount = Double.parseDouble(tb_amount.getText());
			} catch (Exception ex) {
			}

			if (amount <= 0) {
				Window.alert(Resources.MSG.needPositiveAmount());
				return false;
			}
			// Either a reference text or a completed upload is required; one of them is enough.
			if (tb_reference.getText().equals("") && !uploader.getStatus() ) {
				Window.alert(Resources.MSG.needReferenceID());
				return false;
			}
			// The currency label is the text before the first space of the currency description;
			// for example, "EUR Euro" gives "EUR".
			String curr_label = account.getHr_currency().substring(0,
					account.getHr_currency().indexOf(' '));
			rg_lb_account.setText("ID=" + account.getId() + Resources.MSG.now_()
					+ account.getBalance() + " " + curr_label + ")");
			rg_lb_amount.setText("" + amount);
			rg_lb_refdoc.setText(uploader.getFileName());
			rg_lb_trid.setText(uploader.getTransactionID() + " ");
			String refid = tb_reference.getText();
			rg_lb_refid.setText(refid + " ");
			return true;
		}
		return false;
	}

	@Override
	protected void finishStep() {
		if ( wa.isDemoVersion() ) {
			Window.alert(Resources.MSG.changingNotSupported());
			return;
		}
		// Every value is sent as a string: the account id, the amount, the cleaned file name, the
		// upload transaction id and the trimmed reference text.
		final Map<String, String> prop = new HashMap<String, String>();
		prop.put("account", "" + account.getId());
		prop.put("amount", "" + amount);
		// The file name is trimmed and its apostrophes become underscores; for example, "bank's
		// note.pdf" is sent as "bank_s note.pdf".
		prop.put("ref_doc", uploader.getFileName().trim().replaceAll("'", "_"));
		prop.put("tr_id", "" + uploader.getTransactionID());
		String refid = tb_reference.getText();
		prop.put("ref_id", refid.trim());
		wa.n4Svc.changeBalance(account, amount, prop,
				new AsyncCallback<obj4_account>() {
					public void onFailure(final Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(final obj4_account result) {
						// Copies the server's balance into the shared account object, so other
						// views holding it see the new value.
						account.setBalance(result.getBalance());
						Window.alert(Resources.MSG
								.transactionComplete(Resources.MSG.wizard_charge_complete()));
						closeWizard();
					}
				});
	}

	@Override
	protected String getHelpId() {
		return "chargeWizard";
	}

}
