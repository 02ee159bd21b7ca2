/*
 * STAND-IN: a small replacement for the event formatter of the Eclipse Hyades logging library,
 * which no package registry serves. It writes an event's values as the attributes of one XML
 * element, escaped.
 */
package org.eclipse.hyades.logging.events.cbe.util;

import java.util.Map;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

public class EventFormatter {

	public static String toCanonicalXMLString(CommonBaseEvent cbe) {
		StringBuffer buffer = new StringBuffer("<CommonBaseEvent");
		for (Map.Entry<String, String> value : cbe.getValues().entrySet()) {
			buffer.append(" " + value.getKey() + "=\"" + escape(value.getValue()) + "\"");
		}
		buffer.append("/>");
		return buffer.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
