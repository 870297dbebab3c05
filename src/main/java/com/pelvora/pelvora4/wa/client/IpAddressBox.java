package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.wa.types.WAUtils;

/**
 * Input-edit for IP-Address. This component checks valid and invalid box.
 * 
 */
public class IpAddressBox extends HorizontalPanel
  implements ChangeHandler,KeyPressHandler,KeyUpHandler {

  /**
   * Four octet boxes, always created in the constructor; m exists only when mask is true, so every
   * use of m is guarded by that flag.
   */
  private TextBox d[]= new TextBox[4];
  private boolean mask;
  private TextBox m;

  // TextBox that was left when '.' or '/' moved the focus; it is cleaned
  // up on the next key-up instead of the newly focused one.
  private TextBox oldFocus;

  /**
   * Creates a new IpAddressBox. Sets the initial value of the IpAddressBox to
   * the specified IP address.
   * 
   * @param ip IP address
   */
  public IpAddressBox(long ip) {
    setSpacing(0);
    setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);

    for (int i=0; i<4; i++) {
      d[i]= BaseView.createTextBox();
      d[i].setMaxLength(3);
      d[i].setWidth("3em");
      d[i].addChangeHandler(this);
      d[i].addKeyPressHandler(this);
      d[i].addKeyUpHandler(this);
    }

    add(d[0]);
    add(BaseView.createLabel("."));
    add(d[1]);
    add(BaseView.createLabel("."));
    add(d[2]);
    add(BaseView.createLabel("."));
    add(d[3]);
    
    // Octets are filled from the dotted string of the address; if it splits into fewer than four
    // parts, the remaining boxes keep their empty text.
    setIp(ip);

    // Set after setIp so the one-argument constructor leaves mask false; the two-argument
    // constructor flips it to true once m exists.
    mask= false;
  }

  /**
   * Add to the IpAddressBox a 'mask' text-box.
   * 
   * @param ip IP address
   * @param maskbits mask value
   */
  public IpAddressBox(long ip, int maskbits) {
    this(ip);

    m= BaseView.createTextBox();
    m.setMaxLength(2);
    m.setWidth("2em");
    m.addChangeHandler(this);
    // No key-press handler on m, so '.' and '/' typed in the mask box do not move focus.
    m.addKeyUpHandler(this);

    add(BaseView.createLabel("/"));
    add(m);

    mask= true;

    // Runs after mask is true, otherwise setMask would ignore the value. Values outside 0..32
    // leave the mask box empty, which reads back as 0.
    setMask(maskbits);
  }

  public void setReadOnly(boolean readOnly) {
    for (int i=0; i<4; i++) 
      d[i].setReadOnly(readOnly);

    if (mask)
      m.setReadOnly(readOnly);
  }

  /**
   * Set the IpAddressBox value to this IP address.  
   * 
   * @param ip IP address
   */
  public void setIp(long ip) {
    String [] s= WAUtils.longToString(ip).split("[.]");

    // Bounded by both lengths so a short split never reads past s and a long one never writes past
    // d.
    for (int i=0; i<4 && i<s.length; i++)
      d[i].setText(s[i]);
  }

  /**
   * Set the mask-field to this value.
   * 
   * @param maskbits mask value
   */
  public void setMask(int maskbits) {
    if (mask && maskbits >= 0 && maskbits <= 32)
      m.setText(maskbits + "");
  }

  /**
   * Return the ip address of this IpAddressBox - in a standard, string form.
   * 
   * @return ip address string
   */
  public String getIpAddr() {
    StringBuilder ip= getIpStr();

    if (mask) {
      ip.append("/");
      String s= m.getText();
      if (s.trim().length() == 0)
        ip.append("0");
      else
        ip.append(s);
    }
    return(ip.toString());
  }

  /**
   * Creates a string represents the ip address of this IpAddressBox.
   * 
   * @return ip address (without mask field).
   */
  protected StringBuilder getIpStr() {
    StringBuilder ip= new StringBuilder();

    for (int i=0; i<4; i++) {
      String s= d[i].getText(); 
      if (s.trim().length() == 0)
        ip.append("0");
      else
        ip.append(s);

      if (i < 3)
        ip.append(".");
    }

    return(ip);
  }

  /**
   * Returns the value of this IpAddressBox as an long value.
   * 
   * @return ip address
   */
  public long getIp() {
    return(WAUtils.stringToLong(getIpStr().toString()));
  }

  /**
   * Returns the mask value of this IpAddressBox as an integer value.
   * 
   * @return mask
   */
  public int getMask() {
    if (!mask)
      return(0);

    if (m.getText().trim().length() == 0)
      return(0);

    // Key-up filtering strips non-digits, but text set by other means could still make parseInt
    // throw here.
    return(Integer.parseInt(m.getText()));
  }

  public void onChange(ChangeEvent event) {
    TextBox tb= (TextBox)event.getSource();

    // Check valid value in the current textbox.
    if (tb == m)
      validTb(tb, 32);
    else
      validTb(tb, 255);            
  }

  protected void validTb(TextBox tb, int max) {
    // Stripping runs first, so "1a2" becomes "12" before the range check; an all-junk entry ends
    // up empty and is not reported.
    String s= removeBadChars(tb);

    if (s.length() > 0) {
      try {
        // Parsed digits are never negative, so the lower bound only matters for input that
        // bypassed removeBadChars. Overflowing digit runs fall into the NumberFormatException
        // branch.
        int value= Integer.parseInt(s);
        if (value < 0)
          error(tb, 0);
        else if (value > max) 
          error(tb, max);
      } catch (NumberFormatException e) {
        error(tb, 0);
      }

    }
  }

  private String removeBadChars(TextBox tb) {
    boolean modify= false;
    StringBuilder s= new StringBuilder(tb.getText().trim());

    int i= 0;
    while (i<s.length()) {
      if (s.charAt(i) >= '0' &&
          s.charAt(i) <= '9') {
        i++;
        continue;
      }

      s.deleteCharAt(i);
      modify= true;
    }

    if (modify) 
      tb.setText(s.toString());
    
    return(s.toString());
  }
  
  private void error(TextBox tb, int value) {
    Window.alert(Resources.MSG.invalid_value());
    tb.setText(value + "");
  }

  public void onKeyPress(KeyPressEvent event) {
    TextBox tb= (TextBox)event.getSource();

    if (event.getCharCode() == '.') {
      // Focus to the next TextBox 
      for (int i=0; i<4; i++) {
        if (tb == d[i]) {
          if (i < 3) {
            // Remembered so key-up cleans the box the '.' was typed into, not the box that now has
            // focus.
            oldFocus= tb;
            d[i+1].setFocus(true);
          }
          // The last octet does not forward focus; the '.' stays until key-up strips it.
          return;
        }
      }
    } else if (event.getCharCode() == '/' && mask) {
      oldFocus= tb;
      // Stops the event bubbling past this widget; focus moves to the mask box.
      event.stopPropagation();
      m.setFocus(true);
    }
  }

  public void onKeyUp(KeyUpEvent event) {
    if (oldFocus != null) {
      // Only the old box is cleaned on this key-up; the newly focused box is cleaned on its own
      // next key-up.
      removeBadChars(oldFocus);
      oldFocus= null;
    } else {
      TextBox tb= (TextBox)event.getSource();
      removeBadChars(tb);
    }
  }

  /**
   * Styles go to the inner boxes so the whole address looks like one field, not to the panel.
   */
  @Override
  public void addStyleName(String style) {
    for (int i=0; i<4; i++)
      d[i].addStyleName(style);

    if (mask)
      m.addStyleName(style);
  }

  @Override
  public void removeStyleName(String style) {
    for (int i=0; i<4; i++)
      d[i].removeStyleName(style);

    if (mask)
      m.removeStyleName(style);
  }

}
