package com.pelvora.pelvora4.wa.types;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.pelvora.pelvora4.types.obj4;

import java.util.Vector;

/**
 * One page of an element collection: the elements from min_index_range to max_index_range
 * (1-based, inclusive) of total_elements elements of the given type.
 */
public class dataset implements IsSerializable {
	public String type;
	public Vector<obj4> elements = new Vector<obj4>();
	public int total_elements;
	public int min_index_range;
	public int max_index_range;

	public dataset() {
	}

	public dataset(String type) {
		this.type = type;
	}

	/**
	 * The previous page with a newly created element; the element is shown only if the page (15
	 * rows, as in ElementTable) has room for it.
	 */
	public dataset(dataset prev, obj4 added) {
		this(prev.type);
		elements.addAll(prev.elements);
		// A full page keeps its 15 rows; the new element is only counted.
		if (elements.size() < 15) elements.add(added);
		total_elements = prev.total_elements + 1;
		// Indexes are 1-based, so an empty previous page starts at 1.
		min_index_range = Math.max(prev.min_index_range, 1);
		// Example: previous rows 1 to 3 of 3 give rows 1 to 4 of 4; a full page 16 to 30 stays 16
		// to 30, total one more.
		max_index_range = min_index_range + elements.size() - 1;
	}
}
