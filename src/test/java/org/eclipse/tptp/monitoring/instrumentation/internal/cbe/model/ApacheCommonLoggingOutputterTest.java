/*
 * Checks that ApacheCommonLoggingOutputter logs an event through java.util.logging under the given
 * logger name. The level must be the one CbeUtility's cbeLoggingLevel map gives the event id, and
 * the message must be the event as escaped XML. An id with no mapped level must produce no record.
 */
package org.eclipse.tptp.monitoring.instrumentation.internal.cbe.model;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

public class ApacheCommonLoggingOutputterTest extends TestCase {

	public void testOutputLogsTheEventAtTheLevelMappedForItsId() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger logger = Logger.getLogger("cbe.test");
		// The handler keeps records in memory so that their level and message can be read back.
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// Mapping the id to WARN must produce a java.util.logging WARNING record.
		CbeUtility.getCbeCompositeDataMap("cbeLoggingLevel").put("disk-full", "WARN");
		CommonBaseEvent cbe = new CommonBaseEvent();
		cbe.setValue("msg", "Disk <sda1> is \"full\"");

		ICbeOutputter outputter = new ApacheCommonLoggingOutputter();
		outputter.output("disk-full", "cbe.test", cbe);
		assertEquals(1, records.size());
		assertEquals(Level.WARNING, records.get(0).getLevel());
		// Angle brackets and quotes in the value must appear as XML entities.
		assertEquals("<CommonBaseEvent msg=\"Disk &lt;sda1&gt; is &quot;full&quot;\"/>", records.get(0).getMessage());

		// an id with no level is reported, not logged
		outputter.output("no-level", "cbe.test", cbe);
		// Still one record, so the unmapped id added nothing.
		assertEquals(1, records.size());
	}
}
