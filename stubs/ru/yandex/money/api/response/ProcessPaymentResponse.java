// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.response;

public class ProcessPaymentResponse {
	private final String error;

	public ProcessPaymentResponse(String error) {
		this.error = error;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public String getError() {
		return error;
	}
}
