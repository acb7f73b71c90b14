/*
 * Tests the assembler end to end: the assemble helper writes source into a temporary .s file, runs
 * Asm.main on it, and captures stdout and stderr into the two shared buffers. One test checks the
 * binary words written to the .mif and .rmb files beside the source. The other checks the failure
 * message for bad instructions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared capture buffers, reset by each assemble call so a loop of cases only sees the latest
	 * run.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayOutputStream err = new ByteArrayOutputStream();

	// Runs Asm on source written as name.s in the temporary folder.
	void assemble(String name, String source) throws Exception {
		Path file = tmp.getRoot().toPath().resolve(name + ".s");
		Files.writeString(file, source);
		out.reset();
		err.reset();
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(err));
		try {
			Asm.main(new String[] {file.toString()});
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
	}

	@Test
	public void assemblesFileWithForwardLabel() throws Exception {
		// label_lut lives for the whole JVM, so label names stay distinct between tests.
		assemble("prog", "# comment\n\tr1 lc fwdA\n\tr2 r3 add >>1 ?<0 ->dm\nfwdA:\tr4 lc -2\n");
		assertEquals("Success\n", out.toString());
		// r3 fills rb too; lc -2 gives 24-bit two's complement.
		String w0 = "0000001" + "1" + "000000000000000000000010";
		// Register fields hold 3 as 0000011 twice, since r3 also fills rb.
		String w1 = "0000010" + "0" + "0000011" + "0000011" + "000" + "01" + "01" + "001";
		String w2 = "0000100" + "1" + "111111111111111111111110";
		String zero = "0".repeat(32);
		String mif = Files.readString(tmp.getRoot().toPath().resolve("prog.mif"));
		// Only the first three addresses carry code; address 3 onward is zero-filled.
		assertTrue(mif.startsWith(Asm.header + "0 : " + w0 + ";\n1 : " + w1 + ";\n2 : " + w2 + ";\n3 : " + zero + ";\n"));
		assertTrue(mif.endsWith("\n3ff : " + zero + ";\n\nEND;"));
		// Addresses 0 through 3ff make 1024 words, and the split count pins the file to exactly
		// that memory size.
		assertEquals(7 + 1024 + 2, mif.split("\n", -1).length);
		assertEquals(w0 + "\n" + w1 + "\n" + w2 + "\n" + (zero + "\n").repeat(1021),
				Files.readString(tmp.getRoot().toPath().resolve("prog.rmb")));
	}

	@Test
	public void badLinesEndInFailure() throws Exception {
		String[][] cases = {
			{"\tr1 r2 r3 r4", "Too many registers specified."},
			{"\trx", "Excepted register number, got \"rx\"."},
			{"\tr1 r2 foo", "Unrecognised token \"foo\"."}};
		for (String[] c : cases) {
			assemble("bad", "# comment\n\tr1 r1 inc\n" + c[0] + "\n");
			assertEquals("Failure\n", out.toString());
			// The comment line takes no address, so the third source line is address 1 after the
			// inc at address 0.
			assertEquals(c[1] + "\nError with instruction \"" + c[0] + "\" at line 3 (address 1). Didn't understand.\n", err.toString());
		}
	}
}
