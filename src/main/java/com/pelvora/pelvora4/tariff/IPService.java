package com.pelvora.pelvora4.tariff;

/**
 *
 * Marker for IP services
 *
 */
public interface IPService {

}
