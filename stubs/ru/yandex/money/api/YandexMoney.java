// Stand-in for the unavailable Yandex.Money API library (ru.yandex.money.api): no Yandex.Money service is reached, so every payment call answers unpaid.
package ru.yandex.money.api;

import java.util.Collection;

import ru.yandex.money.api.response.ReceiveOAuthTokenResponse;
import ru.yandex.money.api.rights.Permission;

public interface YandexMoney {
	String authorizeUri(Collection<Permission> scope, String redirectUri);

	ReceiveOAuthTokenResponse receiveOAuthToken(String code, String redirectUri);
}
