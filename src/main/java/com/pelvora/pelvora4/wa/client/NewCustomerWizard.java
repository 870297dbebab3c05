/*
 * Builds a four-step wizard that gathers a new customer's contract details, account and account
 * unit, and service settings, and then creates the customer with one server request. The
 * constructor builds every step's panel at once through initSteps, and only one panel is shown at
 * a time in a single grid cell. onClick changes current_step, runStep checks the step just left
 * and fills the review labels, and setStep redraws the page. The parent group and tariff are
 * looked up asynchronously into fields that runStep and finishStep read later, and finishStep
 * packs the form into a string map for newCustWiz.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.datepicker.client.DateBox;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.LookupPanel;
import com.pelvora.pelvora4.wa.types.Uploader;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.dataset;
import com.pelvora.pelvora4.wa.types.ee;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Handles clicks as a ClickHandler: showPassBox registers this object itself, and clicks from
 * sources not recognised here are passed on to the base view.
 */
public class NewCustomerWizard extends
		BaseView
		implements
			ClickHandler
{
	/**
	 * Number of wizard pages. It also sizes action_vp and marks the step on which Next turns into
	 * Finish.
	 */
	private static final int TOTAL_STEPS = 4;
	private Webadmin wa;
	/**
	 * One-based index of the visible step, from 1 to TOTAL_STEPS once construction is done. The
	 * matching panel is read at action_vp[current_step - 1].
	 */
	private int current_step = 0;
	private VerticalPanel action_vp[];
	private Grid action_grid;
	private DecoratorPanel action_p;
	private HTML title;
	private Button cancel_button;
	private Button back_button;
	private Button next_button;
	private Uploader uploader;
	private ListBox c_type;
	private CheckBox c_activate;
	private TextBox c_name;
	private TextBox c_wa_user;
	private TextBox c_wa_pass;
	private TextBox c_wa_pass2;
	private LookupPanel lkp_cgroup;
	private LookupPanel lkp_tariff;
	private ListBox ac_currency;
	private ListBox au_type;
	private TextBox au_ip;
	private TextBox au_mask;
	private RadioButton s_v_from1;
	private RadioButton s_v_from2;
	private DateBox s_v_from_db;
	private RadioButton s_v_until1;
	private RadioButton s_v_until2;
	private DateBox s_v_until_db;
	private Label lb_contract_name;
	private Label lb_contract_type;
	private Label lb_contract_activate;
	private Label lb_parent_cgroup;
	private Label lb_wa_user;
	private Label lb_reference;
	private Label lb_account;
	private Label lb_acctunit;
	private Label lb_service;
	private Label lb_service_from;
	private Label lb_service_until;
	/**
	 * Parent group fetched when the user leaves step 1. It is null when no group is chosen or the
	 * lookup has not answered yet.
	 */
	private obj4_cgroup o_g_parent = null;
	/**
	 * When non-null, the review and the request use this existing account's id, and the currency
	 * and number entries are sent empty.
	 */
	private obj4_account o_account = null;
	/**
	 * When non-null, the review and the request use this existing unit's id, and the type, IP and
	 * mask entries are sent empty.
	 */
	private obj4_acctunit o_unit = null;
	/**
	 * Tariff fetched on entering step 4. finishStep refuses to submit while it is null.
	 */
	private obj4_tariff o_tariff = null;
	/**
	 * Warning shown when the server reports that the web user name is taken. Its visibility also
	 * decides whether Next is enabled.
	 */
	private HTML checkNameLabel;
	private HorizontalPanel passPanel;
	private HorizontalPanel passPanel2;
	private CheckBox showPassBox;
	private Button genPassButton;
	private TextBox c_number;
	private Label lb_contract_number;
	/**
	 * Created only when external IDs are on, so it stays null otherwise, and checkUserName tests
	 * for that.
	 */
	private Label checkNumberLabel;
	private TextBox ac_number;
	private HTML checkAccNumberLabel;

	/**
	 * Wizard for creating new Customer.
	 * 
	 * @param webadmin
	 */
	public NewCustomerWizard(Webadmin webadmin)
	{
		wa = webadmin;
		action_p = new DecoratorPanel();
		action_grid = new Grid(1, 1);
		action_grid.setWidth("100%");
		action_grid.setBorderWidth(1);
		action_grid.setCellPadding(5);
		action_grid.setCellSpacing(1);
		action_p.add(action_grid);
		// initSteps needs wa and builds the step panels that setStep places into action_grid, so
		// it must run before setStep.
		initSteps();
		VerticalPanel main_vp = new VerticalPanel();
		main_vp.setSpacing(5);
		title = new HTML();
		main_vp.add(title);
		main_vp.add(action_p);
		main_vp.add(new HTML("<br>"));
		DockPanel bottom_dp = new DockPanel();
		bottom_dp.setWidth("100%");
		bottom_dp.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		cancel_button = createButton(Resources.MSG.cancel());
		bottom_dp.add(cancel_button, DockPanel.WEST);
		HorizontalPanel bottom_hp = new HorizontalPanel();
		bottom_hp.setSpacing(8);
		back_button = createButton(Resources.MSG.back());
		bottom_hp.add(back_button);
		next_button = createButton(Resources.MSG.next());
		bottom_hp.add(next_button);
		bottom_hp.add(createHelpButton("newCustomerWizard"));
		bottom_dp.add(bottom_hp, DockPanel.EAST);
		main_vp.add(bottom_dp);
		// Must be set before setStep, which reads action_vp[current_step - 1]; left at 0, that
		// index would be -1.
		current_step = 1;
		setStep();
		this.initWidget(main_vp);
	}

	/**
	 * Initialize all steps.
	 */
	private void initSteps()
	{
		// Index i holds the panel for step i + 1: contract, account and unit, service, and review.
		action_vp = new VerticalPanel[TOTAL_STEPS];
		action_vp[0] = new VerticalPanel();
		// new contract
		action_vp[0].add(createHTML("<b>" + Resources.MSG.newcust_newContract() + "</b><br><br>"));
		HorizontalPanel hp1 = createHorizontalPanel();
		hp1.add(createLabel(Resources.MSG.newcust_contractName() + ": "));
		c_name = createTextBox();
		c_name.setVisibleLength(25);
		hp1.add(c_name);
		action_vp[0].add(hp1);
		// contract number (external ID)
		if (wa.isExtIds())
		{
			// The number row, its checker and checkNumberLabel exist only with external IDs
			// enabled. Other code touches c_number only behind the same isExtIds test.
			HorizontalPanel hpid = createHorizontalPanel();
			hpid.add(createLabel(Resources.MSG.number() + ": "));
			c_number = createTextBox();
			c_number.setVisibleLength(25);
			hpid.add(c_number);
			// Each key release asks the server whether the typed contract number already exists.
			c_number.addKeyUpHandler(new KeyUpHandler()
			{
				@Override
				public void onKeyUp(KeyUpEvent event)
				{
					checkContractNumber();
				}
			});
			checkNumberLabel = createHTML("<span style=\"color:red;\">" + Resources.MSG.customer_numberExists() + "</span>");
			checkNumberLabel.setVisible(false);
			hpid.add(checkNumberLabel);
			action_vp[0].add(hpid);
		}
		HorizontalPanel hp2 = createHorizontalPanel();
		hp2.add(createLabel(Resources.MSG.newcust_type()));
		c_type = new ListBox();
		// The visible text is localized, while the item value is the contract type name that
		// finishStep sends as c_type.
		c_type.addItem(Resources.MSG.newcust_corporate(), ee.ContractType.CORPORATE.getName());
		c_type.addItem(Resources.MSG.newcust_personal(), ee.ContractType.PERSONAL.getName());
		hp2.add(c_type);
		c_type.setStyleName("plainText");
		action_vp[0].add(hp2);
		HorizontalPanel hp3 = createHorizontalPanel();
		hp3.add(createLabel(Resources.MSG.newcust_activate()));
		c_activate = new CheckBox();
		// Starts checked, which finishStep sends as ACTIVE.
		c_activate.setValue(true);
		hp3.add(c_activate);
		c_activate.setStyleName("plainText");
		action_vp[0].add(hp3);
		action_vp[0].add(new HTML("<br>"));
		HorizontalPanel hp5 = createHorizontalPanel();
		hp5.add(createLabel(Resources.MSG.newcust_contractGroup()));
		lkp_cgroup = new LookupPanel(Resources.MSG.newcust_browseContractGroup(), "cgroup");
		hp5.add(lkp_cgroup);
		action_vp[0].add(hp5);
		action_vp[0].add(new HTML("<br>"));
		HorizontalPanel hp6 = createHorizontalPanel();
		hp6.add(createLabel(Resources.MSG.newcust_webuser() + ": "));
		c_wa_user = createTextBox();
		c_wa_user.setVisibleLength(25);
		hp6.add(c_wa_user);
		// Each key release checks the web user name on the server and updates the warning and
		// Next.
		c_wa_user.addKeyUpHandler(new KeyUpHandler()
		{
			@Override
			public void onKeyUp(KeyUpEvent event)
			{
				checkUserName();
			}
		});
		hp6.add(c_wa_user);
		checkNameLabel = createHTML("<span style=\"color:red;\">" + Resources.MSG.customer_nameExists() + "</span>");
		checkNameLabel.setVisible(false);
		hp6.add(checkNameLabel);
		action_vp[0].add(hp6);
		HorizontalPanel hp7 = createHorizontalPanel();
		hp7.add(createLabel(Resources.MSG.newcust_webpassword() + ": "));
		// Each password box sits alone in its own panel, so replacePassBox can swap it for a plain
		// text box in the same position.
		c_wa_pass = createPassBox("");
		c_wa_pass.setVisibleLength(25);
		passPanel = new HorizontalPanel();
		passPanel.setSpacing(0);
		passPanel.add(c_wa_pass);
		hp7.add(passPanel);
		hp7.add(createLabel(Resources.MSG.newcust_confirm()));
		c_wa_pass2 = createPassBox("");
		c_wa_pass2.setVisibleLength(25);
		passPanel2 = new HorizontalPanel();
		passPanel2.setSpacing(0);
		passPanel2.add(c_wa_pass2);
		hp7.add(passPanel2);
		action_vp[0].add(hp7);
		// show password or generate random password
		HorizontalPanel hp = createHorizontalPanel();
		showPassBox = new CheckBox(Resources.MSG.customer_showPass());
		showPassBox.setStyleName("plainText");
		showPassBox.addClickHandler(this);
		hp.add(showPassBox);
		genPassButton = createButton(Resources.MSG.customer_genPass());
		hp.add(genPassButton);
		action_vp[0].add(hp);
		action_vp[0].add(new HTML("<br><br>"));
		// Reference document form. Its status, name and size feed the review row and the
		// reference_name entry.
		uploader = new Uploader();
		action_vp[0].add(uploader.getForm());
		// new params
		action_vp[1] = new VerticalPanel();
		action_vp[1].add(createHTML("<b>" + Resources.MSG.newcust_params() + "</b><br><br>"));
		HorizontalPanel hpa = createHorizontalPanel();
		hpa.add(createLabel(Resources.MSG.number() + ": "));
		ac_number = createTextBox();
		ac_number.setVisibleLength(25);
		hpa.add(ac_number);
		ac_number.addKeyUpHandler(new KeyUpHandler()
		{
			@Override
			public void onKeyUp(KeyUpEvent event)
			{
				checkAccountNumber();
			}
		});
		checkAccNumberLabel = createHTML("<span style=\"color:red;\">" + Resources.MSG.customer_numberExists() + "</span>");
		checkAccNumberLabel.setVisible(false);
		hpa.add(checkAccNumberLabel);
		action_vp[1].add(hpa);
		HorizontalPanel hp8 = createHorizontalPanel();
		hp8.add(createLabel(Resources.MSG.newcust_currency()));
		ac_currency = new ListBox();
		hp8.add(ac_currency);
		ac_currency.setStyleName("plainText");
		action_vp[1].add(hp8);
		action_vp[1].add(createHTML("<br><b>" + Resources.MSG.newcust_unitparams() + "</b><br><br>"));
		HorizontalPanel hp9 = createHorizontalPanel();
		hp9.add(createLabel(Resources.MSG.newcust_type()));
		au_type = new ListBox();
		// IP is the only unit type offered, and its item value is what is sent as au_type.
		au_type.addItem("IP");
		hp9.add(au_type);
		au_type.setStyleName("plainText");
		action_vp[1].add(hp9);
		HorizontalPanel hp10 = createHorizontalPanel();
		hp10.add(createLabel("IP:    "));
		au_ip = createTextBox();
		au_ip.setVisibleLength(25);
		hp10.add(au_ip);
		action_vp[1].add(hp10);
		HorizontalPanel hp11 = createHorizontalPanel();
		hp11.add(createLabel(Resources.MSG.newcust_mask()));
		au_mask = createTextBox();
		// Default mask of 32 bits, which shows in the review as ip/32.
		au_mask.setValue("32");
		au_mask.setVisibleLength(25);
		hp11.add(au_mask);
		action_vp[1].add(hp11);
		// new service params
		action_vp[2] = new VerticalPanel();
		action_vp[2].add(createHTML("<br><b>" + Resources.MSG.newcust_newServiceParams() + "</b><br><br>"));
		HorizontalPanel hp13 = createHorizontalPanel();
		hp13.add(createLabel(Resources.MSG.newcust_selectTariff()));
		lkp_tariff = new LookupPanel(Resources.MSG.newcust_browse(), "tariff");
		hp13.add(lkp_tariff);
		action_vp[2].add(hp13);
		action_vp[2].add(new HTML("<br><br>"));
		// next row
		DateBox.Format format = new DateBox.DefaultFormat(DateTimeFormat.getFormat("MMMM dd, yyyy HH:mm"));
		HorizontalPanel hp14 = new HorizontalPanel();
		hp14.setSpacing(10);
		hp14.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hp14.add(createLabel(Resources.MSG.newcust_validFrom()));
		// Radios in group v_f are mutually exclusive. The from date box counts only when s_v_from2
		// is selected.
		s_v_from1 = new RadioButton("v_f", Resources.MSG.newcust_now());
		hp14.add(s_v_from1);
		s_v_from1.setValue(true);
		s_v_from1.setStyleName("plainText");
		s_v_from2 = new RadioButton("v_f", "");
		hp14.add(s_v_from2);
		s_v_from2.setStyleName("plainText");
		Date d_now = new Date();
		s_v_from_db = new DateBox();
		s_v_from_db.setFormat(format);
		s_v_from_db.setValue(d_now);
		s_v_from_db.setStyleName("navSearchQuery");
		hp14.add(s_v_from_db);
		action_vp[2].add(hp14);
		// next row
		HorizontalPanel hp15 = new HorizontalPanel();
		hp15.setSpacing(10);
		hp15.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hp15.add(createLabel(Resources.MSG.newcust_validUntil()));
		// Radios in group v_u work the same way: the until date box counts only when s_v_until2 is
		// selected.
		s_v_until1 = new RadioButton("v_u", Resources.MSG.newcust_infinite());
		hp15.add(s_v_until1);
		s_v_until1.setValue(true);
		s_v_until1.setStyleName("plainText");
		s_v_until2 = new RadioButton("v_u", "");
		hp15.add(s_v_until2);
		s_v_until2.setStyleName("plainText");
		// Copy of now moved to midnight one year ahead. getYear counts from 1900, so
		// setYear(getYear() + 1) adds exactly one year; for example, a 14:35 start becomes 00:00
		// on the same month and day next year.
		Date d_far = new Date(d_now.getTime());
		d_far.setHours(0);
		d_far.setMinutes(0);
		d_far.setSeconds(0);
		d_far.setYear(1 + d_far.getYear());
		s_v_until_db = new DateBox();
		s_v_until_db.setFormat(format);
		s_v_until_db.setValue(d_far);
		s_v_until_db.setStyleName("navSearchQuery");
		hp15.add(s_v_until_db);
		action_vp[2].add(hp15);
		// review
		action_vp[3] = new VerticalPanel();
		FlexTable rg = new FlexTable();
		rg.setBorderWidth(1);
		rg.setCellPadding(3);
		rg.setCellSpacing(0);
		rg.setWidth("100%");
		rg.getColumnFormatter().addStyleName(0, "elementTable_H");
		rg.addStyleName("elementTable_A");
		// Each call appends one row, so the optional number row shifts the rows below it down. The
		// fields keep the value labels so runStep can fill them.
		this.addGRItem(rg, Resources.MSG.newcust_contractName(), lb_contract_name = createLabel("   "));
		if (wa.isExtIds())
		{
			this.addGRItem(rg, Resources.MSG.number(), lb_contract_number = createLabel("   "));
		}
		this.addGRItem(rg, Resources.MSG.newcust_contractType(), lb_contract_type = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_activateContract(), lb_contract_activate = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_parentContractGroup(), lb_parent_cgroup = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_webuser(), lb_wa_user = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_referenceDocument(), lb_reference = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_useAccount(), lb_account = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_useAccountUnit(), lb_acctunit = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_createWithTariff(), lb_service = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_effectiveFrom(), lb_service_from = createLabel("   "));
		this.addGRItem(rg, Resources.MSG.newcust_effectiveUntil(), lb_service_until = createLabel("   "));
		action_vp[3].add(rg);
		action_vp[3].add(createHTML("<br>" + Resources.MSG.newcust_pleasePress()));
		// load available currencies
		AsyncCallback<dataset> result = new AsyncCallback<dataset>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(dataset result)
			{
				// Cleared first so the list holds only the currencies from this response.
				ac_currency.clear();
				// Elements that are not currencies are skipped. Each item shows the description
				// and stores the id as text, which finishStep sends as ac_currency.
				for (obj4 ox : result.elements)
				{
					if (ox instanceof obj4_currency)
					{
						obj4_currency oc = (obj4_currency) ox;
						ac_currency.addItem(oc.getDescription(), "" + oc.getId());
					}
				}
			}
		};
		// The request is sent during construction, and the currency list stays empty until it
		// answers.
		wa.n4Svc.getElementCollection("", 1, 20, "currency", result);
	}

	/**
	 * Set new step.
	 */
	private void setStep()
	{
		// The title shows the position, for example step 2 of 4.
		title.setHTML("<h2>" + Resources.MSG.newcust_title(current_step, TOTAL_STEPS) + "</h2>");
		// Only one step panel sits in the grid at a time; step 3, for example, shows action_vp[2].
		action_grid.setWidget(0, 0, action_vp[current_step - 1]);
		if (current_step == TOTAL_STEPS)
		{
			next_button.setText(Resources.MSG.finish());
		}
		else
		{
			next_button.setText(Resources.MSG.next());
		}
		// Back is disabled on the first page only.
		back_button.setEnabled(!(current_step == 1));
	}

	/**
	 * Button's onClick handler.
	 */
	@Override
	public void onClick(ClickEvent event)
	{
		if (event.getSource() == cancel_button)
		{
			wa.N4GotoHome();
		}
		else
			if (event.getSource() == next_button)
			{
				// Next advances first and validates second: runStep sees the new step number, so a
				// value of 2 means step 1's fields are being checked, and on failure runStep steps
				// back by itself.
				if (current_step < TOTAL_STEPS)
				{
					current_step++;
					runStep();
					// Redraws after runStep. When runStep has already stepped back, this draws the
					// same page again.
					setStep();
				}
				else
				{
					// On the last page Next acts as Finish.
					finishStep();
				}
			}
			else
				if (event.getSource() == back_button)
				{
					// Back skips validation and keeps what was entered, because the panels are
					// never rebuilt.
					if (current_step > 1)
					{
						current_step--;
						setStep();
					}
				}
				else
					if (event.getSource() == showPassBox)
					{
						replacePassBox();
					}
					else
						if (event.getSource() == genPassButton)
						{
							generatePassword();
						}
						else
						{
							super.onClick(event);
						}
	}

	/**
	 * Run current step calculations.
	 */
	private void runStep()
	{
		// Leaving step 1 requires a contract name, a number when external IDs are on, and matching
		// passwords. Two empty passwords count as matching.
		if (current_step == 2)
		{
			if (c_name.getText().length() == 0)
			{
				Window.alert(Resources.MSG.newcust_contractShouldSpecified());
				current_step--;
				setStep();
				return;
			}
			if (wa.isExtIds() && (c_number.getText().length() == 0))
			{
				Window.alert(Resources.MSG.newcust_numberShouldSpecified());
				current_step--;
				setStep();
				return;
			}
			if (!c_wa_pass.getText().equals(c_wa_pass2.getText()))
			{
				Window.alert(Resources.MSG.newcust_passwordShouldMatch());
				current_step--;
				setStep();
				return;
			}
			// Cleared first so that a removed selection leaves no group from an earlier pass.
			o_g_parent = null;
			if (lkp_cgroup.getSelectedObjectId() != 0)
			{
				int c_group_int = lkp_cgroup.getSelectedObjectId();
				// Only a positive id triggers the group fetch.
				if (c_group_int > 0)
				{
					AsyncCallback<dataset> result = new AsyncCallback<dataset>()
					{
						@Override
						public void onFailure(Throwable caught)
						{
							new WebadminExceptionHandler(caught);
						}

						@Override
						public void onSuccess(dataset result)
						{
							// An empty result leaves o_g_parent null, and the review then shows a
							// blank.
							if (result.elements.size() > 0)
							{
								o_g_parent = (obj4_cgroup) result.elements.firstElement();
							}
						}
					};
					wa.n4Svc.getElementCollection("id=" + c_group_int, 1, 1, "cgroup", result);
				}
			}
		}
		else
			if (current_step == 3)
			{
				// Leaving step 2 requires only the IP text.
				if (au_ip.getText().length() == 0)
				{
					Window.alert(Resources.MSG.newcust_setUnitParams());
					current_step--;
					setStep();
					return;
				}
			}
			else
				if (current_step == 4)
				{
					// A selected id of zero means no tariff was picked.
					if (lkp_tariff.getSelectedObjectId() == 0)
					{
						Window.alert(Resources.MSG.newcust_tariffShouldSpecified());
						current_step--;
						setStep();
						return;
					}
					// A date is needed only when its custom radio is chosen. For example, "now"
					// with a custom but empty until box fails the second test.
					if ((!s_v_from1.getValue() && s_v_from_db.getValue() == null) || (!s_v_until1.getValue() && s_v_until_db.getValue() == null))
					{
						// The message names the missing bound: if the from side is valid, the
						// until label is shown, otherwise the from label.
						Window.alert((s_v_from1.getValue() || s_v_from_db.getValue() != null) ? Resources.MSG.newcust_validUntil() : Resources.MSG.newcust_validFrom());
						current_step--;
						setStep();
						return;
					}
					if (lkp_tariff.getSelectedObjectId() > 0)
					{
						// Reset before the fetch so finishStep cannot use a tariff from an earlier
						// pass.
						o_tariff = null;
						int tariffId = lkp_tariff.getSelectedObjectId();
						if (tariffId > 0)
						{
							AsyncCallback<dataset> result = new AsyncCallback<dataset>()
							{
								@Override
								public void onFailure(Throwable caught)
								{
									new WebadminExceptionHandler(caught);
								}

								@Override
								public void onSuccess(dataset result)
								{
									if (result.elements.size() > 0)
									{
										o_tariff = (obj4_tariff) result.elements.firstElement();
										// Set in the callback because the response arrives after
										// the review labels below have been filled.
										lb_service.setText(o_tariff.getName());
									}
								}
							};
							wa.n4Svc.getElementCollection("id=" + tariffId, 1, 1, "tariff", result);
						}
					}
					// update review step
					lb_contract_name.setText(c_name.getText());
					if (wa.isExtIds())
					{
						lb_contract_number.setText(c_number.getText());
					}
					lb_contract_type.setText(c_type.getItemText(c_type.getSelectedIndex()));
					lb_contract_activate.setText(c_activate.getValue() ? Resources.MSG.yes() : Resources.MSG.no());
					// Uses the group fetched when the user left step 1.
					lb_parent_cgroup.setText(o_g_parent != null ? o_g_parent.getName() : " ");
					lb_wa_user.setText(c_wa_user.getText() + " ");
					// The reference row is written only when an upload succeeded; otherwise it
					// keeps its earlier text.
					if (uploader.getStatus())
					{
						lb_reference.setText(uploader.getName() + " (" + uploader.getSize() + Resources.MSG.newcust_bytes() + ")");
					}
					if (o_account != null)
					{
						lb_account.setText("ID=" + o_account.getId() + ", " + o_account.getBalance() + " " + o_account.getHr_currency());
					}
					else
					{
						// Without an existing account, the review names the currency chosen for
						// the new one.
						lb_account.setText(Resources.MSG.newcust_newCurrency() + "\"" + ac_currency.getItemText(ac_currency.getSelectedIndex()) + "\"");
					}
					if (o_unit != null)
					{
						lb_acctunit.setText("ID=" + o_unit.getId() + ", " + o_unit.getUnittype() + " " + WAUtils.longToString(o_unit.getIp()) + "/" + o_unit.getMaskbits());
					}
					else
					{
						// The IP text goes through stringToLong and back, so the review shows the
						// same form that finishStep sends.
						lb_acctunit.setText(Resources.MSG.newcust_newType() + au_type.getValue(au_type.getSelectedIndex()) + ", IP=" + WAUtils.longToString(WAUtils.stringToLong(au_ip.getText())) + "/" + au_mask.getText());
					}
					if (s_v_from1.getValue())
					{
						lb_service_from.setText(Resources.MSG.newcust_now());
					}
					else
					{
						// The date is shown with the browser's locale formatting.
						lb_service_from.setText(s_v_from_db.getValue().toLocaleString());
					}
					if (s_v_until1.getValue())
					{
						lb_service_until.setText(Resources.MSG.newcust_infinite());
					}
					else
					{
						lb_service_until.setText(s_v_until_db.getValue().toLocaleString());
					}
				}
	}

	/**
	 * Finish wizard.
	 */
	private void finishStep()
	{
		// The demo version stops here with a message and sends nothing.
		if (Webadmin.getInstance().isDemoVersion())
		{
			Window.alert(Resources.MSG.changingNotSupported());
			return;
		}
		// Stops the submit when the tariff lookup from runStep has not answered or found nothing.
		if (o_tariff == null)
		{
			Window.alert(Resources.MSG.newcust_tariffShouldSpecified());
			return;
		}
		AsyncCallback<Vector<obj4>> callback = new AsyncCallback<Vector<obj4>>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				new WebadminExceptionHandler(caught);
				// On failure the wizard goes back from step 4 to step 3 and redraws.
				current_step--;
				setStep();
			}

			@Override
			public void onSuccess(Vector<obj4> result)
			{
				// result should contain unidata if all OK
				if ((result != null) && (result.size() != 0))
				{
					// Only the first element is read, as unidata. An attribute name of OK means
					// success, and the attribute value is shown in the message.
					obj4_unidata ud = (obj4_unidata) result.firstElement();
					if (ud.getAttribute_name().equals("OK"))
					{
						Window.alert(Resources.MSG.newcust_newCustomer(ud.getAttribute_value()));
						wa.N4GotoHome();
					}
					else
					{
						Window.alert(Resources.MSG.newcust_appError() + ud.getAttribute_value());
						current_step--;
						setStep();
					}
				}
				else
				{
					Window.alert(Resources.MSG.applicationError());
					current_step--;
					setStep();
				}
			}
		};
		// The keys are the names passed to newCustWiz. An existing account or unit replaces its
		// creation fields with empty strings.
		HashMap<String, String> prop = new HashMap<String, String>();
		prop.put("c_name", c_name.getText());
		if (wa.isExtIds())
		{
			prop.put("c_number", c_number.getText());
		}
		prop.put("c_type", c_type.getValue(c_type.getSelectedIndex()));
		prop.put("c_activate", c_activate.getValue() ? "ACTIVE" : "INACTIVE");
		// Empty string when no parent group was resolved.
		prop.put("c_parent_g", "" + (o_g_parent != null ? o_g_parent.getId() : ""));
		prop.put("c_web_user", c_wa_user.getText());
		prop.put("c_web_password", c_wa_pass.getText());
		prop.put("reference_name", (uploader.getStatus()) ? uploader.getName() : "");
		prop.put("ac_id", "" + (o_account != null ? o_account.getId() : ""));
		if (wa.isExtIds())
		{
			prop.put("ac_number", (o_account == null) ? ac_number.getValue() : "");
		}
		prop.put("ac_currency", (o_account == null) ? ac_currency.getValue(ac_currency.getSelectedIndex()) : "");
		prop.put("au_id", "" + (o_unit != null ? o_unit.getId() : ""));
		prop.put("au_type", (o_unit == null) ? au_type.getValue(au_type.getSelectedIndex()) : "");
		// The IP is normalized through stringToLong and longToString, matching the review.
		prop.put("au_ip", (o_unit == null) ? WAUtils.longToString(WAUtils.stringToLong(au_ip.getText())) : "");
		prop.put("au_mask", (o_unit == null) ? au_mask.getText() : "");
		prop.put("s_tariff", "" + o_tariff.getId());
		if (s_v_from1.getValue())
		{
			// 0 is sent when "now" is chosen; otherwise the from date is sent in milliseconds
			// since the epoch.
			prop.put("s_v_from", "0");
		}
		else
		{
			prop.put("s_v_from", "" + s_v_from_db.getValue().getTime());
		}
		if (s_v_until1.getValue())
		{
			// 1 is sent when "infinite" is chosen; otherwise the until date is sent in
			// milliseconds since the epoch.
			prop.put("s_v_until", "1");
		}
		else
		{
			prop.put("s_v_until", "" + s_v_until_db.getValue().getTime());
		}
		wa.n4Svc.newCustWiz(prop, callback);
	}

	/**
	 * Appends a bold title and a value label as a new row. getRowCount gives the next free index,
	 * so the first call fills row 0 and the second fills row 1.
	 */
	private void addGRItem(FlexTable rg, String title, Label lab)
	{
		int curr_row = rg.getRowCount();
		rg.setWidget(curr_row, 0, createBoldLabel(title));
		rg.setWidget(curr_row, 1, lab);
	}

	/**
	 * Check if name is exists.
	 */
	private void checkUserName()
	{
		String name = c_wa_user.getText();
		if (name != null)
		{
			// Surrounding spaces are trimmed, and a blank name sends no request, so the warning
			// keeps its last state.
			name = name.trim();
			if (name.length() > 0)
			{
				wa.n4Svc.checkUserName(name, -1, new AsyncCallback<Boolean>()
				{
					@Override
					public void onFailure(Throwable caught)
					{
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(Boolean result)
					{
						// Next is enabled only when the name is free and no contract number
						// warning is visible. The null test covers setups without external IDs.
						checkNameLabel.setVisible(result);
						next_button.setEnabled(!result && (checkNumberLabel == null || !checkNumberLabel.isVisible()));
					}
				});
			}
		}
	}

	/**
	 * Generate random password.
	 */
	private void generatePassword()
	{
		// Eight characters from WAUtils go into both boxes, so the confirmation always matches.
		char buf[] = WAUtils.genPassword(8);
		c_wa_pass.setText(new String(buf));
		c_wa_pass2.setText(new String(buf));
		// setValue produces no click, so replacePassBox is called directly to show the generated
		// password.
		showPassBox.setValue(true);
		replacePassBox();
	}

	/**
	 * Replace object in panel view. Replace between password field and text
	 * field.
	 */
	private void replacePassBox()
	{
		// The texts are read before the boxes are removed so they survive the swap.
		String pass = c_wa_pass.getText();
		String pass2 = c_wa_pass2.getText();
		passPanel.remove(c_wa_pass);
		passPanel2.remove(c_wa_pass2);
		if (showPassBox.getValue())
		{
			// The fields now point to the new widgets, so runStep and finishStep read the current
			// text.
			c_wa_pass = createTextBox(pass);
			c_wa_pass2 = createTextBox(pass2);
		}
		else
		{
			c_wa_pass = createPassBox(pass);
			c_wa_pass2 = createPassBox(pass2);
		}
		passPanel.add(c_wa_pass);
		passPanel2.add(c_wa_pass2);
	}

	/**
	 * Check if contract number is exists.
	 */
	private void checkContractNumber()
	{
		String number = c_number.getText();
		if (number != null)
		{
			// Trimmed, and blank numbers send no request.
			number = number.trim();
			if (number.length() > 0)
			{
				wa.n4Svc.checkContractNumber(number, -1, new AsyncCallback<Boolean>()
				{
					@Override
					public void onFailure(Throwable caught)
					{
						new WebadminExceptionHandler(caught);
					}
					@Override
					public void onSuccess(Boolean result)
					{
						checkNumberLabel.setVisible(result);
						// Next stays disabled while either the number warning or the name warning
						// is visible.
						next_button.setEnabled(!result && !checkNameLabel.isVisible());
					}
				});
			}
		}
	}

	/**
	 * Check if account number is exists.
	 */
	private void checkAccountNumber()
	{
		String number = ac_number.getText();
		if (number != null)
		{
			// Trimmed, and blank account numbers send no request.
			number = number.trim();
			if (number.length() > 0)
			{
				wa.n4Svc.checkAccountNumber(number, -1, new AsyncCallback<Boolean>()
				{
					@Override
					public void onFailure(Throwable caught)
					{
						new WebadminExceptionHandler(caught);
					}

					@Override
					public void onSuccess(Boolean result)
					{
						checkAccNumberLabel.setVisible(result);
						// Here Next follows only the account number result.
						next_button.setEnabled(!result);
					}
				});
			}
		}
	}
}
