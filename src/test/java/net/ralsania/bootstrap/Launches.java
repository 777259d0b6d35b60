package net.ralsania.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs {@link Bootstrap#launch} as {@code main} does, with the stand-in application, and captures what it prints.
 */
final class Launches
{
	/** The folder that the build compiles the stand-in application into. */
	static final Path TEST_CLASSES = Path.of("target/test-classes").toAbsolutePath();

	private Launches()
	{
	}

	/** What a launch returned and printed. */
	record Result(int rc, String out, String err, List<String> dialogs)
	{
	}

	/** Writes {@code app.conf} in {@code dir}: the stand-in application's main class and classpath, then {@code lines}. */
	static Path conf(final Path dir, final String... lines) throws IOException
	{
		// main-class and classpath come first, so a test's lines can add classpath entries or
		// repeat keys after them.
		final List<String> all = new ArrayList<>(List.of("main-class=app.App", "classpath=" + TEST_CLASSES));
		all.addAll(List.of(lines));
		return Files.write(dir.resolve("app.conf"), all);
	}

	/** Launches with {@code -Dbootstrap.config=<conf>} and {@code -Dbootstrap.error.dialog=true} on a display. */
	static Result run(final Path conf, final String... args) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final List<String> dialogs = new ArrayList<>();
		final PrintStream stdout = System.out;
		// Only stdout is swapped: the application prints to System.out, while Bootstrap.launch
		// writes errors to the stream passed in.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try
		{
			final int rc = Bootstrap.launch(args, Bootstrap.class.getProtectionDomain(),
				key -> switch (key)
				{
					case "bootstrap.config" -> conf.toString();
					case Bootstrap.ERROR_DIALOG_PROPERTY -> "true";
					// Any other key falls back to the real system properties, so properties set by
					// a test or by the launch itself are seen.
					default -> System.getProperty(key);
				},
				new PrintStream(err, true, StandardCharsets.UTF_8), () -> false, (Consumer<String>) dialogs::add);
			return new Result(rc, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8), dialogs);
		}
		finally
		{
			System.setOut(stdout);
		}
	}

	/** Drops what launches published, so the next launch in this JVM starts clean. */
	static void clearProperties()
	{
		// Covers the bootstrap.* properties published by launches and the app.* keys set by user
		// configs in these tests.
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("bootstrap.") || key.toString().startsWith("app."));
		System.clearProperty(Launcher.ERROR_MODE_PROPERTY);
	}
}
