// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.rights;

public class MoneySource extends Permission {
	private final boolean wallet, card;

	public MoneySource(boolean wallet, boolean card) {
		this.wallet = wallet;
		this.card = card;
	}

	public String value() {
		return "money-source(" + (wallet ? "\"wallet\"" : "") + (wallet && card ? "," : "") + (card ? "\"card\"" : "") + ")";
	}
}
