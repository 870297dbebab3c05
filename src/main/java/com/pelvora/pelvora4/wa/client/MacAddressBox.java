/*
 * Restricts a text box to MAC-address input: key presses other than hex digits, ':' and '-' are
 * blocked, and after every key release or value change removeBadChars rewrites the text in
 * lowercase, turns '-' into ':', drops stray characters and inserts ':' at each separator
 * position.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * This component removes invalid characters and replaces '-' with ':'.
 * 
 */
public class MacAddressBox extends TextBox
  implements KeyPressHandler,KeyUpHandler,ValueChangeHandler<String> {

  public MacAddressBox(String mac) {
    super();

    // 17 characters = six two-digit hex groups plus five separators.
    setMaxLength(17);
    setText(mac);

    addValueChangeHandler(this);
    addKeyUpHandler(this);
    addKeyPressHandler(this);
  }

  public void onValueChange(ValueChangeEvent<String> event) {
    removeBadChars();
  }

  /**
   * Remove invalid characters.
   * 
   */
  public void removeBadChars() {
    StringBuilder s= new StringBuilder(getText().toLowerCase().trim());

    int i= 0;
    while (i<s.length()) {
      // Change '-' to ':'
      if (s.charAt(i) == '-')
        s.setCharAt(i, ':');

      if (   (s.charAt(i) >= '0' && s.charAt(i) <= '9')
          || (s.charAt(i) >= 'a' && s.charAt(i) <= 'f')
          || s.charAt(i) == ':') {
        // Accept 0-9, a-f and ':'
      } else {
        s.deleteCharAt(i);
        continue;
      }

      // Separators belong at indexes 2, 5, 8, 11 and 14; a digit found there gets ':' inserted
      // before it and is checked again at the next index, so 'aabbcc' becomes 'aa:bb:cc'.
      if (i == 2 || i == 5 || i == 8 || i == 11 || i == 14) {
        if (s.charAt(i) != ':') {
          s.insert(i, ':');
          i++;
          continue;
        }
      }
      i++;
    }

    setText(s.toString());
    System.err.println("mac removeBadChars " + getText());
  }

  public void onKeyPress(KeyPressEvent event) {
    char cc= event.getCharCode();
    
    // Upper-case A to F are let through here because removeBadChars lowercases them afterwards.
    if ( (cc < '0' || cc > '9') &&
         (cc < 'a' || cc > 'f') &&
           cc != ':' &&
           cc != '-' &&
         (cc < 'A' || cc > 'F')) {
        event.preventDefault();
    }
  }

  public void onKeyUp(KeyUpEvent event) {
    removeBadChars();
  }

}
