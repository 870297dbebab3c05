package su.cynevex.justradius.service.handler.authentication;

/** Stand-in for the unavailable justradius library: the cleartext password of a user, or null. */
public interface ClientPasswordProvider {
	String getCleartextPassword(Object username);
}
