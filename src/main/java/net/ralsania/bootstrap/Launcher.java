package net.ralsania.bootstrap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.bootstrap.instance.InstanceGate;

/**
 * Starts the application that a {@link BootstrapConfig} describes: publishes {@code bootstrap.dir}, applies the user config, builds the classpath, lets the
 * single-instance gate decide whether this launch starts the application, and calls the main class's {@code main(String[])}.
 */
final class Launcher
{
	private static final System.Logger LOGGER = System.getLogger(Launcher.class.getName());

	/** System property publishing the {@code .conf} file's directory. */
	static final String DIR_PROPERTY = "bootstrap.dir";

	/** System property that overrides the {@code .conf} file's {@code classpath.error.mode}. */
	static final String ERROR_MODE_PROPERTY = "classpath.error.mode";

	private Launcher()
	{
	}

	/**
	 * Launch the application.
	 *
	 * @param config the parsed {@code .conf} file
	 * @param args the command-line arguments handed on to the application
	 * @param protectionDomain the launcher's protection domain, whose class loader is the parent of the application's
	 * @throws BootstrapException for a configuration failure: a user config that cannot be applied, a missing classpath entry in {@link ErrorMode#ERROR} mode,
	 *             a main class that is not found or has no {@code public static main(String[])}
	 * @throws Exception whatever the application's {@code main} throws, as itself
	 */
	static void launch(final BootstrapConfig config, final String[] args, final ProtectionDomain protectionDomain) throws Exception
	{
		final Path baseDir = config.source().toAbsolutePath().getParent();
		// Set before the user config, the classpath and the gate, so the application always sees
		// it.
		System.setProperty(DIR_PROPERTY, baseDir.toString());

		UserConfig.locate(config, baseDir, System::getenv, System::getProperty).ifPresent(location -> applyUserConfig(config, location));

		// Built before the gate, so a missing entry in ERROR mode fails even a launch that would
		// hand off.
		final URL[] classpath = classpath(config, baseDir);

		if (!enterInstanceGate(config, baseDir, args))
		{
			// Another instance took the files, so this launch ends here with exit code 0.
			return;
		}

		// The parent is the launcher's loader; the context loader lets code that uses it find the
		// application's classes.
		final URLClassLoader loader = new URLClassLoader(classpath, protectionDomain.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		final Method main = mainMethod(config, loader);
		try
		{
			// The cast passes args as the single String[] argument instead of spreading it as
			// varargs.
			main.invoke(null, (Object) args);
		}
		catch (final InvocationTargetException e)
		{
			// The application's own failure propagates as itself, not as the reflective wrapper.
			if (e.getCause() instanceof final Exception cause)
			{
				throw cause;
			}

			if (e.getCause() instanceof final Error cause)
			{
				throw cause;
			}

			// A cause that is neither an Exception nor an Error leaves the wrapper as it is.
			throw e;
		}
	}

	/**
	 * Publish the user config's candidates and applied file, and set a system property for each line of the applied file.
	 *
	 * @throws BootstrapException for an unreadable file, a line without {@code '='} or a reserved key, naming the file and line
	 */
	private static void applyUserConfig(final BootstrapConfig config, final UserConfig.Location location)
	{
		System.setProperty(UserConfig.CANDIDATES_PROPERTY, location.joinedCandidates());
		// The candidates are published even when none of them exists.
		if (location.applied().isEmpty())
		{
			return;
		}

		final Path file = location.applied().get();
		System.setProperty(UserConfig.APPLIED_PROPERTY, file.toString());
		final List<String> lines = ConfigFiles.read(file, "user config", "override with -D" + UserConfig.OVERRIDE_PROPERTY + "=<path>");
		for (final ConfigParser.Entry entry : ConfigParser.entries(lines, file))
		{
			// Each line is checked before it is set, so lines above a reserved key are already set
			// when the launch fails.
			if (UserConfig.isReserved(config, entry.key()))
			{
				throw new BootstrapException(ConfigParser.at(file, entry.number()) + "the key '" + entry.key() + "' is reserved and cannot be set by a user config");
			}

			System.setProperty(entry.key(), entry.value());
		}
	}

	/**
	 * Run the single-instance gate when the {@code .conf} file names an {@code instance-scope}, and publish its outcome; a gate that throws lets the
	 * application start.
	 *
	 * @return whether the application starts here, {@code false} when an instance already running took the command-line files
	 */
	private static boolean enterInstanceGate(final BootstrapConfig config, final Path baseDir, final String[] args)
	{
		final VariableResolver resolver = new VariableResolver(System::getenv, System::getProperty, Map.of(DIR_PROPERTY, baseDir.toString()));
		// An unset variable, or a scope that expands to blank, turns the gate off just as a
		// missing instance-scope does.
		final Optional<String> scope = config.instanceScope().flatMap(raw -> resolver.resolveCandidate(raw, config.source())).filter(s -> !s.isBlank());
		if (scope.isEmpty())
		{
			InstanceGate.publishOff();
			return true;
		}

		try
		{
			// A relative scope resolves against the .conf file's folder.
			final InstanceGate.Outcome outcome = InstanceGate.enter(baseDir.resolve(scope.get()).normalize(), args, Path.of(System.getProperty("user.dir")));
			if (outcome.kind() == InstanceGate.Kind.HANDED_OFF)
			{
				return false;
			}

			// Published only when this launch starts the application; a handed-off launch returns
			// without publishing.
			outcome.publish();
		}
		catch (final RuntimeException e)
		{
			// A failing gate does not stop the application: the error is published and the launch
			// goes on.
			InstanceGate.publishError(e);
		}

		return true;
	}

	/** The classpath entries resolved against {@code baseDir}; a missing one is left out with a warning, or fails the launch in {@link ErrorMode#ERROR} mode. */
	private static URL[] classpath(final BootstrapConfig config, final Path baseDir) throws MalformedURLException
	{
		final String override = System.getProperty(ERROR_MODE_PROPERTY);
		// A non-blank system property wins over the .conf value; an invalid one fails the launch.
		final ErrorMode mode = override == null || override.isBlank() ? config.errorMode() : ErrorMode.fromProperty(override);
		final List<URL> urls = new ArrayList<>();
		for (final String entry : config.classpath())
		{
			final Path path = baseDir.resolve(entry).normalize();
			// Files.exists accepts a folder as well as a jar, such as a classes folder.
			if (Files.exists(path))
			{
				urls.add(path.toUri().toURL());
			}
			else if (mode == ErrorMode.ERROR)
			{
				throw new BootstrapException("classpath entry not found: " + path + " (in " + config.source() + ")");
			}
			else
			{
				LOGGER.log(System.Logger.Level.WARNING, "classpath entry not found, left out: " + path + " (in " + config.source() + ")");
			}
		}

		return urls.toArray(URL[]::new);
	}

	/** The main class's {@code public static main(String[])}. */
	private static Method mainMethod(final BootstrapConfig config, final ClassLoader loader)
	{
		final Class<?> mainClass;
		try
		{
			// Passing false skips initialization here, so the static initializer first runs when
			// main is invoked.
			mainClass = Class.forName(config.mainClass(), false, loader);
		}
		catch (final ClassNotFoundException e)
		{
			throw new BootstrapException("main class not found: " + config.mainClass() + " (main-class in " + config.source() + ")", e);
		}

		try
		{
			final Method main = mainClass.getMethod("main", String[].class);
			// getMethod finds only public methods, so this check completes the public static rule.
			if (Modifier.isStatic(main.getModifiers()))
			{
				return main;
			}
		}
		catch (final NoSuchMethodException e)
		{
			// Reported below, as for an instance main.
		}

		throw new BootstrapException("main class " + config.mainClass() + " has no public static main(String[]) (main-class in " + config.source() + ")");
	}
}
