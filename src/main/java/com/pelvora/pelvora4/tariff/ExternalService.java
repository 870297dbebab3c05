package com.pelvora.pelvora4.tariff;

/**
 *
 * Marker for external services
 *
 */
public interface ExternalService {

}
