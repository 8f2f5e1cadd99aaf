/*
 * Each test points the device.root system property at a fresh folder, seeds files there, runs
 * Command with arguments and checks its one stdout line, shaped status|arguments|message, and the
 * files left behind. Standard output and error are swapped for buffers around each run in this
 * JVM. Only the exit test starts a separate JVM, since exit is expected to end the process. Tests
 * share the device folder only through the property, which is cleared after each test.
 */
package qrom.component.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job through Command.main, as app_process starts it, and reads what it prints. The
 * stand-in device keeps its state in a temporary folder.
 */
public class CommandTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so no device state
	 * carries from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File device;
	/**
	 * Standard error of the latest run call; the usage checks read it after run returns.
	 */
	private String err;

	@Before
	public void setUpDevice() throws Exception
	{
		device = tmp.newFolder("device");
		// The package service code reads device.root to find its folder, and Command runs in this
		// JVM, so it sees this value.
		System.setProperty("device.root", device.getPath());
	}

	@After
	public void tearDownDevice()
	{
		// Cleared so that code run later without this setup does not point at a folder JUnit has
		// deleted.
		System.clearProperty("device.root");
	}

	private File deviceFile(String path)
	{
		return new File(device, path);
	}

	private void writeLines(String path, String... lines) throws Exception
	{
		File file = deviceFile(path);
		// Parents are made first because Files.write does not create missing directories.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private List<String> readLines(String path) throws Exception
	{
		return Files.readAllLines(deviceFile(path).toPath(), StandardCharsets.UTF_8);
	}

	/** Runs the tool in this JVM; returns standard output and keeps standard error in err. */
	private String run(String... args)
	{
		// The real streams are saved so the finally block restores them even when Command.main
		// throws; otherwise later tests and JUnit's own output would land in these buffers.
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
		// Read only after the streams are restored; if main throws, this line is skipped and err
		// keeps the previous run's text.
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
		// A child JVM with the same classpath runs Command as a program, so ending the process
		// there cannot end the test JVM.
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				Command.class.getName(), "exit").start();
		// The \A delimiter makes next return the whole stream up to its end, which comes once the
		// child closes its output; empty output would make next throw.
		String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(0, process.waitFor());
		assertEquals("succeed|exit\n", out);
	}

	@Test
	public void noOrUnknownOperationShowsUsage()
	{
		// With no arguments nothing goes to stdout; the usage text goes to stderr only.
		assertEquals("", run());
		assertTrue(err.startsWith("usage: command test"));

		assertEquals("error|frobnicate|Unknown command operation\n", run("frobnicate"));
		assertTrue(err.startsWith("usage: command test"));
	}

	@Test
	public void installCopiesTheApkAndReplacesOnlyWithR() throws Exception
	{
		// An empty file is enough: the package name com.example.app is taken from the file name
		// less .apk.
		String apk = tmp.newFile("com.example.app.apk").getPath();

		assertEquals("succeed|install " + apk + "\n", run("install", apk));
		assertTrue(deviceFile("data/app/com.example.app.apk").isFile());
		assertTrue(deviceFile("data/data/com.example.app").isDirectory());

		// A second install without -r fails because data/app/com.example.app.apk already exists;
		// the message names the package.
		assertEquals("error|install " + apk + "|Install package : com.example.app\n", run("install", apk));
		assertEquals("succeed|install -r " + apk + "\n", run("install", "-r", apk));
	}

	@Test
	public void uninstallRemovesThePackageAndKeepsDataOnlyWithK() throws Exception
	{
		for (String pkg : new String[] { "com.kept", "com.gone" })
		{
			// Seeds each package as installed: an apk file plus a data folder.
			writeLines("data/app/" + pkg + ".apk", "apk");
			deviceFile("data/data/" + pkg).mkdirs();
		}

		assertEquals("succeed|uninstall -k com.kept\n", run("uninstall", "-k", "com.kept"));
		assertFalse(deviceFile("data/app/com.kept.apk").exists());
		assertTrue(deviceFile("data/data/com.kept").isDirectory());

		assertEquals("succeed|uninstall com.gone\n", run("uninstall", "com.gone"));
		// Without -k the data folder is removed along with the apk.
		assertFalse(deviceFile("data/data/com.gone").exists());

		// A repeat uninstall is expected to fail, since no apk is left to delete.
		assertEquals("error|uninstall com.gone|Uninstall package : com.gone\n", run("uninstall", "com.gone"));
	}

	@Test
	public void preferHomeClearsEveryLauncherAndPrefersTheNewOne() throws Exception
	{
		writeLines("data/system/home-activities", "com.one/com.one.Home", "com.two/.Launcher");
		writeLines("data/system/preferred-activities", "com.one/com.one.Home",
				"com.two/com.two.Launcher", "com.other/com.other.Main");

		assertEquals("succeed|prefer -h com.new com.new.Home\n", run("prefer", "-h", "com.new", "com.new.Home"));
		// Every launcher package is cleared by its package/ prefix, so both com.one and com.two
		// lines go even though com.two/.Launcher is written in short form; com.other stays and
		// com.new/com.new.Home is appended last.
		assertEquals(Arrays.asList("com.other/com.other.Main", "com.new/com.new.Home"),
				readLines("data/system/preferred-activities"));
	}

	@Test
	public void preferRemoveClearsThatPackagesMappings() throws Exception
	{
		writeLines("data/system/preferred-activities", "com.one/com.one.Home", "com.two/com.two.Main");

		// -r drops every line starting with com.one/ and adds nothing.
		assertEquals("succeed|prefer -r com.one\n", run("prefer", "-r", "com.one"));
		assertEquals(Arrays.asList("com.two/com.two.Main"), readLines("data/system/preferred-activities"));
	}

	@Test
	public void killStopsThePackage() throws Exception
	{
		assertEquals("succeed|kill com.example.app\n", run("kill", "com.example.app"));
		// The stop is expected to appear as one line naming the package.
		assertEquals(Arrays.asList("com.example.app"), readLines("data/system/stopped-packages"));
	}

	@Test
	public void wrongOptionsOrMissingDataPrintErrorAndUsage()
	{
		// Each row is the expected output line, then the arguments; -r and -h together, or a
		// prefer with no option, count as unknown options.
		String[][] cases = {
				{ "error|install -x a.apk|Unknown install options", "install", "-x", "a.apk" },
				{ "error|install|Missing install path", "install" },
				{ "error|uninstall|Missing uninstall package name", "uninstall" },
				{ "error|prefer com.one|Unknown prefer options", "prefer", "com.one" },
				{ "error|prefer -r -h com.one|Unknown prefer options", "prefer", "-r", "-h", "com.one" },
				{ "error|kill|Missing kill package name", "kill" } };
		for (String[] c : cases)
		{
			// copyOfRange skips the expected line so only the arguments reach run.
			assertEquals(c[0] + "\n", run(Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(err.startsWith("usage: command test"));
		}
	}
}
