package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;

/**
 * Special hyperlink component which is capable calling the N4HyperlinkClicked
 * method of the Webadmin class, and can set the value of the mainHeader Label.
 * 
 *
 */
public class N4Hyperlink extends Anchor implements StyleConst {
  /**
   * Create a new N4Hyperlink component.
   * 
   * @param header Header for the mainheader Label
   * @param section Section parameters for the N4HyperlinkClicked method
   * @param command Command parameters for the N4HyperlinkClicked method
   * @param wa
   */
  public N4Hyperlink(String header, String section, String command, Webadmin wa) {
    super(header);

    addClickHandler(new N4ClickHandler(header, section, command, wa));

    addStyleName("menu");
  }

  class N4ClickHandler implements ClickHandler {
    private String h, s, c;
    private Webadmin w;

    public N4ClickHandler(String header, String section, String command, Webadmin wa) {
      h= header;
      s= section;
      c= command;
      w= wa;
    }

    public void onClick(ClickEvent event) {
      // Prevents the browser following the anchor, so navigation goes through Webadmin only.
      event.preventDefault();

      w.mainHeader.setText(h);
      w.N4HyperlinkClicked(s, c);
    }
  }

  /**
   * Disables or enables a composite. A disabled composite will not receive events.
   * Hyper links are treated as {@link FocusWidget}s, so they can be disabled or 
   * enabled.
   * 
   * @param enabled
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    // Event sinking changes are applied by detaching and reattaching; an unattached link only gets
    // the base enabled state.
    if (isAttached()) {
      onDetach();
      if (enabled) {
        // ONCLICK and ONFOCUS are sunk or unsunk so a disabled link gets no clicks, and the
        // disabled style shows its state.
        sinkEvents(Event.ONCLICK);
        sinkEvents(Event.ONFOCUS);
        removeStyleName("gwt-Anchor-disabled");
      } else {
        unsinkEvents(Event.ONCLICK);
        unsinkEvents(Event.ONFOCUS);
        addStyleName("gwt-Anchor-disabled");
      }
      onAttach();
    }
  }
}
