/*
 * Edits payment-system settings, with one PaySystemPanel per PaymentMethod in the enum's order.
 * refresh loads the unidata elements matching mod_name=paysystem, groups them by mod_key and hands
 * each group to the panel of the method with that name. apply collects the elements from every
 * panel and saves them one by one with updateElement. The apply button is enabled only after a
 * successful load, and never when the role check has failed.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.RoleModel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presents payment settings panel
 * 
 *
 */
public class PaymentSettings extends BaseView {
	private Webadmin wa;
	
	private Button applyButton;
	private Button refreshButton;
	/**
	 * Kept so that a later successful refresh does not re-enable apply after roleFailure.
	 */
	private boolean roleFailed;
	/**
	 * Indexed by PaymentMethod ordinal; refresh finds a method's panel by this index.
	 */
	private PaySystemPanel[] panels = new PaySystemPanel[PaymentMethod.values().length];
	
	public PaymentSettings(Webadmin wa) {
		this.wa = wa;
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(10);
		
		for (int i = 0; i < PaymentMethod.values().length; i++) {
			DecoratorPanel dp = new DecoratorPanel();
			panels[i] = new PaySystemPanel(PaymentMethod.values()[i]);
			dp.add(panels[i]);
			vp.add(dp);
		}
		
		HorizontalPanel hp = new HorizontalPanel();
		hp.setSpacing(10);
		applyButton = createButton(Resources.MSG.apply());
		refreshButton = createButton(Resources.MSG.refresh());
		hp.add(applyButton);
		hp.add(refreshButton);
		vp.add(hp);
		
		// check entry authority
		checkRole(RoleModel.Role.SystemAdmin);
		
		// refresh data
		refresh();
		
		initWidget(vp);		
	}
	
	@Override
	protected void roleFailure() {
		roleFailed = true;
		applyButton.setEnabled(false);
	}
	
	public void onClick(ClickEvent event) {
		if (event.getSource() == applyButton)
			apply();
		else if (event.getSource() == refreshButton)
			refresh();
		else
			super.onClick(event);
	}
	
	private void apply() {
		ArrayList<obj4_unidata> elements = new ArrayList<obj4_unidata>();
		for (PaySystemPanel panel : panels)
			elements.addAll(panel.getData().getUnidata());
		// One updateElement request per element, not batched; a failure is reported for that
		// element alone and the others still go.
		for (final obj4 obj : elements) {
			wa.n4Svc.updateElement(obj, new AsyncCallback<obj4>() {
				public void onFailure(Throwable caught) {
					new WebadminExceptionHandler(caught);
				}
				public void onSuccess(obj4 result) {
					// Copies the id returned by the server onto the local object, so later applies
					// send it with that id.
					obj.setId(result.getId());
				}
			});
		}				
	}
	
	private void refresh() {
		AsyncCallback<dataset> callback = new AsyncCallback<dataset>() {
			public void onSuccess(dataset result) {
				// Groups elements by mod_key, e.g. keys A, A, B give two lists of 2 and 1;
				// elements with a null key are skipped.
				Map<String, List<obj4_unidata>> systemLists = new HashMap<String, List<obj4_unidata>>();
				for (obj4 obj : result.elements) {
					// Assumes every element in the collection is an obj4_unidata.
					obj4_unidata u = (obj4_unidata)obj;
					if (u.getMod_key() != null) {
						List<obj4_unidata> list = systemLists.get(u.getMod_key());
						if (list == null) {
							list = new ArrayList<obj4_unidata>();
							systemLists.put(u.getMod_key(), list);
						}
						list.add(u);						
					}					
				}
				for (String name : systemLists.keySet()) {
					// Keys that byName does not match are ignored, and panels with no group keep
					// whatever data they had.
					PaymentMethod method = PaymentMethod.byName(name);
					if (method != null)
						panels[method.ordinal()].setData(new PaySystem(method, systemLists.get(name)));
				}
				applyButton.setEnabled(!roleFailed);
			}
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
				// Apply stays disabled after a failed load.
				applyButton.setEnabled(false);
			}
		};
		
		// Offset 0 and Integer.MAX_VALUE as the count request every matching unidata element at
		// once.
		wa.n4Svc.getElementCollection("mod_name=paysystem", 0, Integer.MAX_VALUE, "unidata", callback);
	}
}
