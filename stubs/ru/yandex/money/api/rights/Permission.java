// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.rights;

/** One right asked for on authorization, written as in the OAuth scope. */
public abstract class Permission {
	public abstract String value();
}
