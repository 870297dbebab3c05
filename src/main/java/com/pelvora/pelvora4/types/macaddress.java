/*
 * Stores a six-byte hardware address in a private array and converts it to and from lowercase
 * colon-separated hex. Input of the wrong length falls back to all zeros, and the equality, null
 * and broadcast tests compare byte by byte.
 */
package com.pelvora.pelvora4.types;

public class macaddress {
  private final static byte[] NULL_MAC=new byte[6]; // all-zeros
  public final static String NULL_MAC_STR="00:00:00:00:00:00";
  
  private final static byte[] BROADCAST_MAC=new byte[] {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff}; // all ff
  public final static String BROADCAST_MAC_STR="ff:ff:ff:ff:ff:ff";
  
  private final static int MAC_LENGTH=6;
  
  private byte[]hw;

  public macaddress() { // default: all-zeros
    this(NULL_MAC);
  }
  
  
  public macaddress(byte[] addr) {
    // A wrong-length array is replaced by zeros; copying keeps later changes to the caller's array
    // out of hw.
    if (addr.length!=MAC_LENGTH) addr=NULL_MAC;
    hw=new byte[MAC_LENGTH];
    System.arraycopy(addr,0,hw,0,MAC_LENGTH);
  }
  
  public macaddress(String addr) {
    if (addr==null) addr=NULL_MAC_STR;
    String[] mac=addr.toLowerCase().split(":");
    hw=new byte[MAC_LENGTH];
    try {
      // Parts are parsed in order and stored by a byte cast, so "AA:1ff" gives aa, ff and then
      // zeros. The first unparsable part stops the loop and keeps the bytes before it.
      for (int i=0;i<mac.length;i++)
        hw[i]=(byte) Integer.parseInt(mac[i], 16);
    } catch (NumberFormatException e) {
      // unparsable parts leave the remaining bytes zero
    };
      
  }
  
  final static char[] HEX_CHAR_TABLE = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };    

  
  public static String getMacString(byte[] mac) {
    if (mac.length!=MAC_LENGTH) return "";
    int index=0;
    StringBuffer sb=new StringBuffer();
    for (byte b : mac) {
      // get the byte as integer from 0-255
      int v=b&0xFF;
      // High nibble, then low nibble: 0xaa gives v=170, 170>>>4=10 and 170&15=10, so "aa".
      sb.append(HEX_CHAR_TABLE[v >>> 4]);
      sb.append(HEX_CHAR_TABLE[v & 0x0F]);
      if (index<mac.length-1)
        sb.append(":");
      index++;
    }
    return sb.toString();
  }


  public String toString() {
    return getMacString(hw);
  } // toString()

  
// EQUAL
  public boolean equals(macaddress x) {
    // Overloads rather than overrides Object.equals(Object), so it runs only when the argument is
    // statically a macaddress.
    for (int i=0;i<MAC_LENGTH;i++)
      if (x.hw[i]!=hw[i]) return(false);
    return(true);
  }
  
  public boolean equals(String mc) {
    macaddress mcx=new macaddress(mc);
    for (int i=0;i<MAC_LENGTH;i++)
      if (mcx.hw[i]!=hw[i]) return(false);
    return(true);
  }

  // NULL MAC
  public boolean isNull() {
    return equals(new macaddress(NULL_MAC));
  }
  
  // BROADCAST MAC
  public boolean isBroadcast() {
    return equals(new macaddress(BROADCAST_MAC));    
  }

  
  /**
   * Needs exactly 12 characters, which are lowercased and split into pairs; e.g. "001A2B3C4D5E"
   * becomes "00:1a:2b:3c:4d:5e". The characters are not checked for hex.
   */
  public static String normalize(String chaddrAsHex) {
    if (chaddrAsHex==null) return NULL_MAC_STR;
    char[] b=chaddrAsHex.toLowerCase().toCharArray(); // e.g. AF56...
    if (b.length!=12) return NULL_MAC_STR;
    char[] x=new char[17];
    x[0]=b[0];
    x[1]=b[1];
    x[2]=':';
    x[3]=b[2];
    x[4]=b[3];
    x[5]=':';
    x[6]=b[4];
    x[7]=b[5];
    x[8]=':';
    x[9]=b[6];
    x[10]=b[7];
    x[11]=':';
    x[12]=b[8];
    x[13]=b[9];
    x[14]=':';
    x[15]=b[10];
    x[16]=b[11];
    return new String(x);
  } // normalize( hex_mac )
}
