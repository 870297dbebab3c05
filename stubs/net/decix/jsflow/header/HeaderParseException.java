// Stand-in for the unavailable jsflow library: a malformed sFlow datagram.
package net.decix.jsflow.header;

public class HeaderParseException extends Exception {
	public HeaderParseException(String msg) {
		super(msg);
	}
}
