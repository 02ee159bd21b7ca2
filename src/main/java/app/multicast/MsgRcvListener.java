/*
 * Callback for each received Msg and for maps passed to msgLost.
 */
package app.multicast;

import java.util.Map;
import java.util.Set;

public interface MsgRcvListener {
	public void msgReceived(Msg msg);
	public void msgLost(Map<String, Set<Integer>> map);
}
