/*
 * Decodes a byte buffer of traffic records into DsAccountingInfo objects. A buffer is accepted
 * only when its first byte is 1; parseV2Data then calls parseData repeatedly from offset 1. Each
 * call reads one-byte codes followed by fixed-size or length-prefixed values until a 0 or 128
 * code, the end of the array, or a truncated value. The returned record's pos tells the next call
 * where to resume.
 */
package com.pelvora.pelvora4.datasource;

import java.util.Vector;

import nettrack.util.ByteUtil;

public class IPPayload
{
	// /// IPPAYLOAD CODES /////////////
	public static final int IPP_DUMMY       =  0;
	public static final int IPP_FRAMES      =  1;// 2byte
	public static final int IPP_OCTETS      =  2; // 4byte
	public static final int IPP_IPSRC       =  3; // 4byte
	public static final int IPP_IPDST       =  4; // 4byte
	public static final int IPP_IPPROTO     =  5; // 2byte
	public static final int IPP_IPTOS       =  6; // 1byte
	public static final int IPP_SRCPORT     =  7; // 2byte
	public static final int IPP_DSTPORT     =  8; // 2byte
	public static final int IPP_URL         =  9; // 1byte length + data
	public static final int IPP_DPI         = 10; // 1 skipped byte + 16byte data
	public static final int IPP_NEXTFOLLOW  =128;
	public static final int IPP_NONEXT      =129;
	public static final int IPP_SEQ         =130; // 4byte seq number

	// ///  IPPAYLOAD VARIABLE_FLAG_SIZES ///
	public static final int IPP_MAX_DPI_LEN     = 16;

	/**
	 * Checks that size bytes from pos lie inside the array; written as pos <= length - size so
	 * that pos + size cannot overflow. With length 10 and pos 8, size 2 passes and size 3 fails.
	 */
	private static boolean fits(byte[] bytes, int pos, int size){
		return pos >= 0 && size >= 0 && pos <= bytes.length - size;
	}

	public static final boolean isIPPayload(byte[] buffer){
		if (buffer == null || buffer.length < 1)
			return false;
		int j = (int)ByteUtil.getUByte(buffer,0);
		if (j == 1)
			return true;
		else
			return false;
	}

	// ////////// parse one IPPAYLOAD record starting at initial_pos //// ///
	public static final DsAccountingInfo parseData(byte[] bytes, int initial_pos){
		DsAccountingInfo dd = new DsAccountingInfo();
		// pos moves past every byte consumed, including the terminating code, and is returned to
		// the caller as the resume point.
		dd.pos = initial_pos;
parse:	while(true)
		{
			if (!fits(bytes, dd.pos, 1))
				break parse;
			int ipp=ByteUtil.getUByte(bytes, dd.pos);
			dd.pos++;
			// A code with no case here, such as IPP_NONEXT, consumes only its own byte, and
			// parsing goes on.
			switch(ipp)
			{
			case IPP_DUMMY:
			case IPP_NEXTFOLLOW:
				break parse;

			case IPP_FRAMES:
				// On a truncated value, pos jumps to the array end, which also stops parseV2Data's
				// loop.
				if (!fits(bytes, dd.pos, 2)) { dd.pos = bytes.length; break parse; }
				dd.frames=(int)ByteUtil.getUShort(bytes, dd.pos);
				dd.pos+=2;
				break;

			case IPP_OCTETS:
				if (!fits(bytes, dd.pos, 4)) { dd.pos = bytes.length; break parse; }
				dd.octets=ByteUtil.getULong(bytes, dd.pos);
				dd.pos+=4;
				break;

			case IPP_IPSRC:
				if (!fits(bytes, dd.pos, 4)) { dd.pos = bytes.length; break parse; }
				dd.ip_src=ByteUtil.getULong(bytes, dd.pos);
				dd.pos+=4;
				break;

			case IPP_IPDST:
				if (!fits(bytes, dd.pos, 4)) { dd.pos = bytes.length; break parse; }
				dd.ip_dst=ByteUtil.getULong(bytes, dd.pos);
				dd.pos+=4;
				break;

			case IPP_IPPROTO:
				if (!fits(bytes, dd.pos, 2)) { dd.pos = bytes.length; break parse; }
				dd.ip_proto=ByteUtil.getUShort(bytes, dd.pos);
				dd.pos+=2;
				break;

			case IPP_IPTOS:
				if (!fits(bytes, dd.pos, 1)) { dd.pos = bytes.length; break parse; }
				dd.ip_tos=(int)ByteUtil.getUByte(bytes, dd.pos);
				dd.pos++;
				break;

			case IPP_SRCPORT:
				if (!fits(bytes, dd.pos, 2)) { dd.pos = bytes.length; break parse; }
				dd.src_port=(int)ByteUtil.getUShort(bytes, dd.pos);
				dd.pos+=2;
				break;

			case IPP_DSTPORT:
				if (!fits(bytes, dd.pos, 2)) { dd.pos = bytes.length; break parse; }
				dd.dst_port=(int)ByteUtil.getUShort(bytes, dd.pos);
				dd.pos+=2;
				break;

			case IPP_URL:
				if (!fits(bytes, dd.pos, 1)) { dd.pos = bytes.length; break parse; }
				// A one-byte length, so a URL is at most 255 bytes; it is decoded with the
				// platform default charset.
				int url_len=(int)ByteUtil.getUByte(bytes, dd.pos);
				dd.pos++;
				if (!fits(bytes, dd.pos, url_len)) { dd.pos = bytes.length; break parse; }
				byte b_url[]=new byte[url_len];
				for(int i=0; i<url_len; i++)
					b_url[i]=bytes[dd.pos + i];
				String s_url = new String(b_url);
				// cut the URL at the first quote character
				int j = s_url.indexOf('\'');
				if (j != -1){
					s_url = s_url.substring(0,j);
				}
				j = s_url.indexOf('\"');
				if (j != -1){
					s_url = s_url.substring(0,j);
				}
				dd.url = new String("url: " + s_url);
				dd.pos += url_len;
				break;

			case IPP_DPI:
				// One byte is skipped unchecked; the following bounds check still catches a buffer
				// that ends inside it.
				dd.pos++;
				if (!fits(bytes, dd.pos, IPP_MAX_DPI_LEN)) { dd.pos = bytes.length; break parse; }
				byte b_dpi[]=new byte[IPP_MAX_DPI_LEN];
				for(int i=0; i<IPP_MAX_DPI_LEN; i++)
					b_dpi[i]=bytes[dd.pos + i];
				dd.dpi = new String("dpi: " + new String(b_dpi));
				dd.pos += IPP_MAX_DPI_LEN;
				break;

			case IPP_SEQ:
				if (!fits(bytes, dd.pos, 4)) { dd.pos = bytes.length; break parse; }
				dd.seq=ByteUtil.getULong(bytes, dd.pos);
				dd.pos+=4;
				break;
			}

		} // while
		return dd;
	}

	public static final Vector<DsAccountingInfo> parseV2Data(int len, byte[] bytes){
		Vector<DsAccountingInfo> out = new Vector<DsAccountingInfo>(50);
		if (!(isIPPayload(bytes))) return out;
		// A record must start before limit, but parseData checks bounds against bytes.length, so a
		// record that begins before len may read on to the array end.
		int limit = Math.min(len, bytes.length);
		int pos = 1;
		// Each call consumes at least one byte because pos < limit <= bytes.length, so the loop
		// always advances.
		while(limit > pos){
			DsAccountingInfo dd = parseData(bytes, pos);
			dd.type = DsDataType.RAGENT; 
			pos = dd.pos;
			out.add(dd);
		}
		return out;
	}

}
