/*
 * CSS class names shared by the client widgets. TABLE_HEADER and TABLE_TEXT carry the same values
 * as HEADER_TEXT and PLAIN_TEXT, so both pairs style elements alike.
 */
package com.pelvora.pelvora4.wa.client;

public interface StyleConst{

  public static final String PLAIN_TEXT = "plainText";
  
  public static final String BOLD_TEXT = "boldText";
  
  public static final String HEADER_TEXT = "headText";
  
  public static final String TABLE_HEADER = "headText";
  
  public static final String TABLE_TEXT = "plainText";
  
  public static final String SMALL_BUTTON = "navSmallButton";
  
  public static final String MENU = "menu";
  
  public static final String SEARCH_QUERY = "navSearchQuery";
  
  public static final String TABLE_A = "elementTable_A";
  
  public static final String TABLE_H = "elementTable_H";
  
  public static final String TABLE_F = "elementTable_F";
  
  public static final String N4_HEADER = "n4Header";
  
}
