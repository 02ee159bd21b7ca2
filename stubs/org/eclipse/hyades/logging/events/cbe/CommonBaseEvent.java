/*
 * STAND-IN: a small replacement for the Common Base Event class of the Eclipse Hyades logging
 * library, which no package registry serves. It holds only what this project's outputter and its
 * README example use: an event's named values, in the order they were set.
 */
package org.eclipse.hyades.logging.events.cbe;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonBaseEvent {
	private Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * Sets a value of the event, such as "msg" or "severity".
	 */
	public void setValue(String name, String value) {
		values.put(name, value);
	}

	public Map<String, String> getValues() {
		return values;
	}
}
