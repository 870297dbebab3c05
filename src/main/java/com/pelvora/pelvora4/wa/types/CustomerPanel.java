/*
 * Builds the administration screen for one customer contract: a header with the name and back and
 * delete buttons, then six tabs for contract fields, extra parameters with attached files,
 * accounts, accounting units, services and support messages. The constructor builds every tab, and
 * most tabs load their own data at build time through asynchronous wa.n4Svc calls. Selecting tabs
 * 1 to 4 later reloads that tab. One onClick method dispatches clicks from the buttons and tables
 * by comparing the event source with the stored widget fields. The lists accounts, acctunits,
 * services and params mirror table rows by position (row r shows element r-1), and updateContract
 * writes the account and unit id lists back into the contract.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DecoratedTabPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HTMLTable.Cell;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.ElementsView;
import com.pelvora.pelvora4.wa.client.InnerPanel;
import com.pelvora.pelvora4.wa.client.MessageHead;
import com.pelvora.pelvora4.wa.client.PelvoraTable;
import com.pelvora.pelvora4.wa.client.QueryResult;
import com.pelvora.pelvora4.wa.client.ReportPanel;
import com.pelvora.pelvora4.wa.client.UpdateHandler;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the InnerPanel shown by Webadmin and is passed to ElementEditor.set as the owner;
 * updateTable below saves an edited element and refreshes the matching row.
 */
public class CustomerPanel extends ElementsView implements InnerPanel {
	/**
	 * Page size for the message list; with 25 rows, page 3 starts at record 51.
	 */
	private static final int ROWS_IN_PAGE = 25;
	/**
	 * Contract being shown; loadContract replaces it with a fresh server copy, and an id above
	 * zero is what updateButtons treats as a saved contract.
	 */
	private obj4_contract contract;
	private Webadmin wa;
	private Label tb_id;
	private ListBox lb_ctype;
	private ListBox lb_status;
	private TextBox tb_parent;
	private TextBox tb_wu;
	private TextBox tb_wp;

	private Button addAccButton;
	private Button editAccButton;
	private Button delAccButton;

	private PelvoraTable accountTable;
	/**
	 * Same order as the rows of accountTable: element i is row i+1. Null until the first load or
	 * update.
	 */
	private Vector<obj4> accounts;

	private Vector<obj4> acctunits;
	private Button applyButton;
	private TextBox tb_name;
	private PelvoraTable acctUnitTable;
	private Button addUnitButton;
	private Button editUnitButton;
	private Button delUnitButton;
	private Button deleteButton;
	private Button backButton;
	private PelvoraTable serviceTable;
	private Button addServiceButton;
	private Button editServiceButton;
	private Button delServiceButton;
	private Vector<obj4> services;
	private ClickHandler backHandler;
	private Button blockButton;
	/**
	 * Unidata rows of the contract, looked up by attribute name through findParam, which iterates
	 * this list and so needs it non-null.
	 */
	private Vector<obj4> params;
	private FlexTable paramsTable;
	private TextBox addressText;
	private TextBox phoneText;
	private TextBox passportText;
	private CheckBox showPassBox;
	private Button genPassButton;
	private Grid grid;
	private Label checkNameLabel;
	private Button applyButton2;
	private Button refreshButton;
	private Button refreshButton2;
	/**
	 * Set only by roleFailure; it keeps editing and delete buttons disabled from then on.
	 */
	private boolean readOnly;
	private TextArea descrText;
	private ListBox doc_lb;
	private Uploader uploader;
	private Button delFileButton;
	private Button viewFileButton;
	private Button printAccButton;
	private Button printCustButton;
	private HorizontalPanel passPanel;
	private TextBox emailText2;
	private TextBox phoneText2;
	private Button launchCustomerButton;
	private PelvoraTable messagesTable;
	private PushButton scr_beg;
	private PushButton scr_left;
	private InlineLabel page_x_of_y;
	private PushButton scr_right;
	private PushButton scr_end;
	private Label totalLabel;
	/**
	 * Page count and current page for the message list, written by updateNavControl and read by
	 * the navigation branch of onClick.
	 */
	private int countPage;
	private int page;
	private AsyncCallback<QueryResult<MessageHead>> messageCallback;
	private Button newMessageButton;
	private Button closeMessageButton;
	private Button refreshMessageButton;
	/**
	 * Offset of the page shown last, reused so refresh, status changes and deletes reload the same
	 * page.
	 */
	private int firstMessage;
	private AsyncCallback<Void> updateMessageCallback;
	private HTML messageTabLabel;
	private AsyncCallback<Integer> countNewCallback;
	private Button deleteMessageButton;
	private TextBox tb_number;
	private HTML checkNumberLabel;
	private TextBox tb_email;
	private HTML checkEmailLabel;

	public CustomerPanel(Webadmin wa, obj4_contract contract,
			ClickHandler backHandler) {
		// Opens on the contract tab (index 0).
		this(wa, contract, backHandler, /* tabIndex */0);
	}

	public CustomerPanel(Webadmin wa, obj4_contract contract,
			ClickHandler backHandler, int selectedTab) {
		this.wa = wa;
		this.contract = contract;
		this.backHandler = backHandler;

		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(5);
		vp.setWidth("100%");

		HorizontalPanel hp = this.createHorizontalPanel();
		hp.add(createBoldLabel(Resources.MSG.name()));
		TextBox tb_name = this.createTextBox(contract.getName());
		tb_name.setReadOnly(true);
		tb_name.setVisibleLength(64);
		hp.add(tb_name);
		vp.add(hp);

		hp = createHorizontalPanel();
		backButton = createButton(Resources.MSG.customer_back());
		hp.add(backButton);
		deleteButton = createButton(Resources.MSG.delete());
		hp.add(deleteButton);
		vp.add(hp);

		// Tab order matters: the selection handler below and callers passing selectedTab refer to
		// tabs by these indexes.
		DecoratedTabPanel tabPanel = new DecoratedTabPanel();
		tabPanel.setWidth("800px");
		tabPanel.add(createContractPanel(), Resources.MSG.contract());
		tabPanel.add(createParamsPanel(), Resources.MSG.contract_params());
		tabPanel.add(createAccountPanel(), Resources.MSG.account_title());
		tabPanel.add(createAcctUnitPanel(), Resources.MSG.acctunit_title());
		tabPanel.add(createServicePanel(), Resources.MSG.service_title());
		messageTabLabel = new HTML(Resources.MSG.support());
		messageTabLabel.setWordWrap(false);
		tabPanel.add(createMessagesPanel(), messageTabLabel);
		// The tab is selected before the selection handler is added, so the initial selection does
		// not trigger a second load; the create methods have already started their own loads.
		tabPanel.selectTab(selectedTab);
		vp.add(tabPanel);
		tabPanel
				.addBeforeSelectionHandler(new BeforeSelectionHandler<Integer>() {
					@Override
					public void onBeforeSelection(
							BeforeSelectionEvent<Integer> event) {
						// Index 1 is parameters, 2 accounts, 3 units and 4 services; the contract
						// tab (0) and messages tab (5) are not reloaded on selection.
						switch (event.getItem()) {
						case 1:
							loadParams();
							break;
						case 2:
							loadAccounts();
							break;
						case 3:
							loadAcctunits();
							break;
						case 4:
							loadServices();
							break;
						}
					}
				});

		// Requires the Operator role; roleFailure, overridden below, switches the panel to
		// read-only.
		checkRole(RoleModel.Role.Operator);
		// Records this contract as the last one opened; both callbacks are empty, so the result
		// and any failure are ignored.
		wa.n4Svc.setLastContract(contract.getId(),
				new AsyncCallback<Void>() {
					public void onSuccess(Void result) {
					};

					public void onFailure(Throwable caught) {
					};
				});
		initWidget(vp);
	}

	@Override
	protected void roleFailure() {
		// applyButton is disabled before updateButtons runs, because updateButtons derives most
		// other buttons from applyButton's state.
		this.readOnly = true;
		applyButton.setEnabled(!readOnly);
		updateButtons();
	}

	/**
	 * Touches every button of every tab, so it runs only after all tabs exist. Add and delete
	 * buttons, and the second apply button, need all three of: not read-only, applyButton enabled,
	 * and a saved contract. Edit and block buttons skip the applyButton condition. Example: a
	 * duplicate user name disables applyButton, which disables adding and deleting accounts, but
	 * editing an account stays possible.
	 */
	private void updateButtons() {
		boolean enabled = !readOnly && applyButton.isEnabled() && this.contract.getId() > 0;
		applyButton2.setEnabled(enabled);
		refreshButton.setEnabled(this.contract.getId() > 0);
		refreshButton2.setEnabled(this.contract.getId() > 0);
		addAccButton.setEnabled(enabled);
		editAccButton.setEnabled(!readOnly && this.contract.getId() > 0);
		delAccButton.setEnabled(enabled);
		addUnitButton.setEnabled(enabled);
		editUnitButton.setEnabled(!readOnly && this.contract.getId() > 0);
		delUnitButton.setEnabled(enabled);
		addServiceButton.setEnabled(enabled);
		editServiceButton.setEnabled(!readOnly && this.contract.getId() > 0);
		delServiceButton.setEnabled(enabled);
		blockButton.setEnabled(!readOnly && this.contract.getId() > 0);

		this.deleteButton.setEnabled(!readOnly);
		this.launchCustomerButton.setEnabled(!readOnly);
	}

	private Widget createContractPanel() {
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(3);
		vp.setWidth("100%");
		// One row per field: created, ID, optional number, name, type, status, parent, email, user
		// name and password; that is 10 rows with external ids and 9 without. Each setWidget call
		// with r++ moves to the next row.
		grid = new Grid(wa.isExtIds() ? 10 : 9, 2);
		grid.setBorderWidth(0);
		grid.setCellPadding(3);
		grid.setCellSpacing(0);
		grid.setWidth("100%");
		grid.getColumnFormatter().setWidth(0, "180px");
		grid.addStyleName("elementTable_A");
		int r = 0;
		grid.setWidget(r, 0, createHTML("<b>" + Resources.MSG.created() + "</b>"));
		HorizontalPanel hp = createHorizontalPanel();
		// The deletion date is appended to the same cell as the creation date, only when
		// when_deleted is above zero.
		hp.add(createLabel(new Date(contract.getWhen_created()).toString()));
		grid.setWidget(r++, 1, hp);
		if (this.contract.getWhen_deleted() > 0) {
			hp.add(createHTML("<b>" + Resources.MSG.deleted() + "</b>"));
			hp.add(createLabel(new Date(this.contract.getWhen_deleted())
					.toString()));
		}
		grid.setWidget(r, 0, createHTML("<b>ID</b>"));
		tb_id = createLabel("" + contract.getId());
		grid.setWidget(r++, 1, tb_id);
		
		if (wa.isExtIds()) {
			grid.setWidget(r, 0, createHTML("<b>" + Resources.MSG.number() + "</b>"));
			tb_number = createTextBox(contract.getExt_id());
			// The number can be typed only while the contract has none; once stored it stays
			// fixed.
			tb_number.setReadOnly(contract.getExt_id() != null);
			hp = new HorizontalPanel();
			hp.add(tb_number);
			tb_number.addKeyUpHandler(new KeyUpHandler() {

				@Override
				public void onKeyUp(KeyUpEvent event) {
					checkContractNumber();
				}
			});

			// Hidden until checkContractNumber learns from the server that the number is taken.
			this.checkNumberLabel = createHTML("<span style=\"color:red;\">"
					+ Resources.MSG.customer_numberExists() + "</span>");
			checkNumberLabel.setVisible(false);
			hp.add(checkNumberLabel);
			grid.setWidget(r++, 1, hp);
		}

		grid.setWidget(r, 0, createHTML("<b>" + Resources.MSG.name() + "</b>"));
		tb_name = createTextBox(contract.getName());
		grid.setWidget(r++, 1, tb_name);

		grid.setWidget(r, 0,
				createHTML("<b>" + Resources.MSG.contract_type() + "</b>"));
		lb_ctype = new ListBox();
		lb_ctype.setStyleName("plainText");
		// Preselects the item whose name matches the stored type; if none matches, the list box
		// keeps its default selection.
		for (ee.ContractType ct : ee.ContractType.values()) {
			lb_ctype.addItem(ct.getName());
			if (ct.getName().equals(contract.getContracttype()))
				lb_ctype.setSelectedIndex(lb_ctype.getItemCount() - 1);
		}
		grid.setWidget(r++, 1, lb_ctype);

		grid.setWidget(r, 0,
				createHTML("<b>" + Resources.MSG.status() + "</b>"));
		lb_status = new ListBox();
		lb_status.setStyleName("plainText");
		for (ee.StatusType st : ee.StatusType.values()) {
			lb_status.addItem(st.getName());
			if (st.getName().equals(contract.getStatus()))
				lb_status.setSelectedIndex(lb_status.getItemCount() - 1);
		}
		grid.setWidget(r++, 1, lb_status);

		grid.setWidget(r, 0,
				createHTML("<b>" + Resources.MSG.parent() + "</b>"));
		tb_parent = createTextBox("" + contract.getHr_parent());
		tb_parent.setReadOnly(true);
		grid.setWidget(r++, 1, tb_parent);
		
		grid.setWidget(r, 0, createHTML("<b>" + Resources.MSG.email() + "</b>"));
		tb_email = createTextBox(contract.getEmail());
		// Every key release asks the server whether the email is in use; checkEmail then shows or
		// hides the warning and gates applyButton.
		tb_email.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				checkEmail();
			}
		});
		hp = createHorizontalPanel();
		hp.setSpacing(0);
		hp.add(tb_email);
		this.checkEmailLabel = createHTML("<span style=\"color:red;\">"
				+ Resources.MSG.customer_emailExists() + "</span>");
		checkEmailLabel.setVisible(false);
		hp.add(checkEmailLabel);
		grid.setWidget(r++, 1, hp);

		grid.setWidget(r, 0,
				createHTML("<b>" + Resources.MSG.web_username() + "</b>"));
		tb_wu = createTextBox(contract.getWeb_username());
		tb_wu.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent event) {
				checkUserName();
			}
		});
		hp = createHorizontalPanel();
		hp.setSpacing(0);
		hp.add(tb_wu);
		this.checkNameLabel = createHTML("<span style=\"color:red;\">"
				+ Resources.MSG.customer_nameExists() + "</span>");
		checkNameLabel.setVisible(false);
		hp.add(checkNameLabel);
		grid.setWidget(r++, 1, hp);

		grid.setWidget(r, 0,
				createHTML("<b>" + Resources.MSG.web_password() + "</b>"));
		passPanel = new HorizontalPanel();
		passPanel.setSpacing(0);
		// The password box is wrapped in its own panel so replacePassBox can swap it for a plain
		// text box and back.
		tb_wp = createPassBox(contract.getWeb_password());
		passPanel.add(tb_wp);
		hp = createHorizontalPanel();
		hp.add(passPanel);
		showPassBox = new CheckBox(Resources.MSG.customer_showPass());
		showPassBox.setStyleName("plainText");
		// The checkbox click goes to onClick, which calls replacePassBox.
		showPassBox.addClickHandler(this);
		hp.add(showPassBox);
		genPassButton = createButton(Resources.MSG.customer_genPass());
		hp.add(genPassButton);
		grid.setWidget(r++, 1, hp);

		vp.add(grid);

		hp = this.createHorizontalPanel();
		refreshButton = createButton(Resources.MSG.refresh());
		hp.add(refreshButton);
		applyButton = createButton(Resources.MSG.apply());
		hp.add(applyButton);
		printCustButton = createButton(Resources.MSG.customer_print());
		hp.add(printCustButton);
		launchCustomerButton = createButton(Resources.MSG.launch_customer());
		hp.add(launchCustomerButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		return vp;
	}

	/**
	 * Reapplies the contract fields to the widgets after a reload. List boxes are matched by item
	 * value, which addItem set to the displayed name; when no item matches, the current selection
	 * is left unchanged.
	 */
	private void fillContractPanel() {
		if (wa.isExtIds()) {
			tb_number.setText(contract.getExt_id());
			// Uses setEnabled here rather than setReadOnly, so a stored number is shown but cannot
			// be focused or changed.
			tb_number.setEnabled(contract.getExt_id() == null);
		}
		tb_name.setText(contract.getName());
		for (int i = 0; i < lb_ctype.getItemCount(); i++)
			if (lb_ctype.getValue(i).equals(contract.getContracttype())) {
				lb_ctype.setSelectedIndex(i);
				break;
			}
		for (int i = 0; i < lb_status.getItemCount(); i++)
			if (lb_status.getValue(i).equals(contract.getStatus())) {
				lb_status.setSelectedIndex(i);
				break;
			}
		tb_parent.setText(contract.getHr_parent());
		tb_wu.setText(contract.getWeb_username());
		// Clears a duplicate user name warning left from typing before the reload.
		this.checkNameLabel.setVisible(false);
		tb_wp.setText(contract.getWeb_password());
		// Re-enables apply, since a reload drops any earlier duplicate check result.
		this.applyButton.setEnabled(!this.readOnly);
		updateButtons();
	}

	private void loadContract() {
		// Asks for at most one contract with filter "id=<id>" from offset 0. An empty result means
		// the contract is gone: the user is told and sent back.
		wa.n4Svc.getElementCollection("id=" + contract.getId(), 0, 1,
				"contract", new AsyncCallback<dataset>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(dataset result) {
						if (result.elements.size() == 0) {
							Window.alert(Resources.MSG.customer_contractDeleted());
							back();
							return;
						}
						contract = (obj4_contract) result.elements.get(0);
						fillContractPanel();
					}
				});
	}

	/**
	 * Text boxes on this tab carry the unidata attribute name as their widget name;
	 * fillParamsTable and updateParams match boxes to unidata rows by that name, scanning columns
	 * 1 and 2.
	 */
	private Widget createParamsPanel() {
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(3);
		vp.setWidth("100%");
		paramsTable = new FlexTable();
		paramsTable.setBorderWidth(0);
		paramsTable.setCellPadding(3);
		paramsTable.setCellSpacing(0);
		paramsTable.setWidth("100%");
		paramsTable.getColumnFormatter().setWidth(0, "180px");
		paramsTable.addStyleName("elementTable_A");

		paramsTable
				.setWidget(0, 0,
						createHTML("<b>" + Resources.MSG.customer_address() + "</b>"));
		addressText = createTextBox();
		addressText.setWidth("100%");
		// The widget name is the attribute name under which this value is stored.
		addressText.setName("address");
		paramsTable.setWidget(0, 1, addressText);
		paramsTable.getFlexCellFormatter().setColSpan(0, 1, 2);

		paramsTable.setWidget(1, 0,
				createHTML("<b>" + Resources.MSG.customer_phone() + "</b>"));
		phoneText = createTextBox();
		phoneText.setName("phone");
		paramsTable.setWidget(1, 1, phoneText);
		phoneText2 = createTextBox();
		phoneText2.setName("phone2");
		paramsTable.setWidget(1, 2, phoneText2);

		paramsTable.setWidget(2, 0,
				createHTML("<b>" + Resources.MSG.customer_additional_email()
						+ "</b>"));
		emailText2 = createTextBox();
		emailText2.setName("email2");
		paramsTable.setWidget(2, 1, emailText2);

		paramsTable.setWidget(3, 0,
				createHTML("<b>" + Resources.MSG.customer_passport() + "</b>"));
		passportText = createTextBox();
		passportText.setWidth("100%");
		passportText.setName("passport");
		paramsTable.setWidget(3, 1, passportText);
		paramsTable.getFlexCellFormatter().setColSpan(3, 1, 2);

		paramsTable.setWidget(
				4,
				0,
				createHTML("<b>" + Resources.MSG.customer_document() + "</b>"));

		VerticalPanel vp1 = new VerticalPanel();
		// A chosen file is added to the "attach" unidata, whose value lists stored file names one
		// per line. If the contract has no such row yet, a new one with id -1 is built for this
		// contract.
		uploader = new Uploader();
		uploader.setTitle(Resources.MSG.attach_file());
		uploader.setChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Example: a stored value "a.pdf" and a new file "b.pdf" give "a.pdf\nb.pdf"; an
				// empty stored value gives just "b.pdf".
				final String fileName = uploader.getName().trim();
				obj4_unidata obj = findParam("attach");
				if (obj == null) {
					obj = new obj4_unidata();
					obj.setId(-1);
					obj.setMod_key("" + contract.getId());
					obj.setMod_name("contract");
					obj.setAttribute_name("attach");
					obj.setAttribute_value(fileName);
				} else {
					String files = obj.getAttribute_value();
					if (files.length() > 0) {
						files += "\n" + fileName;
					} else
						files = fileName;
					obj.setAttribute_value(files);
				}
				final obj4_unidata u = obj;

				wa.n4Svc.updateAttachFile(u, fileName,
						new AsyncCallback<obj4_unidata>() {
							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}

							@Override
							public void onSuccess(obj4_unidata result) {
								// The server's id and attribute value replace the local ones,
								// since the server returns the stored file list.
								u.setId(result.getId());
								params.add(u);
								// The list shows the short name from getFileName while the item
								// value keeps the full stored name, which deleteFile and
								// downloadFile send back.
								doc_lb.addItem(getFileName(fileName), fileName);
								u.setAttribute_value(result.getAttribute_value());
							}
						});
			}
		});
		vp1.add(uploader.getForm());

		HorizontalPanel hp = new HorizontalPanel();
		hp.setWidth("100%");
		hp.setSpacing(3);
		doc_lb = new ListBox();
		doc_lb.setWidth("100%");
		doc_lb.setVisibleItemCount(3);
		doc_lb.addStyleName("plainText");
		hp.add(doc_lb);
		vp1.add(hp);

		hp = createHorizontalPanel();
		delFileButton = createButton(Resources.MSG.delete());
		viewFileButton = createButton(Resources.MSG.view_file());
		hp.add(delFileButton);
		hp.add(viewFileButton);
		vp1.add(hp);

		paramsTable.setWidget(4, 1, vp1);
		paramsTable.getFlexCellFormatter().setColSpan(4, 1, 2);

		paramsTable
				.setWidget(
						5,
						0,
						createBoldLabel(Resources.MSG.customer_description()));
		this.descrText = new TextArea();
		this.descrText.addStyleName("plainText");
		this.descrText.setName("description");
		this.descrText.setWidth("100%");
		this.descrText.setVisibleLines(5);
		paramsTable.setWidget(5, 1, this.descrText);
		paramsTable.getFlexCellFormatter().setColSpan(5, 1, 2);

		vp.add(paramsTable);

		hp = createHorizontalPanel();
		refreshButton2 = createButton(Resources.MSG.refresh());
		hp.add(refreshButton2);
		applyButton2 = createButton(Resources.MSG.apply());
		hp.add(applyButton2);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		// Starts the first load while the panel is being built; until it returns, params is null
		// and findParam cannot run.
		loadParams();
		return vp;
	}

	private String getFileName(String name) {
		int i = name.indexOf('@');
		if (i >= 0)
			return name.substring(i + 1);
		return name;
	}

	private void loadParams() {
		// Fetches all unidata of the contract with an empty filter, from record 1 up to
		// Integer.MAX_VALUE.
		wa.n4Svc.getContractElements("", this.contract.getId(), 1,
				Integer.MAX_VALUE, "unidata", new AsyncCallback<dataset>() {

					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(dataset result) {
						fillParamsTable(result.elements);
						// Runs updateButtons so the second apply button reflects the current state
						// once the tab has data.
						updateButtons();
					}
				});
	}

	private void fillParamsTable(Vector<obj4> elements) {
		// The server list becomes params. Each named text box is then filled from the matching
		// row, and a missing row or null value gives an empty box. The check on getCellCount skips
		// cells absent in rows whose column 1 spans two columns.
		params = elements;
		for (int r = 0; r < paramsTable.getRowCount(); r++)
			for (int c = 1; c <= 2 && c < paramsTable.getCellCount(r); c++) {
				Widget widget = paramsTable.getWidget(r, c);
				if (widget instanceof TextBoxBase) {
					TextBoxBase w = (TextBoxBase) widget;
					obj4_unidata obj = findParam(w.getName());
					w.setText(obj != null && obj.getAttribute_value() != null ? obj
							.getAttribute_value() : "");
				}
			}

		this.doc_lb.clear();
		obj4_unidata u = findParam("attach");
		if (u != null) {
			String[] files = u.getAttribute_value().split("\n");
			for (int n = 0; n < files.length; n++) {
				String f = files[n];
				doc_lb.addItem(getFileName(f), f);
			}
		}
	}

	/**
	 * The column counter keeps the header in step with addAccountRow: checkbox, ID, optional
	 * number, currency, balance.
	 */
	private Widget createAccountPanel() {
		VerticalPanel vp = new VerticalPanel();
		accountTable = createTable();
		int c = 1;
		accountTable.setWidget(0, c++, createBoldLabel("ID"));
		if (wa.isExtIds()) {
			accountTable.setWidget(0, c++, createBoldLabel(Resources.MSG.number()));
		}
		accountTable.setWidget(0, c++, createBoldLabel(Resources.MSG.currency()));
		accountTable.setWidget(0, c++, createBoldLabel(Resources.MSG.balance()));
		ScrollPanel scroll = new ScrollPanel(accountTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		HorizontalPanel hp = this.createHorizontalPanel();
		addAccButton = createButton(Resources.MSG.add());
		hp.add(addAccButton);
		editAccButton = createButton(Resources.MSG.edit());
		hp.add(editAccButton);
		delAccButton = createButton(Resources.MSG.delete());
		hp.add(delAccButton);
		printAccButton = createButton(Resources.MSG.customer_printAcc(),
				Resources.MSG.customer_printAccTitle());
		hp.add(printAccButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		loadAccounts();
		return vp;
	}

	/**
	 * Skips the request when the contract has no account list, leaving the table as it was.
	 */
	private void loadAccounts() {
		if (contract.getAccount_list() != null
				&& contract.getAccount_list().length() > 0) {
			wa.n4Svc.getContractElements("", this.contract.getId(), 1,
					Integer.MAX_VALUE, "account", new AsyncCallback<dataset>() {
						@Override
						public void onFailure(Throwable caught) {
							new WebadminExceptionHandler(caught);
						}

						@Override
						public void onSuccess(dataset result) {
							fillAccountTable(result.elements);
						}
					});
		}
	}

	private void fillAccountTable(Vector<obj4> elements) {
		// Removes rows from the bottom up to row 1, keeping the header row 0; going upward keeps
		// the remaining indexes valid while rows are removed.
		for (int r = accountTable.getRowCount() - 1; r > 0; r--)
			accountTable.removeRow(r);
		// From here, row r shows accounts element r-1, which getSelectedRows and the table click
		// branch rely on.
		accounts = elements;
		int r = 1;
		for (obj4 obj : elements) {
			obj4_account acc = (obj4_account) obj;
			addAccountRow(r++, acc);
		}
	}

	/**
	 * Writes or overwrites row r, so updateTable can use it for new and edited accounts. An id of
	 * zero or below shows as an empty ID cell.
	 */
	public void addAccountRow(int r, obj4_account acc) {
		int c = 0;
		accountTable.setWidget(r, c++, new CheckBox());
		accountTable.setWidget(r, c++, createLabel(""
				+ (acc.getId() > 0 ? acc.getId() : "")));
		if (wa.isExtIds()) {
			accountTable.setWidget(r, c++, createLabel(acc.getExt_id()));
		}
		accountTable.setWidget(r, c++, createLabel(acc.getHr_currency()));
		accountTable.setWidget(r, c++, createLabel("" + acc.getBalance()));
	}

	/**
	 * Only the first matching branch runs. Table clicks that hit the header row or checkbox column
	 * return early and skip super.onClick at the end.
	 */
	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == applyButton) {
			updateContract();
		} else if (event.getSource() == applyButton2) {
			updateParams();
		} else if (event.getSource() == addAccButton) {
			// Creates an empty account through the editor and passes this panel to it; saving ends
			// in updateTable.
			ElementEditor editor = new ElementEditor("account");
			obj4 x = editor.eeditor.newUnit();
			editor.set(x, this);
		} else if (event.getSource() == editAccButton) {
			List<obj4> rows = getSelectedRows(accountTable, accounts);
			if (rows.size() > 0) {
				showAccountPanel(rows.get(0));
			}
		} else if (event.getSource() == accountTable) {
			// A click on row i opens element i-1. Row 0 is the header and column 0 holds the
			// checkbox, so both are ignored. Example: a click on row 3, column 2 opens
			// accounts.get(2).
			Cell c = accountTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			if (i == 0 || j == 0)
				return;
			if (accounts.size() < i)
				return;
			showAccountPanel(accounts.get(i - 1));
		} else if (event.getSource() == delAccButton) {
			// Deletes the checked accounts after confirmation. On "OK" they leave the list, the
			// table is redrawn, and updateContract stores the shorter account id list; any other
			// reply is shown as the error text.
			Vector<obj4> rows = getSelectedRows(accountTable, accounts);
			if (rows.size() > 0
					&& Window.confirm(Resources.MSG.delete_accounts())) {
				AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(String result) {
						if ("OK".equals(result)) {
							for (obj4 obj : rows)
								accounts.remove(obj);
							fillAccountTable(accounts);
							updateContract();
						} else
							Window.alert(result);
					}
				};
				wa.n4Svc.deleteElements(rows, "account", callback);
			}
		} else if (event.getSource() == addUnitButton) {
			ElementEditor editor = new ElementEditor("acctunit");
			obj4_acctunit x = (obj4_acctunit) editor.eeditor.newUnit();
			// New units are tied to this contract before the editor opens.
			x.setOwning_contract(contract.getId());
			editor.set(x, this);
		} else if (event.getSource() == editUnitButton) {
			List<obj4> rows = getSelectedRows(acctUnitTable, acctunits);
			if (rows.size() > 0) {
				ElementEditor editor = new ElementEditor("acctunit");
				editor.set(rows.get(0), this);
			}
		} else if (event.getSource() == acctUnitTable) {
			Cell c = acctUnitTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			if (i == 0 || j == 0)
				return;
			if (acctunits.size() < i)
				return;
			ElementEditor editor = new ElementEditor("acctunit");
			editor.set(acctunits.get(i - 1), this);
		} else if (event.getSource() == delUnitButton) {
			Vector<obj4> rows = getSelectedRows(acctUnitTable, acctunits);
			if (rows.size() > 0
					&& Window.confirm(Resources.MSG.delete_acctunits())) {
				AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(String result) {
						if ("OK".equals(result)) {
							for (obj4 obj : rows)
								acctunits.remove(obj);
							fillAcctUnitTable(acctunits);
							updateContract();
						} else
							Window.alert(result);
					}
				};
				wa.n4Svc.deleteElements(rows, "acctunit", callback);
			}
		} else if (event.getSource() == addServiceButton) {
			ElementEditor editor = new ElementEditor("service");
			obj4_service x = (obj4_service) editor.eeditor.newUnit();
			// A new service gets the contract id and name so the editor shows which contract it
			// belongs to.
			x.setContract_id(this.contract.getId());
			x.setHr_contract(contract.getName());
			editor.set(x, this);
		} else if (event.getSource() == editServiceButton) {
			List<obj4> rows = getSelectedRows(serviceTable, services);
			if (rows.size() > 0) {
				ElementEditor editor = new ElementEditor("service");
				editor.set(rows.get(0), this);
			}
		} else if (event.getSource() == serviceTable) {
			Cell c = serviceTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			if (i == 0 || j == 0)
				return;
			if (services.size() < i)
				return;
			ElementEditor editor = new ElementEditor("service");
			editor.set(services.get(i - 1), this);
		} else if (event.getSource() == delServiceButton) {
			Vector<obj4> rows = getSelectedRows(serviceTable, services);
			if (rows.size() > 0
					&& Window.confirm(Resources.MSG.delete_services())) {
				AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(String result) {
						if ("OK".equals(result)) {
							for (obj4 obj : rows)
								services.remove(obj);
							// Unlike accounts and units, no service id list is kept on the
							// contract, so no contract update follows.
							fillServiceTable(services);
						} else
							Window.alert(result);
					}
				};
				wa.n4Svc.deleteElements(rows, "service", callback);
			}
		} else if (event.getSource() == deleteButton) {
			if (Window.confirm(Resources.MSG.delete_contract())) {
				AsyncCallback<String> callback = new AsyncCallback<String>() {
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(String result) {
						if ("OK".equals(result)) {
							back();
						} else
							Window.alert(result);
					}
				};
				// deleteElements takes a list, so the single contract is wrapped in one; on "OK"
				// the panel goes back.
				Vector<obj4> contracts = new Vector<obj4>();
				contracts.add(contract);
				wa.n4Svc.deleteElements(contracts, "contract", callback);
			}
		} else if (event.getSource() == blockButton) {
			// Stamps the current time in milliseconds as blocked_by_admin on each loaded service
			// and sends one update per service. The callback ignores the result, and the table is
			// redrawn at once from the local objects before any reply.
			AsyncCallback<obj4> callback = new AsyncCallback<obj4>() {
				@Override
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}

				@Override
				public void onSuccess(obj4 result) {
				}
			};
			for (obj4 service : services) {
				obj4_service s = (obj4_service) service;
				s.setBlocked_by_admin(System.currentTimeMillis());
				wa.n4Svc.updateElement(service, callback);
			}
			fillServiceTable(services);
		} else if (event.getSource() == backButton) {
			back();
		} else if (event.getSource() == showPassBox) {
			replacePassBox();
		} else if (event.getSource() == genPassButton) {
			generatePassword();
		} else if (event.getSource() == refreshButton) {
			loadContract();
		} else if (event.getSource() == refreshButton2) {
			loadParams();
		} else if (event.getSource() == viewFileButton) {
			downloadFile();
		} else if (event.getSource() == delFileButton) {
			deleteFile();
		} else if (event.getSource() == printCustButton) {
			printCustomer();
		} else if (event.getSource() == printAccButton) {
			printAccount();
		} else if (event.getSource() == launchCustomerButton) {
			launchCustomer();
		} else if (event.getSource() == refreshMessageButton) {
			loadMessages(firstMessage);
		} else if (event.getSource() == closeMessageButton) {
			closeMessages();
		} else if (event.getSource() == deleteMessageButton) {
			deleteMessages();
		} else if (event.getSource() == newMessageButton) {
			newMessage();
		} else if (event.getSource() == messagesTable) {
			// Opens the message whose id sits in the hidden column 1 of the clicked row; header
			// and checkbox clicks are ignored.
			Cell c = messagesTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			if (i == 0 || j == 0)
				return;
			if (messagesTable.getRowCount() < i)
				return;
			openMessage(Integer.parseInt(((Label) messagesTable.getWidget(i, 1))
					.getText()));
		} else if (event.getSource() instanceof PushButton) {
			// Any other PushButton is taken as a navigation button; firstRecord stays 0 when none
			// matches, and no load follows. Example with 25 rows, page 3 of 5: first gives 1, back
			// 26, forward 76, last 101.
			PushButton button = (PushButton) event.getSource();
			int firstRecord = 0;
			if (button == this.scr_beg) {
				firstRecord = 1;
			} else if (button == this.scr_end) {
				firstRecord = getRowsInPage() * (countPage - 1) + 1;
			} else if (button == this.scr_left) {
				firstRecord = getRowsInPage() * (page - 2) + 1;
			} else if (button == this.scr_right) {
				firstRecord = getRowsInPage() * (page) + 1;
			}
			if (firstRecord > 0)
				loadMessages(firstRecord);
		}

		// Lets ElementsView handle the click after this panel's own dispatch.
		super.onClick(event);
	}

	/**
	 * Opens the customer login at /auth in a new window, passing the stored user name and password
	 * as URL-encoded query parameters; values typed but not yet applied are not used.
	 */
	private void launchCustomer() {
		String url = "/auth?username=" + URL.encodeQueryString(contract.getWeb_username())
				+ "&password=" + URL.encodeQueryString(contract.getWeb_password());
		Window.open(url, "_blank",
				"resizable=1,scrollbars=1,menubar=1,location=1,toolbar=1,directories=1,status=1");
	}

	/**
	 * Requests the CustomerReportHTML report as HTML on screen with one parameter, contractId. The
	 * report panel's back handler restores this same panel instance, so its state is kept.
	 */
	private void printCustomer() {
		obj4_report obj = new obj4_report();
		obj.setOut(ReportPanel.SCREEN);
		obj.setClazz("CustomerReportHTML");
		obj.setFormat("html");
		obj.setName(Resources.MSG.customer_card());
		obj.setDescr(Resources.MSG.customer_card());
		obj.data = new Vector<obj4_unidata>();
		obj4_unidata data = new obj4_unidata();
		data.setAttribute_name("contractId");
		data.setAttribute_value("" + contract.getId());
		obj.data.add(data);

		wa.setInnerPanel(new ReportPanel(wa, obj, false, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				wa.setInnerPanel(CustomerPanel.this);
			}
		}));
	}

	/**
	 * Prints the first checked account; with none checked the user is told and nothing is
	 * requested. The report gets three parameters: period YEAR, contractId and accountId.
	 */
	private void printAccount() {
		Vector<obj4> rows = getSelectedRows(accountTable, accounts);
		obj4_account account = null;
		if (rows.size() > 0) {
			account = (obj4_account) rows.get(0);
		}
		if (account == null) {
			Window.alert(Resources.MSG.customer_accountNotSeleceted());
			return;
		}

		obj4_report obj = new obj4_report();
		obj.setFormat("html");
		obj.setOut(ReportPanel.SCREEN);
		obj.setClazz("AccountReport");
		obj.setFormat("html");
		obj.setName(Resources.MSG.customer_printAcc());
		obj.setDescr(Resources.MSG.customer_printAccTitle());
		obj.data = new Vector<obj4_unidata>();
		obj4_unidata data = new obj4_unidata();
		data.setAttribute_name("period");
		data.setAttribute_value("" + Period.YEAR);
		obj.data.add(data);
		data = new obj4_unidata();
		data.setAttribute_name("contractId");
		data.setAttribute_value("" + contract.getId());
		obj.data.add(data);
		data = new obj4_unidata();
		data.setAttribute_name("accountId");
		data.setAttribute_value("" + account.getId());
		obj.data.add(data);

		wa.setInnerPanel(new ReportPanel(wa, obj, false, new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				wa.setInnerPanel(CustomerPanel.this);
			}
		}));
	}

	/**
	 * Asks the server to remove the selected file from the first "attach" row; the break stops
	 * after one request. On success the list item goes, the row takes the server's remaining file
	 * list, and it leaves params when that list is empty.
	 */
	private void deleteFile() {
		final int i = doc_lb.getSelectedIndex();
		if (i >= 0) {
			final String fileName = doc_lb.getValue(i);
			for (obj4 obj : params) {
				final obj4_unidata u = (obj4_unidata) obj;
				if (u.getAttribute_name().equals("attach")) {
					wa.n4Svc.deleteAttachFile(u, fileName,
							new AsyncCallback<obj4_unidata>() {
								@Override
								public void onFailure(Throwable caught) {
									new WebadminExceptionHandler(caught);
								}

								@Override
								public void onSuccess(obj4_unidata result) {
									doc_lb.removeItem(i);
									u.setAttribute_value(result
											.getAttribute_value());
									if (u.getAttribute_value().length() == 0) {
										params.remove(u);
									}
								}
							});
					break;
				}
			}
		}
	}

	/**
	 * Points the element with id "__download" in the host page at the download URL so the browser
	 * fetches the file; that element must exist. The request carries the encoded stored file name
	 * and the contract id.
	 */
	private void downloadFile() {
		int i = doc_lb.getSelectedIndex();
		if (i >= 0) {
			String fileName = doc_lb.getValue(i).trim();
			Element downloadIframe = RootPanel.get("__download").getElement();
			fileName = URL.encode(fileName);
			DOM.setElementAttribute(downloadIframe, "src", "/gwt/run"
					+ "?attachFile=" + fileName + "&contract="
					+ contract.getId());
		}
	}

	/**
	 * Empty input sends no request, so the warning keeps its last state. A true reply means the
	 * number is taken: the warning is shown and apply stays disabled while any of the three
	 * warnings is visible.
	 */
	private void checkContractNumber() {
		String number = this.tb_number.getText();
		if (number != null) {
			number = number.trim();
			if (number.length() > 0)
				wa.n4Svc.checkContractNumber(number, contract.getId(),
						new AsyncCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean result) {
								checkNumberLabel.setVisible(result);
								applyButton.setEnabled(!readOnly
										&& !result
										&& !checkNameLabel.isVisible()
										&& !checkEmailLabel.isVisible());
								updateButtons();
							}

							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}
						});
		}
	}

	private void checkUserName() {
		String name = tb_wu.getText();
		if (name != null) {
			name = name.trim();
			if (name.length() > 0)
				wa.n4Svc.checkUserName(name, contract.getId(),
						new AsyncCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean result) {
								checkNameLabel.setVisible(result);
								// checkNumberLabel exists only with external ids, hence the null
								// check.
								applyButton.setEnabled(!readOnly
										&& !result
										&& (checkNumberLabel == null
										|| !checkNumberLabel.isVisible())
										&& !checkEmailLabel.isVisible());
								updateButtons();
							}

							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}
						});
		}
	}

	private void checkEmail() {
		String email = tb_email.getText();
		if (email != null) {
			email = email.trim();
			if (email.length() > 0)
				wa.n4Svc.checkEmail(email, contract.getId(),
						new AsyncCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean result) {
								checkEmailLabel.setVisible(result);
								applyButton.setEnabled(!readOnly
										&& !result
										&& (checkNumberLabel == null
										|| !checkNumberLabel.isVisible())
										&& !checkNameLabel.isVisible());
								updateButtons();
							}

							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}
						});
		}
	}

	/**
	 * Fills the password box with 8 generated characters and switches to plain text so the new
	 * password is visible.
	 */
	private void generatePassword() {
		char[] buf = WAUtils.genPassword(8);
		tb_wp.setText(new String(buf));
		showPassBox.setValue(true);
		replacePassBox();
	}

	/**
	 * Keeps the typed text, removes the current box and adds a new plain or masked one as the
	 * checkbox says. The tb_wp field is replaced, so later reads in updateContract see the new
	 * box.
	 */
	private void replacePassBox() {
		String pass = tb_wp.getText();
		passPanel.remove(tb_wp);
		if (showPassBox.getValue())
			tb_wp = createTextBox(pass);
		else
			tb_wp = createPassBox(pass);
		passPanel.add(tb_wp);
	}

	/**
	 * Replaces this panel with the account editor; its back handler shows this panel again and
	 * reloads the accounts, which may have changed.
	 */
	private void showAccountPanel(obj4 obj) {
		wa.setInnerPanel(new AccountPanel(wa, (obj4_account) obj, contract,
				new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						wa.setInnerPanel(CustomerPanel.this);
						loadAccounts();
					}
				}));
	}

	/**
	 * The back handler is called with a null event, so it must not read the event.
	 */
	private void back() {
		this.backHandler.onClick(null);
	}

	/**
	 * Joins ids in list order with commas; for example, ids 12 and 15 give "12,15". A null or
	 * empty list stores null.
	 */
	private void setContractAccounts() {
		String a = null;
		if (accounts != null) {
			for (obj4 obj : accounts) {
				if (a == null) {
					a = "" + obj.getId();
				} else
					a += "," + obj.getId();
			}
		}
		contract.setAccount_list(a);
	}

	/**
	 * Copies the widgets into the contract and saves it. With external ids, a blank number stops
	 * here with a message before anything is changed further or sent. On success the returned id
	 * is stored, so a new contract gets its id and the buttons that need a saved contract are
	 * enabled.
	 */
	private void updateContract() {
		contract.setContracttype(lb_ctype.getValue(lb_ctype.getSelectedIndex()));
		if (wa.isExtIds()) {
			contract.setExt_id(tb_number.getText() != null ? tb_number.getText()
					.trim() : null);
			if (contract.getExt_id() == null
					|| contract.getExt_id().length() == 0) {
				Window.alert(Resources.MSG.customer_number_not_defined());
				return;
			}
		}
		// The account and unit id lists are rebuilt from the loaded lists, so the server gets the
		// ids currently shown.
		setContractAccounts();
		setContractAcctunits();
		contract.setName(tb_name.getText());
		contract.setStatus(lb_status.getValue(lb_status.getSelectedIndex()));
		contract.setEmail(tb_email.getText());
		contract.setWeb_username(tb_wu.getText());
		contract.setWeb_password(tb_wp.getValue());
		wa.n4Svc.updateElement(contract, new AsyncCallback<obj4>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(obj4 result) {
				contract.setId(result.getId());
				tb_id.setText("" + contract.getId());
				updateButtons();
			}
		});
	}

	/**
	 * For each named text box the trimmed text is compared with its unidata row. A missing row is
	 * created with id -1 only when there is text, and an update is sent only when the value
	 * changed. Example: "  555 " becomes "555"; if "555" is already stored, nothing is sent.
	 */
	private void updateParams() {
		if (params == null) {
			params = new Vector<obj4>();
		}
		for (int r = 0; r < paramsTable.getRowCount(); r++)
			for (int c = 1; c <= 2 && c < paramsTable.getCellCount(r); c++) {
				Widget widget = paramsTable.getWidget(r, c);
				if (widget instanceof TextBoxBase) {
					TextBoxBase w = (TextBoxBase) widget;
					if (w.getText() != null) {
						String t = w.getText().trim();
						obj4_unidata obj = findParam(w.getName());
						if (obj == null && t.length() > 0) {
							obj = new obj4_unidata();
							obj.setId(-1);
							obj.setMod_key("" + contract.getId());
							obj.setMod_name("contract");
							obj.setAttribute_name(w.getName());
							params.add(obj);
						}
						// Clearing a box with a stored value sends an empty string rather than
						// deleting the row.
						if (obj != null && !t.equals(obj.getAttribute_value())) {
							obj.setAttribute_value(t);
							final obj4_unidata upd_obj = obj;
							wa.n4Svc.updateElement(obj,
									new AsyncCallback<obj4>() {
										@Override
										public void onFailure(Throwable caught) {
											new WebadminExceptionHandler(caught);
										}

										@Override
										public void onSuccess(obj4 result) {
											upd_obj.setId(result.getId());
										}
									});
						}
					}
				}
			}

		// Sends updateAttachFile once per stored file name, then clears the uploader form.
		final obj4_unidata u = findParam("attach");
		if (u != null) {
			String[] files = u.getAttribute_value().split("\n");
			for (int n = 0; n < files.length; n++) {
				final String f = files[n];
				wa.n4Svc.updateAttachFile(u, f,
						new AsyncCallback<obj4_unidata>() {
							@Override
							public void onFailure(Throwable caught) {
								new WebadminExceptionHandler(caught);
							}

							@Override
							public void onSuccess(obj4_unidata result) {
								if (result != null)
									u.setId(result.getId());
							}
						});
			}
		}

		uploader.clear();
	}

	/**
	 * Linear search by attribute name, returning the first match or null; params must already be
	 * loaded.
	 */
	private obj4_unidata findParam(String name) {
		for (obj4 obj : params)
			if (((obj4_unidata) obj).getAttribute_name().equals(name))
				return (obj4_unidata) obj;
		return null;
	}

	/**
	 * Collects the element behind each checked row, mapping row i to objList element i-1. This
	 * works only while the table rows mirror the list.
	 */
	private Vector<obj4> getSelectedRows(HTMLTable table, List<obj4> objList) {
		Vector<obj4> selected = new Vector<obj4>();
		for (int i = 1; i < table.getRowCount(); i++) {
			CheckBox cc = (CheckBox) table.getWidget(i, 0);
			if (cc != null && cc.getValue()) {
				selected.add(objList.get(i - 1));
			}
		}
		return selected;
	}

	/**
	 * Saves an element coming from the editor and refreshes its row. If the original object is
	 * found in the list, its row i+1 is overwritten with the server's copy; otherwise the result
	 * is appended as a new row. Accounts and units then call updateContract to store the new id
	 * lists; services do not.
	 */
	@Override
	public void updateTable(obj4 obj, final UpdateHandler handler) {
		if ((obj instanceof obj4_account)) {
			final obj4_account acc = (obj4_account) obj;
			if (accounts == null) {
				accounts = new Vector<obj4>();
			}
			wa.n4Svc.updateElement(obj, new AsyncCallback<obj4>() {
				@Override
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}

				@Override
				public void onSuccess(obj4 result) {
					// Example: with two accounts, a new one is not found, becomes element 2, and
					// is drawn on row 3.
					int i = accounts.indexOf(acc);
					if (i < 0) {
						accounts.add(result);
						addAccountRow(accounts.size(), (obj4_account) result);
					} else {
						addAccountRow(i + 1, (obj4_account) result);
					}
					handler.onUpdate(result);
					updateContract();
				}
			});
		} else if ((obj instanceof obj4_acctunit)) {
			final obj4_acctunit acc = (obj4_acctunit) obj;
			if (acctunits == null) {
				acctunits = new Vector<obj4>();
			}
			wa.n4Svc.updateElement(obj, new AsyncCallback<obj4>() {
				@Override
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}

				@Override
				public void onSuccess(obj4 result) {
					// The id and profile from the server are copied into the edited object before
					// the lookup.
					acc.setId(result.getId());
					acc.setHr_profile(((obj4_acctunit) result).getHr_profile());
					int i = acctunits.indexOf(acc);
					if (i < 0) {
						acctunits.add(result);
						addAcctUnitRow(acctunits.size(), (obj4_acctunit) result);
					} else {
						addAcctUnitRow(i + 1, (obj4_acctunit) result);
					}
					handler.onUpdate(result);
					updateContract();
				}
			});
		} else if ((obj instanceof obj4_service)) {
			final obj4_service service = (obj4_service) obj;
			if (services == null) {
				services = new Vector<obj4>();
			}
			wa.n4Svc.updateElement(obj, new AsyncCallback<obj4>() {
				@Override
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}

				@Override
				public void onSuccess(obj4 result) {
					service.setId(result.getId());
					obj4_service srv = (obj4_service) result;
					int i = services.indexOf(service);
					if (i < 0) {
						services.add(srv);
						addServiceRow(services.size(), srv);
					} else {
						addServiceRow(i + 1, srv);
					}
					handler.onUpdate(result);
				}
			});
		}
	}

	/**
	 * Column order must match addAcctUnitRow: checkbox, ID, status, type, parameters.
	 */
	private Widget createAcctUnitPanel() {
		VerticalPanel vp = new VerticalPanel();
		acctUnitTable = createTable();
		acctUnitTable.setWidget(0, 1, createBoldLabel("ID"));
		acctUnitTable.setWidget(0, 2, createBoldLabel(Resources.MSG.status()));
		acctUnitTable.setWidget(0, 3, createBoldLabel(Resources.MSG.unit_type()));
		acctUnitTable.setWidget(0, 4, createBoldLabel(Resources.MSG.params()));
		ScrollPanel scroll = new ScrollPanel(acctUnitTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		HorizontalPanel hp = this.createHorizontalPanel();
		addUnitButton = createButton(Resources.MSG.add());
		hp.add(addUnitButton);
		editUnitButton = createButton(Resources.MSG.edit());
		hp.add(editUnitButton);
		delUnitButton = createButton(Resources.MSG.delete());
		hp.add(delUnitButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		loadAcctunits();
		return vp;
	}

	/**
	 * Skips the request when the contract lists no units, leaving the table as it was.
	 */
	protected void loadAcctunits() {
		if (contract.getAcctunit_list() != null
				&& contract.getAcctunit_list().length() > 0) {
			wa.n4Svc.getContractElements("", this.contract.getId(), 1,
					Integer.MAX_VALUE, "acctunit", new AsyncCallback<dataset>() {
						@Override
						public void onFailure(Throwable caught) {
							new WebadminExceptionHandler(caught);
						}

						@Override
						public void onSuccess(dataset result) {
							fillAcctUnitTable(result.elements);
						}
					});
		}
	}

	private Widget createServicePanel() {
		VerticalPanel vp = new VerticalPanel();
		serviceTable = createTable();
		serviceTable.setWidget(0, 1, createBoldLabel("ID"));
		serviceTable.setWidget(0, 2, createBoldLabel(Resources.MSG.status()));
		serviceTable.setWidget(0, 3, createBoldLabel(Resources.MSG.tariff()));
		serviceTable.setWidget(0, 4, createBoldLabel(Resources.MSG.account()));
		serviceTable.setWidget(0, 5, createBoldLabel(Resources.MSG.replacing()));
		serviceTable.setWidget(0, 6, createBoldLabel(Resources.MSG.valid_from()));
		serviceTable
				.setWidget(0, 7, createBoldLabel(Resources.MSG.valid_until()));
		serviceTable.setWidget(0, 8, createBoldLabel(Resources.MSG.acctunit()));
		ScrollPanel scroll = new ScrollPanel(serviceTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		HorizontalPanel hp = this.createHorizontalPanel();
		addServiceButton = createButton(Resources.MSG.add());
		hp.add(addServiceButton);
		editServiceButton = createButton(Resources.MSG.edit());
		hp.add(editServiceButton);
		delServiceButton = createButton(Resources.MSG.delete());
		hp.add(delServiceButton);
		blockButton = createButton(Resources.MSG.services_block(),
				Resources.MSG.services_block());
		hp.add(blockButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		loadServices();
		return vp;
	}

	/**
	 * Only a saved contract (id above zero) is queried; the "deleted=true" filter is passed as is.
	 */
	protected void loadServices() {
		if (this.contract.getId() > 0)
			wa.n4Svc.getContractElements("deleted=true", this.contract.getId(),
					1, Integer.MAX_VALUE, "service",
					new AsyncCallback<dataset>() {
						@Override
						public void onFailure(Throwable caught) {
							new WebadminExceptionHandler(caught);
						}

						@Override
						public void onSuccess(dataset result) {
							fillServiceTable(result.elements);
						}
					});
	}

	/**
	 * Column 1 holds the message id and is hidden in each row. closeMessages, deleteMessages and
	 * the row click read it back from there.
	 */
	private Widget createMessagesPanel() {
		VerticalPanel vp = new VerticalPanel();
		messagesTable = createTable();
		messagesTable.setWidget(0, 1, createBoldLabel(Resources.MSG.code()));
		messagesTable.getFlexCellFormatter().setVisible(0, 1, false);
		messagesTable.setWidget(0, 2, createBoldLabel(Resources.MSG.topic()));
		messagesTable.setWidget(0, 3, createBoldLabel(Resources.MSG.receiver()));
		messagesTable.setWidget(0, 4, createBoldLabel(Resources.MSG.createDate()));
		messagesTable.setWidget(0, 5, createBoldLabel(Resources.MSG.status()));
		ScrollPanel scroll = new ScrollPanel(messagesTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		vp.add(createNavPanel());

		// Appends the count of new messages in bold to the tab title, for example "(+3)"; with
		// zero the plain title is restored.
		countNewCallback = new AsyncCallback<Integer>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Integer result) {
				if (result.intValue() > 0) {
					messageTabLabel.setHTML(Resources.MSG.support()
							+ "<b>(+" + result + ")</b>");
				} else
					messageTabLabel.setText(Resources.MSG.support());
			}
		};

		// Shared by status updates and deletes: on success the same page is reloaded.
		updateMessageCallback = new AsyncCallback<Void>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Void result) {
				loadMessages(firstMessage);
			}
		};

		// Rebuilds all rows below the header from the reply, then updates the navigation and hides
		// the wait indicator. The wait indicator is also hidden on failure.
		messageCallback = new AsyncCallback<QueryResult<MessageHead>>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}

			@Override
			public void onSuccess(final QueryResult<MessageHead> result) {
				for (int r = messagesTable.getRowCount() - 1; r > 0; r--)
					messagesTable.removeRow(r);
				DateTimeFormat format = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
				int r = 1;
				for (MessageHead mh : result) {
					messagesTable.setWidget(r, 0, new CheckBox());
					messagesTable.setWidget(r, 1, createLabel(""
							+ mh.getId()));
					// Each new row hides its id cell the same way as the header.
					messagesTable.getFlexCellFormatter().setVisible(r, 1, false);
					messagesTable.setWidget(r, 2, createLabel(mh.getTopic()));
					String receiver = mh.getReceiver();
					// direction 1: message without a receiver goes to the admins
					if (receiver == null && mh.getDirection() == 1)
						receiver = Resources.MSG.admins();
					messagesTable.setWidget(r, 3, createLabel(receiver));
					messagesTable.setWidget(r, 4,
							createLabel(format.format(mh.getSendDate())));
					messagesTable.setWidget(r, 5,
							getStatusIcon(mh.getStatus()));
					r++;
				}
				updateNavControl(result);
				hideWait();
			}
		};
		// Must come after the callbacks above and the navigation panel are created, since the
		// reply uses both.
		loadMessages(1);

		HorizontalPanel hp = createHorizontalPanel();
		newMessageButton = createButton(Resources.MSG.message_new());
		hp.add(newMessageButton);
		closeMessageButton = createButton(Resources.MSG.closeMessage(),
				Resources.MSG.closeMessagesTitle());
		hp.add(closeMessageButton);
		deleteMessageButton = createButton(Resources.MSG.deleteMessage(),
				Resources.MSG.deleteMessagesTitle());
		hp.add(deleteMessageButton);
		refreshMessageButton = createButton(Resources.MSG.refresh());
		hp.add(refreshMessageButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		return vp;
	}

	// status codes: 0 new, 4 in process, 8 closed
	private Widget getStatusIcon(int status) {
		switch (status) {
			case 0: {
				Image newMessageImage = new Image("/images/message_new.png");
				newMessageImage.setTitle(Resources.MSG.message_new());
				return newMessageImage;
			}
			case 4: {
				Image processMessageImage = new Image(
						"/images/message_process.png");
				processMessageImage.setTitle(Resources.MSG.message_process());
				return processMessageImage;
			}
			case 8: {
				Image closedMessageImage = new Image("/images/message_closed.gif");
				closedMessageImage.setTitle(Resources.MSG.message_closed());
				return closedMessageImage;
			}
			// Any other status code gets an empty cell.
			default:
				return new HTML("&nbsp;");
		}
	}

	/**
	 * Starts two independent requests: the new-message count for the tab title and one page of
	 * messages. The offset is a 1-based record number, so 1 is the first page.
	 */
	private void loadMessages(int offset) {
		showWait();
		this.wa.n4Svc.getNewMessageCount(contract.getId(), countNewCallback);
		wa.n4Svc.getMessages(offset, getRowsInPage(), contract.getId(),
				messageCallback);
	}

	/**
	 * Collects ids of checked rows from the hidden column and sets them to status 8 after
	 * confirmation; the reply reloads the current page.
	 */
	private void closeMessages() {
		List<Integer> list = new ArrayList<Integer>();
		for (int r = 1; r < messagesTable.getRowCount(); r++) {
			if (((CheckBox) messagesTable.getWidget(r, 0)).getValue()) {
				int id = Integer.parseInt(((Label) messagesTable.getWidget(r, 1))
						.getText());
				list.add(id);
			}
		}
		// 8 is the closed status
		if (list.size() > 0 && Window.confirm(Resources.MSG.close_messages()))
			wa.n4Svc.updateMessageStatus(
					list.toArray(new Integer[list.size()]), 8,
					contract.getId(), updateMessageCallback);
	}

	/**
	 * Collects ids of checked rows the same way and deletes them after confirmation, then reloads
	 * the current page.
	 */
	private void deleteMessages() {
		List<Integer> list = new ArrayList<Integer>();
		for (int r = 1; r < messagesTable.getRowCount(); r++) {
			if (((CheckBox) messagesTable.getWidget(r, 0)).getValue()) {
				int id = Integer.parseInt(((Label) messagesTable.getWidget(r, 1))
						.getText());
				list.add(id);
			}
		}
		if (list.size() > 0 && Window.confirm(Resources.MSG.delete_messages()))
			wa.n4Svc.deleteMessages(list.toArray(new Integer[list.size()]),
					updateMessageCallback);
	}

	private void newMessage() {
		openMessage(0);
	}

	/**
	 * An id of 0 opens the dialog for a new message. Any update made in the dialog reloads the
	 * current page.
	 */
	private void openMessage(int id) {
		UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void onUpdate(Object updateObject) {
				loadMessages(firstMessage);
			}
		};
		MessageDlg dlg = new MessageDlg(wa, id, contract, updateHandler);
		dlg.center();
	}

	private int getRowsInPage() {
		return ROWS_IN_PAGE;
	}

	/**
	 * All four arrows use this panel as click handler, so onClick's PushButton branch turns them
	 * into page loads.
	 */
	private HorizontalPanel createNavPanel() {
		HorizontalPanel navPanel = new HorizontalPanel();
		navPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		navPanel.setSpacing(10);

		scr_beg = new PushButton(new Image("/images/left_nav.gif"));
		scr_beg.setStyleName("navSmallButton");
		scr_beg.addClickHandler(this);
		navPanel.add(scr_beg);

		scr_left = new PushButton(new Image("/images/backward_nav.gif"));
		scr_left.setStyleName("navSmallButton");
		scr_left.addClickHandler(this);
		navPanel.add(scr_left);

		page_x_of_y = new InlineLabel(Resources.MSG.lookupdlg_page(1, 1));
		page_x_of_y.setStyleName("plainText");
		page_x_of_y.setWidth("200px");
		page_x_of_y.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		navPanel.add(page_x_of_y);

		scr_right = new PushButton(new Image("/images/forward_nav.gif"));
		scr_right.setStyleName("navSmallButton");
		scr_right.addClickHandler(this);
		navPanel.add(scr_right);

		scr_end = new PushButton(new Image("/images/right_nav.gif"));
		scr_end.setStyleName("navSmallButton");
		scr_end.addClickHandler(this);
		navPanel.add(scr_end);

		navPanel.add(createLabel(Resources.MSG.records_total()));
		totalLabel = createLabel("");
		navPanel.add(totalLabel);

		return navPanel;
	}

	/**
	 * Example: 60 messages with offset 26 give ceil(60/25) = 3 pages and page ceil(26/25) = 2.
	 * With no messages the page count is 0 and the page is forced to 0, so all four arrows are
	 * disabled.
	 */
	private void updateNavControl(QueryResult<MessageHead> result) {
		firstMessage = result.getOffset();
		countPage = (int) Math.ceil((double) result.getTotal()
				/ getRowsInPage());
		page = (int) Math
				.ceil((double) result.getOffset() / getRowsInPage());
		if (countPage == 0)
			page = 0;
		page_x_of_y.setText(Resources.MSG.lookupdlg_page(page, countPage));
		scr_beg.setEnabled(page > 1);
		scr_left.setEnabled(page > 1);
		scr_right.setEnabled(page < countPage);
		scr_end.setEnabled(page < countPage);
		totalLabel.setText("" + result.getTotal());
	}

	/**
	 * Row 0 is the styled header with an empty 24-wide checkbox column. The panel handles the
	 * table's clicks, so a click on any cell reaches one of the table branches in onClick.
	 */
	private PelvoraTable createTable() {
		PelvoraTable table = new PelvoraTable();
		table.setBorderWidth(1);
		table.setCellPadding(3);
		table.setCellSpacing(0);
		table.setWidth("100%");
		table.getRowFormatter().addStyleName(0, "elementTable_H");
		table.addClickHandler(this);
		table.addStyleName("elementTable_A");
		table.setWidget(0, 0, createHTML("&nbsp;"));
		table.getCellFormatter().setWidth(0, 0, "24");
		return table;
	}

	/**
	 * Clears rows below the header, replaces services and redraws it, so row r again shows element
	 * r-1.
	 */
	private void fillServiceTable(Vector<obj4> elements) {
		for (int r = serviceTable.getRowCount() - 1; r > 0; r--)
			serviceTable.removeRow(r);
		services = elements;
		int r = 1;
		for (obj4 obj : elements) {
			obj4_service service = (obj4_service) obj;
			addServiceRow(r++, service);
		}
	}

	/**
	 * Writes or overwrites row r; an id of zero or below shows as empty. Status and dates are
	 * formatted by WAUtils.
	 */
	public void addServiceRow(int r, obj4_service service) {
		serviceTable.setWidget(r, 0, new CheckBox());
		serviceTable.setWidget(r, 1,
				createLabel(""
						+ (service.getId() > 0 ? service.getId() : "")));
		serviceTable.setWidget(r, 2,
				createLabel(WAUtils.getServiceBlockingState(service)));
		serviceTable.setWidget(r, 3, createLabel(service.getHr_tariff()));
		serviceTable.setWidget(r, 4, createLabel(service.getHr_account()));
		serviceTable.setWidget(r, 5,
				createLabel(Integer.toString(service.getReplacing_id())));
		serviceTable.setWidget(r, 6,
				createLabel(WAUtils.longDateToText(service.getValid_from())));
		serviceTable.setWidget(r, 7,
				createLabel(WAUtils.longDateToText(service.getValid_until())));
		// Units joined with ";" are put on separate lines as HTML; for example, "a;b" becomes
		// "a<br>b".
		serviceTable.setWidget(r, 8,
				createHTML(service.getHr_acctunit().replace(";", "<br>")));
	}

	private void fillAcctUnitTable(Vector<obj4> elements) {
		for (int r = acctUnitTable.getRowCount() - 1; r > 0; r--)
			acctUnitTable.removeRow(r);
		acctunits = elements;
		int r = 1;
		for (obj4 obj : elements) {
			obj4_acctunit acc = (obj4_acctunit) obj;
			addAcctUnitRow(r++, acc);
		}
	}

	/**
	 * Status shows ACTIVE unless when_blocked is nonzero; then a stop icon with the blocking date
	 * is shown. For IP units the parameter column shows the address, a slash, the mask bits and "
	 * [dynamic]" when dynamic, for example "<address> / 24 [dynamic]"; other units show their
	 * property.
	 */
	public void addAcctUnitRow(int r, obj4_acctunit acc) {
		acctUnitTable.setWidget(r, 0, new CheckBox());
		acctUnitTable.setWidget(r, 1, createLabel(""
				+ (acc.getId() > 0 ? acc.getId() : "")));
		String ht = new String("ACTIVE");
		if (acc.getWhen_blocked() != 0) {
			ht = "<img src=\"/images/stop.gif\"> "
					+ WAUtils.longDateToText(acc.getWhen_blocked());
		}
		acctUnitTable.setWidget(r, 2, createHTML(ht));
		acctUnitTable.setWidget(r, 3, createLabel(acc.getUnittype()));

		if (UnitType.IP.name().equals(acc.getUnittype())) {
			acctUnitTable.setWidget(
					r,
					4,
					createLabel(WAUtils.longToString(acc.getIp())
							+ " / "
							+ acc.getMaskbits()
							+ (acc.getDynamicip() ? " [dynamic]" : "")));
		} else {
			acctUnitTable.setWidget(r, 4, createLabel(acc.getProperty()));
		}
	}

	/**
	 * Same joining as setContractAccounts: ids in list order, separated by commas, or null when
	 * there are none.
	 */
	private void setContractAcctunits() {
		String a = null;
		if (acctunits != null) {
			for (obj4 obj : acctunits) {
				if (a == null) {
					a = "" + obj.getId();
				} else
					a += "," + obj.getId();
			}
		}
		contract.setAcctunit_list(a);
	}
}
