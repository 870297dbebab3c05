/*
 * Holds string tags keyed by name, at most one per key with the last added value winning, and
 * renders them as a "k=v, k=v" string.
 */
package com.pelvora.pelvora4.structures;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TagSet implements Cloneable {
	public static final String svnRevision = "$Rev: 223 $";

	private HashMap<String, Tag> tags = new HashMap<String, Tag>();   // <Key, Tag>
	
	public TagSet() {		
	}
	
	public TagSet(String s) {
		this();
		addTagString(s);
	}
	
	public TagSet(List<Tag> tl) {
		this();
		Iterator<Tag> it = tl.iterator();
		while (it.hasNext()) {
			Tag t = it.next();
			addTag(t.getKey(), t.getValue());
		}
	}
	
	/**
	 * Tags from t2 go in after those from t1, so on a shared key t2's value wins.
	 */
	public TagSet(TagSet t1, TagSet t2) {
		this();
		for (Tag x : t1.tags.values())
			addTag(x);

		for (Tag x : t2.tags.values())
			addTag(x);
	}
	
	public int getTagsCount() {
		return tags.size();
	}
	
	public void addTag(Tag t) {
		tags.put(t.getKey(), t);
	}
	
	public void addTag(String k, String v) {
		Tag t = new Tag(k,v);
		tags.put(k, t);
	}
	
	public String getTag(String k) {
		Tag t = tags.get(k);
		// A missing key yields "" rather than null, so absence and an empty value look the same to
		// callers.
		if (t == null) return "";
		return t.getValue();
	}
	
	public void addTagString(String t) {
	}
	
	public String getTagString() {
		String res = new String();
		
		// HashMap iteration order is unspecified, so tag order in the string can differ between
		// sets with equal content.
		for (Tag t : tags.values()) {
			if (res.length() != 0) res += ", ";
			res += t.getKey() + "=" + t.getValue();
		}
		return res;
	}
	
	public String toString() {
		return new String("TAGS='" + getTagString() + "'");
	}
	
	public void clear() {
		tags.clear();
	}
	
	public TagSet clone() {
		TagSet n = new TagSet();
		for (Tag t : tags.values()) {
			// Each tag is rebuilt through addTag(k, v), so the clone holds its own Tag objects.
			n.addTag(new String(t.getKey()), new String(t.getValue()));
		}
		return n;
	}

}
