package com.pelvora.pelvora4.wa.client;

import java.util.ArrayList;

/**
 * One page of a query: its rows, the number of all rows and the position of the first one.
 */
public class QueryResult<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	/**
	 * The count of all rows of the query; size() is only this page.
	 */
	private int total;
	private int offset;

	public int getTotal() { return total; }
	public void setTotal(int total) { this.total = total; }
	public int getOffset() { return offset; }
	public void setOffset(int offset) { this.offset = offset; }
}
