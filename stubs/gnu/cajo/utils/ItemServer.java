// Stand-in for the unavailable cajo library (gnu.cajo.utils.ItemServer): binds a served object in the RMI registry set up by Remote.config.
package gnu.cajo.utils;

import gnu.cajo.invoke.Remote;

import java.io.IOException;

public class ItemServer {

	public static void bind(Object item, String name) throws IOException {
		Remote.export(item, name);
	}
}
