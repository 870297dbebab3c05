// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import ru.yandex.money.api.response.ProcessPaymentResponse;
import ru.yandex.money.api.response.ReceiveOAuthTokenResponse;
import ru.yandex.money.api.response.RequestPaymentResponse;
import ru.yandex.money.api.rights.Permission;

public class YandexMoneyImpl implements YandexMoney {
	private static final String UNAVAILABLE = "Yandex.Money is not available here (stand-in): not paid";
	private final String clientId;

	public YandexMoneyImpl(String clientId) {
		this.clientId = clientId;
	}

	/** The authorization page address the customer is sent to, with the rights asked for. */
	public String authorizeUri(Collection<Permission> scope, String redirectUri) {
		StringBuilder s = new StringBuilder();
		for (Permission p : scope)
			s.append(s.length() > 0 ? " " : "").append(p.value());
		return "https://money.yandex.ru/oauth/authorize?response_type=code&client_id=" + enc(clientId)
				+ "&redirect_uri=" + enc(redirectUri) + "&scope=" + enc(s.toString());
	}

	/**
	 * Unlike the real client, which sends the code to the Yandex.Money OAuth server, both
	 * arguments are ignored. The response carries no token, only the fixed error text.
	 */
	public ReceiveOAuthTokenResponse receiveOAuthToken(String code, String redirectUri) {
		return new ReceiveOAuthTokenResponse(null, UNAVAILABLE);
	}

	public RequestPaymentResponse requestPaymentP2P(String token, String to, BigDecimal amount, String comment,
			String message) throws InsufficientScopeException, InternalServerErrorException {
		return new RequestPaymentResponse(null, UNAVAILABLE);
	}

	public ProcessPaymentResponse processPaymentByWallet(String token, String requestId)
			throws InsufficientScopeException, InternalServerErrorException {
		return new ProcessPaymentResponse(UNAVAILABLE);
	}

	private static String enc(String s) {
		return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
	}
}
