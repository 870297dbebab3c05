/*
 * Builds the administration console's single page and routes every navigation click to the panel
 * it opens. The constructor lays out a two-by-two table: a logo, a header with the logged-in
 * user's links, a stacked left menu of N4Hyperlink entries, and a navigation bar above a scroll
 * panel. onModuleLoad asks the server for the current user, then either shows the login screen,
 * reloads the page with the user's locale, or attaches this widget to the page. Menu links, the
 * search box and the home button call N4HyperlinkClicked, which picks a view by section and
 * command. It fetches data through the two async services and installs the result with
 * setInnerPanel, which also rebuilds the navigation bar's button row.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DecoratedStackPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.wa.types.CalendarPanel;
import com.pelvora.pelvora4.wa.types.ElementEditor;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.List;

/**
 * Main application class
 */
public class Webadmin extends Composite implements EntryPoint, StyleConst
{
	/**
	 * Section name given to the reporting menu links; N4HyperlinkClicked compares against the
	 * literal "reporting", so both spellings must stay equal.
	 */
	private final static String REPORTING_SECTION = "reporting";
	public static final String svnRevision = "$Rev: 1625 $";
	public static final String svnDate =  "$Date: 2013-09-05 20:11:30 +0400 (Чт, 05 сен 2013) $";
	public static final String svnId =  "$Id: Webadmin.java 1625 2013-09-05 16:11:30Z devuser $";
	public static final String svnWho =  "$LastChangedBy: devuser $";
	/**
	 * Keeps only the digits between "$Rev: " and the closing " $": the text starts them at index 6
	 * and ends one before the last '$', e.g. "$Rev: 1625 $" gives substring(6, 10), which is
	 * "1625". If the keyword text loses that shape, parseInt throws during class initialisation.
	 */
	public static final int wa_ver = Integer.parseInt(
							svnRevision.substring(6, svnRevision.lastIndexOf('$') - 1));
	public static final String DEFAULT_LANG = "en";

	private ScrollPanel mainSP;
	public HTML mainHeader;
	public N4InteractionServiceAsync n4Svc;
	public N4ReportServiceAsync n4ReportService;
	
	/**
	 * Page size for element lists: N4RunElementCollection is always asked for rows 1 to this
	 * value.
	 */
	public static final int MAX_ELEMENTS_PER_TABLE = 15;

	/**
	 * Editor and table for the element type last listed; N4RunElementCollection builds them lazily
	 * and reuses them while the type stays the same.
	 */
	ElementEditor elementEditor = null;
	ElementTable elementsTable = null;
	/**
	 * Type of the element list last opened; null until the first list is requested, and used by
	 * the search box to pick which type to search.
	 */
	private String elementType = null;
	private TextBox navSearchQuery;
	private AlarmEventPanel alarm_manager;
	LoggedUser user;
	/**
	 * Set by the constructor, so getInstance returns the most recently built instance and null
	 * before any is built.
	 */
	public static Webadmin me ;
	private Label lb_username;
	private HorizontalPanel btnPanel;

	/**
	 * Filled asynchronously by onModuleLoad; reads false until the server answers, and stays false
	 * if the call fails or returns null.
	 */
	protected boolean extids;

	public static Webadmin getInstance()
	{
		return me;
	}
	
	/**
	 * True only once a user is loaded whose name is exactly "demo"; with no user yet it reports
	 * false.
	 */
	public boolean isDemoVersion(){
		if(this.user!=null && "demo".equals(this.user.getName()))
			return true;
		return false;
	}

	/**
	 * Constructor
	 */
	public Webadmin()
	{
		// Async RPC proxies created by GWT's deferred binding; every server call in this class
		// goes through these two.
		n4Svc = (N4InteractionServiceAsync) GWT.create(N4InteractionService.class);
		n4ReportService = (N4ReportServiceAsync) GWT.create(N4ReportService.class);
		
		// Published before the layout is built, so code run during construction can already reach
		// this instance through getInstance.
		me = this;
		
		RoleModel.init();

		// User-level menu
		DecoratedStackPanel leftMenu = new DecoratedStackPanel();
		VerticalPanel menuSystem = new VerticalPanel();

		menuSystem.setSpacing(5);

		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_servers(),
				     "system", "services", this));
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_configuration(),
				     "system", "cfg", this));
		// The dump entry is added only when not running as compiled JavaScript, i.e. in GWT
		// development mode.
		if(!GWT.isScript())
			menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_dump(),
				     "system", "dump", this));		
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_dataSources(),
				     "system", "datasources", this));		
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_systemUsers(),
				     "system", "sysuser", this));
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_authService(),
			     "system", "authservice", this));
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_unitDiscovery(),
				     "system", "discovery", this));
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_snmpDevices(),
			     "system", "snmpdevice", this));
		// Listed under the system menu but sent as section "elements", so the dispatcher treats
		// "nas" as an element type to list.
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_as(),
			     "elements", "nas", this));
		menuSystem.add(new N4Hyperlink(Resources.MSG.webadmin_dhcpService(),
			     "system", "dhcp", this));


		leftMenu.add(menuSystem, Resources.MSG.webadmin_system(), true);

		VerticalPanel menuElements = new VerticalPanel();
		menuElements.setSpacing(5);
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_contracts(),
				     "elements", "contract", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_contractGroups(),
				     "elements", "cgroup", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_services(),
				     "elements", "service", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_accounts(),
				     "elements", "account", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_acctUnits(),
				     "elements", "acctunit", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_uprofiles(),
				     "elements", "unitprofile", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_currencies(),
				     "elements", "currency", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_tariffs(),
				     "elements", "tariff", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_subnets(),
				     "elements", "subnet", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_holiday(),
				     "elements", "holiday", this));
		menuElements.add(new N4Hyperlink(Resources.MSG.webadmin_files(),
				     "elements", "extfile", this));

		leftMenu.add(menuElements, Resources.MSG.webadmin_elements(), true);

		VerticalPanel menuBilling = new VerticalPanel();
		menuBilling.setSpacing(5);
		menuBilling.add(new N4Hyperlink(Resources.MSG.webadmin_customer(),
				     "billing", "customer", this));
		menuBilling.add(new N4Hyperlink(Resources.MSG.webadmin_newCustomerWizard(),
			     "billing", "newcust_wiz", this));
		menuBilling.add(new N4Hyperlink(Resources.MSG.webadmin_changeTariffWizard(),
			     "billing", "changeTariff_wiz", this));

		leftMenu.add(menuBilling, Resources.MSG.webadmin_billing(), true);

		VerticalPanel menuPayment = new VerticalPanel();
		menuPayment.setSpacing(5);
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_settings(),
				     "payments", "settings", this));
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_stat(),
			     "payments", "stat", this));
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_confirmation(),
			     "payments", "confirmation", this));
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_addAccountWizard(),
			     "payments", "addacc_wiz", this));
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_recalculationWizard(),
			     "payments", "recalculation_wiz", this));
		menuPayment.add(new N4Hyperlink(Resources.MSG.webadmin_invoices(),
			     "payments", "invoices", this));

		leftMenu.add(menuPayment, Resources.MSG.webadmin_payments(), true);
		
		
		VerticalPanel menuReporting = new VerticalPanel();
		menuReporting.setSpacing(5);
		
		menuReporting.add(new N4Hyperlink(Resources.MSG.webadmin_quickReport(), REPORTING_SECTION, "quick", this));
		final N4Hyperlink replink1 = new N4Hyperlink(Resources.MSG.webadmin_reports(), REPORTING_SECTION, "report", this);
		menuReporting.add(replink1);
		// The command string here must match the one tested in N4HyperlinkClicked character for
		// character, or the schedule view is never reached.
		final N4Hyperlink replink2 = new N4Hyperlink(Resources.MSG.webadmin_schedule(), REPORTING_SECTION, "sсhedule", this);
		menuReporting.add(replink2);
		final N4Hyperlink replink3 = new N4Hyperlink(Resources.MSG.webadmin_completed_reports(), REPORTING_SECTION, "completed_reports", this);
		menuReporting.add(replink3);
		
		

		// Report links are enabled only while the report server is available
		MouseOverHandler handler = new MouseOverHandler(){
			// Every hover over any report link asks the server again whether the report server is
			// available and sets all three report links to the answer; a failed call disables
			// them. The quick report link is not affected.
			public void onMouseOver(MouseOverEvent event) {
				
				final AsyncCallback<Boolean> callback = new AsyncCallback<Boolean>() {
					public void onFailure(Throwable caught) {
						replink1.setEnabled(false);
						replink2.setEnabled(false);
						replink3.setEnabled(false);
					}

					public void onSuccess(Boolean result) {
						replink1.setEnabled(result);
						replink2.setEnabled(result);
						replink3.setEnabled(result);
					}
				};
				n4Svc.isEnableReportServer(callback);
			}
			
		};
		
		replink1.addMouseOverHandler(handler);
		replink2.addMouseOverHandler(handler);
		replink3.addMouseOverHandler(handler);
		
		leftMenu.add(menuReporting, Resources.MSG.webadmin_reporting(), true);

		VerticalPanel menuHelp = new VerticalPanel();
		menuHelp.setSpacing(5);
		menuHelp.add(new N4Hyperlink(Resources.MSG.webadmin_home(),
					"help", "home", this));
		menuHelp.add(new N4Hyperlink(Resources.MSG.webadmin_documentation(),
					"help", "doc", this));
		menuHelp.add(new N4Hyperlink(Resources.MSG.webadmin_about(),
					"help", "about", this));
		leftMenu.add(menuHelp, Resources.MSG.webadmin_help(), true);

		/*
		 * Navigation pane
		 */
		HorizontalPanel navDoc = new HorizontalPanel();
		navDoc.setWidth("100%");

		HorizontalPanel navDocLeft = new HorizontalPanel();
		navDocLeft.setVerticalAlignment(
			HasVerticalAlignment.ALIGN_MIDDLE);
		navDocLeft.setSpacing(2);

		Button btnGotoHome = new Button(Resources.MSG.webadmin_goHome());
		btnGotoHome.setStyleName("plainText");
		btnGotoHome.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				N4GotoHome();
			}
		});
		navDocLeft.add(btnGotoHome);

		// Row that each inner panel fills with its own controls; setInnerPanel empties it before
		// handing it to the new panel.
		btnPanel = new HorizontalPanel();
		btnPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		btnPanel.setSpacing(2);
		navDocLeft.add(btnPanel);

		navSearchQuery = new TextBox();
		navSearchQuery.setWidth("100px");
		navSearchQuery.setStyleName("navSearchQuery");
		// Pressing Enter in the box runs the search directly, which still works while the search
		// button below is disabled.
		navSearchQuery.addKeyPressHandler(new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				if (event.getNativeEvent().getKeyCode() ==
				    KeyCodes.KEY_ENTER)
					N4SearchClicked();
			}
		});

		Button btnSearch = new Button(Resources.MSG.search());
		btnSearch.setStyleName("plainText");
		btnSearch.setEnabled(false);
		btnSearch.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				N4SearchClicked();
			}
		});

		navDocLeft.add(navSearchQuery);
		navDocLeft.add(btnSearch);

		navDoc.add(navDocLeft);
		
		// create alarm_manager
		alarm_manager = new AlarmEventPanel();
		navDoc.add(alarm_manager.getPanel());
		navDoc.setCellHorizontalAlignment(alarm_manager.getPanel(), HasHorizontalAlignment.ALIGN_RIGHT);

		// User account info panel
		HorizontalPanel panel = new HorizontalPanel();
		panel.setSpacing(5);
		panel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);

		Label label = new Label(Resources.MSG.loggedLabel());
		label.setStyleName("plainText");
		panel.add(label);

		lb_username = new Label();
		lb_username.setStyleName("plainText");
		// The user field has not been assigned yet at this point in the constructor, so this sets
		// an empty label; show() fills in the real name later.
		lb_username.setText( (user != null)?user.getName():"" );
		panel.add(lb_username);
		
		Anchor an_logout = new Anchor();
		an_logout.setStyleName("plainText");
		an_logout.setText(Resources.MSG.logout());
		panel.add(an_logout); 
		an_logout.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				
				// Removes the four client cookies first, then asks the server to end the session;
				// the login screen replaces the page only when that call succeeds, and a failure
				// leaves the page as it is.
				Cookies.removeCookie("pelvora4-webadmin-username");
				Cookies.removeCookie("pelvora4-webadmin-role");
				Cookies.removeCookie("pelvora4-webadmin-session");
				Cookies.removeCookie("pelvora4-webadmin-lang");
				
				final AsyncCallback<Void> callback = new AsyncCallback<Void>() {
					public void onFailure(Throwable caught) {
						
					}
					public void onSuccess(Void result) {
						login();
					}
				};
				n4Svc.logout(callback);
			}
		});
		Anchor an_usersettings = new Anchor();
		an_usersettings.setStyleName("plainText");
		an_usersettings.setText(Resources.MSG.settings());
		an_usersettings.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				// Stops the anchor's default navigation so the click only opens the settings
				// dialog.
				event.preventDefault();
				new UserSettingsDialog();
			}
		});
		panel.add(an_usersettings); 

		mainHeader = new HTML("");
		mainHeader.setStyleName("n4Header");

		mainSP = new ScrollPanel();

		// Outer layout table: row 0 has the logo and the header block, row 1 has the left menu and
		// the content table.
		final FlexTable table = new FlexTable();
		table.setWidth("100%");
		table.setHeight("100%");
		table.setCellSpacing(0);
		table.setCellPadding(0);
		table.setBorderWidth(0);
		FlexTable.FlexCellFormatter cellFormatter = table.getFlexCellFormatter();

		// The logo is fetched asynchronously, so cell (0,0) stays empty until the reply arrives. A
		// non-null reply is treated as base64 PNG data and turned into a data URL; a null reply or
		// a failure falls back to the embedded logo.
		n4Svc.getLicData("lic_logo", new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				Image logo_default = new Image(embeddedlogo);
				table.setWidget(0, 0, logo_default);				
			}

			public void onSuccess(String result) {
				if (result != null) {
					String base64 = "data:image/png;base64,"+result;
					Image logo = new Image(base64);
					table.setWidget(0, 0, logo);
				} else {
					Image logo_default = new Image(embeddedlogo);
					table.setWidget(0, 0, logo_default);
				}
			}
		});
		// Alignment is set on the cell before its widget exists; the formatter applies to the
		// cell, so the logo inherits it when the callback places it.
		cellFormatter.setAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_TOP);

		FlexTable table2 = new FlexTable();
		table2.setWidth("100%");
		table2.setCellSpacing(0);
		table2.setCellPadding(0);
		table2.setBorderWidth(0);
		FlexTable.FlexCellFormatter cellFormatter2 = table2.getFlexCellFormatter();
		
		// The header spans both rows of column 0 (70% wide), the user panel sits top-right in row
		// 0 (30%), and the filler occupies the second row below it.
		cellFormatter2.setRowSpan(0, 0, 2);
		cellFormatter2.setStyleName(0, 0, "cellStyle1");
		cellFormatter2.setWidth(0, 0, "70%");
		cellFormatter2.setAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_MIDDLE);
		table2.setWidget(0, 0, mainHeader);
		
		cellFormatter2.setWidth(0, 1, "30%");
		cellFormatter2.setAlignment(0, 1, HasHorizontalAlignment.ALIGN_RIGHT, HasVerticalAlignment.ALIGN_TOP);
		table2.setWidget(0, 1, panel);
		
		HTML filler = new HTML("&nbsp;");
		filler.setStyleName("cellStyle2");
		table2.setWidget(1, 0, filler);
				
		cellFormatter.setWidth(0, 1, "100%");
		table.setWidget(0, 1, table2);
		
		// Fixed-width menu column; the menu itself is set slightly narrower so it fits inside the
		// cell.
		cellFormatter.setWidth(1, 0, "220px");
		cellFormatter.setHeight(1, 0, "100%");
		cellFormatter.setAlignment(1, 0, HasHorizontalAlignment.ALIGN_CENTER, HasVerticalAlignment.ALIGN_TOP);
		leftMenu.setWidth("205px");
		table.setWidget(1, 0, leftMenu);

		final FlexTable table3 = new FlexTable();
		table3.setWidth("100%");
		table3.setHeight("100%");
		table3.setCellSpacing(0);
		table3.setCellPadding(0);
		table3.setBorderWidth(0);
		FlexTable.FlexCellFormatter cellFormatter3 = table3.getFlexCellFormatter();

		// Content table: navigation bar on top, scroll panel taking the remaining height;
		// setInnerPanel swaps the scroll panel's widget.
		table3.setWidget(0, 0, navDoc);
		cellFormatter3.setAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_TOP);
		cellFormatter3.setWidth(0, 0, "100%");
		cellFormatter3.setStyleName(0, 0, "n4NavBar");

		table3.setWidget(1, 0, mainSP);
		cellFormatter3.setAlignment(1, 0, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_TOP);
		cellFormatter3.setWidth(1, 0, "100%");
		cellFormatter3.setHeight(1, 0, "100%");
		cellFormatter3.setStyleName(1, 0, "n4Main");

		cellFormatter.setAlignment(1, 1, HasHorizontalAlignment.ALIGN_LEFT, HasVerticalAlignment.ALIGN_TOP);
		table.setWidget(1, 1, table3);

		// Makes the outer table this Composite's root; it must be the last step because initWidget
		// may be called only once.
		initWidget(table);
	}

	/**
	 * Make login
	 */
	public void onModuleLoad()
	{
		// A failed call or a null user both lead to the login screen. Otherwise the user is stored
		// before show() is reached, which show() relies on when it reads the name.
		final AsyncCallback<LoggedUser> callback = new AsyncCallback<LoggedUser>() {
			public void onFailure(Throwable caught){
				login();
			}
			
			public void onSuccess(LoggedUser result)
			{
				user = result;
				if (user == null) {
					login();
					return;
				}
				
				// The user's language, defaulting to DEFAULT_LANG, is compared with the "locale"
				// URL parameter. A mismatch reloads the page with the right locale instead of
				// showing it.
				String lang = user.getLanguage();
				if(lang == null)
				{
					lang = DEFAULT_LANG;
				}
				String l = Window.Location.getParameter("locale");
				if(!lang.equals(l))
				{
					if(l != null)
					{
						// The URL already has a locale, so its first occurrence is rewritten:
						// "...?locale=en" with user language "de" becomes "...?locale=de".
						// replaceFirst treats the search text as a regular expression.
						String url = Window.Location.getHref().replaceFirst("locale="+l, "locale="+lang);
						replaceLocation(url);
					} else
					{
						if(!lang.equals(DEFAULT_LANG))
						{
							String url;
							// With no locale in the URL, the parameter is added with '?' if the
							// URL has no query yet, else with '&'. For the default language
							// nothing is added, since the page already uses it.
							int j = Window.Location.getHref().indexOf('?');
							if(j == -1)
									url = Window.Location.getHref() + "?locale="+lang;
							else
									url = Window.Location.getHref() + "&locale="+lang;
							replaceLocation(url);
						} else
						{
							// The show() calls in this callback run only when the URL locale
							// already agrees with the user's language.
							show();
						}
					}
				} else
				{
					show();
				}
			}
		};
		// Both calls are sent at once and may return in either order, so isExtIds can still read
		// false after the page is shown.
		n4Svc.getUser(callback);
		
		final AsyncCallback<Boolean> callbackextids = new AsyncCallback<Boolean>() {
			public void onFailure(Throwable caught)
			{
			}
			public void onSuccess(Boolean result)
			{
				extids = (result != null)?result.booleanValue():false;
			}
		};
		n4Svc.isExtIds(callbackextids);
	}
	
	public boolean isExtIds()
	{
		return extids;
	}
	
	private void replaceLocation(final String url)
	{
		// Navigation is delayed by one second via a GWT Timer. Location.replace swaps the current
		// history entry, so the back button does not return to the page with the wrong locale.
		Timer t = new Timer() {
			@Override
			public void run() {
				System.err.println("href replace to: "+url);
				Window.Location.replace(url);				
			}
		};
		t.schedule(1000);
	}
	private void show()
	{
		// Needs a non-null user, so it is only called from the getUser callback after that check.
		lb_username.setText( user.getName() );
		checkNewVersion();
		// Replaces whatever is in the "_body_" element, such as the login form, with this console.
		RootPanel.get("_body_").clear();
		RootPanel.get("_body_").add(this);
	}
	/**
	 * Asks the server whether a newer version exists and shows the home dashboard afterwards in
	 * every case: directly on failure or a null reply, or when the version dialog closes.
	 */
	private void checkNewVersion() {
		
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				N4GotoHome();
			}

			public void onSuccess(String result) {
				if (result != null) {
					// A non-null reply is expected to hold two space-separated parts, passed to
					// the dialog as its two arguments; a reply without a space would make v2[1]
					// throw.
					String[] v2 = result.split(" ");
					NewVersionDlg dlg = new NewVersionDlg(v2[0], v2[1]);
					dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
						public void onClose(CloseEvent<PopupPanel> event)
						{
							N4GotoHome();
						}
					});
					dlg.center();
				} else {
					N4GotoHome();
				}
			}			
		};
		n4Svc.existsNewVersion(callback);
	}

	public void login()
	{
		// Clears "_body_" and shows a fresh Login widget; used on startup failure, for a missing
		// user and after logout.
		RootPanel.get("_body_").clear();
		RootPanel.get("_body_").add(new Login());
	}

	/**
	 * Go to Home page
	 */
	protected void N4GotoHome()
	{
		// Home is the dashboard view, installed like any other inner panel.
		setInnerPanel(new DashboardView(this));
	}

	/**
	 * Process click on "Search" button
	 */
	public void N4SearchClicked() {
		// Encodes the search as "type#query" on the current element type, e.g. type "contract"
		// with text "abc" sends "contract#abc", which N4HyperlinkClicked splits again.
		N4HyperlinkClicked("elements", elementType + "#" + navSearchQuery.getText());
	}

	/**
	 * Process click on navigation hyperlinks
	 */
	public void N4HyperlinkClicked(String sec, String cmd) {
		System.err.println("N4HyperlinkClicked["+sec+" / "+cmd+"]");
		// Branch order matters. The "elements" section and the three listed system commands are
		// tested first; then several commands are matched regardless of section; the
		// section-specific groups come last.
		if (sec.equals("elements")) {
			if (cmd.equals("holiday")) {
				setInnerPanel(new CalendarPanel(this));
			} else {
				// A command without '#' lists all elements of that type with an empty query.
				// "account#42" lists type "account" filtered by "42".
				String query = "";
				String type = cmd;
				if (cmd.indexOf('#') != -1) {
					query = cmd.substring(cmd.indexOf('#') + 1);
					type = cmd.substring(0, cmd.indexOf('#'));
				}

				N4RunElementCollection(query, 1, MAX_ELEMENTS_PER_TABLE, type);
			}
		} else if ( sec.equals("system") && (cmd.equals("sysuser") ||
					    cmd.equals("discovery") ||
					    cmd.equals("snmpdevice")) ) {
			// Only a query is split off here; the full command, including any "#..." part, is
			// passed on as the element type.
			String query = "";
			if (cmd.indexOf('#') != -1)
				query = cmd.substring(cmd.indexOf('#') + 1);

			N4RunElementCollection(query, 1, MAX_ELEMENTS_PER_TABLE, cmd);
		} else if (cmd.equals("startupshutdown"))
		{
			setInnerPanel(new WrapView(new HTML("")));
		} else if (cmd.equals("logs"))
		{
			setInnerPanel(new WrapView(new HTML("")));
		} else if (cmd.equals("dump"))
		{
			// Runs the dump command on the server and shows its text with each newline turned into
			// a line break, plus padding breaks at the bottom. Any exception while building the
			// view, such as a null result, is printed and the current panel is kept.
			AsyncCallback<String> callback = new AsyncCallback<String>() {
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}
				public void onSuccess(String result) {
					String html_s = "";
					try {
						html_s = result.replaceAll("\n", "<br>\n") + "<br><br><br><br><br><br><br><br>";
						setInnerPanel(new WrapView(new HTML(html_s)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			n4Svc.execCommand(cmd, callback);
		} else if (cmd.equals("services"))
		{
			setInnerPanel(new ServicesView(this));
		} else if (cmd.equals("cfg"))
		{
			setInnerPanel(new ConfigurationMgmtView());
		}  else if (cmd.equals("datasources"))
		{
			setInnerPanel(new DatasourcesView(this));
		} else if (cmd.equals("authservice"))
		{
			setInnerPanel(new AuthServiceView());
		} else if (cmd.equals("dhcp"))
		{
			setInnerPanel(new DHCPServiceView());
		}
		else if (sec.equals("reporting"))
		{
			// Each reporting command except the quick report first loads its list from the report
			// service and swaps panels only after it arrives; a failure goes to the exception
			// handler and leaves the old panel.
			if (cmd.equals("quick")) {
				setInnerPanel(new QuickReportingView(this));
			} else if (cmd.equals("report")) {
				loadReports();
			} else if (cmd.equals("sсhedule")) {
				loadSchedules();
			} else if (cmd.equals("completed_reports")) {
				loadCompletedReports();
			}
		}
		else if (sec.equals("billing"))
		{
			if (cmd.equals("customer"))
			{
				setInnerPanel(new SelectCustomerPanel(this));
			} else if (cmd.equals("newcust_wiz"))
			{
				setInnerPanel(new NewCustomerWizard(this));
			} else if (cmd.equals("changeTariff_wiz"))
			{
				setInnerPanel(new ChangeTariffWizard(new ClickHandler() {
					public void onClick(ClickEvent event) {
						N4GotoHome();
					}
				}, this));
			}
		} else if (sec.equals("payments"))
		{
			if (cmd.equals("settings"))
			{
				setInnerPanel(new PaymentSettings(this));
			} else if (cmd.equals("stat"))
			{
				setInnerPanel(new PaymentStatView(this));
			} else if (cmd.equals("confirmation"))
			{
				setInnerPanel(new PaymentConfirmView(this));
			}  else if (cmd.equals("addacc_wiz"))
			{
				setInnerPanel(new AddToAccountWizard(this));
			}
			else if (cmd.equals("recalculation_wiz")) 
			{
				setInnerPanel(new RecalculationWizard(new ClickHandler() {
					public void onClick(ClickEvent event) {
						N4GotoHome();
					}
				}, this));
			}
			else if (cmd.equals("invoices")) 
			{
				setInnerPanel(new PaymentInvoicesView(this));	
			}
		} else if (sec.equals("help"))
		{
			// Help home and documentation open an external page in a new resizable browser window;
			// only "about" changes the inner panel.
			if (cmd.equals("home"))
			{
				Window.open("http://www.vendor.example", "_blank",  
	                    "resizable=1,scrollbars=1,menubar=1"
	                   );
			} else if (cmd.equals("doc"))
			{
				Window.open("http://docs.vendor.example/", "_blank",  
	                    "resizable=1,scrollbars=1,menubar=1"
	            );
			}  else if (cmd.equals("about"))
			{
				setInnerPanel(new HelpAboutView(this));
			}
		}

	}

	/**
	 * Loads the report definitions and shows them in a ReportsView once they arrive; Webadmin.this
	 * is needed because plain this would be the callback.
	 */
	void loadReports() {
		final AsyncCallback<List<obj4_report>> callback = new AsyncCallback<List<obj4_report>>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(List<obj4_report> result) {
				setInnerPanel(new ReportsView(Webadmin.this, result));
			}
		};
		n4ReportService.getReports(callback);
	}
	
	void loadSchedules() {
		final AsyncCallback<List<JobData>> callback = new AsyncCallback<List<JobData>>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(List<JobData> result) {
				setInnerPanel(new SchedulesView(Webadmin.this, result));
			}
		};
		n4ReportService.getSchedules(callback);
	}
	
	void loadCompletedReports() {
		final AsyncCallback<List<SavedReport>> callback = new AsyncCallback<List<SavedReport>>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(List<SavedReport> result) {
				setInnerPanel(new SavedReportsView(Webadmin.this, result));
			}
		};
		n4ReportService.getSavedReports(callback);
	}

	/**
	 * Execute element collection
	 * @param query - search query
	 * @param min_range - start row in collection
	 * @param max_range - end row in collection
	 * @param element_type - type of element (contract, account, etc.)
	 */
	public void N4RunElementCollection(String query, int min_range,
					   int max_range, String element_type) {

		// A new editor and table are built on first use or when the type reference differs from
		// the stored one; otherwise the existing table is refilled. The type must be stored after
		// both checks, since both compare against the old value.
		if (elementEditor == null || elementType != element_type)
			elementEditor = new ElementEditor(element_type);

		if (elementsTable == null || elementType != element_type)
			elementsTable = new ElementTable(this, elementEditor);

		elementType = element_type;

		final AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(dataset result) {
				// The table is filled before it is installed, so its controls are built from the
				// new data when setInnerPanel calls initControls.
				elementsTable.fillWithResult(result);
				setInnerPanel(elementsTable);
			}
		};

		// min_range and max_range are row positions in the collection; callers here always ask for
		// 1 to MAX_ELEMENTS_PER_TABLE.
		n4Svc.getElementCollection(query, min_range, max_range, element_type,
					   callback);
	}

	/**
	 * Update changed element
	 * @param element updated element
	 */
	public void N4UpdateElement(final obj4 element, final UpdateHandler handler) {
		AsyncCallback<obj4> callback = new AsyncCallback<obj4>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(obj4 changed_obj) {
				// A returned id of -1 skips both the table refresh and the id copy. Otherwise the
				// visible table is refreshed and the server's id is written back into the caller's
				// object. The handler is called in both cases.
				if (changed_obj.getId() != -1) {
					if (elementsTable != null && elementsTable.isVisible())
						elementsTable
								.updateTableAfterExec(changed_obj);
					element.setId(changed_obj.getId());
				}
				handler.onUpdate(changed_obj);
			}
		};

		n4Svc.updateElement(element, callback);
	}
	
	/**
	 * Builds a "rev compiled at date by who" text from the keyword strings. The date is the text
	 * after "$Date: " (index 7) up to the first '+', or the first '-' when there is no '+'. The
	 * name is the text after "$LastChangedBy: " (16 characters) up to the space before the last
	 * '$'.
	 */
	public static final String getReadableRev() {
		int rev = Integer.parseInt(
				svnRevision.substring(6, svnRevision.lastIndexOf('$') - 1));
		int k = svnDate.indexOf('+');
		if (k == -1)
			k = svnDate.indexOf('-');
		String date = svnDate.substring(7, k);
		String who = svnWho.substring(16, svnWho.lastIndexOf('$') - 1);
		return new String(rev + " compiled at " + date + " by " + who);
	}

	/**
	 * Set active inner panel
	 * @param panel active panel
	 */
	public void setInnerPanel(InnerPanel panel) {
		// The panel must also be a Widget, otherwise this cast throws. Clearing the button row
		// before initControls keeps the previous view's buttons from staying alongside the new
		// ones.
		mainSP.setWidget((Widget) panel);
		btnPanel.clear();
		panel.initControls(btnPanel);
	}
	
	/**
	 * Fallback logo as a data URL, used when the server returns no logo or the logo request fails.
	 */
	private final static String embeddedlogo = "data:image/png;base64,R0lGODlhyAArANUAAMExNLGu1GFjpujGulumZvXl3nZMKPbq5ee3qtN3ZgCURcbaw5ZyVd2Xh+GlltiId6jJp85oWSs5kIddOv78+8hTSPnw7O/Uy/v18oo3YGxLR6SFafLd1MfG4T5LlSuXSsRIQM27rNfl1uDq378nMH98tY68kOrp88Q9Oq+Vf8MdK1Q+cOvw6b6rlG12O58pSeXd1OjOw/Tz+cxdUFSEP5mSv/DXzvH18Fd5Ofz5+ESfWXixfPT48+De7r4eLf///yH5BAAAAAAALAAAAADIACsAAAb/wJ9wSCwaj8ikcslsOp/QqHRKrVqv2Kx2y+16v+CwGEtxlsdGilqNXLOJGIt8TpeXKfV8/Tx0r5V+fGl+SxYDDg0OF0sFMDAWgAgIF5BHPR0BmT0ySCwjnyxJOY2VSBgcCA6qqgNGGKuqGH2IDbW2tw0HPxy4vbilPxawqgg5SAXDDsBDB8mySLwRICAVCQi6SBsGBhMMIW0oPj4AETFDMjUeEuvsHiUnQywQOh8K9h86JiNEMBsT29+OcEgQTpzBccsOkDhYYAiGggcj+jCHQKJFgzaIVIxIouGRjQcRfJTI4ciBBAslAlh0RNu2bQxaFaEA4iCJBAcCqGPHc52H/xosTNSzR5Tohx0sYDB4CdDVAwAXxYkkcgCqOAAef2CoGVUcxa4cSw55YNHcyIgPjjTgyJIIB64WsWZj+nLDTLjiVGToybdd0b9FadBtSqRABbA+EhSpalCukK2IvyIWR0KskBkWHSBxIDHCkQQSZTLDK7FCEn+DDdgl8mCGVRUr+HoQIGAnTw9F8Q21hyP1hIBCbJAmUcFq46w/GF/NChms5MmVHZIWp/gI54imizQPWQR01+pH8MBosZTp6sIOKuzlWaIDnw4lbEvw8MHEAhYUWCwwoaM30wkpxICNEAXghcIDJR0W0VRCKDcOc9NJ9NxkGRFo3EHZGbFWRAAMGP9cSgdpNkQBF1IGQEoNONECXSkcUUNPGXgoxA069CTAESHQ5cICrmBmUASWKXiQZ8wY55hWeAGQyDC6xJDAk0+C6AMKUD6Z1QA2GYTCMkJsuGARIIVIhJdXNcCBBRw4EAGDTAzwz0vACdFBTy+oEIEgP+xgj3w1FAHDm9vgoIAOoYw55DNCCNnYgA4eud2UT0DkwwxJeAmAjw8eQZZEKRJxXUSdXhaRiHBAEcN/A54gAE91ikPqDxAUJV8PQ+RQXqBE7UAElgbNgGiimRV5nHQHofBrEhZISikS3vlQzUGisWYReEI0e1BaQtBU7LFT5FjXECXwVIOQjo2wGwFzsnP/oxArvpSCnkTxqBW5lg2hqEEVnNEohNs2kexByx6BaQRkhkqEtb0Soa1E4D0EsBYubWNODzzdGMNB1cFrjwg/hMtOAMkBOsEPLOymAw8/kMmmvRZFl5yR/GrJ7RH/JkwzRA+ESe0QmB7UobAMOyQpCHhSUQCgDHTcDq0pG1TZAkWZIIQMq/pEQQpMyQQ1URA4LA6RRghJAoidHgCRowbObETN4gRcBK/iNHCxzUWQCyKDFzQGIng5kLZyFe1uk4K4Q1jAlZ0EEHXyEAGwx1SLQ2iswwMqUNZW3VpiuqzXmT6Wtr/KIlGwBcYRXUTf+EIU6qfF/UhEz1MiVwUFt8bm/xMnQ1ynwgRFQVCExxJo8NIEyIlgFIjYHkFusyRkxDnaxTrB9qTMcgeXy4VDJI1B4DUbAYhgNx0RCmZd4a0GPIEMh480EEUAnulK8LgR8E5QeexJiN0A8j8s3DmSNplBBAY4wOQRYXpue53TFqGolZGIe5pjGXVA5LbplSkLS7GdBASAO43srijy+l3whiejH5jrAwC4nwHDBi0hZYdcMYtKAoWAwCNwzlg/iMC1isAB4zygWT+rGQAcAKIMdekiEeBSFAaAvo8hYQbtswcBkNADDzClBUgwgf3EAYISEkFRA2CeOTAFva7MMBihM8LcxJEda+3MBmT7lA9awYGUgP9gjc7Szr16JTsp2MYDamtBUbCIhFtpAB5HuMBrIJe/kMDNBynS4XKIZcabPUxDQzoi3YSAxwbkzSCaAUkCCgAiEByrQBfxVRXiFzxCGkEHRHHBGX9wqpesoE+aygsKCKUERWkGLpSS5P8eZZEz1tAIbhRCmHA4hEc2AAPGSZGXHkA6LXHpAnuMWxWqJoEVcINbsSIKCFTwtx8Ycj6IdMtrXKAAqTUSlD+wlg2AGEMfkGAG+MznCmmYxiII0wciquNBLufMH8DFM81yADSHZYQD/NNp9XpC49ghPAO4Ugg8SJw9XFA5VRKhltuwXQmQmRcA1OMD+0CCL38QpgZsapj/BpJePykpjrbg5VVh0gymjIWpC1AAIs1Lwkuv5UUl5ICb3tzGBDwUTnuM01VFOKdPmCaEC6REBey0hzuVd5AUVfNrLy2jOJhZiJlWFUQAQMAA1ooXg8lRM2TCJhfVgJdoGUGOXHxVEya6jhrMb0awtMcOhGnKIXhLcOwhgjArYAIQqrSr1WqMMMU6JbUV4ZiemowPDEimUIaoIJTynw/KaSif7VMJVVTXDyJmABgIobFEYQEescUCkf3gRezogDJDRIFzPdYgnXokzGhaWdBdsrSIcdtQRfJJ6lilOg1cgmgTAwVuSkC3MGBK0ram1cgapBVYe0krTvDHHzyQjbJo/6oCfMdC4D5GUgwFoMyMu0nvIuZn9h0tGg0Cl6msdAkI25kS+CqBkQohvIILrAI+UKgCQKQChzVA0oRA4BL8UyYZNQrHMOdeIQw1vo8iqxIwm60IXUQ0/5zKQzunKIMh4cMCRgKBPdBBDNzKAFFUQAh/oDsS/Me1Q7BuBlRIBOMp7gYc1qYQHgnizzGBxD+AY7EqQOUKkIZUYBQCXvMoKoOc1p82ibERdMIT3X6ULu3TVXdU4OMrFiG17BhyBZahXgIgWYJKnpdK6okCmR53t9wZgpQ7LFqzMNkHYOtZwwRyIRS42EU9wWURArcNFxQKDhWgy4SLEAIY2bV/GpXihv9/0GLkNrlYa031WiO63/qSKahCwxg/ByoEge5QCP/snjWwQQEE3KscR5DBCTpQA+sW2Agj4I8LNB2CSlBgAKzdBpUQcKYCIOABIHhBT9zRgR4YQwgsCPWCTcCxnhls0KcGi4ChbC384tlZZXCQy3JwLxTLGljjqMAMIkRa4PXEwJET97Lp0g0GAIopJLgfCU5kEL305bpEGIGCFVeB+0GyCLCj7EXWPVMKKMp0ivVZQ3oY33ZnxVpEmm4x1WbsdQB8CBPfaGp84wOLW0Qv8lmH+uIhbqda3MVkgiliOP7n837NCB8Wia2nVAoyFTa/RLKgSi4nwoqZuQgTP8oNQnD/8MFMoAUYaAB8TYuBHhh7530QSlGemmcLiZy4G1/bTJn86DAB9AfN9cHTWZrJsVwSj3EhrRA8xu0kBPYoKWXXjZWaglIIYwYoGNvCK5ALIvQgPupAOxGCEli2X7w7EWHO2IN22QsZEa+fzvtmf/BIkJs38mN71VCzgwApYYfVRThBD05QtCIsYAEjQNkRChCDEIQgBkCmWQE4UAAlDkH3HQzPCBbwQyj9DQFVSkApKJAAAnr/+4/GQPWfZDDsV6mPJ6mSZgYCpRUW4P0F+JX5n5Q8XkAeBQBAAQgS8Gk0+F8gFxCAF1BCFiCAF2ADfEABMaBqDJhqrEYBNmCA9VIAMgZoA9+mMBEogCWBARLoBAfQgYWDAC71AA+gCP93giiYgiq4gizYgi74gjAYgzL4f0EAADs=";

}
