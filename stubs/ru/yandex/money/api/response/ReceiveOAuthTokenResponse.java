// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api.response;

public class ReceiveOAuthTokenResponse {
	private final String accessToken, error;

	public ReceiveOAuthTokenResponse(String accessToken, String error) {
		this.accessToken = accessToken;
		this.error = error;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getError() {
		return error;
	}
}
