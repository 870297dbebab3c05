package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.types.specific;

/**
 * Service-specific part of a VPN-style service: remembers the last cumulative frame and byte
 * counters a NAS reported in each direction, so that only their growth is billed.
 */
public abstract class VPNServiceSpecific extends specific {
	private static final long serialVersionUID = 1L;

	public enum direction { IN, OUT }

	/**
	 * Indexed by direction ordinal; the arrays are sized for the two directions of the enum.
	 */
	private long[] lastFrames = new long[2];
	private long[] lastBytes = new long[2];

	/**
	 * Zero until a counter was first set.
	 */
	public long getLastFrames(direction d) {
		return lastFrames[d.ordinal()];
	}

	public void setLastFrames(direction d, long frames) {
		lastFrames[d.ordinal()] = frames;
	}

	public long getLastBytes(direction d) {
		return lastBytes[d.ordinal()];
	}

	public void setLastBytes(direction d, long bytes) {
		lastBytes[d.ordinal()] = bytes;
	}

	/** Whether one login may hold several sessions at once. */
	public abstract boolean getPermitMultipleLogins();
}
