package qrom.component.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/**
 * Runs each job through Command.main, as app_process starts it, and reads what it prints.
 */
public class CommandTest {

	private String err;

	/** Runs the tool in this JVM; returns standard output and keeps standard error in err. */
	private String run(String... args)
	{
		PrintStream out = System.out, error = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try
		{
			Command.main(args);
		}
		finally
		{
			System.setOut(out);
			System.setErr(error);
		}
		err = new String(errBytes.toByteArray(), StandardCharsets.UTF_8);
		return new String(outBytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void testAnswersSucceed()
	{
		assertEquals("succeed|test\n", run("test"));
	}

	@Test
	public void exitAnswersSucceedAndEndsTheProcess() throws Exception
	{
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				Command.class.getName(), "exit").start();
		String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(0, process.waitFor());
		assertEquals("succeed|exit\n", out);
	}

	@Test
	public void noOrUnknownOperationShowsUsage()
	{
		assertEquals("", run());
		assertTrue(err.startsWith("usage: command test"));

		assertEquals("error|frobnicate|Unknown command operation\n", run("frobnicate"));
		assertTrue(err.startsWith("usage: command test"));
	}
}
