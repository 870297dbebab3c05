/*
 * Supported payment systems, each with a lowercase key that toString returns and byName looks up.
 */
package com.pelvora.pelvora4.types;

public enum PaymentMethod {
	BANK("internal"), QIWI("qiwi"), YANDEXMONEY("yandexmoney"), OSMP("osmp"), PAYPAL("paypal"), PAYSAFECARD("paysafecard"),
	FORTUMO("fortumo");
	
	private String name;
	
	private PaymentMethod(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Exact, case-sensitive match on the key: "qiwi" gives QIWI, "QIWI" or an unknown name gives
	 * null.
	 */
	public static PaymentMethod byName(String name) {
		for (PaymentMethod method: PaymentMethod.values())
			if (method.getName().equals(name))
				return method;
		return null;
	}
}
