/*
 * Serializable base that carries a public is_dirty flag, false at creation; dump here yields no
 * text.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;

public class specific implements Serializable{

	private static final long serialVersionUID = -1735594740356510222L;
	
	public String dump(){
		String s = "";
		return s;
	}
	
	public boolean is_dirty = false;
}
