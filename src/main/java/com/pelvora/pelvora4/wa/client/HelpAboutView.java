package com.pelvora.pelvora4.wa.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public class HelpAboutView extends BaseView {

	public static final String svnRevision = "$Rev: 1619 $";
	
	private VerticalPanel vp;
	
	public HelpAboutView(Webadmin webadmin) {
		// Takes the number between "$Rev: " and the trailing " $": for "$Rev: 1619 $" the last '$'
		// is at index 11, so substring(6, 10) yields "1619".
		int rev = Integer.parseInt( svnRevision.substring( 
		    6, svnRevision.lastIndexOf( '$' ) - 1 ) );

		vp = new VerticalPanel();
		vp.setSpacing(5);
		
		vp.add(new HTML("<b>PELVORA 4.0</b>"));
		vp.add(new HTML(Resources.MSG.about_release()+rev));
		vp.add(new HTML(Resources.MSG.about_copyright()));
		HTML hc = new HTML(Resources.MSG.about_comment());
		hc.setStyleName("plainText");
		vp.add(hc);
		vp.add(new HTML("&nbsp;"));
		
		final HTML spacer = new HTML("<br><br><br><br><br><br><br><br><br><br><br>");
		vp.add(spacer);
		
		AsyncCallback<Vector<obj4_unidata>> callback = new AsyncCallback<Vector<obj4_unidata>>() {

			public void onFailure(Throwable caught) {
				new WebadminExceptionHandler(caught);
			}

			public void onSuccess(Vector<obj4_unidata> result) {
				vp.remove(spacer);
				vp.add(new HTML(Resources.MSG.about_jserverVersion()+getValue(result, "js_version")));
				vp.add(new HTML(getValue(result, "js_sql_name")));
				vp.add(new HTML(Resources.MSG.about_webadminVersion()+Webadmin.wa_ver));
				vp.add(new HTML(Resources.MSG.about_webserver()+getValue(result, "ws_server_info")));
				vp.add(new HTML("&nbsp;"));
				vp.add(new HTML(Resources.MSG.about_system()+getValue(result, "js_system_name")));
				String lic_to = getValue(result, "lm_licensed_to");
				// getValue returns "-" for a missing key, so a missing license holder also shows
				// the public text and skips the license details.
				if(lic_to.equals("-")) {
					vp.add(new HTML(Resources.MSG.about_licensed()+Resources.MSG.about_public()));
				} else {
					vp.add(new HTML(Resources.MSG.about_licensed()+lic_to));
					vp.add(new HTML(Resources.MSG.about_licensed_features()+getValue(result, "lm_licensed_features")));
					vp.add(new HTML(Resources.MSG.about_licensed_hostname()+getValue(result, "lm_licensed_hostname")));
					vp.add(new HTML(Resources.MSG.about_licensed_until()+getValue(result, "lm_licensed_until")));
					vp.add(new HTML(Resources.MSG.about_licensed_issue_date()+getValue(result, "lm_licensed_date")));
				}				
			}
		};
		
		webadmin.n4Svc.getDashboard("", callback);
		
		initWidget(vp);
	}
	
	/**
	 * Linear search by mod key; the first match wins, and "-" is returned when no record has the
	 * key.
	 */
	private String getValue(Vector<obj4_unidata> result, String key) {
		for (obj4_unidata u : result) {
			if(u.getMod_key().equals(key)) {
				return u.getAttribute_value();
			}
		}
		return "-";
	}
}
