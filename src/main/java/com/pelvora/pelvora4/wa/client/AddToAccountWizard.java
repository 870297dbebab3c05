/*
 * A three-step GWT wizard that credits an amount to an account. In step 1 the user picks a
 * contract by search or lookup, plus an account or service. Moving to step 2 sends those choices
 * to addWiz with mode 1 and fills a summary from the returned account and service. Moving to step
 * 3 checks the amount and reference and shows a review. Finish sends addWiz with mode 4. The field
 * current_step is shared state that picks the panel shown, and each failure path steps it back
 * before calling setStep again. onClick sorts every button event by its source.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.LookupDialog;
import com.pelvora.pelvora4.wa.types.LookupPanel;
import com.pelvora.pelvora4.wa.types.Uploader;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.pelvora.pelvora4.wa.types.WebadminException;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class AddToAccountWizard extends BaseView implements ClickHandler
{
    private Webadmin wa;    
    /**
     * One-based step number in the range 1..TOTAL_STEPS; setStep shows action_vp[current_step-1].
     */
    private int current_step = 0;
    private static final int TOTAL_STEPS = 3;    
    /**
     * One panel per step, indexed 0..TOTAL_STEPS-1; all are built once in initSteps and swapped
     * into action_grid's single cell.
     */
    private VerticalPanel action_vp[];
    private Grid action_grid;
    private DecoratorPanel action_p;
    private HTML  title;    
    private Button cancel_button;
    private Button back_button;
    private Button next_button;
    
    private Uploader uploader;
    private TextBox tb_account;
    private TextBox tb_service;
    private TextBox tb_contract;    
    private LookupPanel lkp_account;
    private LookupPanel lkp_service;
    
    /**
     * Filled from the step-2 reply and read again by the step-3 review and by finishStep.
     */
    private obj4_account o_account;
    private obj4_service o_service;
    private Label  lb_id;
    private Label  lb_currency;
    private Label  lb_balance;
    private Label  lb_contract;
    private Label  lb_acctunit;
    private TextBox tb_amount;
    private TextBox tb_reference;
    
    private Label  rg_lb_account;
    private Label  rg_lb_amount;
    private Label  rg_lb_refdoc;
    private Label  rg_lb_trid;
    private Label  rg_lb_refid;
    /**
     * Parsed at step 3 and reused by finishStep, so the amount sent is the one that was reviewed.
     */
    private double amount=0;
    /**
     * Reference text captured at review time; finishStep sends this value, not the live text box.
     */
    private String refid;
    
    private ListBox crBox;
    private TextBox findText;
    private Button findButton;
    private Button selectButton;
    /**
     * Null until a contract is chosen; setContract replaces it and clears the account and service
     * choices that depend on it.
     */
    private obj4_contract contract;
    
    /**
     * Builds the fixed layout, with a title, the one-cell step grid and a button bar, then opens
     * on step 1.
     */
    public AddToAccountWizard(Webadmin webadmin)
    {
	wa = webadmin;	
	
	// Create panel
	action_p = new DecoratorPanel();
	action_p.setWidth("700px");
	action_grid = new Grid(1, 1);
	action_grid.setWidth("100%");
	action_grid.setBorderWidth(1);
	action_grid.setCellPadding(5);
	action_grid.setCellSpacing(1);
	action_p.add(action_grid);
	
	// Init wizard steps
	initSteps();
	
	// Main panel
	VerticalPanel main_vp = new VerticalPanel();
	main_vp.setSpacing(5);	
	title = new HTML();
	main_vp.add(title);
	main_vp.add(action_p);
	main_vp.add(new HTML("<br>"));
		
	DockPanel bottom_dp = new DockPanel();
	bottom_dp.setWidth("100%");
	bottom_dp.setHorizontalAlignment(DockPanel.ALIGN_LEFT);
	cancel_button = createButton(Resources.MSG.cancel());
	bottom_dp.add(cancel_button, DockPanel.WEST);
	
	HorizontalPanel bottom_hp = new HorizontalPanel();
	bottom_hp.setSpacing(8);
	back_button = createButton(Resources.MSG.back());
	bottom_hp.add(back_button);
	next_button = createButton(Resources.MSG.next());
	bottom_hp.add(next_button);
	bottom_hp.add(createHelpButton("addToAccountWizard"));
	bottom_dp.add(bottom_hp, DockPanel.EAST);
	main_vp.add(bottom_dp);
			
	// Go
	current_step = 1;
	// setStep reads title, action_vp and the buttons, so it must run after initSteps and after the
	// buttons are created.
	setStep();
	initWidget(main_vp);
    }

    /**
     * Builds the widgets for all three steps up front; the labels of steps 2 and 3 start blank and
     * are filled by runStep.
     */
    private void initSteps()
    {
	action_vp = new VerticalPanel[TOTAL_STEPS];
	
	// Step 1 - getting contract
	action_vp[0] = new VerticalPanel();	
	initStep1(action_vp[0]);
		
	// Step 2 - select account
	action_vp[1] = new VerticalPanel();	
	action_vp[1].setWidth("100%");
	action_vp[1].add(createLabel(Resources.MSG.selectedAccount()+":"));
			
	// One header row and one value row across five columns; the step-2 reply fills the value
	// labels.
	Grid acg = new Grid(2, 5);
	acg.setBorderWidth(1);
	acg.setCellPadding(3);
	acg.setCellSpacing(0);
	acg.setWidth("100%");
	acg.getColumnFormatter().setWidth(0, "50px");
	acg.getRowFormatter().addStyleName(0, "elementTable_H");
	acg.addStyleName("elementTable_A");
	acg.setWidget(0, 0, createBoldLabel("ID"));
	lb_id = createLabel(" "); acg.setWidget(1, 0, lb_id);	
	acg.setWidget(0, 1, createBoldLabel(Resources.MSG.currency()));
	lb_currency = createLabel(""); acg.setWidget(1, 1, lb_currency);
	acg.setWidget(0, 2, createBoldLabel(Resources.MSG.balance()));
	lb_balance = createLabel(""); acg.setWidget(1, 2, lb_balance);	
	acg.setWidget(0, 3, createBoldLabel(Resources.MSG.contract()));	
	lb_contract = createLabel(""); acg.setWidget(1, 3, lb_contract);
	acg.setWidget(0, 4, createBoldLabel(Resources.MSG.acctUnit()));
	lb_acctunit = createLabel(""); acg.setWidget(1, 4, lb_acctunit);	
	action_vp[1].add(acg);
	
	action_vp[1].add(new HTML("<br>"));
	HorizontalPanel hp5 = createHorizontalPanel();	
	hp5.add(createLabel(Resources.MSG.amountToAdd()+":"));
	tb_amount = createTextBox();
	tb_amount.setVisibleLength(15);
	hp5.add(tb_amount);
	action_vp[1].add(hp5);
	
	action_vp[1].add(new HTML("<br>"));
	// The uploader's status, file name and transaction id are read later by the step-3 checks and
	// by finishStep.
	uploader = new Uploader();
	action_vp[1].add(uploader.getForm());
	
	HorizontalPanel hp7 = new HorizontalPanel();
	hp7.setSpacing(5);
	hp7.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
	hp7.add(createLabel(Resources.MSG.referenceOtherTag()));
	tb_reference = createTextBox();
	tb_reference.setVisibleLength(15);
	hp7.add(tb_reference);
	action_vp[1].add(hp7);	
	action_vp[1].add(new HTML("<br>"));
		
	// Step 3 - review and make payment
	action_vp[2] = new VerticalPanel();	
	action_vp[2].setWidth("100%");
		
	// Five label/value rows holding the review shown before Finish.
	Grid rg = new Grid(5, 2);
	rg.setWidth("100%");
	rg.setBorderWidth(1);
	rg.setCellPadding(3);
	rg.setCellSpacing(0);
	rg.setWidth("100%");
	rg.getColumnFormatter().addStyleName(0, "elementTable_H");
	rg.addStyleName("elementTable_A");
	rg.setWidget(0, 0, createBoldLabel(Resources.MSG.selectedAccount()));
	rg_lb_account = createLabel(" "); rg.setWidget(0, 1, rg_lb_account);
	rg.setWidget(1, 0, createBoldLabel(Resources.MSG.amountToAdd()));
	rg_lb_amount = createLabel(" "); rg.setWidget(1, 1, rg_lb_amount);
	rg.setWidget(2, 0, createBoldLabel(Resources.MSG.referenceDocument()));
	rg_lb_refdoc = createLabel(" "); rg.setWidget(2, 1, rg_lb_refdoc);
	rg.setWidget(3, 0, createBoldLabel(Resources.MSG.transactionID()));
	rg_lb_trid = createLabel(" "); rg.setWidget(3, 1, rg_lb_trid);	
	rg.setWidget(4, 0, createBoldLabel(Resources.MSG.referenceID()));
	rg_lb_refid = createLabel(" "); rg.setWidget(4, 1, rg_lb_refid);
	action_vp[2].add(rg);
	
	action_vp[2].add(createHTML(Resources.MSG.completeTransactionComment()));	
    }
    
    /**
     * Refreshes the title and panel for current_step, for example "step 3 of 3" shows action_vp[2]
     * with Next relabelled Finish. Next is enabled again each time, which undoes the disabling
     * done in finishStep. Back is disabled only on step 1.
     */
    private void setStep()
    {
	title.setHTML("<h2>"+Resources.MSG.accountWizardStep(current_step, TOTAL_STEPS)+"</h2>");
	action_grid.setWidget(0, 0, action_vp[current_step-1]);
	if (current_step == TOTAL_STEPS) next_button.setText(Resources.MSG.finish());
	else next_button.setText(Resources.MSG.next());
	next_button.setEnabled(true);
	back_button.setEnabled(current_step != 1);
    }
    
    /**
     * Builds step 1: a search row, the chosen contract, and two other ways to pick the target, an
     * account id or lookup and a service id or lookup.
     */
    private void initStep1(VerticalPanel vp)
    {
	vp.add(createLabel(Resources.MSG.selectContract()));	
    
	HorizontalPanel hp = createHorizontalPanel();	
	hp.add(createLabel(Resources.MSG.customer_criteria()));
	crBox = new ListBox();
	crBox.setVisibleItemCount(1);
	crBox.addStyleName("plainText");	
	crBox.addItem(Resources.MSG.customer_id(),"0");
	// The contract-number entry exists only when external ids are on, so list positions shift;
	// findContract therefore switches on the item value, not the index.
	if (wa.isExtIds()) crBox.addItem(Resources.MSG.contract_number(),"9");
	crBox.addItem(Resources.MSG.customer_name(),"1");
	crBox.addItem(Resources.MSG.customer_phone(),"2");
	crBox.addItem(Resources.MSG.customer_passport(),"3");
	crBox.addItem(Resources.MSG.customer_address(),"4");
	crBox.addItem(Resources.MSG.customer_email(),"5");
	crBox.addItem(Resources.MSG.customer_account(),"6");
	crBox.addItem(Resources.MSG.customer_service(),"7");
	crBox.addItem(Resources.MSG.customer_ip(),"8");
	crBox.setSelectedIndex(0);	
	hp.add(crBox);	
	findText = createTextBox();
	hp.add(findText);
	findButton = createButton(Resources.MSG.search());
	hp.add(findButton);
	selectButton = createButton(Resources.MSG.select());
	hp.add(selectButton);
	vp.add(hp);
	
	HorizontalPanel hp4 = createHorizontalPanel();	
	hp4.add(createLabel(Resources.MSG.selectedContract()));
	tb_contract = createTextBox();
	tb_contract.setReadOnly(true);
	tb_contract.setVisibleLength(50);
	hp4.add(tb_contract);
	vp.add(hp4);	

	HorizontalPanel hp1 = new HorizontalPanel();
	hp1.setSpacing(5);
	hp1.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
	hp1.add(createLabel(Resources.MSG.selectAccountID()));
	tb_account = createTextBox();
	tb_account.setVisibleLength(5);
	hp1.add(tb_account);
	hp1.add(createHTML(",&nbsp;&nbsp;&nbsp;&nbsp;"+Resources.MSG.or()+"&nbsp;&nbsp;&nbsp;&nbsp;"));
	lkp_account = new LookupPanel(Resources.MSG.browseAccount(), "account");
	hp1.add(lkp_account);
	vp.add(hp1);
	vp.add(createHTML("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+Resources.MSG.or()+"<br>"));
	
	HorizontalPanel hp2 = new HorizontalPanel();
	hp2.setSpacing(5);
	hp2.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
	hp2.add(createLabel(Resources.MSG.selectByServiceID()));
	tb_service = createTextBox();
	tb_service.setVisibleLength(5);
	hp2.add(tb_service);
	hp2.add(createHTML(",&nbsp;&nbsp;&nbsp;&nbsp;"+Resources.MSG.or()+"&nbsp;&nbsp;&nbsp;&nbsp;"));
	lkp_service = new LookupPanel(Resources.MSG.browseService(), "service");
	hp2.add(lkp_service);
	vp.add(hp2);	
    }
    
    /**
     * On Next the step is incremented, then runStep, then setStep. The step-2 request is
     * asynchronous, so the new panel shows first and its callbacks later step back on failure. The
     * step-3 checks run at once and step back before setStep is called.
     */
    public void onClick(ClickEvent event)
    {
	if (event.getSource() == findButton)
	    findContract();
	else if (event.getSource() == selectButton)
	    selectContract();
	else if (event.getSource() == cancel_button)
	    wa.N4GotoHome();
	else if (event.getSource() == next_button)
	{
	    // On the last step the Next button reads Finish and commits instead of advancing.
	    if (current_step < TOTAL_STEPS)
	    {
		current_step++;
		runStep();
		setStep();		
	    }
	    else finishStep();
	}
	else if (event.getSource() == back_button)
	{
	    if (current_step > 1)
	    {
		current_step--;
		setStep();
	    }
	}
    }
    
    /**
     * Runs the work for the step just entered. Step 2 asks the server to resolve the selection;
     * step 3 checks the input locally and fills the review.
     */
    private void runStep()
    {
	// Get information about selected account
	if (current_step == 2)
	{
	    AsyncCallback<Vector<obj4>> callback = new AsyncCallback<Vector<obj4>>()
	    {
		public void onFailure(Throwable caught)
		{
		    // Every failure moves the wizard back to step 1. A SERVER_TIMEOUT also alerts that
		    // nothing was selected.
		    if (caught instanceof WebadminException)
			if (((WebadminException)caught).getWebadminCause().compareTo(WebadminException.Cause.SERVER_TIMEOUT)==0)
			    Window.alert(Resources.MSG.nothingSelected());
		    current_step--;
		    setStep();
		    
		    new WebadminExceptionHandler(caught);
		    
		}
		public void onSuccess(Vector<obj4> result)
		{
		    if (result == null || result.size() == 0)
		    {			
			Window.alert(Resources.MSG.nothingSelected());
			current_step--;
			setStep();
			return;
		    }
		
		    // List of objects returned as a result of selection		    
		    for(obj4 x:result)
			if (x instanceof obj4_account)
			    o_account = (obj4_account)x;
			else if (x instanceof obj4_service)
			    o_service = (obj4_service)x;		    
		    
		    // o_account and o_service are dereferenced without a null check, so the reply is
		    // expected to hold one of each. contract may be unset when an ID was typed directly.
		    lb_id.setText(o_account.getId()+"");
		    lb_currency.setText(o_account.getHr_currency());
		    lb_balance.setText(o_account.getBalance()+"");
		    lb_contract.setText(contract != null ? contract.getHr() : "");
		    lb_acctunit.setText(o_service.getHr_acctunit());		    
		}
	    };
	    // A lookup selection wins over typed text, and an id of 0 means nothing was looked up. For
	    // example, a looked-up account 42 with "7" typed gives tb_account "42". With no contract
	    // an empty string is sent.
	    HashMap<String,String> prop = new HashMap<String,String>();
	    if (contract != null) prop.put("tb_contract", contract.getId()+""); else prop.put("tb_contract", "");
	    if (lkp_account.getSelectedObjectId() != 0) prop.put("tb_account", lkp_account.getSelectedObjectId()+"");
	    else prop.put("tb_account", tb_account.getText());
	    if (lkp_service.getSelectedObjectId() != 0) prop.put("tb_service", lkp_service.getSelectedObjectId()+"");
	    else prop.put("tb_service", tb_service.getText());
	    // Mode 1 is the request that resolves the account and service for step 2.
	    wa.n4Svc.addWiz(prop, 1, callback);    
	}
	// Show review before commit
	else if (current_step == 3)
	{
	    // Reset first so that unparsable text leaves 0, which the check below rejects: "abc" gives
	    // 0 and "-5" gives -5, both refused, while "12.5" passes.
	    amount = 0;
	    try
	    {
		amount = Double.parseDouble(tb_amount.getText());
	    }
	    catch(Exception _ex) {}
	    if (amount <= 0)
	    {
		Window.alert(Resources.MSG.needPositiveAmount());
		current_step--;
		setStep();
		return;
	    }
	    
	    // A reference is required unless the uploader reports a positive status; either one is
	    // enough.
	    if (tb_reference.getText().equals("") && !uploader.getStatus())
	    {
		Window.alert(Resources.MSG.needReferenceID());
		current_step--;
		setStep();
		return;		
	    }	    
	    
	    String curr_label = o_account.getHr_currency();
	    // The review line uses the account and balance from the step-2 reply, not fresh server
	    // data.
	    rg_lb_account.setText("ID="+o_account.getId()+Resources.MSG.now_()+o_account.getBalance()+" "+curr_label+")");
	    rg_lb_amount.setText(amount+"");
	    rg_lb_refdoc.setText(uploader.getFileName());
	    rg_lb_trid.setText(uploader.getTransactionID()+" ");
	    refid = tb_reference.getText();
	    rg_lb_refid.setText(refid+" ");
	}
    }
    
    /**
     * Commits the credit. The demo version refuses it. Otherwise the account id, amount, upload
     * details and reference go to addWiz with mode 4. On failure or an empty reply the wizard
     * steps back to step 2; on success the first element's attribute value is shown and the view
     * returns home.
     */
    private void finishStep()
    {
	if(Webadmin.getInstance().isDemoVersion())
	{
	    Window.alert(Resources.MSG.changingNotSupported());
	    return;
	}
	
	AsyncCallback<Vector<obj4>> callback = new AsyncCallback<Vector<obj4>>()
	{
	    public void onFailure(Throwable caught)
	    {
		Window.alert(Resources.MSG.serverError());
		current_step--;
		setStep();
	    }
	
	    public void onSuccess(Vector<obj4> result)
	    {
		if (result == null || result.size() == 0)
		{
		    Window.alert(Resources.MSG.applicationError());
		    current_step--;
		    setStep();
		    return;
		}
	    
		// Assumes the first element of a non-empty reply is an obj4_unidata; any other type throws
		// a ClassCastException here.
		obj4_unidata ud = (obj4_unidata)result.firstElement();
		Window.alert(Resources.MSG.transactionComplete(ud.getAttribute_value()));
		wa.N4GotoHome();
	    }
	};
	
	HashMap<String,String> prop = new HashMap<String,String>();
	prop.put("account", o_account.getId()+"");
	prop.put("amount", amount+"");
	// The file name is trimmed and apostrophes become underscores, so "O'Neil.pdf " is sent as
	// "O_Neil.pdf"; ref_id below gets the same treatment.
	prop.put("ref_doc", uploader.getFileName().trim().replaceAll("'", "_"));
	prop.put("tr_id", uploader.getTransactionID()+"");
	prop.put("ref_id", refid.trim().replaceAll("'", "_"));
	// Disabled while the request is pending; the setStep in the failure paths enables it again.
	next_button.setEnabled(false);
	wa.n4Svc.addWiz(prop, 4, callback);
    }

    /**
     * Turns the chosen criterion and the trimmed search text into a query string and an element
     * type, then fetches the matching contracts.
     */
    private void findContract()
    {
	// Get text
	String text = findText.getText();
	if (text != null) text = text.trim();
	// Empty or blank search text stops here with an alert and no server call.
	if (text == null || text.length() == 0)
	{
	    Window.alert(Resources.MSG.customer_searchNotSet());
	    return;
	}
		
	// Build criteria
	String query = "";		
	String elementType = null;
	// Reads the item value ("0".."9") set in initStep1, so the cases stay correct whether or not
	// the external-id entry is present.
	switch(Integer.parseInt(crBox.getValue(crBox.getSelectedIndex())))
	{
	    case 0: // id
		query += "id="+text;
		elementType = "contract";
		break;
	    
	    case 1: // name
		query += "name="+text;
		elementType = "contract";
		break;
		
	    case 2: // phone
		// Phone, passport, address and email all search contract attribute data, so they share the
		// "unidata" element type and differ only in attribute_name.
		query += "mod_name=contract and attribute_name=phone and attribute_value="+text;
		elementType = "unidata";
		break;
    
	    case 3: // passport
		query += "mod_name=contract and attribute_name=passport and attribute_value="+text;
		elementType = "unidata";
		break;		
	    
	    case 4: // address
		query += "mod_name=contract and attribute_name=address and attribute_value="+text;
		elementType = "unidata";
		break;		

	    case 5: // email
		query += "mod_name=contract and attribute_name=email and attribute_value="+text;
		elementType = "unidata";
		break;
	
	    case 6: // account
		query += "id="+text;
		elementType = "account";
		break;		
	
	    case 7: // service
		query += "id="+text;
		elementType = "service";
		break;
	
	    case 8: // IP address
		// The IP text goes through WAUtils.stringToLong, so the query carries its numeric form
		// rather than the dotted text.
		query += "ip="+WAUtils.stringToLong(text);
		elementType = "acctunit";
		break;
		
	    case 9: // external id
		query += "ext_id="+text;
		elementType = "contract";
		break;		
	}	
	
	// Find contracts
	showWait();
	wa.n4Svc.getContracts(query, elementType, new AsyncCallback<List<obj4_contract>>()
	{
	    public void onFailure(Throwable caught)
	    {
		new WebadminExceptionHandler(caught);
		hideWait();
	    }
	    
	    public void onSuccess(final List<obj4_contract> result)
	    {
		hideWait();
		
		// Several matches open a chooser dialog, exactly one is applied directly, and none gives a
		// not-found alert.
		if (result.size()>1)
		{
		    SelectContractDlg dlg = new SelectContractDlg(result);		    
		    dlg.addCloseHandler(new CloseHandler<PopupPanel>()
		    {
			public void onClose(CloseEvent<PopupPanel> event)
			{
			    // A dialog closed without a choice returns null, and the current contract is then
			    // left unchanged.
			    obj4_contract obj = dlg.getSelected();
			    if (obj != null) setContract(obj);
			}
		    });
		    dlg.center();
		}
		else if (result.size()==1)
		    setContract(result.get(0));
		else Window.alert(Resources.MSG.customer_notfound());		
	    }
	});
    }
    
    /**
     * Makes obj the current contract and clears the typed and looked-up account and service, since
     * they may belong to the old contract. A non-null contract limits both lookups to its id; null
     * clears that limit by setting it to 0.
     */
    private void setContract(obj4_contract obj)
    {
	contract = obj;
	// Obviously contract has changed, so reset everything below
	tb_account.setValue("");
	lkp_account.setSelectedObject(0, null);
	tb_service.setValue("");
	lkp_service.setSelectedObject(0, null);
	if (contract != null)
	{
	    // Set contract, bound account and service to new contract
	    tb_contract.setValue(contract.getHr());
	    lkp_account.setBoundedContractId(contract.getId());
	    lkp_service.setBoundedContractId(contract.getId());

	    // Try to select default account. 
	    wa.n4Svc.getContractElements("", contract.getId(), 1, Integer.MAX_VALUE, "account", new AsyncCallback<dataset>()
	    {
		public void onFailure(Throwable caught)
		{
		    new WebadminExceptionHandler(caught);
		}
		
		public void onSuccess(dataset result)
		{
		    if (result.elements.size() == 0)
			Window.alert(Resources.MSG.notAccounts());
		    else if (result.elements.size() == 1)
		    {
			obj4_account acc = (obj4_account)result.elements.get(0);
			lkp_account.setSelectedObject(acc.getId(), acc.getHr());
		    }
		}
	    });
	}
	else 
	{
	    tb_contract.setValue("");
	    lkp_account.setBoundedContractId(0);
	    lkp_service.setBoundedContractId(0);
	}
    }
    
    /**
     * Opens a lookup dialog for contracts; a null result means it was closed without a selection.
     */
    private void selectContract()
    {
	new LookupDialog(new LookupDialog.ResultHandler()
	{
	    public void handle(obj4 selected)
	    {
		if (selected != null)
		    setContract((obj4_contract)selected);
	    }
	}, "contract");	    	
    }
}
