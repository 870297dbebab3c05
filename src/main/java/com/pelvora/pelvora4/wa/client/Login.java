/*
 * Builds the sign-on screen: a 500×300 px grid of image slices around a username box, a password
 * box, a login button and a message label, centred in a table that fills the page. On construction
 * it asks the server whether it runs as a demo and, if so, fills both fields. A button click or
 * Enter in the password box calls checkLogin. A reply starting with FAIL clears the form; any
 * other reply is split into role, session and optional language, these are stored as cookies, and
 * the main Webadmin frame is loaded.
 */
package com.pelvora.pelvora4.wa.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlexTable.FlexCellFormatter;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.wa.types.WebadminException;

import java.util.Date;

/**
 * Login frame. This is the frame for signing on normally.
 *
 */
public class Login extends Composite
  implements KeyPressHandler, ClickHandler, StyleConst {
  Label comment;
  TextBox e_username;
  PasswordTextBox e_password;
  /**
   * Asynchronous proxy made by GWT.create; it serves both the demo check in the constructor and
   * tryLogin in checkLogin.
   */
  public N4InteractionServiceAsync n4Svc= 
    (N4InteractionServiceAsync)GWT.create(N4InteractionService.class);

  public Login () {

    FlexTable flexTable= 
      new FlexTable();

    FlexCellFormatter cellFormatter= 
      flexTable.getFlexCellFormatter();

    flexTable.addStyleName("cw-FlexTable");
    flexTable.setCellSpacing(0);
    flexTable.setCellPadding(0);
    flexTable.setBorderWidth(0);
    flexTable.setSize("500px", "300px");

    {
      // The grid adds up to 500×300 px: the row 1 widths 36+146+35+145+32+89 give 483, plus the 17
      // px right strip, and the row heights 191+37+19+53 give 300.
      cellFormatter.setColSpan(0, 0, 6);
      cellFormatter.setWidth(0, 0, "483px");
      cellFormatter.setHeight(0, 0, "191px");  
      flexTable.setWidget(0, 0, new Image("/images/n4_splash_login_01.jpg"));
    }{
      cellFormatter.setRowSpan(0, 6, 4);
      cellFormatter.setWidth(0, 6, "17px");
      cellFormatter.setHeight(0, 6, "300px");
      flexTable.setWidget(0, 6, new Image("/images/n4_splash_login_02.jpg"));
    }{
      // Spans rows 1 and 2, hence 56 px = 37 + 19; row 2 therefore starts its own cells after this
      // image.
      cellFormatter.setRowSpan(1, 0, 2);
      cellFormatter.setWidth(1, 0, "36px");
      cellFormatter.setHeight(1, 0, "56px");      
      flexTable.setWidget(1, 0, new Image("/images/n4_splash_login_03.gif"));
    }{
      cellFormatter.setWidth(1, 1, "146px");
      cellFormatter.setHeight(1, 1, "37px");
      cellFormatter.setStyleName(1, 1, "loginCell");
      e_username= 
        new TextBox();
      e_username.setWidth("146px");
      flexTable.setWidget(1, 1, e_username);
    }{
      cellFormatter.setWidth(1, 2, "35px");
      cellFormatter.setHeight(1, 2, "37px");
      cellFormatter.setStyleName(1, 2, "loginCell");
      flexTable.setWidget(1, 2, new Image("/images/n4_splash_login_05.gif"));
    }{
      e_password = 
        new PasswordTextBox();
      // Only the password box listens for keys, so Enter submits the form only from that field.
      e_password.addKeyPressHandler(this);
      e_password.setWidth("145px");
      cellFormatter.setWidth(1, 3, "145px");
      cellFormatter.setHeight(1, 3, "37px"); 
      cellFormatter.setStyleName(1, 3, "loginCell");
      flexTable.setWidget(1, 3, e_password);
    }{
      cellFormatter.setWidth(1, 4, "32px");
      cellFormatter.setHeight(1, 4, "37px");      
      cellFormatter.setStyleName(1, 4, "loginCell");
      flexTable.setWidget(1, 4, new Image("/images/n4_splash_login_07.gif"));
    }{
      Button b= 
        new Button();
      b.setText(Resources.MSG.login());
      b.addStyleName("navSmallButton");
      b.addClickHandler(this);
      cellFormatter.setWidth(1, 5, "89px");
      cellFormatter.setHeight(1, 5, "37px");   
      cellFormatter.setStyleName(1, 5, "loginCell");
      flexTable.setWidget(1, 5, b);
    }{
      comment= 
        new Label();
      comment.setStyleName("loginCell");
      // The image in row 1 column 0 reaches down into this row, so this cell covers the remaining
      // five columns: 483 − 36 = 447 px.
      cellFormatter.setColSpan(2, 0, 5);
      cellFormatter.setWidth(2, 0, "447px");
      cellFormatter.setHeight(2, 0, "19px");  
      cellFormatter.setStyleName(2, 0, "loginCell");
      flexTable.setWidget(2, 0, comment);
    }{
      cellFormatter.setColSpan(3, 0, 6);
      cellFormatter.setWidth(3, 0, "483px");
      cellFormatter.setHeight(3, 0, "53px");       
      flexTable.setWidget(3, 0, new Image("/images/n4_splash_login_10.jpg"));
    }

    // Put the FlexTable in the center of the visible area of the table
    FlexTable table= 
      new FlexTable();

    table.setCellSpacing(0);
    table.setCellPadding(0);
    table.setBorderWidth(0);
    table.setWidth("100%");
    table.setHeight("100%");

    FlexCellFormatter formatter= 
      (FlexCellFormatter)table.getCellFormatter();

    formatter.setAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER, 
      HasVerticalAlignment.ALIGN_MIDDLE);

    table.setWidget(0, 0, flexTable);

    // Makes the outer table the root widget of this Composite; it must be set before the widget is
    // attached.
    initWidget(table);

    // The demo check runs asynchronously; on failure nothing happens and the fields stay empty.
    n4Svc.isDemoVersion(new AsyncCallback<Boolean>() {
      public void onFailure(Throwable caught) { }
      public void onSuccess(Boolean isDemo) {
        if (isDemo) {
          e_username.setText("demo");
          e_password.setText("demo");
        }
      }
    });

  }

  public void onModuleLoad() {
    RootPanel.get("_body_").clear();
    RootPanel.get("_body_").add(this);
  }

  /**
   * When user hits the login button.
   */
  public void onClick(ClickEvent event) {
    checkLogin();
  }

  /**
   * Check login.
   */
  protected void checkLogin() {
    comment.setText("");

    // Final because the success callback stores this exact entered name in the username cookie.
    final String username= e_username.getValue();
    String password= e_password.getValue();

    // Send the username and password to the server to validate
    AsyncCallback<String> callback = new AsyncCallback<String>() {
      // Server-side login errors arrive as WebadminException and show their cause message; any
      // other failure shows the throwable's own message.
      public void onFailure(Throwable caught) {
        // Invalid login
        if (caught instanceof WebadminException) {
          comment.setText(((WebadminException)caught).getWebadminCause().getCauseMessage());
        } else {
          comment.setText(caught.getMessage());
        }
      }

      public void onSuccess(String result) {
        // A reply beginning with FAIL means wrong credentials: both fields are cleared and the
        // cursor goes back to the username.
        if (result.startsWith("FAIL")) {
          // Invalid login
          e_username.setValue("");
          e_username.setFocus(true);
          e_password.setValue("");
          comment.setText(Resources.MSG.loginIncorrect());

        } else {
          // Any other reply is read as space-separated tokens: token 0 is the role, token 1 the
          // session key and an optional token 2 the language.
          String [] rc= result.split(" ");

          // Valid login
          comment.setText(Resources.MSG.loginSuccess());

          // Store a cookie with the logged in details.  These expire after 24 hours.
          Date expires = new Date(System.currentTimeMillis() + 86400000L);
          Cookies.setCookie("pelvora4-webadmin-username", username, expires);
          Cookies.setCookie("pelvora4-webadmin-role", rc[0], expires);
          Cookies.setCookie("pelvora4-webadmin-session", rc[1], expires);
          // The language cookie is written only when the reply carries a third token; otherwise an
          // existing one is left untouched.
          if (rc.length > 2)
            Cookies.setCookie("pelvora4-webadmin-lang", rc[2], expires);

          // Switch to Webadmin frame
          Webadmin.getInstance().onModuleLoad();
        }
      }
    };

    // The request is asynchronous, so checkLogin returns at once and all feedback comes from the
    // callback above.
    n4Svc.tryLogin(username, password, callback);
  }

  /**
   * If user hits the enter key we treat this as if they clicked the login button.
   */
  public void onKeyPress(KeyPressEvent event) {
    if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER)
      checkLogin();
  }
}
