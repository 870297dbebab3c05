/*
 * Produces a receipt by inheriting all of InvoiceReport's behaviour, overriding only the default
 * name and the content template path that getTemplUrl returns.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;

public class ReceiptReport extends InvoiceReport {

	private static final String CONTENT_TEMPLATE = "templates/receipt_content.html"; //$NON-NLS-1$

	public ReceiptReport(final ReportServiceFactoryImpl factory) {
		super(factory);
	}

	@Override
	protected String getDefaultName(final String lang) {
		return Messages.getString("ReceiptReport.title", lang); //$NON-NLS-1$
	}

	@Override
	protected String getTemplUrl() {
		return CONTENT_TEMPLATE;
	}
}
