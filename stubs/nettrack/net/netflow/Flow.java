// Stand-in for the unavailable nettrack NetFlow library: base type of decoded flow records.
package nettrack.net.netflow;

public abstract class Flow {
}
