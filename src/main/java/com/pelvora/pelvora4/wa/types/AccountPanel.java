/*
 * Shows one account of a contract: a grid with its ID, an optional external number, the currency
 * and the balance, then three action buttons and a table of account operations. The constructor
 * builds the widgets, gives Operator and Accountant to checkRole, and starts loadOperations, whose
 * asynchronous result is rendered by fillEntryTable. The transfer and charge dialogs each get a
 * close handler that rereads the balance from the shared account object and reloads the
 * operations. The invoice dialog gets no such handler. The back button passes control to the
 * handler supplied by the caller.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.ChargeWizard;
import com.pelvora.pelvora4.wa.client.PelvoraTable;
import com.pelvora.pelvora4.wa.client.TransferWizard;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.List;

/**
 * Панель счёта: сведения о счёте, операции по нему и кнопки действий.
 */
public class AccountPanel extends BaseView {

	/** Вызывается по кнопке "Назад". */
	private ClickHandler				backHandler;
	
	/**
	 * Supplies the n4Svc service used for loading operations and the isExtIds flag that decides
	 * whether the number row exists.
	 */
	private Webadmin    				wa;
	
	/**
	 * The same account and contract objects are handed to every dialog, and the close handlers
	 * show whatever balance this account object holds when its dialog closes.
	 */
	private obj4_account				account;
	private obj4_contract				contract;
	private PelvoraTable 				entryTable;
	private Button						backButton;
	private Button 						chargeButton;
	private Button						accountButton;
	private Button						transferButton;
	private Label						balance;
	/**
	 * Formats the date column of each operation row as day.month.year.
	 */
	private DateTimeFormat				format = DateTimeFormat.getFormat("dd.MM.yyyy");
	
	/**
	 * Основной конструктор
	 *
	 * @param wa
	 * @param obj
	 * @param contract
	 * @param handler
	 */
	public AccountPanel(Webadmin wa, obj4_account obj, obj4_contract contract, ClickHandler handler) {
		this.wa = wa;
		this.account = obj;
		this.contract = contract;		
		this.backHandler = handler;
		
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setSpacing(5);
		
		HorizontalPanel hp = createHorizontalPanel();
		hp.add(createHLabel(Resources.MSG.contract() + ":"));
		hp.add(createHLabel(contract.getName()));
		vp.add(hp);
		
		vp.add(createHLabel(Resources.MSG.account()));
		
		// The row count must match the rows filled below: ID, currency and balance, plus the
		// number when isExtIds is true. For example, true gives 4 rows and false gives 3.
		Grid g = new Grid(wa.isExtIds() ? 4 : 3, 2);
		g.setBorderWidth(0);
		g.setCellPadding(3);
		g.setCellSpacing(0);
		g.setWidth("100%");
		g.getColumnFormatter().setWidth(0, "150px");
		g.addStyleName("elementTable_A");
		
		// r advances only on the value cell, so each label and its value land in the same row.
		int r = 0;
		g.setWidget(r, 0, createBoldLabel("ID"));
		g.setWidget(r++, 1, createLabel(obj.getId() + ""));
		if (wa.isExtIds()) {
			g.setWidget(r, 0, createBoldLabel(Resources.MSG.number()));
			g.setWidget(r++, 1, createLabel(obj.getExt_id()));
		}
		
		g.setWidget(r, 0, createBoldLabel(Resources.MSG.currency()));
		g.setWidget(r++, 1, createLabel(obj.getHr_currency()));
		
		g.setWidget(r, 0, createBoldLabel(Resources.MSG.balance()));
		// Kept in a field so the dialog close handlers can rewrite the balance text without
		// rebuilding the grid.
		balance = createLabel(obj.getBalance() + "");
		g.setWidget(r++, 1, balance);

		vp.add(g);
		
		hp = createHorizontalPanel();
		transferButton = createButton(Resources.MSG.account_transfer());
		hp.add(transferButton);
		accountButton = createButton(Resources.MSG.account_invoice());
		hp.add(accountButton);
		chargeButton = createButton(Resources.MSG.account_charge());
		hp.add(chargeButton);
		vp.add(hp);
		
		/** Таблица операций по счёту */
		vp.add(createHLabel(Resources.MSG.account_operations()));
		entryTable = new PelvoraTable();
		entryTable.setBorderWidth(1);
		entryTable.setCellPadding(3);
		entryTable.setCellSpacing(0);
		entryTable.setWidth("100%");
		// Row 0 is the header, and fillEntryTable never removes it.
		entryTable.getRowFormatter().addStyleName(0, "elementTable_H");

		entryTable.addStyleName("elementTable_A");
		
		entryTable.setWidget(0, 0, createBoldLabel(Resources.MSG.date()));
		entryTable.setWidget(0, 1, createBoldLabel(Resources.MSG.account_debit()));
		entryTable.setWidget(0, 2, createBoldLabel(Resources.MSG.account_kredit()));
		entryTable.setWidget(0, 3, createBoldLabel(Resources.MSG.account_descr()));
		entryTable.setWidget(0, 4, createBoldLabel(Resources.MSG.account_user()));
		
		ScrollPanel scroll = new ScrollPanel(entryTable);
		scroll.setWidth("600");
		scroll.setHeight("300");
		vp.add(scroll);
		
		backButton = createButton(Resources.MSG.back());
		vp.add(backButton);

		/**
		 * Кнопки действий доступны только ролям Operator и Accountant.
		 */
		checkRole(RoleModel.Role.Operator, RoleModel.Role.Accountant);
		
		// The request is asynchronous, so the panel appears with only the header row until the
		// result arrives.
		loadOperations();
		
		initWidget(vp);
	}

	/**
	 * Если нет нужной роли - блокируем кнопки.
	 */
	@Override
	protected void roleFailure() {
		transferButton.setEnabled(false);
		accountButton.setEnabled(false);
		chargeButton.setEnabled(false);
	}

	@Override
	public void onClick(ClickEvent event) {
		// Sources are compared by identity with the buttons held in fields, and any click that
		// matches none of them is passed to BaseView.
		if (event.getSource() == transferButton) {
			transfer();
		} else if (event.getSource() == accountButton) {
			invoice();
		} else if (event.getSource() == chargeButton) {
			charge();
		} else if (event.getSource() == backButton) {
			back();
		} else {
			super.onClick(event);
		}
	}

	/**
	 * Перевод средств.
	 */
	private void transfer() {
		final DialogBox dlg = new DialogBox();
		dlg.setText(Resources.MSG.account_transfer());
		TransferWizard panel = new TransferWizard(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dlg.hide();
			}}, wa, account, contract);
		dlg.add(panel);
		
		// DialogBox fires this on every close, including the wizard's own hide call, so the
		// balance and operations refresh however the dialog ends.
		dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				balance.setText(account.getBalance() + "");
				loadOperations();
			}
		});
		dlg.center();
	}

	/**
	 * Выставление счёта.
	 */
	private void invoice() {
		final DialogBox dlg = new DialogBox();
		dlg.setText(Resources.MSG.account_invoiceTitle());
		InvoicePanel panel = new InvoicePanel(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dlg.hide();
			}}, wa, account, contract);
		dlg.add(panel);
		
		// With no close handler here, the balance label and the operations table stay as they were
		// after an invoice.
		dlg.center();
	}

	/**
	 * Пополнение счета.
	 */
	private void charge() {
		final DialogBox dlg = new DialogBox();
		dlg.setText(Resources.MSG.account_chargeTitle());
		ChargeWizard panel = new ChargeWizard(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				dlg.hide();
			}}, wa, account, contract);
		dlg.add(panel);
		
		dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				balance.setText(account.getBalance() + "");
				loadOperations();
			}
		});
		
		dlg.center();
	}
	
	private void back() {
		// The handler receives null instead of a real event, so it must not read the event.
		backHandler.onClick(null);
	}
	
	private void loadOperations() {
		// On failure the error goes to WebadminExceptionHandler and the table keeps its previous
		// rows.
		wa.n4Svc.getAccountTransactions(account.getId(), null, null, new AsyncCallback<List<AccntEntry>>() {
				@Override
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}
				@Override
				public void onSuccess(List<AccntEntry> result) {
					fillEntryTable(result);
				}
		});
	}
	
	private void fillEntryTable(List<AccntEntry> result) {
		// Rows are removed from the bottom until only the header is left, so a reload also drops
		// the previous totals row.
		while (entryTable.getRowCount() > 1)
			entryTable.removeRow(entryTable.getRowCount()-1);
		int r = 1;
		double debet = 0.0;
		double kredit = 0.0;
		// Positive amounts go to the debit column and negative ones go to the credit column
		// without their sign. Zero fills neither column. For example, +100, -30 and 0 give a debit
		// total of 100 and a credit total of 30.
		for (AccntEntry entry : result) {
			entryTable.setWidget(r, 0, createLabel(format.format(entry.getDate())));
			if (entry.getAmount() > 0.0) {
				entryTable.setWidget(r, 1, createHTML(String.valueOf(entry.getAmount())));
				entryTable.setWidget(r, 2, createHTML("&nbsp;"));
				debet += entry.getAmount();
			} else if (entry.getAmount() < 0.0) {
				entryTable.setWidget(r, 1, createHTML("&nbsp;"));
				entryTable.setWidget(r, 2, createHTML(String.valueOf(-entry.getAmount())));
				// kredit builds up as a negative sum, which is why the totals row applies
				// Math.abs.
				kredit += entry.getAmount();
			} else {
				entryTable.setWidget(r, 1, createHTML("&nbsp;"));
				entryTable.setWidget(r, 2, createHTML("&nbsp;"));
			}
			if (entry.getDescr() != null && !entry.getDescr().isEmpty())
				entryTable.setWidget(r, 3, createLabel(entry.getDescr()));
			else
				entryTable.setWidget(r, 3, createHTML("&nbsp;"));
			entryTable.setWidget(r, 4, createLabel(entry.getUser()));
			r++;
		}
		// The totals row comes right after the last entry, at row size+1. An empty list puts it at
		// row 1 with both totals at zero.
		entryTable.setWidget(r, 0, createHTML("<b>" + Resources.MSG.account_total() + "</b>"));
		entryTable.setWidget(r, 1, createHTML("<b>" + String.valueOf(WAUtils.round(debet)) + "</b>"));
		entryTable.setWidget(r, 2, createHTML("<b>" + String.valueOf(WAUtils.round(Math.abs(kredit))) + "</b>"));
		entryTable.setWidget(r, 3, createHTML("&nbsp;"));
		entryTable.setWidget(r, 4, createHTML("&nbsp;"));
	}
}
