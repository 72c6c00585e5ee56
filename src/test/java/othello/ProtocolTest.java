/*
 * Checks the text form of protocol lines: a Request prints its command letter and then its
 * arguments, separated by spaces, and a Response splits a received line into its code and the
 * arguments after it.
 */
package othello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {
    @Test
    public void requestWritesCommandThenArguments() {
	assertEquals("J 3 b", new Request(Request.COMMAND.JOIN, "3", "b").toString());
    }

    @Test
    public void responseReadsCodeAndArguments() {
	Response list = new Response("I l 3 5");
	assertEquals(Response.CODE.INFO_LIST, list.getCode());
	assertArrayEquals(new String[] {"3", "5"}, list.getArgs());
	Response made = new Response("O 7");
	assertTrue(made.isOK());
	assertArrayEquals(new String[] {"7"}, made.getArgs());
	assertArrayEquals(new String[0], new Response("O").getArgs());
	// An unknown code letter gives a null code rather than an exception.
	assertNull(new Response("Z 1").getCode());
    }
}
