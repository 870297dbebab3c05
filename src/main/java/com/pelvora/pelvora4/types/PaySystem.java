/*
 * Settings for one payment method, read from and written back to a list of obj4_unidata attribute
 * records. The list constructor copies six known attribute names into typed fields and puts every
 * other name into a properties map; getUnidata reverses this, writing one record per field and
 * then one per property, each tagged with PAYSYSTEM and the method's name. isEnabled combines the
 * enabled flag with the global disabled flag.
 */
package com.pelvora.pelvora4.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Описывает прием платежей пользователей через сторонние системы.
 */
public class PaySystem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written as the mod_name of every record that getUnidata produces.
	 */
	public static final String PAYSYSTEM = "paysystem"; // используется в обработке аттрибутов
	
	private PaymentMethod method; // тип платежной системы
	private boolean enabled; // признак включения
	private String id; // идентификатор агента
	private String ipRange; // разрешенные IP-адреса
	/**
	 * These defaults of 10 and 5000 stay in place when the attribute is absent or cannot be
	 * parsed.
	 */
	private double minValue = 10; // минимальная сумма внесения платежа
	private double maxValue = 5000; // максимальная сумма внесения платежа
	private boolean disabled;  // показатель глобального запрета
	/**
	 * Null until the first attribute with an unrecognised name; get returns null while it is null.
	 */
	private Map<String, String> properties; // свойства для соответствующего типа
	
	public PaySystem() {
		
	}
	
	public PaySystem(PaymentMethod method) {
		this.method = method;
	}
	
	/**
	 * A null list leaves every default. If a name repeats, the later record overwrites the earlier
	 * value.
	 */
	public PaySystem(PaymentMethod method, Collection<obj4_unidata> list) {
		this(method);
		if (list == null) return;
		for (obj4_unidata obj : list) {
			// Names are matched case-sensitively, so "Enabled" lands in properties.
			// Boolean.parseBoolean gives false for anything but "true" in any case; a failed
			// parseDouble is swallowed and keeps the prior value, e.g. "abc" leaves minValue at
			// 10.
			if ("enabled".equals(obj.getAttribute_name())) 
				enabled = Boolean.parseBoolean(obj.getAttribute_value());
			else if ("id".equals(obj.getAttribute_name())) 
				this.id = obj.getAttribute_value();
			else if ("iprange".equals(obj.getAttribute_name())) 
				ipRange = obj.getAttribute_value();
			else if ("minvalue".equals(obj.getAttribute_name())) 
				try { minValue = Double.parseDouble(obj.getAttribute_value()); } catch (Exception e) {}
			else if ("maxvalue".equals(obj.getAttribute_name())) 
				try { maxValue = Double.parseDouble(obj.getAttribute_value()); } catch (Exception e) {}
			else if ("disabled".equals(obj.getAttribute_name()))
				disabled = Boolean.parseBoolean(obj.getAttribute_value());
			else {
				// Created lazily so that a system with no extra attributes keeps properties null.
				if (properties == null) properties = new HashMap<String, String>();
				properties.put(obj.getAttribute_name(), obj.getAttribute_value());
			}
		}
	}
	
	/**
	 * Needs a non-null method, since every record calls method.getName(). Numbers are written with
	 * "" + value, so the default min becomes "10.0", which parseDouble reads back. id and ipRange
	 * may be written as null values, and properties follow HashMap order.
	 */
	public List<obj4_unidata> getUnidata() {
		List<obj4_unidata> data = new ArrayList<obj4_unidata>();
		obj4_unidata obj;
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("enabled");
		obj.setAttribute_value("" + enabled);
		data.add(obj);
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("id");
		obj.setAttribute_value(this.id);
		data.add(obj);
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("iprange");
		obj.setAttribute_value(ipRange);
		data.add(obj);
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("minvalue");
		obj.setAttribute_value("" + minValue);
		data.add(obj);
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("maxvalue");
		obj.setAttribute_value("" + maxValue);
		data.add(obj);
		obj = new obj4_unidata();
		obj.setMod_name(PAYSYSTEM);
		obj.setMod_key(method.getName());
		obj.setAttribute_name("disabled");
		obj.setAttribute_value("" + disabled);
		data.add(obj);
		if (properties != null)
			for (String key: properties.keySet()) {
				obj = new obj4_unidata();
				obj.setMod_name(PAYSYSTEM);
				obj.setMod_key(method.getName());
				obj.setAttribute_name(key);
				obj.setAttribute_value(properties.get(key));
				data.add(obj);
			}
		
		return data;
	}

	public boolean isEnabled() {
		// Returns false whenever disabled is true, e.g. enabled=true with disabled=true yields
		// false.
		return enabled && !disabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public PaymentMethod getMethod() {
		return method;
	}	
	
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Reads only the extra properties; the six fixed names never reach this map, so get("id")
	 * returns null even when an id is set.
	 */
	public String get(String key) {
		if (properties != null)
			return properties.get(key);
		else
			return null;
	}

	public String getMethodName() {
		return getMethod().getName();
	}
}
