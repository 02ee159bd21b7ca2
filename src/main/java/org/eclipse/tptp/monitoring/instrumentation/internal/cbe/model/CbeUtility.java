package org.eclipse.tptp.monitoring.instrumentation.internal.cbe.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps named maps of composite data, such as "cbeLoggingLevel" (event id -> commons-logging
 * level name), that callers fill and outputters read.
 */
public class CbeUtility {
	private static Map<String, Map<String, Object>> compositeDataMaps = new HashMap<String, Map<String, Object>>();

	/**
	 * @return the live map kept under this name, empty at first
	 */
	public static synchronized Map<String, Object> getCbeCompositeDataMap(String name) {
		Map<String, Object> map = compositeDataMaps.get(name);
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, Object>());
			compositeDataMaps.put(name, map);
		}
		return map;
	}
}
