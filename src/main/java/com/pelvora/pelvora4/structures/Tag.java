package com.pelvora.pelvora4.structures;

/**
 * One key=value tag of a {@link TagSet}.
 */
public class Tag {
	private String key;
	private String value;

	/**
	 * Key and value are stored as given and cannot be changed.
	 */
	public Tag(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
