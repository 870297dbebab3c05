// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.response;

public class RequestPaymentResponse {
	private final String requestId, error;

	public RequestPaymentResponse(String requestId, String error) {
		this.requestId = requestId;
		this.error = error;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getError() {
		return error;
	}
}
