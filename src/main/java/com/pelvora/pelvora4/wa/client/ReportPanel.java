/*
 * Builds an editor for one saved report: a table of report parameters, output choices and buttons
 * to save, run, save-and-run, delete or go back. Only the parameters found in the report's stored
 * data get widgets, and most widgets copy their selection into the shared params map as it
 * changes. Lookups chain asynchronously: the contract-group list loads contracts, and the selected
 * contract loads its accounts, accounting units, services and tariffs. Before a save or run,
 * updateParams pulls in values that are not kept live, and createObjReport turns params into the
 * report's attribute list. The selected output index then decides whether the report is shown
 * inline, opened in a print window or run on the server.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.LookupPanel;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ReportPanel extends BaseView implements ClickHandler {
	
	/**
	 * Parameter keys. They serve as attribute names in the report's data, as keys of params and as
	 * query argument names in the print URL.
	 */
	public static final String TARIFF_ID = "tariffId";
	public static final String ACCOUNT_ID = "accountId";
	public static final String ACCTUNIT_ID = "acctunitId";
	public static final String SERVICE_ID = "serviceId";
	public static final String CONTRACT_ID = "contractId";
	public static final String CONTRACT_GROUP_ID = "contractGroupId";
	public static final String PERIOD = "period";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String DATASOURCE = "datasource";
	public static final String RECORD_COUNT = "recordCount";
	public static final String ORDER = "orderBy";
	
	/**
	 * Output targets. fillOutBox adds them in this order, so each value is also an index into
	 * outBox, and the code reads the selected index directly as the target.
	 */
	public static final int SCREEN = 0;
	public static final int FOR_PRINT = 1;
	public static final int FILE = 2;
	public static final int EMAIL = 3;
	
	
	protected Webadmin wa;	
	
	
	/**
	 * Current parameter values as strings, keyed by the constants above. A null value means the
	 * selection was cleared; createObjReport still copies such keys, while the print URL skips
	 * them.
	 */
	protected Map<String, String> params = new HashMap<String, String>();
		
	protected ListBox formatBox;
	
	private ScrollPanel scroller;	
	
	/**
	 * Shared by both date boxes so that the range shows to the minute.
	 */
	private DateBox.Format format = new DateBox.DefaultFormat(
			DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm"));

	protected ListBox periodBox;
	private DateBox d_from;
	private DateBox d_to;
	
	protected Button runButton;
	protected Button saveButton;
	private Button saverunButton;
	
	/**
	 * Report being edited; saveReport and file or email runs write the widget values back into
	 * this same instance.
	 */
	private obj4_report obj;
	
	/**
	 * Its selected index is used as the output target, so items must stay in constant order.
	 */
	protected ListBox outBox;
	private TextBox outNameBox;
	private TextBox nameBox;
	
	protected Button deleteButton;
	protected Button cancelButton;
	protected CheckBox shareBox;
	
	private ClickHandler backHandler;
	/**
	 * Enables the save, save-and-run and delete buttons; run and cancel are always enabled.
	 */
	protected boolean editable;
		
	private ListBox accountBox;
	protected ListBox contractBox;
	private ListBox serviceBox;
	private ListBox acctUnitBox;
	protected ListBox contractGroupBox;
	private ListBox tariffBox;
	private LookupPanel dsPanel;
	protected FlexTable paramsTable;
	protected ListBox countBox;
	protected ListBox orderBox;
	private PushButton findContractBtn;

	
	/**
	 * Editable, with no back handler, so cancel and delete return through wa.loadReports.
	 */
	public ReportPanel(Webadmin wa, obj4_report obj) {
		this(wa, obj, true, null);
	}
	
	
	/**
	 * The order matters: paramsTable must exist before the share box and parameter rows are added,
	 * and the format and output row is placed after them. Buttons exist before checkRole, and
	 * lookups start last, because each loader returns at once when its box was never created.
	 */
	public ReportPanel(Webadmin wa, final obj4_report obj, boolean editable, ClickHandler backHandler) {
		super();
		
		wa.mainHeader.setText(obj.getName());
		this.obj = obj;
		this.wa = wa;
		this.backHandler = backHandler;
		this.editable = editable;
		
		DockPanel main = new DockPanel();
		main.setWidth("100%");
		main.setSpacing(5);
		main.setHorizontalAlignment(DockPanel.ALIGN_LEFT);
		
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("100%");
		vp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		
		paramsTable = createFlexTable();
		paramsTable.setCellPadding(2);
		paramsTable.setWidth("100%");
		
		paramsTable.getColumnFormatter().setWidth(0, "150pt");
		paramsTable.getColumnFormatter().setWidth(1, "300pt");
		paramsTable.getColumnFormatter().setWidth(2, "100pt");
		vp.add(paramsTable);
		
		int col = 0;
		
		// Header row spanning five columns, with class and description HTML-escaped.
		paramsTable.getFlexCellFormatter().setColSpan(0, 0, 5);
		paramsTable.setWidget(0, 0,
				createHTML("<b>" + Resources.MSG.clazz() + ": " + htmlText(obj.getClazz()) + "</b>&nbsp;&nbsp;&nbsp;[ "
						+ htmlText(obj.getDescr()) + " ]"));
		
		// Row 1 holds the name across two columns, and createShareBox puts the share checkbox in
		// column 2.
		nameBox = createTextBox(obj.getName());
		nameBox.setWidth("100%");
		paramsTable.setWidget(1, 0, createBoldLabel(Resources.MSG.name()));
		paramsTable.getFlexCellFormatter().setColSpan(1, 1, 2);
		paramsTable.setWidget(1, 1, nameBox);
		
		createShareBox(obj);
				
		createParamsPanel(2, obj);
		
		// First free row once the parameter rows are placed.
		int row = paramsTable.getRowCount();
		col = 0;
		
		col = createFormatBox(col, row);
		col = createOutBox(obj, col, row);
		
		HorizontalPanel hpb = new HorizontalPanel();
		hpb.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hpb.setSpacing(4);
		
		initButtons(hpb);
		
		vp.add(hpb);
		
		main.add(vp, DockPanel.NORTH);
		
		scroller = new ScrollPanel();
		main.add(scroller, DockPanel.CENTER);		
		
		// Comes after initButtons because the roleFailure override here disables buttons that must
		// already exist.
		checkRole(RoleModel.Role.SystemAdmin);
		
		// With a group box, contracts load from the group callback instead, so calling
		// loadContracts here too would send a second request. loadContracts also reloads tariffs
		// once contracts arrive.
		if (contractGroupBox != null) {
			loadContractGroups();
		} else if (contractBox != null) {			
			loadContracts();
		}
		loadTariffs();
				
		initWidget(main);		
	}


	/**
	 * String.valueOf turns null into the text "null" before escaping.
	 */
	private static String htmlText(Object value) {
		return SafeHtmlUtils.htmlEscape(String.valueOf(value));
	}


	/**
	 * Fills the output cells from col onward and returns the next free column. The name box is
	 * used only for the file and email targets.
	 */
	protected int createOutBox(obj4_report obj, int col, int row) {
		outNameBox = createTextBox(obj.getOutName());
		outNameBox.setWidth("100%");
		outNameBox.setVisible(obj.getOut() == FILE || obj.getOut() == EMAIL);
		outBox = new ListBox(false);
		outBox.setStyleName("plainText");
		fillOutBox();
		// Relies on the stored out value matching the item order in fillOutBox.
		outBox.setSelectedIndex(obj.getOut());
		outBox.setWidth("100%");
		outBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				outChange();
			}
		});
		
		// Runs once at build time so the name box also gets its file or email tooltip, not just
		// its visibility.
		outChange();
		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_target()));
		paramsTable.setWidget(row, col++, outBox);		
		paramsTable.setWidget(row, col, outNameBox);
		// The name box spans two columns, so the returned column is one past its cell.
		paramsTable.getFlexCellFormatter().setColSpan(row, col, 2);
		col++;
		return col;
	}
	
	
	protected void fillOutBox() {
		outBox.addItem(Resources.MSG.report_screen(), "" + SCREEN);
		outBox.addItem(Resources.MSG.report_forprint(), "" + FOR_PRINT);
		outBox.addItem(Resources.MSG.report_file(), "" + FILE);
		outBox.addItem(Resources.MSG.report_email(), "" + EMAIL);
	}


	/**
	 * The box is empty until fillFormatBox's callback arrives; until then the selected index is
	 * -1, and save and run stop with a format alert.
	 */
	protected int createFormatBox(int col, int row) {
		formatBox = new ListBox(false);
		formatBox.setStyleName("plainText");		
		formatBox.setWidth("100%");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_format()));				
		paramsTable.setWidget(row, col++, formatBox);		
		
		fillFormatBox();
		
		return col;
	}


	protected void createShareBox(final obj4_report obj) {
		shareBox = new CheckBox(Resources.MSG.report_share());
		shareBox.setStyleName("plainText");
		shareBox.setValue(obj.getShare());
		paramsTable.setWidget(1, 2, shareBox);
	}
	
		
	/**
	 * Asks the server which formats this report class supports. Each label comes from the resource
	 * key "report_" plus the format, so format f uses key report_f. Then it selects the stored
	 * format; if none matches, the box keeps its default selection.
	 */
	private void fillFormatBox() {
		wa.n4ReportService.getReportFormats(obj.getClazz(), new AsyncCallback<String[]>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(String[] result) {
				for (String f : result) {
					formatBox.addItem(Resources.CONST.getString("report_" + f), f);
				}
				for (int i = 0; i < formatBox.getItemCount(); i++) {
					if (formatBox.getValue(i).equals(obj.getFormat())) {
						formatBox.setSelectedIndex(i);
						break;
					}
				}
			}
		});
	}
	
	
	/**
	 * Returns an alert message, or null when the parameters are acceptable. An error occurs only
	 * if every present id among group, contract and service is negative, and the message names the
	 * first present one in that order. Example: group "-1" with contract "-1" gives the group
	 * message, while group "0" (all) passes. With none of the three present, the result is null.
	 */
	private String checkParams() {
		Integer groupId = null;
		String s = params.get(CONTRACT_GROUP_ID);
		if (s != null) {
			// A non-numeric stored value throws NumberFormatException here.
			groupId = new Integer(s);
		}
		Integer contractId = null;
		s = params.get(CONTRACT_ID);
		if (s != null) {
			contractId = new Integer(s);
		}
		Integer serviceId = null;
		s = params.get(SERVICE_ID);
		if (s != null) {
			serviceId = new Integer(s);
		}	
				
		if ((serviceId == null || serviceId < 0)
				&& (contractId == null || contractId < 0)
				&& (groupId == null || groupId < 0)) {
			if (groupId != null) {
				return Resources.MSG.report_not_selected_group();
			} else if (contractId != null) {
				return Resources.MSG.report_not_selected_contract();
			} else if (serviceId != null) {
				return Resources.MSG.report_not_selected_service();
			}
		}
		return null;
	}

	/**
	 * Cell padding 4 by default; the constructor lowers paramsTable to 2.
	 */
	protected FlexTable createFlexTable() {
		FlexTable flexTable = new FlexTable();
		flexTable.setCellPadding(4);
		return flexTable;
	}
	
	
	/**
	 * Lays out rows from the given row. Period gets its own row, then contract group and contract
	 * share a row, then service gets a row. Accounting unit, account, tariff and datasource are
	 * packed left to right, two columns each. A parameter missing from the data gets no widget, so
	 * later ones shift left.
	 */
	protected void createParamsPanel(int row, obj4_report obj) {
		if (obj.data != null) {
			int col = 0;			
			
			obj4_unidata param = findParam(PERIOD, obj.data);
			if (param != null) {
				addPeriodParam(row++, col, param.getAttribute_value(), obj.data);				
			}
			col = 0;
			
			param = findParam(CONTRACT_GROUP_ID, obj.data);
			if (param != null) {
				addGroupContractParam(row, col, param.getAttribute_value());
				col += 2;				
			}
			
			param = findParam(CONTRACT_ID, obj.data);
			if (param != null) {
				addContractParam(row, col, param.getAttribute_value());				
			}
			row++;
			
			param = findParam(SERVICE_ID, obj.data);
			if (param != null) {
				addServiceParam(row++, 0, param.getAttribute_value());				
			}
			col = 0;
			
			param = findParam(ACCTUNIT_ID, obj.data);
			if (param != null) {
				addAcctunitParam(row, col, param.getAttribute_value());
				col += 2;
			}
			
			param = findParam(ACCOUNT_ID, obj.data);
			if (param != null) {
				addAccountParam(row, col, param.getAttribute_value());
				col += 2;
			}
			
			param = findParam(TARIFF_ID, obj.data);
			if (param != null) {
				addTariffParam(row, col, param.getAttribute_value());
				col += 2;
			}			
			
			param = findParam(DATASOURCE, obj.data);
			if (param != null) {
				addDatasourceParam(row, col, param.getAttribute_value());
			}			
			
			// Record count starts a new row at column 0.
			param = findParam(RECORD_COUNT, obj.data);
			if (param != null) {
				row++;
				addRecordCountParam(row, 0, param.getAttribute_value());
				col += 2;
			}			
			
			param = findParam(ORDER, obj.data);
			if (param != null) {
				addOrderParam(row, col, param.getAttribute_value());
			}
		}
	}
	
	
	/**
	 * Returns the first entry whose attribute name matches, or null; the vector must not be null.
	 */
	protected obj4_unidata findParam(String paramName, Vector<obj4_unidata> params) {
		for (obj4_unidata param : params) {
			if (paramName.equals(param.getAttribute_name())) {
				return param;
			}
		}
		return null;
	}

	
	/**
	 * Only the buttons that change the stored report are disabled; run and cancel still work.
	 */
	@Override
	protected void roleFailure() {
		saveButton.setEnabled(false);
		saverunButton.setEnabled(false);
		deleteButton.setEnabled(false);
	}
		
	
	/**
	 * Unlike the two-argument form, never returns null: with no match it returns a new entry
	 * carrying only the name, which is not added to the report's data.
	 */
	protected obj4_unidata findParam(final String paramName) {
		if(obj.data!=null) {
			for(obj4_unidata u : obj.data) {
				if(paramName.equals(u.getAttribute_name())) {
					return u;
				}
			}
		}
		obj4_unidata u=new obj4_unidata();
		u.setAttribute_name(paramName);
		return u;
	}
	
		
	/**
	 * The box starts with only "not selected" (-1) until loadAccounts fills it. The stored value
	 * goes into params now so the loader can select it again after filling.
	 */
	protected void addAccountParam(int row, int col, final String value) {
		accountBox = new ListBox(false);
		accountBox.setStyleName("plainText");
		accountBox.addItem(Resources.MSG.report_not_selected(), "-1");
		accountBox.setWidth("100%");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.account()));		
		paramsTable.setWidget(row, col, accountBox);		
		
		params.put(ACCOUNT_ID, value);		
		
		accountBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				int i = accountBox.getSelectedIndex();
				if (i >= 0) {
					params.put(ACCOUNT_ID, accountBox.getValue(i));
				} else {
					// An empty selection stores null, and createObjReport still writes that key
					// out.
					params.put(ACCOUNT_ID, null);
				}					
			}
		});
	}
	
	
	/**
	 * Same pattern as the account box; loadAcctunits fills it once a contract is chosen.
	 */
	protected void addAcctunitParam(int row, int col, final String value) {
		acctUnitBox = new ListBox(false);
		acctUnitBox.setStyleName("plainText");
		acctUnitBox.addItem(Resources.MSG.report_not_selected(), "-1");
		acctUnitBox.setWidth("100%");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.acctUnit()));		
		paramsTable.setWidget(row, col, acctUnitBox);
		
		params.put(ACCTUNIT_ID, value);
		
		acctUnitBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				int i = acctUnitBox.getSelectedIndex();
				if (i >= 0) {
					params.put(ACCTUNIT_ID, acctUnitBox.getValue(i));
				} else {
					params.put(ACCTUNIT_ID, null);
				}					
			}
		});
	}
	
	
	/**
	 * Service box spans three columns. loadServices fills it, from the contract's services or from
	 * all services when there is no contract.
	 */
	protected void addServiceParam(int row, int col, final String value) {
		serviceBox = new ListBox(false);
		serviceBox.setStyleName("plainText");
		serviceBox.addItem(Resources.MSG.report_not_selected(), "-1");
		serviceBox.setWidth("100%");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.service()));		
		paramsTable.setWidget(row, col, serviceBox);
		paramsTable.getFlexCellFormatter().setColSpan(row, col, 3);
		
		params.put(SERVICE_ID, value);
		
		serviceBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				int i = serviceBox.getSelectedIndex();
				if (i >= 0) {
					params.put(SERVICE_ID, serviceBox.getValue(i));
				} else {
					params.put(SERVICE_ID, null);
				}				
			}
		});
	}
	
	
	/**
	 * "Not selected" (-1) is offered only when the report also has a contract parameter, and "all"
	 * (0) is always offered. loadContractGroups appends the groups after these fixed items.
	 */
	protected void addGroupContractParam(int row, int col, final String value) {
		contractGroupBox = new ListBox(false);
		contractGroupBox.setStyleName("plainText");		
		if (findParam(CONTRACT_ID, obj.data) != null) {
			contractGroupBox.addItem(Resources.MSG.report_not_selected(), "-1");
		}
		contractGroupBox.addItem(Resources.MSG.report_all(), "0");
		contractGroupBox.setWidth("100%");		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.contractGroup()));		
		paramsTable.setWidget(row, col, contractGroupBox);
		
		params.put(CONTRACT_GROUP_ID, value);
		
		contractGroupBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				int i = contractGroupBox.getSelectedIndex();
				if (i >= 0) {
					params.put(CONTRACT_GROUP_ID, contractGroupBox.getValue(i));
				} else {
					params.put(CONTRACT_GROUP_ID, null);
				}
				// Any group change reloads the contract list filtered by the new group.
				loadContracts();
			}
		});
	}
	
	
	protected void addContractParam(int row, int col, final String value) {
		contractBox = new ListBox(false);
		contractBox.setStyleName("plainText");
		contractBox.addItem(Resources.MSG.report_not_selected(), "-1");
		contractBox.setWidth("100%");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.contract()));		
		paramsTable.setWidget(row, col++, contractBox);
		// Label, box, then the find button two columns after the label in a cell spanning two
		// columns.
		paramsTable.getFlexCellFormatter().setColSpan(row, col, 2);
		
		findContractBtn = new PushButton(new Image("/images/find.png"));
		findContractBtn.setTitle(Resources.MSG.customer_find());
		findContractBtn.setStyleName("navSmallButton");
		// The panel itself handles the click; onClick matches the source against findContractBtn.
		findContractBtn.addClickHandler(this);		
		paramsTable.setWidget(row, col, findContractBtn);
		
		params.put(CONTRACT_ID, value);
		
		contractBox.addChangeHandler(new ChangeHandler() {			
			@Override
			public void onChange(ChangeEvent event) {
				changeContract();
			}
		});
	}	

	
	/**
	 * A stored period must be a Period constant name, or valueOf throws IllegalArgumentException.
	 * A period change only toggles the custom range; PERIOD itself goes into params in
	 * updateParams.
	 */
	protected void addPeriodParam(int row, int col, String value, Vector<obj4_unidata> data) {
		final HorizontalPanel customPeriod = createCustomPeriodPanel();
		
		periodBox = new ListBox();
		periodBox.setStyleName("plainText");
		fillPeriodBox();
		
		if (value != null && value.length() > 0) {
			Period p = Period.valueOf(value);
			// Item index equals ordinal because fillPeriodBox adds Period.values() in order.
			periodBox.setSelectedIndex(p.ordinal());
			
			if (p == Period.CUSTOM) {
				obj4_unidata sd = findParam(START_DATE, data);
				obj4_unidata ed = findParam(END_DATE, data);
				if (sd != null) {
					// Stored dates are epoch milliseconds as strings; missing ones fall back to
					// today's start and the end of the current hour.
					d_from.setValue(new Date(Long.parseLong(sd.getAttribute_value())));
				} else {
					d_from.setValue(createStartDate());
				}
				if (ed != null) {
					d_to.setValue(new Date(Long.parseLong(ed.getAttribute_value())));
				} else {
					d_to.setValue(createEndDate());
				}
				// Putting both bounds into params lets the change handler restore them if the user
				// switches away from custom and back.
				params.put(START_DATE, "" + d_from.getValue().getTime());
				params.put(END_DATE, "" + d_to.getValue().getTime());
				customPeriod.setVisible(true);
			}
		}
		
		periodBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				// Switching to custom while the range is hidden restores the last bounds from
				// params, or defaults. Any other period hides the range but leaves START_DATE and
				// END_DATE in params, and createObjReport copies them.
				int i = periodBox.getSelectedIndex();
				if (i == Period.CUSTOM.ordinal()) {
					if (!customPeriod.isVisible()) {
						if (params.get(START_DATE) != null) {
							d_from.setValue(new Date(Long.parseLong(params
									.get(START_DATE))));
						} else {
							d_from.setValue(createStartDate());
						}
						if (params.get(END_DATE) != null) {
							d_to.setValue(new Date(Long.parseLong(params.get(END_DATE))));
						} else {
							d_to.setValue(createEndDate());
						}
						customPeriod.setVisible(true);
					}					
				} else {
					customPeriod.setVisible(false);
				}
			}
		});
		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.period()));
		paramsTable.setWidget(row, col++, periodBox);		
		periodBox.setWidth("100%");
		paramsTable.setWidget(row, col, customPeriod);
		paramsTable.getFlexCellFormatter().setColSpan(row, col, 3);
	}


	/**
	 * Items are added in declaration order with the constant as value, so index equals ordinal and
	 * addPeriodParam and updateParams depend on that.
	 */
	protected void fillPeriodBox() {
		for (Period p : Period.values()) {
			periodBox.addItem(getName(p), p + "");
		}
	}


	/**
	 * Creates d_from and d_to, so it must run before anything reads them. The panel starts hidden
	 * and is shown only for the custom period.
	 */
	protected HorizontalPanel createCustomPeriodPanel() {
		final HorizontalPanel customPeriod = new HorizontalPanel();
		customPeriod.setSpacing(4);
		customPeriod.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		customPeriod.add(createLabel(Resources.MSG.qr_from()));

		d_from = new DateBox();
		d_from.setStyleName("plainText");
		d_from.setFormat(format);
		
		d_from.addValueChangeHandler(new ValueChangeHandler<Date>() {	
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				// a time of exactly 12:00 is taken as a date-only pick
				if (date.getHours() == 12 && date.getMinutes() == 0) {
					// Example: a pick that arrives as a day at 12:00 becomes 00:00 of that day;
					// seconds are left as they were.
					date.setHours(0);
				}
				d_from.setValue(date);
				// Bounds are kept in params as epoch milliseconds.
				params.put(START_DATE, "" + date.getTime());
			}
		});

		customPeriod.add(d_from);

		customPeriod.add(createLabel(Resources.MSG.qr_to()));

		d_to = new DateBox();
		d_to.setStyleName("plainText");
		d_to.setFormat(format);
		
		d_to.addValueChangeHandler(new ValueChangeHandler<Date>() {	
			@Override
			public void onValueChange(ValueChangeEvent<Date> event) {
				Date date = event.getValue();
				if (date.getHours() == 12 && date.getMinutes() == 0) {
					// Example: a day picked at 12:00 becomes 23:59:59 of that day, so a one-day
					// pick covers the whole day.
					date.setHours(23);
					date.setMinutes(59);
					date.setSeconds(59);
				}
				d_to.setValue(date);
				params.put(END_DATE, "" + date.getTime());
			}
		});

		customPeriod.add(d_to);

		customPeriod.setVisible(false);
		return customPeriod;		
	}
	
	
	/**
	 * Stored id goes into params for loadTariffs to select again. Unlike the other boxes, no width
	 * is set here.
	 */
	protected void addTariffParam(int row, int col, final String value) {		
		tariffBox = new ListBox(false);
		tariffBox.setStyleName("plainText");
		tariffBox.addItem(Resources.MSG.report_not_selected(), "-1");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.tariff()));		
		paramsTable.setWidget(row, col, tariffBox);
		
		params.put(TARIFF_ID, value);
		
		tariffBox.addChangeHandler(new ChangeHandler() {
			
			@Override
			public void onChange(ChangeEvent event) {
				int i = tariffBox.getSelectedIndex();
				if (i >= 0) {
					params.put(TARIFF_ID, tariffBox.getValue(i));
				} else {
					params.put(TARIFF_ID, null);
				}				
			}
		});
	}
	

	/**
	 * With no contract, or contract id zero or below (for example "-1"), the box shows only "not
	 * selected". Otherwise it loads the contract's units after an "all" (0) item, selects the
	 * stored id and writes the selection back into params.
	 */
	protected void loadAcctunits() {
		if (acctUnitBox == null) {
			return;
		}
		acctUnitBox.clear();
		String v = params.get(CONTRACT_ID);
		int contractId = v != null ? Integer.parseInt(v) : 0;
		
		if (contractId <= 0) {
			acctUnitBox.addItem(Resources.MSG.report_not_selected(), "-1");
			return;			
		}
		
		// Captured before the request so the callback matches against the value in effect when it
		// was sent.
		final String value = params.get(ACCTUNIT_ID);
		
		wa.n4Svc.getContractElements("", contractId, 0, Integer.MAX_VALUE, "acctunit", 
				new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = 0;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}
				acctUnitBox.addItem(Resources.MSG.report_all(), "0");
				
				for (obj4 obj : result.elements) {
					obj4_acctunit unit = (obj4_acctunit) obj;					
					acctUnitBox.addItem(unit.getHr_owning_contract() + " " + unit.getDynamicip(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = acctUnitBox.getItemCount() - 1;
						acctUnitBox.setSelectedIndex(i);						
					}					
				}
				// If the stored id was not listed, the box's default selection is what goes into
				// params.
				params.put(ACCTUNIT_ID, acctUnitBox.getValue(acctUnitBox.getSelectedIndex()));
			}
		});
	}
	
	
	/**
	 * The callback is built first and shared by both requests. With no contract, the list shows
	 * "not selected" (-1) then "all" (0) and at most 100 services from the whole collection. With
	 * a contract, it lists all of that contract's services after "all".
	 */
	protected void loadServices() {
		if (serviceBox == null) {
			return;
		}
		final String value = params.get(SERVICE_ID);
		
		AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				WebadminExceptionHandler weh = new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = 0;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}
				serviceBox.addItem(Resources.MSG.report_all(), "0");
				
				for (obj4 obj : result.elements) {
					obj4_service service = (obj4_service) obj;					
					serviceBox.addItem(service.getHr_acctunit() + " " + service.getHr_tariff(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = serviceBox.getItemCount() - 1;
						serviceBox.setSelectedIndex(i);						
					}					
				}
				params.put(SERVICE_ID, serviceBox.getValue(serviceBox.getSelectedIndex()));
			}
		};
		serviceBox.clear();
		String v = params.get(CONTRACT_ID);
		int contractId = v != null ? Integer.parseInt(v) : 0;
		if (contractId <= 0) {
			serviceBox.addItem(Resources.MSG.report_not_selected(), "-1");
		}
		
		if (contractId <= 0) { 
			wa.n4Svc.getElementCollection("", 0, 100, "service", callback);
		} else {
			wa.n4Svc.getContractElements("", contractId, 0, Integer.MAX_VALUE, "service", 
					callback);
		}
	}
	
	
	/**
	 * Default id -1 marks that no group was stored. Contracts are loaded only after the groups
	 * arrive, so the group filter is in params first.
	 */
	private void loadContractGroups() {
		if (contractGroupBox == null) {
			return;
		}
		final String value = params.get(CONTRACT_GROUP_ID);

		wa.n4Svc.getElementCollection("", 0, Integer.MAX_VALUE, "cgroup", new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = -1;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}
				for (obj4 obj : result.elements) {
					obj4_cgroup group = (obj4_cgroup) obj;
					contractGroupBox.addItem(group.getName(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = contractGroupBox.getItemCount() - 1;
						contractGroupBox.setSelectedIndex(i);
						params.put(CONTRACT_GROUP_ID, contractGroupBox.getValue(i));
					}
				}
				if (id <= 0) {
					// With no stored group id is -1, so this selects index 0; with id 0 it selects
					// index 1 when the "not selected" (-1) item was added ahead of "all" (0), which
					// happens only when the report also has a contract parameter; otherwise "all"
					// sits at index 0.
					contractGroupBox.setSelectedIndex(findParam(CONTRACT_ID, obj.data) != null ? id + 1 : 0);
				}
				// With no stored group, the stored contract is dropped, so loadContracts falls
				// back to its default selection.
				if (id < 0) {
					params.remove(CONTRACT_ID);
				}
				loadContracts();
			}
		});
	}
	
	
	/**
	 * The group param shapes the query. If absent, all contracts are fetched with no limit; if
	 * zero or below (all, not selected), the first 100 are fetched unfiltered; if positive, for
	 * example 7, the query is "parent=7". The list always begins with "not selected" (-1), plus
	 * "all" (0) when a group box exists.
	 */
	protected void loadContracts() {
		if (contractBox == null) {
			return;
		}		
		contractBox.clear();
		contractBox.addItem(Resources.MSG.report_not_selected(), "-1");
		
		String v = params.get(CONTRACT_GROUP_ID);		
		String query = "";
		int maxValue = Integer.MAX_VALUE;
		
		if (v != null) {
			int contractGroupId = Integer.parseInt(v);
			if (contractGroupId <= 0) {
				maxValue = 100;
			} else {
				query = "parent=" + contractGroupId;
			}	
			
		}
		final String value = params.get(CONTRACT_ID);
		
		wa.n4Svc.getElementCollection(query, 0, maxValue, "contract", new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				contractBox.clear();
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = 0;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}
				if (contractGroupBox != null) {
					contractBox.addItem(Resources.MSG.report_all(), "0");
				} else if (id == 0) {
					id = -1;
				}
				for (obj4 obj : result.elements) {
					obj4_contract contract = (obj4_contract) obj;
					contractBox.addItem(contract.getName(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = contractBox.getItemCount() - 1;
						contractBox.setSelectedIndex(i);
						params.put(CONTRACT_ID, contractBox.getValue(i));
						// A stored contract found in the list loads its dependent lists.
						loadAccounts();
						loadAcctunits();
						loadServices();
					}
				}
				if (id <= 0) {
					// Index id + 1 selects "not selected" for -1, and "all" for 0, which exists
					// only with a group box. The dependent ids are cleared because they belonged
					// to a contract that is no longer selected.
					contractBox.setSelectedIndex(id + 1);
					params.put(CONTRACT_ID, contractBox.getValue(contractBox.getSelectedIndex()));
					params.remove(SERVICE_ID);
					params.remove(ACCOUNT_ID);
					params.remove(ACCTUNIT_ID);					
					loadServices();
				}
				// Runs on every successful load, so tariffs follow the contract now in params.
				loadTariffs();
			}
		});
	}


	/**
	 * Same shape as loadAcctunits. Items are labelled with the account id and its currency, and
	 * the chosen value is written back to params.
	 */
	private void loadAccounts() {
		if (accountBox == null) {
			return;
		}
		accountBox.clear();
		String v = params.get(CONTRACT_ID);
		int contractId = v != null ? Integer.parseInt(v) : 0;
		
		if (contractId <= 0) {
			accountBox.addItem(Resources.MSG.report_not_selected(), "-1");
			return;		
		}
		
		final String value = params.get(ACCOUNT_ID);
		
		wa.n4Svc.getContractElements("", contractId, 0, Integer.MAX_VALUE, "account", 
				new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = 0;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}
				accountBox.addItem(Resources.MSG.report_all(), "0");
				
				for (obj4 obj : result.elements) {
					obj4_account account = (obj4_account) obj;					
					accountBox.addItem(obj.getId() + " " + account.getHr_currency(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = accountBox.getItemCount() - 1;
						accountBox.setSelectedIndex(i);						
					}					
				}
				params.put(ACCOUNT_ID, accountBox.getValue(accountBox.getSelectedIndex()));
			}			
		});
	}
	
	/**
	 * A positive contract lists that contract's tariffs, and anything else lists all tariffs;
	 * "all" (0) comes first in both. The stored id is selected again when present.
	 */
	private void loadTariffs() {
		if (tariffBox == null) {
			return;
		}
		tariffBox.clear();
		String v = params.get(CONTRACT_ID);
		int contractId = v != null ? Integer.parseInt(v) : 0;
		final String value = params.get(TARIFF_ID);
		
		AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			@Override
			public void onFailure(Throwable caught) {
				tariffBox.clear();				
				WebadminExceptionHandler weh = new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(dataset result) {
				int id = 0;
				if (value != null && value.length() > 0) {
					id = Integer.parseInt(value);
				}				

				tariffBox.addItem(Resources.MSG.report_all(), "0");
				for (obj4 obj : result.elements) {
					obj4_tariff tariff = (obj4_tariff) obj;
					tariffBox.addItem(tariff.getName(), obj.getId() + "");
					if (id == obj.getId()) {
						int i = tariffBox.getItemCount() - 1;
						tariffBox.setSelectedIndex(i);						
					}
				}
				params.put(TARIFF_ID, tariffBox.getValue(tariffBox.getSelectedIndex()));
			}
		};
		
		if (contractId > 0) {
			wa.n4Svc.getContractElements("", contractId, 0, Integer.MAX_VALUE, "tariff", 
					callback);
		} else {			
			wa.n4Svc.getElementCollection("", 0, Integer.MAX_VALUE, "tariff", callback);
		}
	}
	
	
	/**
	 * The end of the current hour, for example 14:05 becomes 14:59:59; milliseconds are left as
	 * they were.
	 */
	private Date createEndDate() {
		Date date = new Date();
		date.setMinutes(59);
		date.setSeconds(59);
		return date;
	}


	/**
	 * Midnight today, for example 14:05 becomes 00:00:00 of the same day.
	 */
	private Date createStartDate() {
		Date date = new Date();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		return date;
	}


	/**
	 * Localized label for a period; it returns null for a constant not listed here.
	 */
	public String getName(Period p) {
		switch (p) {
		case HOUR:
			return Resources.MSG.period_hour();
		case DAY:
			return Resources.MSG.period_day();
		case WEEK:
			return Resources.MSG.period_week();
		case MONTH:
			return Resources.MSG.period_month();
		case YEAR:
			return Resources.MSG.period_year();
		case LASTHOUR:
			return Resources.MSG.period_lasthour();
		case LASTDAY:
			return Resources.MSG.period_lastday();
		case LASTWEEK:
			return Resources.MSG.period_lastweek();
		case LASTMONTH:
			return Resources.MSG.period_lastmonth();
		case LASTYEAR:
			return Resources.MSG.period_lastyear();
		case CUSTOM:
			return Resources.MSG.period_custom();
		default:
			return null;
		}
	}
	
	
	/**
	 * Run, save and save-and-run first check the selection ids. Delete asks for confirmation, then
	 * deletes on the server and goes back only on success.
	 */
	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource() == runButton) {							
			String error = checkParams();
			if(error != null) {
				Window.alert(error);
				return;
			}
			runReport();
		} else if (event.getSource() == saveButton) {
			String error = checkParams();
			if(error != null) {
				Window.alert(error);
				return;
			}
			saveReport();
		} else if (event.getSource() == saverunButton) {
			String error = checkParams();
			if(error != null) {
				Window.alert(error);
				return;
			}
			// Checking the format here stops saveReport and runReport from each showing the same
			// alert.
			int i = formatBox.getSelectedIndex();
			if(i < 0) {
				Window.alert(Resources.MSG.report_not_selected_format());
				return;
			}
			// The save is not awaited, so the run request is sent while the save may still be
			// pending.
			saveReport();
			runReport();
		}else if (event.getSource() == deleteButton) {
			if (Window.confirm(Resources.MSG.report_deleteReport())) {
				wa.n4ReportService.deleteReport(obj, new AsyncCallback<Void>() {					
					@Override
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);						
					}
					@Override
					public void onSuccess(Void result) {						
						back();
					}
				});
			}
		} else if (event.getSource() == cancelButton) {
			back();					
		} else if (event.getSource() == findContractBtn) {
			findContract();		
		}		
	}


	/**
	 * The chosen contract is selected in the box by id, or appended if the current filter did not
	 * list it. changeContract then reloads the dependent lists; a cancelled dialog passes null and
	 * nothing changes.
	 */
	private void findContract() {
		FindCustomerDlg dlg = new FindCustomerDlg(wa, new ObjectListener() {
			@Override
			public void setObject(obj4 obj) {
				if (obj != null) {
					int index = -1;
					for (int i = 0; i < contractBox.getItemCount(); i++) {
						if (Integer.parseInt(contractBox.getValue(i)) == obj
								.getId()) {
							index = i;
							break;
						}
					}
					if (index < 0) {
						contractBox.addItem(((obj4_contract) obj).getName(),
								obj.getId() + "");
						index = contractBox.getItemCount() - 1;
					}
					contractBox.setSelectedIndex(index);
					changeContract();
				}
			}	
		}, FindCustomerPanel.CONTRACT_NAME, FindCustomerPanel.CONTRACT_WEB_NAME);
		dlg.center();
	}
	
	
	/**
	 * Returns through the caller's handler when one was given, passing a null event, otherwise
	 * back to the report list.
	 */
	private void back() {
		if (backHandler != null) {
			backHandler.onClick(null);
		} else {
			wa.loadReports();
		}
	}
	
	
	/**
	 * Needs a selected format. The widgets and params are written into the held report, which is
	 * then sent; success has no visible effect.
	 */
	private void saveReport() {
		int i = formatBox.getSelectedIndex();
		if(i < 0) {
			Window.alert(Resources.MSG.report_not_selected_format());
			return;
		}
		
		updateParams();
		
		obj = createObjReport(obj);
		
		wa.n4ReportService.saveReport(obj, new AsyncCallback<Void>() {	
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);				
			}

			@Override
			public void onSuccess(Void result) {
			}
		});
	}
	
	
	/**
	 * A format is required even for screen output, where the request itself always asks for
	 * html_body. Every branch hides the wait indicator when it completes or fails.
	 */
	protected void runReport() {
		int i = formatBox.getSelectedIndex();
		if(i < 0) {
			Window.alert(Resources.MSG.report_not_selected_format());
			return;
		}
		updateParams();
		showWait();
		String format = formatBox.getValue(i);
		int outTarget = outBox.getSelectedIndex();
		
		if (outTarget == SCREEN) {
			// A temporary report carrying only this report's class, the current name and params,
			// so the held report is not changed.
			obj4_report obj = createObjReport(null); 
			wa.n4ReportService.getReportHtml(obj, new AsyncCallback<String>() {
				@Override
				public void onFailure(Throwable caught) {
					hideWait();
					new WebadminExceptionHandler(caught);				
				}

				@Override
				public void onSuccess(String result) {
					hideWait();
					scroller.setWidget(new HTML(result));
				}
			});
		} else if (outTarget == FOR_PRINT) {
			// The print window receives every non-null parameter as a query argument; values are
			// query-encoded.
			String url = GWT.getModuleBaseURL() + "report.print?format=" + format
					+ "&reportId=" + this.obj.getClazz() + "&userName=" + wa.user;

			for (String key : params.keySet()) {
				String p = params.get(key);
				if (p != null) {
					url += "&" + key + "=" + URL.encodeQueryString(p.toString());
				}
			}
			Window.open(url, "_blank", "resizable=1,scrollbars=1,location=no,menubar=1");
			hideWait();
		} else {
			// This writes into the held report, so a file or email run also changes the in-memory
			// report even though it is not saved.
			obj4_report obj = createObjReport(this.obj);
			obj.setFormat(format);
			obj.setOut(outTarget);
			wa.n4ReportService.runReport(obj, new AsyncCallback<String>() {			
				@Override
				public void onFailure(Throwable caught) {
					hideWait();
					new WebadminExceptionHandler(caught);				
				}

				@Override
				public void onSuccess(String result) {
					hideWait();
					Window.alert(result);
				}
			});
		}
	}	
	
	
	/**
	 * A null argument yields a new screen report using this report's class; otherwise share,
	 * format, output and output name are copied from the widgets. Callers must ensure a format is
	 * selected. The data is then rebuilt with one entry per params key, in map order.
	 */
	protected obj4_report createObjReport(obj4_report obj) {		
		if (obj == null) {
			obj = new obj4_report();
			obj.setFormat("html_body");
			obj.setOut(SCREEN);
			obj.setClazz(this.obj.getClazz());
		} else {
			obj.setShare(shareBox.getValue());
			obj.setFormat(formatBox.getValue(formatBox.getSelectedIndex()));
			obj.setOut(outBox.getSelectedIndex());
			obj.setOutName(outNameBox.getText());
		}
		obj.setName(nameBox.getText());
		
		if (obj.data != null) {
			obj.data.clear();
		} else {
			obj.data = new Vector<obj4_unidata>();
		}
		
		for (String s : params.keySet()) {
			obj4_unidata data = new obj4_unidata();
			data.setAttribute_name(s);
			data.setAttribute_value(params.get(s));
			obj.data.add(data);
		}		
		return obj;
	}
	
	
	/**
	 * Copies the values that no change handler stores: the period, the custom bounds while custom
	 * is selected, and the datasource id. Save and run call it before building the report.
	 */
	protected void updateParams() {		
		if (periodBox != null) {			
			params.put(PERIOD, periodBox.getValue(periodBox.getSelectedIndex()));
			if (periodBox.getSelectedIndex() == Period.CUSTOM.ordinal()) {
				params.put(START_DATE, "" + d_from.getValue().getTime());					
				params.put(END_DATE, "" + d_to.getValue().getTime());					
			}
		}
		if (dsPanel != null) {
			params.put(DATASOURCE, dsPanel.getSelectedObjectId() + "");
		}
	}

		
	/**
	 * Save, save-and-run and delete follow editable; roleFailure may disable them again later.
	 */
	public void initButtons(Panel panel) {
		saveButton = createButton(Resources.MSG.qr_save());
		panel.add(saveButton);
		runButton = createButton(Resources.MSG.qr_run());
		panel.add(runButton);
		saverunButton = createButton(Resources.MSG.qr_saverun());
		panel.add(saverunButton);
		deleteButton = createButton(Resources.MSG.delete());
		panel.add(deleteButton);
		cancelButton = createButton(Resources.MSG.cancel());
		panel.add(cancelButton);
		
		saveButton.setEnabled(editable);
		saverunButton.setEnabled(editable);
		deleteButton.setEnabled(editable);
		
		panel.add(createHelpButton("reports"));
	}
	
	
	/**
	 * The output name serves as a file name or a mail target, so the box shows only for those two
	 * and its tooltip changes to match.
	 */
	protected void outChange() {
		if (outBox.getSelectedIndex() == FILE) {
			outNameBox.setVisible(true);
			outNameBox.setTitle(Resources.MSG.report_fileTitle());
		} else if (outBox.getSelectedIndex() == EMAIL) {
			outNameBox.setVisible(true);
			outNameBox.setTitle(Resources.MSG.report_emailTitle());
		} else {
			outNameBox.setVisible(false);			
		}
	}
	
	
	/**
	 * The lookup spans two columns. Its selection reaches params only through updateParams.
	 */
	protected void addDatasourceParam(int row, int col, String value) {
		dsPanel = new LookupPanel("datasource");
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_datasource()));
		paramsTable.getFlexCellFormatter().setColSpan(row, col, 2);
		paramsTable.setWidget(row, col, dsPanel);	
	}
	
	
	/**
	 * Each item's value equals its text. A stored count, for example "250", selects index 4; a
	 * value not listed leaves the default first item, 10. The selection goes into params at once.
	 */
	protected void addRecordCountParam(int row, int col, String value) {
		countBox = new ListBox(false);
		countBox.setStyleName("plainText");	
		countBox.addItem("10");		
		countBox.addItem("25");		
		countBox.addItem("50");		
		countBox.addItem("100");		
		countBox.addItem("250");		
		countBox.addItem("500");		
		countBox.addItem("1000");
		countBox.addItem("10000");
		countBox.addItem("100000");
		countBox.addItem("1000000");
		
		if (value != null && value.length() > 0) {
			// Matching starts at 1 because index 0 is the default selection anyway.
			for (int i = 1; i < countBox.getItemCount(); i++) {
				if (countBox.getValue(i).equals(value)) {
					countBox.setSelectedIndex(i);
				}
			}			
		}
		if (countBox.getSelectedIndex() >= 0) {
			params.put(RECORD_COUNT, countBox.getValue(countBox.getSelectedIndex()));
		}			
		
		countBox.addChangeHandler(new ChangeHandler() {				
			@Override
			public void onChange(ChangeEvent event) {
				int i = countBox.getSelectedIndex();
				if (i >= 0) {
					params.put(RECORD_COUNT, countBox.getValue(i));
				} else {
					// An empty selection is stored as "0".
					params.put(RECORD_COUNT, "0");						
				}
			}
		});
		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_recordCount()));
		paramsTable.setWidget(row, col, countBox);
	}
	
	
	/**
	 * Same pattern as the record count; an unknown stored value leaves "IN+OUT" selected, and an
	 * empty selection is stored as "IN+OUT".
	 */
	protected void addOrderParam(int row, int col, String value) {
		orderBox = new ListBox(false);
		orderBox.setStyleName("plainText");	
		orderBox.addItem("IN+OUT");		
		orderBox.addItem("IN");		
		orderBox.addItem("OUT");		
		
		if (value != null && value.length() > 0) {
			for (int i = 1; i < orderBox.getItemCount(); i++) {
				if (orderBox.getValue(i).equals(value)) {
					orderBox.setSelectedIndex(i);
				}
			}			
		}
		if (orderBox.getSelectedIndex() >= 0) {
			params.put(ORDER, orderBox.getValue(orderBox.getSelectedIndex()));
		}			
		
		orderBox.addChangeHandler(new ChangeHandler() {				
			@Override
			public void onChange(ChangeEvent event) {
				int i = orderBox.getSelectedIndex();
				if (i >= 0) {
					params.put(ORDER, orderBox.getValue(i));
				} else {
					params.put(ORDER, "IN+OUT");						
				}
			}
		});
		
		paramsTable.setWidget(row, col++, createLabel(Resources.MSG.report_order()));
		paramsTable.setWidget(row, col, orderBox);
	}	
	
	
	/**
	 * Used by both the contract box and the find dialog. Accounts, services and accounting units
	 * are reloaded for the new contract; tariffs are not.
	 */
	private void changeContract() {
		int i = contractBox.getSelectedIndex();
		if (i >= 0) {
			params.put(CONTRACT_ID, contractBox.getValue(i));
		} else {
			params.put(CONTRACT_ID, null);
		}
		loadAccounts();
		loadServices();
		loadAcctunits();		
	}
	
}
