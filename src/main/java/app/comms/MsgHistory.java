package app.comms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wrapper class to limit the number of Message to store in a buffer.
 */
public class MsgHistory<K, V> extends LinkedHashMap<K, V> implements Map<K, V> {
	private static final long serialVersionUID = 465215943102114143L;
	private static final int MAX_ENTRIES = 5000;

	@Override
	protected boolean removeEldestEntry(Entry<K, V> eldest) {
		// Once the map holds more than 5000 entries, the oldest inserted entry is evicted on each
		// new put, so at most 5000 are kept.
		if (size() > MAX_ENTRIES) {
			return true;
		} else {
			return false;
		}
	}
}
