/*
 * Writes a CommonBaseEvent as canonical XML to the commons-logging Log named loggerName. The level
 * comes from the shared map entry for cbeId, which is lower-cased and resolved by reflection to a
 * one-argument Object method.
 */
package org.eclipse.tptp.monitoring.instrumentation.internal.cbe.model;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.util.EventFormatter;

public class ApacheCommonLoggingOutputter implements ICbeOutputter {

	private static LogFactory logFactory = LogFactory.getFactory();
	private static Map loggingLevelMap = CbeUtility.getCbeCompositeDataMap("cbeLoggingLevel"); //$NON-NLS-1$

	public void output(String cbeId, String loggerName, CommonBaseEvent cbe) {
		Log log = logFactory.getInstance(loggerName);
		String methodName = (String) loggingLevelMap.get(cbeId);
		try {
			// getDeclaredMethod finds only methods declared on the log's own class. Any failure,
			// including a cbeId with no map entry, is printed and the event is not logged.
			Method methodToCall = log.getClass().getDeclaredMethod(methodName.toLowerCase(), new Class[] { Object.class });
			methodToCall.invoke(log, new Object[] { EventFormatter.toCanonicalXMLString(cbe) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
