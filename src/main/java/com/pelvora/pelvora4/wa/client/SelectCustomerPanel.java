/*
 * Builds a web-admin screen for finding a customer contract and opening it in a CustomerPanel. A
 * user can search by a chosen criterion, pick one through a lookup dialog, or click a row in one
 * of two tables: recent contracts, or paged messages from customers. The constructor lays out the
 * widgets, and the two table builders each start a server request, so the data arrives
 * asynchronously after construction. One onClick receives clicks from the buttons, tables and
 * navigation arrows and dispatches on the event source. The fields page and countPage are updated
 * from each message result and read by the arrow buttons to work out which record to fetch next.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.types.CustomerPanel;
import com.pelvora.pelvora4.wa.types.LookupDialog;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.util.List;

/**
 * Customer selection Panel
 */
public class SelectCustomerPanel extends BaseView {
	
	/**
	 * Page size for the message table, used both in the request sent to the server and in the page
	 * arithmetic of updateNavControl.
	 */
	private static final int ROWS_IN_PAGE = 25;
	
	private Webadmin wa;
	private Button findButton;
	private Button selectButton;
	private TextBox findText;
	private ListBox crBox;
	private ClickHandler backHandler;
	private CheckBox deletedBox;
	private PelvoraTable messagesTable;
	private PushButton scr_beg;
	private PushButton scr_left;
	private InlineLabel page_x_of_y;
	private PushButton scr_right;
	private PushButton scr_end;
	private Label totalLabel;
	/**
	 * Number of message pages, derived from the last result's total; 0 when there are no messages.
	 */
	private int countPage;
	/**
	 * Current 1-based message page derived from the last result's offset; forced to 0 when
	 * countPage is 0.
	 */
	private int page;
	/**
	 * Created once in createMessagePanel and reused by every loadMessages call, so each page load
	 * refills the same table.
	 */
	private AsyncCallback<QueryResult<MessageHead>> messageCallback;
	private PelvoraTable lastTable;
	
    public SelectCustomerPanel(Webadmin webadmin) {
    	wa = webadmin;
    	VerticalPanel vp = new VerticalPanel();
    	vp.setSpacing(3);
    	vp.setWidth("100%");
    	vp.add(createHLabel(Resources.MSG.customer_select() + ":"));
    	HorizontalPanel hp = createHorizontalPanel();
    	hp.add(createLabel(Resources.MSG.customer_criteria()));
    	crBox = new ListBox();
    	crBox.setVisibleItemCount(1);
    	crBox.addStyleName("plainText");
    	// Each item's value is a numeric code that find() switches on. Because the contract-number
    	// item is only sometimes inserted, list positions shift, so find reads the value and never
    	// the index.
    	crBox.addItem(Resources.MSG.customer_id(), "0");
    	if(wa.isExtIds())
    		crBox.addItem(Resources.MSG.contract_number(), "10");
    	crBox.addItem(Resources.MSG.customer_name(), "1");
    	crBox.addItem(Resources.MSG.customer_phone(), "2");
    	crBox.addItem(Resources.MSG.customer_passport(), "3");
    	crBox.addItem(Resources.MSG.customer_address(), "4");
    	crBox.addItem(Resources.MSG.customer_email(), "5");
    	crBox.addItem(Resources.MSG.customer_account(), "6");
    	crBox.addItem(Resources.MSG.customer_service(), "7");
    	crBox.addItem(Resources.MSG.customer_ip(), "8");
    	crBox.addItem(Resources.MSG.customer_webname(), "9");
    	crBox.setSelectedIndex(0);
    	hp.add(crBox);
    	findText = createTextBox();
		hp.add(findText);
		findButton = createButton(Resources.MSG.search());
		hp.add(findButton);
		selectButton = createButton(Resources.MSG.select());
		hp.add(selectButton);
		hp.add(createHelpButton("customer"));
		vp.add(hp);
		deletedBox = new CheckBox(Resources.MSG.include_deleted());
		deletedBox.setStyleName("plainText");
		vp.add(deletedBox);
		// Given to every CustomerPanel opened from here; its back action reinstalls this same
		// instance, so the search text and table contents are kept.
		backHandler = new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event) 
			{
				SelectCustomerPanel.this.wa.setInnerPanel(SelectCustomerPanel.this);
			}
		};
		vp.add(new HTML("<br>"));
		// Building this panel starts the request for recent contracts.
		vp.add(createLastPanel());
		vp.add(new HTML("<br>"));
		// Building this panel also starts loading the first message page.
		vp.add(createMessagePanel());
		checkRole(RoleModel.Role.ViewOnly);
		initWidget(vp);
    }
    
    /**
     * Disables only the search and lookup buttons; clicks on table rows and the paging arrows
     * still work.
     */
    protected void roleFailure()
    {
    	findButton.setEnabled(false);
    	selectButton.setEnabled(false);
    }
	
	private VerticalPanel createLastPanel()
	{
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("80%");
		vp.add(createHLabel(Resources.MSG.last_contracts()));
		lastTable = new PelvoraTable();
		lastTable.setBorderWidth(1);
		lastTable.setCellPadding(3);
		lastTable.setCellSpacing(0);
		lastTable.setWidth("100%");
		// Row 0 is the header. Column 0 holds the contract id; it is hidden but read back by
		// onClick to know which contract a row stands for.
		lastTable.getRowFormatter().addStyleName(0, "elementTable_H");
		lastTable.addClickHandler(this);
		lastTable.addStyleName("elementTable_A");
		lastTable.setWidget(0, 0, createBoldLabel(Resources.MSG.code()));
		lastTable.getFlexCellFormatter().setVisible(0, 0, false);
		lastTable.setWidget(0, 1, createBoldLabel(Resources.MSG.name()));
		ScrollPanel scroll = new ScrollPanel(lastTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		showWait();
		wa.n4Svc.getLastContracts(new AsyncCallback<List<obj4_contract>>()
		{
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}
			public void onSuccess(List<obj4_contract> result) {
				hideWait();
				// Deletes every row except the header, going from the bottom up so the remaining
				// row indices stay valid during removal.
				for (int r = lastTable.getRowCount()-1; r>0; r--)
					lastTable.removeRow(r);
				// A null result leaves only the header row.
				if (result != null) {
					int r = 1;
					for(obj4_contract c: result) {
						// The id is stored as label text in the hidden column and later parsed
						// with Integer.parseInt.
						lastTable.setWidget(r, 0, createLabel(c.getId() + ""));
						lastTable.getFlexCellFormatter().setVisible(r, 0, false);
						lastTable.setWidget(r, 1, createLabel(c.getHr()));
						r++;
					}
				}
			}
		});		
		return vp;
	}
	
	private VerticalPanel createMessagePanel()
	{
		VerticalPanel vp = new VerticalPanel();
		vp.setWidth("80%");
		vp.add(createHLabel(Resources.MSG.messages_from_customers()));
		messagesTable = new PelvoraTable();
		messagesTable.setBorderWidth(1);
		messagesTable.setCellPadding(3);
		messagesTable.setCellSpacing(0);
		messagesTable.setWidth("100%");
		messagesTable.getRowFormatter().addStyleName(0, "elementTable_H");
		messagesTable.addClickHandler(this);
		messagesTable.addStyleName("elementTable_A");
		messagesTable.setWidget(0, 0, createBoldLabel(Resources.MSG.code()));
		messagesTable.getFlexCellFormatter().setVisible(0, 0, false);
		messagesTable.setWidget(0, 1, createBoldLabel(Resources.MSG.topic()));
		messagesTable.setWidget(0, 2, createBoldLabel(Resources.MSG.sender()));
		messagesTable.setWidget(0, 3, createBoldLabel(Resources.MSG.createDate()));
		ScrollPanel scroll = new ScrollPanel(messagesTable);
		scroll.setWidth("100%");
		scroll.setHeight("250");
		vp.add(scroll);
		vp.add(createNavPanel());
		// Assigned before loadMessages(1) below, which passes this callback to the server call.
		messageCallback = new AsyncCallback<QueryResult<MessageHead>>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}
			public void onSuccess(QueryResult<MessageHead> result) {
				// Clears old rows but keeps the header before the new page is written.
				for (int r = messagesTable.getRowCount()-1; r>0; r--)
					messagesTable.removeRow(r);
				DateTimeFormat format = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
				int r = 1;
				// The rows come from iterating the result itself, while its total and offset drive
				// the navigation state.
				for(MessageHead mh: result) {
					messagesTable.setWidget(r, 0, createLabel(mh.getContractId()+""));
					messagesTable.getFlexCellFormatter().setVisible(r, 0, false);
					messagesTable.setWidget(r, 1, createLabel(mh.getTopic()));
					messagesTable.setWidget(r, 2, createLabel(mh.getSender()));
					messagesTable.setWidget(r, 3, createLabel(format.format(mh.getSendDate())));
					r++;
				}
				// Navigation is refreshed after the rows are written; the wait indicator is hidden
				// last.
				updateNavControl(result);
				hideWait();
			}
		};
		loadMessages(1);
		return vp;
	}
	
	private HorizontalPanel createNavPanel()
	{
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
		
		page_x_of_y = new com.google.gwt.user.client.ui.InlineLabel(Resources.MSG.elementtable_page(1, 1));
		page_x_of_y.setStyleName("plainText");
		page_x_of_y.setWidth("200px");
		page_x_of_y.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		navPanel.add(page_x_of_y);
		
		scr_right = new PushButton(new Image("/images/forward_nav.gif"));
		scr_right.setStyleName("navSmallButton");
		scr_right.addClickHandler(this);
		navPanel.add(scr_right);
		scr_end = new PushButton( new Image("/images/right_nav.gif"));
		scr_end.setStyleName("navSmallButton");
		scr_end.addClickHandler(this);
		navPanel.add(scr_end);
		navPanel.add(createLabel(Resources.MSG.events_total()));
		totalLabel  = createLabel("");
		navPanel.add(totalLabel);
		return navPanel;
	}
	
	private void updateNavControl(QueryResult<MessageHead> result)
	{
		// Example with 25 rows per page: a total of 60 gives ceil(2.4) = 3 pages, and an offset of
		// 26 gives ceil(1.04) = 2, so page 2. An offset of 1 gives page 1.
		countPage = (int) Math.ceil((double) result.getTotal() / getRowsInPage());
		page = (int) Math.ceil((double) result.getOffset() / getRowsInPage());
		// With no messages, countPage is 0 and page becomes 0, so every arrow is disabled, since 0
		// > 1 and 0 < 0 are both false.
		if(countPage == 0) page = 0;
		page_x_of_y.setText(Resources.MSG.elementtable_page(page, countPage));
		// Back arrows only work past page 1, and forward arrows only before the last page.
		scr_beg.setEnabled(page > 1);
		scr_left.setEnabled(page > 1);
		scr_right.setEnabled(page < countPage);
		scr_end.setEnabled(page < countPage);
		totalLabel.setText(result.getTotal()+"");
	}
	
	private int getRowsInPage()
	{
		return ROWS_IN_PAGE;
	}
	
	private void loadMessages(int offset)
	{
		showWait();
		// offset is the 1-based number of the first record wanted, not a page number.
		wa.n4Svc.getNewMessages(offset, getRowsInPage(), messageCallback);
	}
	
	@Override
	public void onClick(ClickEvent event) 
	{
		// Both tables and all four arrow buttons register this panel as their click handler, so
		// they are told apart here by event source.
		if(event.getSource() == findButton) find();
		else if(event.getSource() == selectButton) select();
		else if(event.getSource() == lastTable) {
			HTMLTable.Cell c = lastTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			// Clicks on the header row or the hidden id column are ignored.
			if(i == 0 || j == 0) return;
			if(lastTable.getRowCount() < i) return;
			// Reads the contract id from the hidden first cell of the clicked row.
			select(Integer.parseInt(((Label)lastTable.getWidget(i, 0)).getText()));
		} else if(event.getSource() == messagesTable) {
			HTMLTable.Cell c = messagesTable.getCellForEvent(event);
			int i = c.getRowIndex();
			int j = c.getCellIndex();
			if(i == 0 || j == 0) return;
			if(messagesTable.getRowCount() < i) return;
			// The hidden first column of a message row holds the sender's contract id, so a click
			// opens that contract rather than the message text.
			openMessage(Integer.parseInt(((Label)messagesTable.getWidget(i, 0)).getText()));
		} else if(event.getSource() instanceof PushButton) {
			PushButton button = (PushButton) event.getSource();
			// firstRecord stays 0 for any other PushButton, and the check below then skips
			// loading. Example with 25 rows on page 2 of 3: left gives 25*0+1 = 1, right gives
			// 25*2+1 = 51, and end gives 25*2+1 = 51.
			int firstRecord = 0;
			if (button == scr_beg) {
				firstRecord = 1;
			} else if (button == scr_end) {
				firstRecord = getRowsInPage() * (countPage-1) + 1;
			} else if (button == scr_left) {
				firstRecord = getRowsInPage() * (page-2) + 1;
			} else if (button == scr_right) {
				firstRecord = getRowsInPage() * page + 1;
			}
			// Non-positive values are skipped. For example, end with countPage 0 would give
			// 25*(-1)+1 = -24.
			if(firstRecord > 0) loadMessages(firstRecord);
		}
		else super.onClick(event);
	}

	
	/**
	 * Looks the contract up by id and opens it with an extra argument of 5. If nothing is found,
	 * it tells the user with an alert.
	 */
	private void openMessage(int contractId)
	{
		showWait();
		wa.n4Svc.getContracts("id="+contractId, "contract", new AsyncCallback<List<obj4_contract>>()
		{
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}
			public void onSuccess(List<obj4_contract> result) {
				hideWait();
				// When several contracts match, only the first one is used.
				if(result.size() > 0)
					wa.setInnerPanel(new CustomerPanel(wa, result.get(0), backHandler, 5));
				else Window.alert(Resources.MSG.customer_notfound());
			}
		});
	}
	

	
	private void find()
	{
		// Leading and trailing spaces are removed. An empty search is rejected with an alert and
		// no request is sent.
		String text = findText.getText();
		if(text != null) text =  text.trim();
		if((text == null) || (text.length() == 0)) {
			Window.alert(Resources.MSG.customer_searchNotSet());
			return;
		}
		// The deleted filter is joined to the criterion by " and ".
		String query = deletedBox.getValue() ? "deleted=true and " : "";
		String elementType = null;
		// Switches on the selected item's value code from the constructor, not on its list
		// position.
		switch(Integer.parseInt(crBox.getValue(crBox.getSelectedIndex()))) {
		case 0: 
			query += "id="+text;
			elementType = "contract";
			break;
		case 1: 
			query += "name="+text;
			elementType = "contract";
			break;
		case 2: 
			// Phone, passport, address and email are searched as contract attributes by name and
			// value, using the "unidata" element type.
			query += "mod_name=contract and attribute_name=phone and attribute_value="+text;
			elementType = "unidata";
			break;
		case 3: 
			query += "mod_name=contract and attribute_name=passport and attribute_value="+text;
			elementType = "unidata";
			break;
		case 4: 
			query += "mod_name=contract and attribute_name=address and attribute_value="+text;
			elementType = "unidata";
			break;
		case 5: 
			query += "mod_name=contract and attribute_name=email and attribute_value="+text;
			elementType = "unidata";
			break;
		case 6: 
			// Account and service searches reuse the id key and differ only in the element type
			// sent to the server.
			query += "id="+text;
			elementType = "account";
			break;
		case 7: 
			query += "id="+text;
			elementType = "service";
			break;
		case 8: 
			// The IP text is converted to a number by WAUtils.stringToLong before it goes into the
			// query.
			query += "ip="+WAUtils.stringToLong(text);
			elementType = "acctunit";
			break;
		case 9: 
			query += "web_username="+text;
			elementType = "contract";
			break;
		case 10: 
			query += "ext_id="+text;
			elementType = "contract";
			break;
		default:
			break;
		}
		showWait();
		wa.n4Svc.getContracts(query, elementType, new AsyncCallback<List<obj4_contract>>()
		{
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}
			public void onSuccess(List<obj4_contract> result) {
				hideWait();
				// Several matches open a chooser dialog, one match opens its CustomerPanel
				// directly, and none gives an alert.
				if(result.size() > 1) {
					SelectContractDlg dlg = new SelectContractDlg(result);
					dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
			      		public void onClose(CloseEvent<PopupPanel> event)
			      		{
							// A null selection means the dialog was closed without a choice, so
							// the screen does not change.
							obj4_contract obj = dlg.getSelected();
							if(obj != null)
								wa.setInnerPanel(new CustomerPanel(wa, obj, backHandler));
			      		}
					});
					// Shows the dialog in the middle of the window. The panel is only switched
					// later, in the close handler.
					dlg.center();
				} else if(result.size() == 1) {
					wa.setInnerPanel(new CustomerPanel(wa, result.get(0), backHandler));
				} else Window.alert(Resources.MSG.customer_notfound());
			}
		});
	}
	
	private void select()
	{
      	// Opens a contract lookup dialog. The chosen object is cast to obj4_contract, which relies
      	// on the "contract" type passed as the last argument.
      	new LookupDialog(new LookupDialog.ResultHandler() {
			@Override
			public void handle(obj4 selected) {
				if(selected != null) {
					wa.setInnerPanel(new CustomerPanel(wa, (obj4_contract)selected, backHandler));
				}
			}}, "contract");		
	}
	
	private void select(int contractId)
	{
		// Used for clicks in the recent-contracts table. If no contract comes back, nothing
		// happens and no alert is shown.
		wa.n4Svc.getContracts("id="+contractId, "contract", new AsyncCallback<List<obj4_contract>>()
		{
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}
			public void onSuccess(List<obj4_contract> result) {
				hideWait();
				if(result.size() > 0)
					wa.setInnerPanel(new CustomerPanel(wa, result.get(0), backHandler));
			}
		});

	}

}
