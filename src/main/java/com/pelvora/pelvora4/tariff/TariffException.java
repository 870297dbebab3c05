/*
 * Checked exception that TariffEngine.ds_accounting may throw, built from either a cause or a
 * message.
 */
package com.pelvora.pelvora4.tariff;

public class TariffException extends Exception {
	private static final long serialVersionUID = 6485482371873098806L;

	public TariffException(final Throwable cause)
	{
		super(cause);
	}

	public TariffException(final String cause)
	{
		super(cause);
	}
}
