// Stand-in for the unavailable nettrack NetFlow library: receives each decoded flow.
package nettrack.net.netflow;

public interface Accountant {
	void account(Flow flow);
}
