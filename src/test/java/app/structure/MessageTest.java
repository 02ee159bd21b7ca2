/*
 * Checks that createMessage reads back what toString writes, for a user message with states and a
 * routed list and for an empty GET_PEERS message. It also checks that a line in another layout
 * yields null.
 */
package app.structure;

import junit.framework.TestCase;

public class MessageTest extends TestCase {

	public void testCreateMessageReadsBackToString() {
		// The body holds commas, so the round trip shows they do not split it.
		Message msg = new Message("FORWARD_UP", "a", "USER_DATA", 3, -1, "Hi, this is jackson, again");
		msg.setStates("a~3|b~1|");
		msg.addToRoutedList("b");
		Message copy = Message.createMessage(msg.toString());
		assertEquals(msg, copy);
		assertEquals(msg.toString(), copy.toString());
		assertEquals("Hi, this is jackson, again", copy.getMsg());
		assertEquals(1, copy.getState("b"));
		assertTrue(copy.containsRoutedRecipient("b"));

		// no states and an empty body, as GET_PEERS is sent
		Message empty = Message.createMessage(new Message("NO_FORWARD", "a", "GET_PEERS", "").toString());
		assertEquals("GET_PEERS", empty.getMsgType());
		assertEquals("", empty.getMsg());
		assertEquals(" ", empty.getStates());

		assertNull(Message.createMessage("NO_FORWARD,a,1,JOIN,x"));
	}
}
