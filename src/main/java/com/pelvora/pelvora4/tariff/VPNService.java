/*
 * Contract for supplying extra parameters for a service as a vector of unidata records.
 */
package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

public interface VPNService {
	
	// returns additional tariff-specific parameters
	public Vector<obj4_unidata> getVPNParameters(obj4_service service);
}
