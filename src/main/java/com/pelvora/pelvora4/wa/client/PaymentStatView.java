/*
 * Builds a vertical stack of decorated PayStatPanel widgets, one per PaymentMethod constant in
 * declaration order. It then fires two independent asynchronous service calls that fill those
 * panels. One loads "paysystem" unidata objects, groups them by mod key and gives each group whose
 * key resolves to a method to that method's panel through setData. The other fetches statistics
 * arrays keyed by method name and passes them on through setValues. The responses may arrive in
 * either order.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentStatView extends BaseView{
	private Webadmin	wa;
	/**
	 * Indexed by PaymentMethod ordinal, so the constructor's loop index and method.ordinal() in
	 * the callbacks address the same panel.
	 */
	private PayStatPanel[] panels = new PayStatPanel[PaymentMethod.values().length];
	
	public PaymentStatView(Webadmin wa){
		this.wa = wa;
		
		VerticalPanel vp = new VerticalPanel();
		vp.setSpacing(10);
		
		for (int i = 0; i < PaymentMethod.values().length; i++) {
			DecoratorPanel dp = new DecoratorPanel();
			panels[i] = new PayStatPanel(Resources.CONST.getString(PaymentMethod.values()[i].getName()));
			dp.add(panels[i]);
			vp.add(dp);
		}
		
		// Load paysystems
		wa.n4Svc.getElementCollection("mod_name=paysystem", 0, Integer.MAX_VALUE, "unidata", new AsyncCallback<dataset>() {
			public void onSuccess(dataset result) {
				// Groups the returned objects by mod key, keeping their arrival order within each
				// group; objects with a null key are skipped.
				Map<String, List<obj4_unidata>> systemLists = new HashMap<String, List<obj4_unidata>>();
				for (obj4 obj : result.elements) {
					// Every element must be an obj4_unidata, or the cast throws
					// ClassCastException.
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
					// A key that byName maps to null is dropped, so its group reaches no panel.
					PaymentMethod method = PaymentMethod.byName(name);
					if (method != null) {
						panels[method.ordinal()].setData(new PaySystem(method, systemLists.get(name)));
					}
				}
			}
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}
		});
		
		// Load payments
		wa.n4Svc.getPaymetStat(new AsyncCallback<Map<String, double[][]>>() {
			@Override
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			@Override
			public void onSuccess(Map<String, double[][]> result) {
				for (int i = 0; i < PaymentMethod.values().length; i++) {
					// A method with no entry in the map leaves its panel without values.
					double[][] values = result.get(PaymentMethod.values()[i].getName());
					if (values != null) {
						panels[i].setValues(values);
					}
				}
			}
		});
		
		initWidget(vp);
	}

}
