/*
 * Wraps a FindCustomerPanel in a dialog with a cancel button, passing the criteria through
 * unchanged.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.pelvora.pelvora4.types.obj4;

public class FindCustomerDlg extends PelvoraDialog {
    private Button closeButton;
    
	public FindCustomerDlg(Webadmin webadmin,final ObjectListener listener, byte... criteria) {
		setText(Resources.MSG.customer_select());

        
        // Sits between the panel and the caller: a non-null selection first hides the dialog and
        // then goes to the given listener, while null is ignored and the dialog stays open.
        ObjectListener objListener = new ObjectListener() {
            public void setObject(obj4 object) {
                if(object!=null) {			
                    hide();
					listener.setObject(object);
				}
            }
        };

        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(3);
        vp.setWidth("100%");
        
        vp.add(new FindCustomerPanel(webadmin,objListener,criteria));

        closeButton = createButton(Resources.MSG.cancel());
        
        vp.add(closeButton);
            
		add(vp);
	}

	/**
	 * Only the cancel button hides the dialog here, and no object is passed to the listener.
	 */
	public void onClick(ClickEvent e) {
        if (e.getSource() == closeButton) {
			hide();
        }
	}
}
