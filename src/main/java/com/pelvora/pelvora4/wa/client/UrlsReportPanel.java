/*
 * Builds the parameter form for a URL report and copies the form back into the report parameters.
 * createParamsPanel reads each stored value with findParam and fills in defaults. It then lays the
 * widgets out row by row in paramsTable and keeps the created widgets in fields. updateParams
 * later reads those fields into the shared params map, so it relies on createParamsPanel having
 * run first. The record count is the one exception: it is written to params as soon as it changes.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.Period;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;

public class UrlsReportPanel extends ReportPanel {
	/**
	 * Parameter names; each is used both as the findParam key and as the params map key.
	 */
	public final static String GROUP_BY_PATH = "groupByPath";
	public final static String GROUP_BY_DOMAIN = "groupByDomain";
	public final static String EXCLUDE_URL = "excludeUrl";
	public final static String BY_URL = "byUrl";
	public final static String INTERNAL_SITES = "internalSites";
	private CheckBox pathBox;
	private CheckBox domainBox;
	private TextBox excludeUrl;
	private TextBox byUrl;
	private CheckBox internalBox;
	
	public UrlsReportPanel(Webadmin wa, obj4_report obj) {
		super(wa, obj);
	}
	
	@Override
	protected void createParamsPanel(int row, obj4_report obj){
		String value;
		value = super.findParam("period").getAttribute_value();
		// A missing or empty period falls back to Period.DAY.
		if (value == null || value.length() == 0)
			value = Period.DAY.toString();
		super.addPeriodParam(row, 0, value, obj.data);
		value = super.findParam("contractGroupId").getAttribute_value();
		// The default "0" is also put straight into params, so the contract group is sent even if
		// the user never touches it.
		if (value == null || value.isEmpty()) {
			value = "0";
			super.params.put("contractGroupId", value);
		}
		// Period takes the first row. Contract group and contract share the next row in columns 0
		// and 2, and service gets the row after that.
		super.addGroupContractParam(++row, 0, value);
		value = super.findParam("contractId").getAttribute_value();
		super.addContractParam(row, 2, value);
		value = super.findParam("serviceId").getAttribute_value();
		super.addServiceParam(++row, 0, value);
		// The grouping checkboxes and the record count all share this row, in columns 0, 1 and 3.
		row++;
		obj4_unidata attr = super.findParam(GROUP_BY_PATH);
		if (attr != null) {
			pathBox = new CheckBox(Resources.MSG.report_group_by_path());
			pathBox.setStyleName("plainText");
			// A null value is written back into the attribute as "true", so grouping by path
			// starts checked. The same holds for domain below.
			if (attr.getAttribute_value() == null)
				attr.setAttribute_value("true");
			pathBox.setValue(Boolean.parseBoolean(attr.getAttribute_value()));
			paramsTable.setWidget(row, 0, pathBox);
		}
		HorizontalPanel domPanel = super.createHorizontalPanel();
		paramsTable.setWidget(row, 1, domPanel);
		attr = super.findParam(GROUP_BY_DOMAIN);
		if (attr != null) {
			domainBox = new CheckBox(Resources.MSG.report_group_by_domain());
			domainBox.setStyleName("plainText");
			if (attr.getAttribute_value() == null)
				attr.setAttribute_value("true");
			domainBox.setValue(Boolean.parseBoolean(attr.getAttribute_value()));
			domPanel.add(domainBox);
		}
		attr = super.findParam(INTERNAL_SITES);
		if (attr != null) {
			internalBox = new CheckBox(Resources.MSG.report_internal_sites());
			internalBox.setStyleName("plainText");
			// Unlike the grouping boxes there is no default here, so a null value parses as false
			// and the box starts unchecked.
			internalBox.setValue(Boolean.parseBoolean(attr.getAttribute_value()));
			domPanel.add(internalBox);
		}
		value = super.findParam("recordCount").getAttribute_value();
		countBox = new ListBox(false);
		countBox.setStyleName("plainText");
		countBox.addItem("10");
		countBox.addItem("20");
		countBox.addItem("50");
		countBox.addItem("100");
		countBox.addItem("250");
		// The loop starts at index 1 because index 0 ("10") is already selected by default. For
		// example, a stored "50" selects index 2, while an unlisted value such as "30" leaves "10"
		// selected.
		if (value != null && value.length() > 0) 
			for (int i = 1; i < countBox.getItemCount(); i++) 
				if (countBox.getValue(i).equals(value))
					countBox.setSelectedIndex(i);
		// The change handler writes the choice into params at once, which is why updateParams
		// never touches recordCount.
		countBox.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				int index = countBox.getSelectedIndex();
				params.put("recordCount", countBox.getValue(index));
			}
		});
		HorizontalPanel countPanel = super.createHorizontalPanel();
		countPanel.add(super.createLabel(Resources.MSG.report_recordCount()));
		countPanel.add(countBox);
		paramsTable.setWidget(row, 3, countPanel);
		// Each URL filter row is added only when the report defines that parameter, and each one
		// gets its own new row.
		obj4_unidata attr_url = super.findParam(EXCLUDE_URL);
		if (attr_url != null) {
			paramsTable.setWidget(++row, 0, super.createLabel(Resources.MSG.report_exclude_url()));
			excludeUrl = super.createTextBox(attr_url.getAttribute_value());
			excludeUrl.setWidth("100%");
			paramsTable.setWidget(row, 1, excludeUrl);
		}
		attr_url = super.findParam(BY_URL);
		if (attr_url != null) {
			paramsTable.setWidget(++row, 0, super.createLabel(Resources.MSG.report_by_url()));
			byUrl = super.createTextBox(attr_url.getAttribute_value());
			byUrl.setWidth("100%");
			paramsTable.setWidget(row, 1, byUrl);
		}
	}
	
	@Override
	protected void updateParams() {
		super.updateParams();
		// Concatenating with "" turns the Boolean into "true" or "false" for the string-valued
		// params map.
		super.params.put(GROUP_BY_PATH, pathBox.getValue() + "");
		super.params.put(GROUP_BY_DOMAIN, domainBox.getValue() + "");
		super.params.put(EXCLUDE_URL, excludeUrl.getValue());
		super.params.put(BY_URL, byUrl.getValue());
		super.params.put(INTERNAL_SITES, internalBox.getValue() + "");
	}
	
}
