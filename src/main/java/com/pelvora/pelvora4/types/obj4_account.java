/*
 * Account entity built on obj4 that adds a balance, a currency id with its readable name, and an
 * external ID; every setter stamps the modification time before assigning.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_account extends obj4 {
  public final static String svnRevision="$Rev: 265 $";
  
  private static final long serialVersionUID = -3495339126724732501L;

  public static final int IDT=1; // ID type
  
  private double balance;
  private int currency_id; // currency of the account
  private String hr_currency; // the currency human-readable name
  private String ext_id; // external account ID - e.g. an account number
 
  
  //ACCESS METHODS
  
  public double getBalance() {
    return(balance);
  }
  public void setBalance(double balance) {
    // setModified runs even when the new value equals the old one, so any set call moves
    // when_modified.
    setModified();
    this.balance=balance;
  }
  
  public int getCurrency_id() {
    return(currency_id);
  }
  public void setCurrency_id(int currency_id) {
    setModified();
    this.currency_id=currency_id;
  }
  
  public String getHr_currency() {
    return(hr_currency);
  }
  public void setHr_currency(String hr_currency) {
    setModified();
    this.hr_currency=hr_currency;
  }
  
  public String getExt_id() {
    return(ext_id);
  }
  public void setExt_id(String ext_id) {
    setModified();
    this.ext_id=ext_id;
  }
  
  public String toString() {
    // Unlike the obj4 version, this leaves out the deleted marker and hr, and prints null for
    // unset string fields.
    return new StringBuilder("ID=").append(getId()).append(" test=").append(getIs_test()).
        append(" balance=").append(balance).append(" currency_id=").append(currency_id).
        append(" hr_currency=").append(hr_currency).
        append(" ext_id=").append(ext_id).
        toString();
  }
  
}
