package su.cynevex.justradius;

import java.io.IOException;

/** Stand-in for the unavailable justradius library (su.cynevex.justradius): a RADIUS server that can be started. */
public interface RadiusServer {
	void start() throws IOException;
}
