/*
 * Checks that ShiftMult.main prints a 10 by 10 multiplication table, comparing it against one
 * built with Java's own multiplication. It also checks that mult matches Java's wrapping int
 * product.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ShiftMultTest {
	@Test
	public void printsTable() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			ShiftMult.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String table = "";
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				table += x + " x " + y + " = " + x * y + "\n";
			}
		}
		assertEquals(table, out.toString());
	}

	@Test
	public void multWrapsLikeTimes() {
		// Covers every sign combination, a product too large for 32 bits, and MIN_VALUE times -1,
		// which wraps back to MIN_VALUE.
		int[][] cases = {{-3, 7}, {3, -7}, {-3, -7}, {0x12345678, 1000}, {Integer.MIN_VALUE, -1}};
		for (int[] c : cases) {
			assertEquals(c[0] * c[1], ShiftMult.mult(c[0], c[1]));
		}
	}
}
