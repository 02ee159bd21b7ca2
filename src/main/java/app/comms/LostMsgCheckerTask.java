/*
 * Checks, as a Callable task, whether the message history still holds the message with a given
 * source id and sequence number. The "sourceId,seqNo" result text is built once in the
 * constructor, so call() only looks the message up and logs.
 */
package app.comms;

import app.structure.Message;

import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LostMsgCheckerTask implements Callable<String> {
	private Log log = LogFactory.getLog(LostMsgCheckerTask.class);
	private String sourceId;
	private int localSeqNo;
	// The return string should reflect the check to be done.
	private StringBuffer buffer;

	public LostMsgCheckerTask(String sourceId, int localSeqNo) {
		this.sourceId = sourceId;
		this.localSeqNo = localSeqNo;
		this.buffer = new StringBuffer();
		buffer.append(sourceId);
		buffer.append(",");
		buffer.append(localSeqNo);
	}

	@Override
	public String call() throws Exception {
		Message m = CommsHistory.getInstance().getMessage(sourceId, localSeqNo);
		if (m == null) {
			this.log.info("Msg seq: " + localSeqNo + ", of source: " + sourceId
					+ " is NOT available");
			// The message is missing, so the pair is returned; for example, source "A" with
			// sequence 7 yields "A,7".
			return buffer.toString();
		} else {
			this.log.info("Msg seq: " + localSeqNo + ", of source: " + sourceId
					+ " IS available");
			// An empty string means the message was found.
			return "";
		}
	}
}
