/*
 * Each test runs a whole launch through Launches.run, which calls Bootstrap.launch with the conf
 * path supplied in place of a system property, the error dialog enabled, and stdout, stderr and
 * dialogs captured. The assertions then check the exit code, the captured text and the dialog
 * messages. Launches publish system properties into this shared JVM, so every test clears them
 * afterwards to keep one launch's settings out of the next.
 */
package net.ralsania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch, a configuration failure, the classpath error modes and the single-instance gate, through {@link Bootstrap#launch} as {@code main} joins it. */
class BootstrapTest
{
	/**
	 * A fresh folder per test; app.conf is written into it, so bootstrap.dir is expected to equal
	 * this path.
	 */
	@TempDir
	Path dir;

	/**
	 * Without this, the classpath.error.mode override set in
	 * missingClasspathEntryWarnsOrFailsByMode would turn a later launch's missing entry into a
	 * failure.
	 */
	@AfterEach
	void clear()
	{
		Launches.clearProperties();
	}

	@Test
	void launchRunsTheMainClassWithTheArguments() throws Exception
	{
		// Launches.conf writes main-class=app.App and target/test-classes as the only classpath
		// entry, with no instance-scope line.
		final Launches.Result result = Launches.run(Launches.conf(dir), "a.txt", "b");

		assertEquals(0, result.rc(), result.err());
		assertTrue(result.out().contains("arg: a.txt\narg: b\n"), result.out());
		assertTrue(result.out().contains("bootstrap.dir=" + dir + "\n"), result.out());
		// With no instance-scope the gate is never entered and only OFF is published.
		assertTrue(result.out().contains("bootstrap.instance.outcome=OFF\n"), result.out());
	}

	@Test
	void missingConfIsOneStderrLineExitCodeTwoAndTheDialog() throws Exception
	{
		// none.conf does not exist, so the launch is expected to fail before any classpath is
		// built.
		final Launches.Result result = Launches.run(dir.resolve("none.conf"));

		final String message = "bootstrap config not found: " + dir.resolve("none.conf") + " (override with -Dbootstrap.config=<path>)";
		assertEquals(2, result.rc());
		// The same message reaches stderr once with the bootstrap: prefix and the dialog once
		// without it, because Launches.run enables the dialog and reports a display.
		assertEquals("bootstrap: " + message + System.lineSeparator(), result.err());
		assertEquals(List.of(message), result.dialogs());
	}

	@Test
	void missingClasspathEntryWarnsOrFailsByMode() throws Exception
	{
		final Path missing = dir.resolve("missing.jar");
		// WARN is the default, so the missing jar is only logged; target/test-classes still
		// supplies app.App and the exit code stays 0.
		assertEquals(0, Launches.run(Launches.conf(dir, "classpath=missing.jar")).rc());

		final Launches.Result error = Launches.run(Launches.conf(dir, "classpath=missing.jar", "classpath.error.mode=ERROR"));
		// The entry is resolved against the conf's folder, so the message names dir/missing.jar
		// and the conf file.
		assertEquals("bootstrap: classpath entry not found: " + missing + " (in " + dir.resolve("app.conf") + ")" + System.lineSeparator(), error.err());

		// The system property outranks the conf's default mode, and lower-case error still selects
		// ERROR, giving exit code 2.
		System.setProperty(Launcher.ERROR_MODE_PROPERTY, "error");
		assertEquals(2, Launches.run(Launches.conf(dir, "classpath=missing.jar")).rc());
	}

	@Test
	void firstLaunchIsPrimaryAndALaterOneHandsItsFilesToIt() throws Exception
	{
		// ${bootstrap.dir} is a built-in variable, so the scope resolves to dir/scope; the gate's
		// folder is then expected at scope/instance.
		final Path conf = Launches.conf(dir, "instance-scope=${bootstrap.dir}/scope");
		final Launches.Result primary = Launches.run(conf);

		assertEquals(0, primary.rc(), primary.err());
		assertTrue(primary.out().contains("bootstrap.instance.dir=" + dir.resolve("scope/instance") + "\nbootstrap.instance.locked=true\n"
			+ "bootstrap.instance.outcome=PRIMARY\n"), primary.out());

		final Path file = Files.createFile(dir.resolve("a.txt"));
		// The output is expected to hold no arg: lines, only one open: line each for the existing
		// file and the folder; --new and the missing path add none.
		final Launches.Result later = Launches.run(conf, "--new", file.toString(), dir.resolve("missing").toString(), dir.toString());

		assertEquals(0, later.rc(), later.err());
		assertEquals("open: " + file + "\nopen: " + dir + "\n", later.out());
	}

	@Test
	void errorDialogShowsOnlyWhenEnabledOnADisplayAndADialogFailureIsReported()
	{
		final List<String> shown = new ArrayList<>();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final Consumer<String> dialog = shown::add;

		// An unset flag, or any flag when the supplier answers true (no display), gives false and
		// shows nothing; TRUE in upper case still enables the dialog.
		assertFalse(Bootstrap.showErrorDialogIfEnabled("m", key -> null, () -> false, dialog, new PrintStream(err)));
		assertFalse(Bootstrap.showErrorDialogIfEnabled("m", key -> "TRUE", () -> true, dialog, new PrintStream(err)));
		assertEquals(List.of(), shown);
		assertTrue(Bootstrap.showErrorDialogIfEnabled("m", key -> "TRUE", () -> false, dialog, new PrintStream(err)));
		assertEquals(List.of("m"), shown);

		// A dialog that throws yields false plus one stderr line naming the exception, rather than
		// an escaping exception.
		assertFalse(Bootstrap.showErrorDialogIfEnabled("m", key -> "true", () -> false, m -> { throw new IllegalStateException("no display"); },
			new PrintStream(err)));
		assertTrue(err.toString().startsWith("bootstrap: cannot show the error dialog: java.lang.IllegalStateException: no display"), err.toString());
	}
}
