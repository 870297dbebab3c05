package com.pelvora.pelvora4.types;

/**
 * Описывает сущность всех доступных проплат.
 */
public enum PaymentStatus {
	// статус платежа
	newpayment, // создан
	confirmed, // подтвержден
	rejected // отвергнут
}
