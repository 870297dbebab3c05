/*
 * Three-step wizard that moves services from one tariff to another. initSteps builds the three
 * pages and starts loading all tariffs into the first list box. runStep(2) fetches the chosen
 * tariff's services into a table and offers every other tariff as the target; runStep(3) copies
 * those services into a summary and checks that a target was chosen. finishStep sends the old and
 * new tariff ids plus the action for old services ("inactive" or "delete") to the server and
 * reports how many services changed.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChangeTariffWizard extends AbstractWizard {

	private static final int TOTAL_STEPS = 3;
	
	private Webadmin wa;

	private ListBox oldTariffBox;
	private Label oldTariffLabel;
	private FlexTable services;
	/**
	 * Holds every tariff except the old one. It is rebuilt from scratch each time step 2 runs.
	 */
	private ListBox newTariffBox;
	private HTML changeTariffLabel;
	/**
	 * Tariffs in the same order as the items of oldTariffBox, because both are filled in one loop.
	 * runStep reads this list by list-box index, so the two must stay aligned.
	 */
	private List<obj4_tariff> tariffList;
	/**
	 * Reply handler for the per-tariff service query, shared across visits to step 2. It empties
	 * the services table before refilling it, so going back and forth does not pile up rows.
	 */
	private AsyncCallback<dataset> callback;
	private FlexTable changeServices;
	private ListBox deleteServiceBox;

	public ChangeTariffWizard(ClickHandler backHandler, Webadmin wa) {
		super(backHandler);
		this.wa = wa;
		init();
	}

	@Override
	protected void initSteps() {

		VerticalPanel vp0 = new VerticalPanel();
		vp0.setWidth("600px");
		vp0.setHeight("300px");
		vp0.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
		vp0.setSpacing(5);
		Label label = new Label(Resources.MSG.wizard_selectTariff());
		vp0.add(label);
		vp0.setCellHeight(label, "20px");
		oldTariffBox = new ListBox();
		oldTariffBox.setStyleName("plainText");
		oldTariffBox.setVisibleItemCount(1);
		// Loads all tariffs asynchronously. Until the reply arrives the list box is empty, so
		// moving on early brings up the "old tariff should be specified" alert.
		wa.n4Svc.getElementCollection("", 0, Integer.MAX_VALUE, "tariff",
				new AsyncCallback<dataset>() {
					public void onSuccess(dataset result) {
						tariffList = new ArrayList<obj4_tariff>();
						for (obj4 obj : result.elements) {
							obj4_tariff tariff = (obj4_tariff) obj;
							oldTariffBox
									.addItem(tariff.getName(), ""+tariff.getId());
							tariffList.add(tariff);
						}
					}
					public void onFailure(Throwable caught) {
						new WebadminExceptionHandler(caught);
					}
				});
		vp0.add(oldTariffBox);
		addPanel(1, vp0);

		VerticalPanel vp1 = new VerticalPanel();
		vp1.setWidth("600px");
		vp1.setHeight("300px");
		vp1.setSpacing(5);
		oldTariffLabel =  createLabel("");
		vp1.add(oldTariffLabel);
		vp1.add(createLabel(Resources.MSG.wizard_servicesByTariff()));
		services = new FlexTable();
		services.setBorderWidth(1);
		services.setCellPadding(3);
		services.setCellSpacing(0);
		services.setWidth("100%");
		services.addStyleName("elementTable_A");
		ScrollPanel scroll = new ScrollPanel();
		scroll.add(services); 
		scroll.setWidth("100%");
		scroll.setHeight("200px");
		vp1.add(scroll);
		vp1.add(new HTML("<br>"));
		HorizontalPanel hp = createHorizontalPanel();
		hp.add( createLabel(Resources.MSG.wizard_selectNewTariff()) );
		newTariffBox = new ListBox();
		newTariffBox.setStyleName("plainText");
		newTariffBox.setVisibleItemCount(1);
		hp.add(newTariffBox);
		hp.add(createLabel(Resources.MSG.wizard_oldServices()));
		deleteServiceBox = new ListBox();
		// These item values are sent by finishStep as oldServicesAction. Index 0 (deactivate) is
		// the default.
		deleteServiceBox.addItem(Resources.MSG.wizard_deactivateOldServices(), "inactive");
		deleteServiceBox.addItem(Resources.MSG.wizard_deleteOldServices(), "delete");
		deleteServiceBox.setStyleName("plainText");
		deleteServiceBox.setSelectedIndex(0);
		deleteServiceBox.setVisibleItemCount(1);
		hp.add(deleteServiceBox);
		vp1.add(hp);
		addPanel(2, vp1);

		
		VerticalPanel vp2 = new VerticalPanel();
		vp2.setWidth("600px");
		vp2.setHeight("300px");
		vp2.setSpacing(5);
		changeTariffLabel = createHTML("");
		vp2.add(changeTariffLabel);
		vp2.add(createLabel(Resources.MSG.wizard_changeServices()));
		
		changeServices = new FlexTable();
		changeServices.setBorderWidth(0);
		changeServices.setCellPadding(0);
		changeServices.setCellSpacing(2);
		changeServices.setWidth("100%");
		changeServices.addStyleName("elementTable_A");
		ScrollPanel scroll2 =  new ScrollPanel(changeServices);
		scroll2.setWidth("100%");
		scroll2.setHeight("180px");
		vp2.add(scroll2);
		vp2.add(createHTML(Resources.MSG.completeTransactionComment()));

		addPanel(3, vp2);

		callback = new AsyncCallback<dataset>() {
			public void onFailure(Throwable caught) {
				// Clears the table on failure so that a list from a previously chosen tariff is
				// not left on screen.
				services.clear();
				services.removeAllRows();
				new WebadminExceptionHandler(caught);
			}
			public void onSuccess(dataset result) {
				int r = 0;
				services.clear();
				services.removeAllRows();
				for (obj4 o : result.elements) {
					obj4_service service = (obj4_service) o;
					// Each service becomes one label in column 0, holding contract, account unit
					// and account joined by spaces. runStep(3) reads these labels back.
					services.setWidget(r++, 0, createLabel(service.getHr_contract()+" "+service.getHr_acctunit()+" "+service.getHr_account()));
				}
			}
		};
	}

	@Override
	protected boolean runStep(int step) {
		// Entering step 2 requires an old tariff to be selected.
		if (step == 2) {
			if (oldTariffBox.getSelectedIndex() < 0) {
				Window.alert(Resources.MSG.wizard_oldTariffShouldSpecified());
				return false;
			}
			obj4_tariff old = tariffList.get(oldTariffBox.getSelectedIndex());
			newTariffBox.clear();
			// The query runs asynchronously: the services table is filled later by callback, not
			// before this method returns.
			wa.n4Svc.getElementCollection("tariff_id="+old.getId(), 0, Integer.MAX_VALUE, "service", callback );
			// Example: with tariffs A, B and C and B selected (index 1), newTariffBox gets A and
			// C, keeping their ids as item values.
			for (int i = 0; i < oldTariffBox.getItemCount(); i++) {
				if (i != oldTariffBox.getSelectedIndex()) {
					obj4_tariff tariff = tariffList.get(i);
					newTariffBox.addItem(tariff.getName(), ""+tariff.getId());
				}
			}
			return true;
		}
		// Step 3 depends on the service reply from step 2 having arrived. Until then the table is
		// empty, cr stays 0 and the wizard refuses with the no-services alert.
		if (step == 3) {
			changeServices.clear();
			changeServices.removeAllRows();
			int cr = 0;
			for (int r = 0; r < services.getRowCount(); r++) {
				Label label = (Label) services.getWidget(r, 0);
				// Cells without a widget are skipped, so only real service rows are counted.
				if (label != null) {
					changeServices.setWidget(cr++, 0, createLabel(label.getText()));
				}
			}
			if (cr == 0) {
				Window.alert(Resources.MSG.wizard_noServices());
				return false;
			} else {
				if (newTariffBox.getSelectedIndex() < 0) {
					Window.alert(Resources.MSG.wizard_newTariffShouldSpecified());
					return false;
				}
				obj4_tariff old = tariffList.get(oldTariffBox.getSelectedIndex());
				// Both tariff names are HTML-escaped before they are wrapped in bold tags, because
				// the result is set as HTML.
				changeTariffLabel.setHTML(Resources.MSG.wizard_changeTariff("<b>"+SafeHtmlUtils.htmlEscape(old.getName())+"</b>",
						"<b>"+SafeHtmlUtils.htmlEscape(newTariffBox.getItemText(newTariffBox.getSelectedIndex()))+"</b>"));
				return true;
			}
		}
		return false;
	}

	@Override
	protected void finishStep() {
		// In the demo version nothing is sent to the server.
		if ( wa.isDemoVersion() ) {
			Window.alert(Resources.MSG.changingNotSupported());
			return;
		}
		AsyncCallback<Integer> callback = new AsyncCallback<Integer>() {
			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}
			// result is the number of services changed, shown in the completion alert before the
			// wizard closes.
			public void onSuccess(Integer result) {
				Window.alert(Resources.MSG.transactionComplete(Resources.MSG.wizard_complete())+" "+Resources.MSG.wizard_servicesCount(result)+".");
				closeWizard();
			}
		};
		// The list-box values are tariff ids, not display names. Both list boxes need a selection
		// here; runStep(3) stops the wizard when no new tariff is chosen.
		HashMap<String, String> prop = new HashMap<String, String>();
		prop.put("oldTariff", oldTariffBox.getValue(oldTariffBox.getSelectedIndex()));
		prop.put("newTariff", newTariffBox.getValue(newTariffBox.getSelectedIndex()));
		prop.put("oldServicesAction", deleteServiceBox.getValue(deleteServiceBox.getSelectedIndex()));
		wa.n4Svc.changeTariff(prop, callback);
	}

	

	@Override
	protected int getSteps() {
		return TOTAL_STEPS;
	}

	@Override
	protected String getTitle(int current_step, int steps) {
		// Takes the total from getSteps() rather than from the steps argument.
		return Resources.MSG.wizard_tariffStep(current_step, getSteps());
	}

	@Override
	protected String getHelpId() {
		return "changeTariffWizard";
	}

}
