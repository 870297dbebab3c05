/*
 * Customer search panel: the user picks a criterion and enters text, then either searches or opens
 * a lookup dialog, and in both cases the chosen contract goes to the ObjectListener. The
 * constructor fills the criterion list from the byte codes passed in, storing each code as the
 * item value. find() reads that value back, builds a text query plus an element type, and calls
 * the server asynchronously. A result with several contracts goes through a selection dialog, a
 * single one is passed on directly, and none gives an alert.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.types.LookupDialog;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.util.List;

/**
 * Поиск заказчика.
 */
public class FindCustomerPanel extends BaseView {
	/**
	 * Criterion codes, numbered consecutively from 0; each is stored as the string value of a list
	 * item and parsed back in find() to choose the query.
	 */
	public static final byte CONTRACT_ID = 0;
	public static final byte CONTRACT_NAME = CONTRACT_ID+1;
	public static final byte CONTRACT_PHONE = CONTRACT_NAME+1;
	public static final byte CONTRACT_PASSPORT = CONTRACT_PHONE+1;
	public static final byte CONTRACT_ADDRESS = CONTRACT_PASSPORT+1;
	public static final byte CONTRACT_EMAIL = CONTRACT_ADDRESS+1;
	public static final byte CONTRACT_ACCOUNT = CONTRACT_EMAIL+1;
	public static final byte CONTRACT_SERVICE = CONTRACT_ACCOUNT+1;
	public static final byte CONTRACT_IP = CONTRACT_SERVICE+1;
	public static final byte CONTRACT_NUMBER = CONTRACT_IP+1;
	public static final byte CONTRACT_WEB_NAME = CONTRACT_NUMBER+1;

	/**
	 * Criterion set that can be passed to the constructor; its order becomes the order of the list
	 * items.
	 */
	public static final byte[] ALL = {CONTRACT_ID, 
		CONTRACT_NUMBER,
		CONTRACT_WEB_NAME, 
		CONTRACT_NAME, 
		CONTRACT_PHONE, 
		CONTRACT_PASSPORT, 
		CONTRACT_ADDRESS, 
		CONTRACT_EMAIL,
		CONTRACT_ACCOUNT,
		CONTRACT_SERVICE,
		CONTRACT_IP, 
		CONTRACT_WEB_NAME};

	private Webadmin wa;

	private ListBox crBox;
	private TextBox findText;
	private Button findButton;
	private Button selectButton;
	private CheckBox deletedBox;

	/**
	 * Receives each contract the panel resolves, from either the search or the lookup dialog.
	 */
	private ObjectListener listener;
	
	/**
	 * Criteria arrive as varargs, so callers may pass single codes or an array such as ALL; the
	 * first item added is preselected.
	 */
	public FindCustomerPanel(Webadmin webadmin, ObjectListener listener, byte...criteria) {
		this.wa = webadmin;
		this.listener = listener;

		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(3);
		vp.setWidth("100%");
		vp.add(createHLabel(Resources.MSG.customer_select()+":"));

		HorizontalPanel hp = createHorizontalPanel();
		hp.add(createLabel(Resources.MSG.customer_criteria()));
		crBox = new ListBox();
		crBox.setVisibleItemCount(1);
		crBox.addStyleName("plainText");
		// Codes with no case in fillBox add nothing, so the list may hold fewer items than codes
		// passed.
		for (byte criterion : criteria) {
			fillBox(criterion);
		}
		crBox.setSelectedIndex(0);

		hp.add(crBox);

		findText = createTextBox();
		hp.add(findText);

		findButton = createButton(Resources.MSG.search());
		hp.add(findButton);

		selectButton = createButton(Resources.MSG.select());
		hp.add(selectButton);

		vp.add(hp);

		deletedBox = new CheckBox(Resources.MSG.include_deleted());
		deletedBox.setStyleName("plainText");
		vp.add(deletedBox);

		initWidget(vp);
	}

	private void fillBox(byte criterion) {
		switch (criterion) {
		case CONTRACT_ID:
			addItem(Resources.MSG.customer_id(), CONTRACT_ID);
			break;
		case CONTRACT_NAME:
			addItem(Resources.MSG.customer_name(), CONTRACT_NAME);
			break;
		case CONTRACT_PHONE:
			addItem(Resources.MSG.customer_phone(), CONTRACT_PHONE);
			break;
		case CONTRACT_PASSPORT:
			addItem(Resources.MSG.customer_passport(), CONTRACT_PASSPORT);
			break;
		case CONTRACT_ADDRESS:
			addItem(Resources.MSG.customer_address(), CONTRACT_ADDRESS);
			break;
		case CONTRACT_EMAIL:
			addItem(Resources.MSG.customer_email(), CONTRACT_EMAIL);
			break;
		case CONTRACT_ACCOUNT:
			addItem(Resources.MSG.customer_account(), CONTRACT_ACCOUNT);
			break;
		case CONTRACT_SERVICE:
			addItem(Resources.MSG.customer_service(), CONTRACT_SERVICE);
			break;
		case CONTRACT_IP:
			addItem(Resources.MSG.customer_ip(), CONTRACT_IP);
			break;
		case CONTRACT_NUMBER:
			// The contract number criterion appears only when the Webadmin reports extended ids;
			// find() maps it to the ext_id field.
			if (wa.isExtIds()) {
				addItem(Resources.MSG.contract_number(), CONTRACT_NUMBER);
			}
			break;
		case CONTRACT_WEB_NAME:
			addItem(Resources.MSG.customer_webname(), CONTRACT_WEB_NAME);
			break;
		}
	}

	/**
	 * The code is kept as its decimal string, e.g. CONTRACT_PHONE becomes "2", which find() turns
	 * back into a number with Integer.parseInt.
	 */
	private void addItem(String label, byte value) {
		crBox.addItem(label, String.valueOf(value));
	}

	/**
	 * Dispatches by event source: the search button runs a text query, the select button opens the
	 * lookup dialog, and other sources are ignored.
	 */
	@Override
	public void onClick(ClickEvent event) {
		if(event.getSource() == findButton) {
			find();
		} else if(event.getSource() == selectButton) {
			select();
		}
	}

	private void find() {	
		String text = findText.getText();
		// Blank or whitespace-only text alerts and returns before any request is sent.
		if(text != null) {
			text = text.trim();
		}
		if(text == null || text.length() == 0) {
			Window.alert(Resources.MSG.customer_searchNotSet());
			return;
		}

		String query = "";
		// Checking the box prefixes a deleted=true condition, joined with "and" to the criterion
		// condition.
		if(deletedBox.getValue()) {
			query = "deleted=true and ";
		}
		String elementType = null;

		// Each criterion yields a condition and the element type to query: contract fields
		// directly; phone, passport, address and email as unidata attributes of the contract
		// module; account and service by id; IP on acctunit. For example, phone with text " 555 "
		// and the box checked gives "deleted=true and mod_name=contract and attribute_name=phone
		// and attribute_value=555" on "unidata".
		switch (Integer.parseInt(crBox.getValue(crBox.getSelectedIndex()))) {
		case CONTRACT_ID:
			query += "id="+text;
			elementType = "contract";
			break;
		case CONTRACT_NAME:
			query += "name="+text;
			elementType = "contract";
			break;
		case CONTRACT_PHONE:
			query += "mod_name=contract and attribute_name=phone and attribute_value="+text;
			elementType = "unidata";
			break;
		case CONTRACT_PASSPORT:
			query += "mod_name=contract and attribute_name=passport and attribute_value="+text;
			elementType = "unidata";
			break;
		case CONTRACT_ADDRESS:
			query += "mod_name=contract and attribute_name=address and attribute_value="+text;
			elementType = "unidata";
			break;
		case CONTRACT_EMAIL:
			query += "mod_name=contract and attribute_name=email and attribute_value="+text;
			elementType = "unidata";
			break;
		case CONTRACT_ACCOUNT:
			query += "id="+text;
			elementType = "account";
			break;
		case CONTRACT_SERVICE:
			query += "id="+text;
			elementType = "service";
			break;
		case CONTRACT_IP:
			// Unlike the other criteria, the IP text is passed through WAUtils.stringToLong before
			// it goes into the query.
			query += "ip="+WAUtils.stringToLong(text);
			elementType = "acctunit";
			break;
		case CONTRACT_NUMBER:
			query += "ext_id="+text;
			elementType = "contract";
			break;
		case CONTRACT_WEB_NAME:
			query += "web_username=" + text;
			elementType = "contract";
			break;
		}

		// The wait indicator is hidden in both callbacks, so it clears whether the request
		// succeeds or fails.
		showWait();
		System.err.println("q="+query+", et="+elementType);
		wa.n4Svc.getContracts(query, elementType, new AsyncCallback<List<obj4_contract>>() {

			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				hideWait();
			}

			public void onSuccess(List<obj4_contract> result) {
				hideWait();
				// Several matches open a selection dialog; whatever it reports as selected when it
				// closes is forwarded.
				if(result.size() > 1) {
					// Declared final so the close handler can read the selection from it.
					final SelectContractDlg dlg = new SelectContractDlg(result);
					dlg.addCloseHandler(new CloseHandler<PopupPanel>() {
						public void onClose(CloseEvent<PopupPanel> event) {
							obj4_contract obj = dlg.getSelected();
							contractFound(obj);
						}
					});
					dlg.center();
				} else if(result.size() == 1) {
					contractFound(result.get(0));
				} else {
					// An empty result only alerts; the listener is not called.
					Window.alert(Resources.MSG.customer_notfound());
				}
			}

		});
	}

	/**
	 * Browses contracts through a lookup dialog opened for the "contract" type; the chosen object
	 * is cast to obj4_contract before being forwarded.
	 */
	private void select() {
		new LookupDialog(new LookupDialog.ResultHandler() {
			public void handle(obj4 oa_obj) {
				contractFound((obj4_contract)oa_obj);
			}
		}, "contract");
	}

	/**
	 * Common end point of search and lookup; being protected, a subclass can override what happens
	 * with the found contract.
	 */
	protected void contractFound(obj4_contract obj) {
		listener.setObject(obj);
	}
}
