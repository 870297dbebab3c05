// Stand-in for a MongoDB server (none is installed here): an in-memory de.bwaldvogel mongo-java-server on 127.0.0.1.
// Usage: java -cp "$CP" mongod.MongoStandIn [port]   (default 27017; runs until stopped, data is lost on stop)
package mongod;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start(port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}
}
