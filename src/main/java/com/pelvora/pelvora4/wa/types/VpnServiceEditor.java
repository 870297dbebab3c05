/*
 * Edits the service-specific settings of one service. A username and password are stored in the
 * persistent entry whose mod name is "_user_info", with the attribute name holding the user and
 * the attribute value holding the password. Read-only tariff-period rows are added when matching
 * entries exist. createGrid builds fresh widgets from the entries, and refresh swaps the grid in
 * the scroller. apply writes the two text boxes back into the same entry. Each key-up in the
 * username box asks the server whether the name is taken, which shows a warning and disables the
 * apply button.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.client.BaseView;
import com.pelvora.pelvora4.wa.client.Webadmin;
import com.pelvora.pelvora4.wa.client.WebadminExceptionHandler;

import java.util.Date;
import java.util.Vector;

public class VpnServiceEditor
  extends AbstractSpecificEditor
{
  private obj4_service service;
  private TextBox tb_wu;
  private HTML checkNameLabel;
  private HorizontalPanel passPanel;
  private TextBox tb_wp;
  private CheckBox showPassBox;
  private Button genPassButton;
  private Grid grid;
  
  public VpnServiceEditor(obj4_service service)
  {
    super();
    this.service = service;
    // Created empty here because findParam both iterates and appends to this list.
    if (service.persistent == null)
      service.persistent = new Vector<>();
    setText(Resources.MSG.serviceSpecific());
    init();
  }
  
  protected void refresh()
  {
    // Drops the old grid before adding a new one, so only one grid is shown at a time.
    if (grid != null)
      scroller.remove(grid);
    scroller.add(createGrid());
  }
  
  private void checkUserName() {
    String name = tb_wu.getText();
    if (name != null) {
      name = name.trim();
      // Blank or whitespace-only names skip the server call.
      if (name.length() > 0) {
        Webadmin.getInstance().n4Svc.checkUserName(name, service.getId(), new AsyncCallback<Boolean>()
        {
          public void onFailure(Throwable caught) {
            new WebadminExceptionHandler(caught);
          }
          
          public void onSuccess(Boolean result) {
            // True means the name is taken: the warning shows and apply is disabled. False hides
            // the warning and re-enables apply.
            checkNameLabel.setVisible(result);
            
            applyButton.setEnabled(!result);
          }
          
        });
      }
    }
  }
  
  /**
   * This editor is registered as the click handler of showPassBox and genPassButton. Clicks from
   * any other source go to the superclass.
   */
  public void onClick(ClickEvent event)
  {
    if (event.getSource() == showPassBox) {
      replacePassBox();
    }
    else if (event.getSource() == genPassButton)
      generatePassword();
    else {
      super.onClick(event);
    }
  }
  
  protected void apply()
  {
    // findParam creates the entry if it is missing, so apply always has an entry to write into.
    obj4_unidata obj = findParam("_user_info");
    obj.setAttribute_name(tb_wu.getText());
    obj.setAttribute_value(tb_wp.getText());
  }
  
  private void generatePassword() {
    // Eight characters, then the show box is ticked so the new password is visible.
    char[] buf = WAUtils.genPassword(8);
    tb_wp.setText(new String(buf));
    showPassBox.setValue(true);
    replacePassBox();
  }
  
  private void replacePassBox() {
    String pass = tb_wp.getText();
    // The box is replaced rather than changed, keeping its text. tb_wp is reassigned so that apply
    // and later swaps read the box now on screen.
    passPanel.remove(tb_wp);
    if (showPassBox.getValue().booleanValue())
      tb_wp = createTextBox(pass);
    else
      tb_wp = createPassBox(pass);
    passPanel.add(tb_wp);
  }
  
  private obj4_unidata findParam(String name) {
    // Returns the first entry with this mod name and marks it with is_test 1. Otherwise a new
    // marked entry is appended, so even reading through createGrid adds "_user_info" to the
    // service.
    for (obj4_unidata t : service.persistent)
      if (name.equals(t.getMod_name())) {
        t.setIs_test(1);
        return t;
      }
    obj4_unidata obj = new obj4_unidata();
    obj.setIs_test(1);
    obj.setMod_name(name);
    service.persistent.add(obj);
    return obj;
  }
  
  protected Grid createGrid()
  {
    // Six rows: row 0 is the header, rows 1 and 2 hold username and password, and rows 3 to 5 hold
    // the optional period rows.
    grid = new Grid(6, 2);
    grid.getRowFormatter().addStyleName(0, "elementTable_H");
    grid.addStyleName("elementTable_A");
    grid.setBorderWidth(1);
    grid.setCellPadding(3);
    grid.setCellSpacing(0);
    grid.setWidth("100%");
    grid.getColumnFormatter().setWidth(0, "120px");
    
    grid.setWidget(0, 0, createBoldLabel(Resources.MSG.name()));
    grid.setWidget(0, 1, createBoldLabel(Resources.MSG.value()));
    
    grid.setWidget(1, 0, createBoldLabel(Resources.MSG.service_access_username()));
    grid.setWidget(2, 0, createBoldLabel(Resources.MSG.service_access_password()));
    
    obj4_unidata obj = findParam("_user_info");
    
    HorizontalPanel hp = BaseView.createHorizontalPanel();
    
    tb_wu = createTextBox(obj.getAttribute_name());
    tb_wu.addKeyUpHandler(new KeyUpHandler()
    {
      public void onKeyUp(KeyUpEvent event)
      {
        checkUserName();
      }
    });
    hp.add(tb_wu);
    
    checkNameLabel = createHTML("<span style=\"color:red;\">" + Resources.MSG.customer_nameExists() + "</span>");
    checkNameLabel.setVisible(false);
    hp.add(checkNameLabel);
    
    grid.setWidget(1, 1, hp);
    
    passPanel = new HorizontalPanel();
    passPanel.setSpacing(0);
    tb_wp = createPassBox(obj.getAttribute_value());
    passPanel.add(tb_wp);
    hp = BaseView.createHorizontalPanel();
    hp.add(passPanel);
    
    showPassBox = new CheckBox(Resources.MSG.customer_showPass());
    showPassBox.setStyleName("plainText");
    showPassBox.addClickHandler(this);
    hp.add(showPassBox);
    
    genPassButton = new Button(Resources.MSG.customer_genPass());
    genPassButton.setStyleName("navSmallButton");
    genPassButton.addClickHandler(this);
    
    hp.add(genPassButton);
    
    grid.setWidget(2, 1, hp);
    
    obj4_unidata period_start = null;
    
    // No break, so if several entries match, the last one wins.
    for (obj4_unidata t : service.persistent) {
      if ("period_start".equals(t.getMod_name()))
        period_start = t;
    }
    // In "period_start", the mod key holds the start time and the attribute name holds the end
    // time, both in milliseconds. The attribute value marks "free" or "paid"; text that fails to
    // parse becomes 0.
    if ((period_start != null) && (period_start.getMod_key() != null) && (period_start.getAttribute_name() != null)) {
      boolean xprepaid_free = false;
      boolean xprepaid_paid = false;
      
      if ("free".equals(period_start.getAttribute_value())) xprepaid_free = true;
      if ("paid".equals(period_start.getAttribute_value())) xprepaid_paid = true;
      
      DateTimeFormat dtf = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
      
      long now = System.currentTimeMillis();
      long ps = WAUtils.safeParseLong(period_start.getMod_key(), 0L);
      long pe = WAUtils.safeParseLong(period_start.getAttribute_name(), 0L);
      
      // Integer division truncates toward zero. For example, 36 hours left gives 1, which is shown
      // as 2 days.
      int days = (int)((pe - now) / 86400000L);
      
      grid.setWidget(3, 0, createBoldLabel(Resources.MSG.tariff_period()));
      
      String period_now;
      
      // Only free or paid periods show the full range with the tag; any other period shows just
      // its start time.
      if ((xprepaid_free) || (xprepaid_paid)) {
        period_now = dtf.format(new Date(ps)) + " - " + dtf.format(new Date(pe)) + " [" + (xprepaid_free ? "free" : "paid") + "]";
        
        grid.setWidget(3, 1, createLabel(period_now));
      }
      else {
        period_now = dtf.format(new Date(ps));
        
        grid.setWidget(3, 1, createLabel(period_now));
      }
      
      
      grid.setWidget(4, 0, createBoldLabel(Resources.MSG.tariff_period_daysleft()));
      
      grid.setWidget(4, 1, createLabel(days >= 0 ? Integer.toString(1 + days) : "-"));
    }
    
    obj4_unidata persistent_periodinfo = null;
    
    for (obj4_unidata t : service.persistent) {
      if ("persistent_periodinfo".equals(t.getMod_name())) {
        persistent_periodinfo = t;
      }
    }
    if ((persistent_periodinfo != null) && (persistent_periodinfo.getAttribute_value() != null)) {
      System.err.println(persistent_periodinfo.toString());
      
      DateTimeFormat dtf = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm");
      
      // In "persistent_periodinfo", the attribute value is the tariff start, the attribute name is
      // the funds time, and the mod key is the promo end.
      long px = WAUtils.safeParseLong(persistent_periodinfo.getAttribute_value(), 0L);
      long pu = WAUtils.safeParseLong(persistent_periodinfo.getAttribute_name(), 0L);
      long promo_end = WAUtils.safeParseLong(persistent_periodinfo.getMod_key(), 0L);
      // When the funds time is set, rows 3 to 5 replace any rows the "period_start" block wrote
      // into rows 3 and 4.
      if (pu != 0L) {
        grid.setWidget(3, 0, createBoldLabel(Resources.MSG.service_tpstarted()));
        grid.setWidget(3, 1, createLabel(dtf.format(new Date(px))));
        grid.setWidget(4, 0, createBoldLabel(Resources.MSG.service_promoend()));
        grid.setWidget(4, 1, createLabel(promo_end > 0L ? dtf.format(new Date(promo_end)) : "-"));
        grid.setWidget(5, 0, createBoldLabel(Resources.MSG.service_hasfunds()));
        grid.setWidget(5, 1, createLabel(dtf.format(new Date(pu))));
      }
    }
    return grid;
  }
}
