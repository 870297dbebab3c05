/*
 * Static helpers for IPv4 addresses held as unsigned 32-bit values in a long, subnet checks,
 * lenient number parsing, comma-separated id lists, password hashing, class discovery in jars and
 * directories, localization of result rows and service status text. Address helpers share the long
 * form, where the first octet sits in bits 24 to 31. The id-list helpers treat entries that don't
 * parse as int as 0. Most methods absorb errors and return a default.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.ss_tariff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class Utils {
	public static int DECIMAL=2;
	
	/**
	 * One past the largest address value, i.e. 2^32.
	 */
	public static long MAX_IP=0xFFFFFFFFL+1;
	public static long LOOPBACK_IP=0x7F000000L + 1;
	
	/**
	 *  Tikrina, ar arejantis tinklas nustatytas teisingai ir ar iraso patenka tarp jo ribu
	 * @param allowed_range
	 * @param from
	 * @return
	 */
	public static boolean check_acceptfrom(String allowed_range, String from) {
		// tikrinam ar iraso ip ir intfs patenka tarp leistinu
		StringTokenizer st = new StringTokenizer(allowed_range, " ,;");
		// Entries are split on spaces, commas or semicolons; the first entry that matches returns
		// true, and an empty range gives false.
		while (st.hasMoreTokens()) {
			if (check_acceptfrom_match(st.nextToken(), from)) return true;
		}		
		
		return false;
	}
	
	private static boolean check_acceptfrom_match(String item, String from) {
		try {
			// check if subnet is well defined
			int slash_position = item.indexOf('/');
			int mask;
			if (slash_position == -1) mask = 32; // syntax 10.1.1.1 ~ 10.1.1.1/32  
			else {
				mask = Integer.parseInt(item.substring(slash_position+1));
				item = item.substring(0, slash_position);
			}

			// The shift is done on an int; with mask 0 the shift distance is 32, which Java takes
			// mod 32 to 0, leaving all bits set, hence the explicit reset on the next line.
			long mask_long = 0xFFFFFFFF << (32 - mask);
			if (mask == 0) mask_long = 0;

			long item_ip = stringToLong(item);
			long from_ip = stringToLong(from);

			if (item_ip != (from_ip & mask_long)) {
				return false;
			}
			
			return true;
		} catch (Exception x) {
		}
		return false;
	}
	
	/**
	 * Konvertuoja ip long > simboliu eilute
	 * @param ip
	 * @return
	 */
	public static String longToString(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	public static Inet4Address longToInetAddr(long ip) {
		try {
			// Only the low 32 bits of ip become the four address bytes; on failure the trace is
			// printed and null returned.
			InetAddress a = Inet4Address.getByAddress(new byte[]{
				(byte) ((ip >> 24) & 0xFF),
				(byte) ((ip >> 16) & 0xFF),
				(byte) ((ip >> 8) & 0xFF),
				(byte) (ip & 0xFF)
			});
			return (Inet4Address) a;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static long [] powers = {16777216, 65536, 256, 1};
	
	public static long inetAddrToLong(InetAddress addr) {
		if (addr == null) return 0;
		byte [] ba = addr.getAddress();
		// Each byte is masked with 0xFF so negative Java bytes don't sign-extend, e.g. byte -64
		// becomes 192; only the first four bytes are read.
		return (((long)(ba[0] & 0xFF)) << 24) +  (((long)(ba[1] & 0xFF)) << 16) + (((long)(ba[2] & 0xFF)) << 8) + ((long) (ba[3] & 0xFF));
	}
	
	public static long stringToLong(String addr) {
		if (addr == null) return 0;
		
		String[] addrArray = addr.split("\\.");
		
		long num = 0;
		try {
			if (addrArray.length == 4) {
				for (int i=0; i<addrArray.length; i++) {
					num += ((Integer.parseInt(addrArray[i])%256) * powers[i]);					
				}
			}
			else {
				if ("0:0:0:0:0:0:0:1".equals(addr)) {
					return 2130706433L;
				}
			}
		} catch (NumberFormatException x) {
			return 0;
		}
		
		return num;
	}
	
	
    public static double safeParseDouble(String value, double r) { 
        double m = r; 
        if (value != null) { 
                try { m=Double.parseDouble(value); } catch (Exception e) { } 
        } 
        return m; 
    } 

    public static int safeParseInt(String value, int r) { 
        int m = r; 
        if (value != null) { 
                try { m=Integer.parseInt(value); } catch (Exception e) { } 
        } 
        return m; 
    } 
    
	public static long safeParseLong(String value, long r) { 
        long m = r; 
        if (value != null) { 
                try { m=Long.parseLong(value); } catch (Exception e) { } 
        } 
        return m; 		
	}
	
	
    public static Vector<Class<?>> getJarClasses(String pckgname, String jarname) {
        Vector<Class<?>> classes = new Vector<Class<?>>();

        pckgname = pckgname.replaceAll("\\.", "/");

        try {
                JarInputStream jarFile = new JarInputStream(new FileInputStream(jarname));
                JarEntry jarEntry;

                while(true) {
                    jarEntry = jarFile.getNextJarEntry();
                    if(jarEntry == null){
                        break;
                    }
                    // The prefix test also takes classes from sub-packages, since their entry
                    // names start with the same path.
                    if(jarEntry.getName().startsWith(pckgname) && jarEntry.getName().endsWith(".class")) {
                    	String cn = jarEntry.getName().replaceAll("/", "\\.").replace(".class", "");
                        // Each class is loaded with Class.forName; if one fails to load the scan
                        // stops and the classes found so far are returned.
                        classes.add(Class.forName(cn));
                    }					
                }
        }
        catch (FileNotFoundException e) {
        }
		catch (Exception e) {
			e.printStackTrace();
		}
        
        return classes;
    }
    
    public static Vector<Class<?>> getDirClasses(String pckgname) {
        Vector<Class<?>> classes = new Vector<Class<?>>();
        
        File directory = null;
        try {
        	
            ClassLoader cld = Thread.currentThread().getContextClassLoader();
            if (cld == null) {
                throw new ClassNotFoundException("Can't get class loader.");
            }

            String path = pckgname.replace('.', '/');
            URL resource = cld.getResource(path);
            if (resource == null) {
                throw new ClassNotFoundException("No resource for " + path);
            }
            directory = new File(resource.getFile());
            
            // Only works when the package resource resolves to a real directory; sub-directories
            // are not searched and the six characters of ".class" are cut off.
            if (directory.exists()) {
                String[] files = directory.list();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].endsWith(".class")) {
                        classes.add(Class.forName(pckgname + '.'
                                + files[i].substring(0, files[i].length() - 6)));
                    }
                }
            } 
        
        } catch (Exception x) {
    		// Errors are passed to ExceptionManager and whatever was collected so far is still
    		// returned.
    		ExceptionManager.handleError("getDirClasses", x);
        }
        
        
        return classes;
    }


	public static void updateHashedPassword(obj4_sysuser ou) {
		if (ou == null || ou.getPassword() == null || ou.getPassword().length() <= 0) return;
		String pwd = ou.getPassword();
		// A "$1$" prefix marks a password as already hashed, so repeated calls don't hash it
		// twice.
		if (pwd.startsWith("$1$")) return;
		String hashed = getHash(pwd);
		ou.setPassword(hashed);
	}

	public static String getHash(String pwd) {
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		
		m.reset(); 
		// A fixed prefix is joined to the password before hashing, so the result depends on both;
		// the "$1$" added to the output is what updateHashedPassword checks for.
		m.update(("PelvoRa4" + pwd).getBytes());
		
		StringBuffer hexString = new StringBuffer();
		byte messageDigest[] = m.digest();
		for (int i=0; i<messageDigest.length; i++) {
			hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		}
		
		return "$1$" + hexString.toString();
	}
	
	public static double round(double value, int decimal) {
		long c;
		if (decimal<0) c = -decimal; else c=decimal;
		long d=1;
		for (int i=0; i< c; i++) d*=10;
		// E.g. round(2.345, 2) gives 235 / 100 = 2.35; round(1234.5, -2) gives 12 * 100 = 1200.
		if (decimal>=0) return (double) Math.round(value*d)/(d);
		else return Math.round(value/d)*d;		
	}
	
	public static double round(double value) {
		// Subtracting 0.001 pulls halfway values down: 2.005 becomes 2.004, rounds to 200 and
		// returns 2.0.
		return round(value-0.001, Utils.DECIMAL);
	}
	
	public static String putOntoList(String current_list, int new_id) {
		if (current_list == null) return Integer.toString(new_id);
		
		String ids[] = current_list.split(",");
		// The sort works on the split copy only, so current_list keeps its order; matching is by
		// exact text, so " 7" does not equal "7".
		Arrays.sort(ids);
		if (Arrays.binarySearch(ids, Integer.toString(new_id)) >= 0) {
			return current_list;
		}
		return current_list + "," + new_id;
	}

	public static String putOntoList(String current_list, String new_ids) {
		if (new_ids == null && current_list == null) return new String();
		if (current_list == null) return new String(new_ids);
		if (new_ids == null || new_ids.length() == 0) return current_list;

		String [] ids = current_list.split(",");		
		String [] n_ids = new_ids.split(",");		
		
		Arrays.sort(ids);
		Arrays.sort(n_ids);
		
		// Each new id is checked against current_list only, in sorted text order: "3" plus "9,10"
		// gives "3,10,9".
		for (int i=0; i<n_ids.length; i++)
			if (Arrays.binarySearch(ids, n_ids[i]) < 0) {
				current_list+=","+n_ids[i];
			}

		return current_list;
	}
	
	public static int [] splitList(String current_list) {
		String ids[] = current_list.split(",");
		int ret [] = new int[ids.length];
		for (int i=0; i< ids.length; i++) {
			// Non-numeric entries become 0, and an empty string yields a one-element array holding
			// 0.
			ret[i] = safeParseInt(ids[i], 0);
		}
		
		return ret;
	}
	
	public static int getListFirstElement(String current_list) {
		int ret = 0;
		if (current_list != null && current_list.length() > 0) {
			String ids[] = current_list.split(",");
			if (ids.length > 0) ret = safeParseInt(ids[0], 0); 
		}
		
		return ret;
	}
	
	public static boolean isInList(String current_list, int match) {
		String ids[] = current_list.split(",");
		for (int i=0; i<ids.length; i++) {
			// Because bad entries parse to 0, a match of 0 is found in a list such as "3,,5".
			if (safeParseInt(ids[i], 0) == match) return true;
		}
		
		return false;
	}
	
	public static String removeFromList(String current_list, int id) {
		if (current_list == null) return "";
		
		String ids[] = current_list.split(",");
		int newids[] = new int[ids.length];
		int k=0;
		for (int i=0; i<ids.length; i++) {
			// The list is rebuilt from parsed ints, so "3, 4,x" minus 3 gives "0,0", since " 4"
			// and "x" both parse to 0.
			int j = safeParseInt(ids[i], 0); 
			if (j != id) {
				newids[k++] = j;
			}
		}
		
		if (k == 0) return "";

		String ret = "";
		for (int i=0; i < k; i++) {
			ret += (ret.length() == 0 ? "" : ",") + Integer.toString(newids[i]);
		}
		
		return ret;
	}
	
	
	public static void localizeOutput(Vector<?> res, String package_name, String classname, String locale) {
		// English needs no lookup, so null or "en" leaves the rows unchanged.
		if (locale == null || locale.equals("en")) return;
		
		Properties localization = new Properties();
		try {
			int cj = classname.indexOf('.');
			String cn;
			if (cj != -1) cn = classname.substring(0, cj);
			else cn = classname;
			
			String filename  = "bin/com/pelvora/pelvora4/" + package_name + "/" + cn + "_" + locale + ".properties";
			// getJarFile only returns a File named by the matching entry's path, so the properties
			// are read from that relative path on disk in either case.
			File f = getJarFile(filename, "bin/pelvora4-jserver.jar");
			if (f == null) f = new File(filename);
			localization.load(new InputStreamReader(new FileInputStream(f), "UTF8"));
		} catch ( Exception e) {
		}
		// A load failure leaves the properties empty, and then no row is changed.
		if (!localization.isEmpty()) {
			for (Object ob : res) {
				if (ob instanceof obj4_unidata) {
					obj4_unidata ud = (obj4_unidata) ob;
					// Rows whose module name is "_options_" keep it; others take the translation
					// keyed by their attribute name.
					if (ud.getMod_name() == null || !ud.getMod_name().equals("_options_")) {
						String s = localization.getProperty(ud.getAttribute_name());
						if (s != null) ud.setMod_name(s);
					}
				}
				else if (ob instanceof ss_tariff) {
					ss_tariff ss = (ss_tariff) ob;
					String s = localization.getProperty(ss.getDbkey());
					if (s != null) ss.setName(s);
				}
			}
			
		}		
	}

	private static File getJarFile(String filename, String jarname) {
		
		File file = null;

		try {
                JarInputStream jarFile = new JarInputStream(new FileInputStream(jarname));
                JarEntry jarEntry;

                while(true) {
                    jarEntry = jarFile.getNextJarEntry();
                    if(jarEntry == null) {
                        break;
                    }

                    // The whole jar is scanned, and the result is null when the jar or the entry
                    // is missing.
                    if (jarEntry.getName().equals(filename)) {
                    	file = new File(jarEntry.getName());
                    }
                }
        }
        catch (FileNotFoundException e) {
        }
		catch (Exception e) {
			e.printStackTrace();
		}
        
        return file;
	}
	
	public static String truncate(String s, int l) {
		// null is returned as is; l below 0 makes substring throw.
		if (s != null && s.length() > l) return s.substring(0,l);
		return s;
	}
	
	public static String getServiceBlockingState(obj4_service se) {
		String out = "";
		
		// Deletion is checked first, then expiry, so a deleted or expired service shows no block
		// details.
		if (se.getWhen_deleted() > 0) 
			return "DELETED";
		
		// valid_until has two special values:
		// valid_until == 0  >> expired a long time ago
		// valid_until == 1  >> expires never
		if (se.getValid_until() > 1 && se.getValid_until() < System.currentTimeMillis()) 
			return "INACTIVE";
		
		if (se.getBlocked_by_admin() > 0)
			out += "ADM_BLK [" + longDateToText(se.getBlocked_by_admin()) + "]";

		// Each active block adds a line with its time, e.g. "ADM_BLK [...]\nBILL_BLK [...]"; with
		// none the service is "ACTIVE".
		if (se.getBlocked_by_user() > 0)
			out += (out.length() > 0?"\n":"") + "USR_BLK [" + longDateToText(se.getBlocked_by_user()) + "]";
		
		if (se.getBlocked_by_billing() > 0)
			out += (out.length() > 0?"\n":"") + "BILL_BLK [" + longDateToText(se.getBlocked_by_billing()) + "]";

		if (out.length() == 0) return "ACTIVE";
		return out;
	}
	

	public static String longDateToText(long date) {
		// 0 and 1 match the special valid_until values, "long ago" and "never"; other values use
		// the default locale's format.
		if (date == 0) return "past";
		if (date == 1) return "\u221E";  // infinity sign
		DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return fmt.format(new Date(date));
	}

	public static float parseFloat(String s) {
		if (s == null) return 0;
		
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			// determine decimal delimiter
			char ds = s.indexOf(',') >= 0 ? '.' : ',';
			char oldChar = (ds == ',') ? '.' : ',';
			s = s.replace(oldChar, ds); 
		}
		
		// This second parse is outside the try, so text that is still invalid throws
		// NumberFormatException to the caller.
		return Float.parseFloat(s);
	}

	public static double parseDouble(String s) {
		if (s == null) return 0;
		
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			// determine decimal delimiter
			char ds = s.indexOf(',') >= 0 ? '.' : ',';
			char oldChar = (ds == ',') ? '.' : ',';
			s = s.replace(oldChar, ds); 
		}
		return Double.parseDouble(s);
	}
	
	public static int parseInt(String s) {
		if (s == null) return 0;

		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			// Falls back to the decimal parser and rounds, so "2,6" gives 3.
			return (int) Math.round(parseDouble(s));
		}
	}

	public static long parseLong(String s) {
		try {
			// null makes Long.parseLong throw NumberFormatException, and parseDouble(null) then
			// returns 0.
			return Long.parseLong(s);
		}
		catch (NumberFormatException e) {
			return Math.round(parseDouble(s));
		}
	}

	public static String macAddressNormalize(String in) {
		String ret = in.toLowerCase();
		ret = ret.replace('-', ':'); 
		// Twelve characters with no separator are split into pairs, e.g. "001A2B3C4D5E" gives
		// "00:1a:2b:3c:4d:5e"; other forms are only lowercased with dashes turned into colons.
		if (ret.indexOf(':') == -1 && in.length() == 12) {
			char [] ca = ret.toCharArray();
			ret= "" + ca[0] + ca[1] + ":" + ca[2] + ca[3] + ":" + ca[4] + ca[5] + ":" +
				ca[6] + ca[7] + ":" + ca[8] + ca[9] + ":" + ca[10] + ca[11];
		}
		
		return ret;
	}

}
