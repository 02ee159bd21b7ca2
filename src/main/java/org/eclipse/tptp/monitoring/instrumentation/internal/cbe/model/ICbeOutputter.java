package org.eclipse.tptp.monitoring.instrumentation.internal.cbe.model;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

/**
 * Writes a Common Base Event somewhere.
 */
public interface ICbeOutputter {
	/**
	 * Implementations get the event together with its id and logger name.
	 */
	public void output(String cbeId, String loggerName, CommonBaseEvent cbe);
}
