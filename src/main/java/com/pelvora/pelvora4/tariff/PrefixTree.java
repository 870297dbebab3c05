/*
 * Loads IPv4 prefixes with tags from a text file into a 256-way tree keyed by address octets, and
 * looks up the tag for an address. load records the file and its modification time, and parse
 * builds a fresh tree from it. check later reparses the file when that time changes, and replaces
 * root only if parsing succeeds, so a failed read keeps the previous tree. addPrefix stores each
 * prefix at the level of the octet its mask ends in, and fills the sibling slots it covers with
 * expanded copies, so match can stop at the first slot that holds a prefix.
 */
package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.structures.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class PrefixTree {
	
	/**
	 * Null until a load succeeds; replaced as a whole on each successful reload.
	 */
	private TreeItem root=null;
	private File file;
	/**
	 * Set by load before parsing and by check after a successful reparse; check compares the
	 * file's current timestamp against it.
	 */
	private long file_lastmod;
	/**
	 * Reset at the start of each parse; counts stored and expanded prefixes alike.
	 */
	private long num_prefixes;
	
	static Logger logger = Logger.getLogger(PrefixTree.class);
	
	class Prefix
	{
		public Prefix() {
			tag=null;
		}
		
		long ipaddr=0;
		/**
		 * Stays -1 until setPrefix assigns the real prefix length.
		 */
		int  mask=-1;
		String tag;
		/**
		 * True for the copies addPrefix writes into sibling slots; dump_prefix marks these with "
		 * e".
		 */
		boolean is_expanded=false;
	}

	class TreeItem
	{
		public TreeItem() {
			sub=null;
			prefix=null;
		}
		
		/**
		 * 256 children indexed by the next octet, allocated only when a prefix is added below this
		 * node.
		 */
		TreeItem sub[]=null;
		Prefix prefix=null;
	}

	// loads prefixes from the given file; lines look like "ip/mask tag", '#' starts a remark
	public boolean load(String prefixfile)
	{
		TreeItem tr;
		
		logger.debug("loading PrefixTree from "+prefixfile);
		
		file = new File(prefixfile);
		// A missing or unreadable file leaves any earlier tree in place and returns false.
		if (!file.exists() || !file.canRead()) return false;
		this.file_lastmod = file.lastModified();
		tr = parse();
		if (tr!=null)
		{
			this.root = tr;
			return true;
		}
		return false; // file exists, but parse error...
	}
	
	private TreeItem parse()
	{
		TreeItem tmp_root = null;
		BufferedReader r = null;
		num_prefixes = 0;
		try
		{
			String s,s_ip,s_mask,tag;
			r = new BufferedReader(new FileReader(file));
			tmp_root = new TreeItem();
			while (r.ready()) {
				s=r.readLine();
				if (s!=null) s=s.trim();
				
				if (s==null
						|| s.equals("\n")
						|| s.isEmpty()
						|| s.indexOf('#')==0)
					continue;
				
				// remove remarks
				int j = s.indexOf('#');
				// Lines starting with '#' were already skipped, so only a trailing remark is cut
				// here.
				if (j > 0)
					s=s.substring(0, j);
				
				// replace TABS
				s = s.replaceAll("\t", "");
				
				// parse subnet
				j=s.indexOf('/');

				// parse tag name
				int k = s.indexOf(' ',(j>0)?(j):(0));
				if (j==-1)
					s_ip = (k!=-1) ? s.substring(0,k) : s;
				else
					s_ip = s.substring(0,j);
				if (j==-1)
					s_mask="32";
				else {
					if (k!=-1)
						s_mask = s.substring(j+1,k);
					else
						s_mask = s.substring(j+1);
				}
				if (k>0) tag = s.substring(k+1); else
					tag = s;
				
				// add subnet to prefix tree
				try
				{
					// A NumberFormatException drops only this line, and parsing continues with the
					// next one.
					long ip = Utils.stringToLong(s_ip);
					int mask = Integer.parseInt(s_mask);
					addPrefix(tmp_root,ip,mask,tag);
				} catch (NumberFormatException e) {
					// not a number in subnet mask
				}
			}
			
		} catch (FileNotFoundException ex) {
			// Returning null tells load and check to keep the current tree.
			return null;
		} catch (IOException ex) {
			return null;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException ex) {
					// ignore close failure
				}
			}
		}
		return tmp_root;
	}

	public boolean check() {
		TreeItem tr;
		// Nothing was ever loaded, so there is nothing to reload and the check passes.
		if (file==null) return true;
		if (!file.exists() || !file.canRead()) return false;
		
		long lastmod = file.lastModified();
		// Any change of the timestamp, including one going backwards, triggers a full reparse into
		// a new tree.
		if(lastmod != file_lastmod) {
			tr = parse();
			if (tr!=null) {
				// successful new loading
				file_lastmod = lastmod;
				synchronized(this) {
					root = tr;
				}
				logger.info("reloading prefix-file "+file.getName());
				return true;
			}
			return false;
		}
		return true;
	}
	
	public void dump(PrintWriter pw)
	{
		pw.print(this.dump());
	}
	
	public String dump()
	{
		return "\n"+dump_leaf(root);
	}
	
	private String dump_leaf(TreeItem m)
	{
		// Walks depth first, printing a node's prefix before its children and visiting children in
		// octet order; an empty tree prints as "--".
		if (m == null) return "--";
		StringBuffer sb = new StringBuffer();

		if (m.prefix != null)
			sb.append(dump_prefix(m.prefix));
		
		if (m.sub != null) {
			for(int i=0;i<256;i++) {
				if (m.sub[i] != null)
					sb.append(dump_leaf(m.sub[i]));
			}
		}
		return sb.toString();
	}
	
	private String dump_prefix(Prefix prefix) {
		if (prefix != null)
			return "\t\t"+Utils.longToString(prefix.ipaddr)+"/"+prefix.mask+((prefix.is_expanded)?(" e"):(""))+"\n";
		return "";
	}
	
	public int getNumberOfPrefixes() {
		return getNumberOfPrefixes(root);
	}
	/**
	 * Counts every node that holds a prefix, expanded copies included, so one /12 counts as 16.
	 */
	private int getNumberOfPrefixes(TreeItem m) {
		int j=0;
		if (m == null) return 0;
		if (m.prefix != null) {
			j++;
		}
		if (m.sub != null) {
			for(int i=0;i<256;i++) {
				if (m.sub[i] != null)
					j=j+getNumberOfPrefixes(m.sub[i]);
			}
			return j;
		} else return j;
	}
	
	private boolean addPrefix(TreeItem t_root, long ipaddr, int mask, String tag)
	{
		TreeItem te = t_root; // current tree items
		// Clears the host bits; for mask 20 the top 20 bits remain. For mask 0 the shift leaves
		// only bits above 32, which the second AND removes, giving 0.
		ipaddr &= (0xFFFFFFFFL << (32 - mask)) & 0xFFFFFFFFL;
		int[] parts = splitIp(ipaddr);

		for(int octet=0;octet<4;octet++) {
			int ip_octet = parts[octet];
			
			// create sub-level if needed
			if(te.sub == null) {
				te.sub = new TreeItem[256];
			}
			if (te.sub[ip_octet] == null) { // adding new path
				te.sub[ip_octet] = new TreeItem();
				// The prefix ends inside this octet (octet*8 <= mask <= octet*8+8); if the slot
				// already existed, the walk only descends into it through the outer else branch.
				if (mask >= (octet*8) && mask <= ((octet+1)*8)) { // right level
					setPrefix(te.sub[ip_octet], ipaddr, mask, tag, false);
					num_prefixes++;

					int r = ((octet+1)*8) - mask;
					long mult = 1;
					for(int i=0;i<3-octet;i++) {
						mult = mult * 256;
					}
					for(int t_o=1; t_o < (1<<r); t_o++) {
						// A sibling that already holds a prefix keeps it; one that exists only as
						// a path gets the (r+mask)-bit prefix inserted again from the root.
						if (te.sub[ip_octet+t_o] != null) {
							if (te.sub[ip_octet+t_o].prefix == null)
								addPrefix(t_root, ipaddr+t_o*mult, r + mask, tag);
							continue;
						}
						
						te.sub[ip_octet+t_o] = new TreeItem();
						long new_ip = (ipaddr+t_o*mult);
						
						setPrefix(te.sub[ip_octet+t_o], new_ip, r + mask, tag, true);
						num_prefixes++;
						
					}

					return false;
				} else {
					// continue
					te = te.sub[ip_octet];
				}
			} else { // applying to existing path
				te = te.sub[ip_octet];
			}
		}
		return false;
	}
	
	private void setPrefix(TreeItem te, long ipaddr, int mask, String tag,boolean is_expanded)
	{
		te.prefix = new Prefix();
		te.prefix.ipaddr = ipaddr;
		te.prefix.mask = mask;
		te.prefix.tag = tag;
		te.prefix.is_expanded = is_expanded;
	}
	
	private int[] splitIp(long ip) {
		int res[] = new int[4];
		
		res[0]=(int)((ip >> 24)&0xFF);
		res[1]=(int)((ip >> 16)&0xFF);
		res[2]=(int)((ip >> 8)&0xFF);
		res[3]=(int)(ip &0xFF);
		
		return res;
	}
	
	public String match(long ipaddr) {
		TreeItem te = root;
		int[] parts = splitIp(ipaddr);
		
		// A null root means the loop never runs and the result is null.
		for(int octet=0; octet<4 && (te != null); octet++) {
			int ip_octet = parts[octet];
			if (te.sub[ip_octet] == null) return null;
			if (te.sub[ip_octet].prefix != null) {
				long mask = 0xFFFFFFFF << (32 - te.sub[ip_octet].prefix.mask);
				if (te.sub[ip_octet].prefix.mask == 0) mask = 0;
				if (te.sub[ip_octet].prefix.ipaddr == (ipaddr & mask)) {
					return te.sub[ip_octet].prefix.tag;
				}
			} else {
				te = te.sub[ip_octet]; // next level
			}
		}
		
		return null;
	}

}
