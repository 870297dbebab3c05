/*
 * Shows a one-row strip of major-alarm, minor-alarm and event counters as clickable links, and
 * keeps them current by polling the server. The constructor builds the table, zeroes the counters
 * and starts a timer that calls readCurrentCounters every 10 seconds. Each reply reaches the
 * shared callback, which passes it to updateCounters, and updateCounters routes each record to
 * setValue by its key. setValue also swaps the alarm icons between still and animated images.
 * Clicking a link goes through AlarmAnchor to clicked, which replaces the main panel with the
 * matching alarms or events view.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Panel;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.List;

public class AlarmEventPanel
implements StyleConst {

	/**
	 * The three kind codes select a counter in setValue and are passed on to the views that
	 * clicked opens.
	 */
	public static final int MAJOR  = 1;
	public static final int MINOR  = 2;
	public static final int EVENTS = 3;
	
	private FlexTable table;
	/**
	 * Each image is created once and reused; setValue puts the still image of a pair in its cell
	 * when the count is zero and the animated one otherwise.
	 */
	private Image major_disabled = new Image("/images/alarm_major.gif");
	private Image major_enabled = new Image("/images/alarm_major_anim.gif");
	private Image minor_disabled = new Image("/images/alarm_minor.gif");
	private Image minor_enabled = new Image("/images/alarm_minor_anim.gif");
	private AlarmAnchor major, minor, events;
	private Timer timer;
	private AsyncCallback<dataset> callback;

	/**
	 * Link showing one counter; a click is forwarded to the owning panel, which tells the three
	 * anchors apart by identity.
	 */
	class AlarmAnchor extends Anchor implements ClickHandler {
		AlarmEventPanel am;
		public AlarmAnchor(AlarmEventPanel alarmManager) {
			super("");
			setStyleName("plainText");
			addClickHandler(this);
			am = alarmManager;
		}
		public void setValue(int i) {
			setText(Integer.toString(i));
		}

		public void onClick(ClickEvent event) {
			// Stops the browser from following the anchor's empty link, so only the view switch
			// happens.
			event.preventDefault();
			am.clicked(this);
		}
		
	}
	public AlarmEventPanel() {
		super();
		major = new AlarmAnchor(this);
		minor = new AlarmAnchor(this);
		events = new AlarmAnchor(this);
		table  = new FlexTable();
		table.setCellSpacing(2);
		table.setWidget(0, 0,
			new HTML("<small>"+Resources.MSG.alarmManager_alarms()+"</small>"));
		table.setWidget(0, 1, major_enabled);
		table.setWidget(0, 2, major);
		table.setWidget(0, 3, minor_enabled);
		table.setWidget(0, 4, minor);
		table.setWidget(0, 5,
			new HTML("<small>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+Resources.MSG.alarmManager_events()+"</small>"));
		table.setWidget(0, 6, events);
		// Columns 1 and 3 start with the animated images; these calls with 0 set each text to "0"
		// and swap in the still icons.
		setValue(MAJOR, 0);
		setValue(MINOR, 0);
		setValue(EVENTS, 0);
		callback = new AsyncCallback<dataset>() {
			// Failures are ignored, so the counters keep their last values until a later poll
			// succeeds.
			public void onFailure(Throwable caught) {
			}

			public void onSuccess(dataset result) {
				if (result != null)
					updateCounters(result.elements);
			}
		};
		timer = new Timer() {
			public void run() {
				readCurrentCounters();
			}
		};
		// The first poll runs only after a 10-second delay, so the counters read 0 until then;
		// nothing here cancels the timer.
		timer.scheduleRepeating(10000);
	}

	/**
	 * Each element is cast to obj4_unidata: mod_key picks the counter and attribute_value holds
	 * the count as decimal text, e.g. key "minor" with value "3" sets MINOR to 3. Other keys are
	 * skipped, and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	protected void updateCounters(List<?> result) {
		obj4_unidata u;
		for(Object obj: result) {
			u = (obj4_unidata)obj;
			if (u.getMod_key().equals("major")) {
				setValue(MAJOR, Integer.parseInt(u.getAttribute_value()));
			} else
			if (u.getMod_key().equals("minor")) {
				setValue(MINOR, Integer.parseInt(u.getAttribute_value()));
			} else
			if (u.getMod_key().equals("events")) {
				setValue(EVENTS, Integer.parseInt(u.getAttribute_value()));
			}
		}
	}

	protected void readCurrentCounters() {
		Webadmin.getInstance().n4Svc.getAlarmsAndEvents(0, "", callback);
	}

	public void clicked(AlarmAnchor aa) {
		if (aa.equals(events)) {
			Webadmin.getInstance().setInnerPanel(new EventsView(EVENTS, Webadmin.getInstance()));
		} else
		if (aa.equals(major)) {
			Webadmin.getInstance().setInnerPanel(new AlarmsView(MAJOR, Webadmin.getInstance()));
		} else
		if (aa.equals(minor)) {
			Webadmin.getInstance().setInnerPanel(new AlarmsView(MINOR, Webadmin.getInstance()));
		}
	}

	
	/**
	 * A type other than the three codes falls through the switch and changes nothing; EVENTS has a
	 * count but no icon.
	 */
	public void setValue(int type, int i) {
		switch(type) {
		case MAJOR:
			major.setValue(i);
			if (i==0) {
				table.setWidget(0, 1, major_disabled);
			} else {
				table.setWidget(0, 1, major_enabled);
			}
			break;
		case MINOR:
			minor.setValue(i);
			if (i==0) {
				table.setWidget(0, 3, minor_disabled);
			} else {
				table.setWidget(0, 3, minor_enabled);
			}
			break;
		case EVENTS:
			events.setValue(i);
			break;
		}
	}

	public Panel getPanel() {
		return table;
	}	
}
