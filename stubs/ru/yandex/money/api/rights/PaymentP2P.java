// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.rights;

public class PaymentP2P extends Permission {
	private String limit = "";

	/** Limits the payments to a total sum over a number of days. */
	public PaymentP2P limit(int days, String sum) {
		limit = ".limit(" + days + "," + sum + ")";
		return this;
	}

	public String value() {
		return "payment-p2p" + limit;
	}
}
