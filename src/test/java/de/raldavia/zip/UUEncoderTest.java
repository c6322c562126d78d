/*
 * Checks UUEncoder's framing: begin line, encoded lines, a blank line and end.
 */
package de.raldavia.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UUEncoderTest {

	@Test
	void encodesLinesOfFortyFiveBytesThenTheRest() {
		assertEquals("begin 644 encoder.buf\n#0V%T\n \nend\n", new UUEncoder().encode("Cat".getBytes()));
		// Forty-six zero bytes make one full line of forty-five, then one line for the byte left
		// over.
		assertEquals("begin 644 encoder.buf\nM" + " ".repeat(60) + "\n!  $!\n \nend\n", new UUEncoder().encode(new byte[46]));
	}
}
