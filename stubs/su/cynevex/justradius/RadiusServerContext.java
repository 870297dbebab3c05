package su.cynevex.justradius;

/** Stand-in for the unavailable justradius library: what handlers may ask of the running server. */
public interface RadiusServerContext {
	/** The shared secret of the NAS at this address, or null for an unknown NAS. */
	String getClientSharedSecret(String ip);
}
