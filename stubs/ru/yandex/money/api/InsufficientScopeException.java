// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api;

public class InsufficientScopeException extends Exception {
	private static final long serialVersionUID = 1L;
}
