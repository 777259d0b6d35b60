package net.ralsania.bootstrap;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.function.UnaryOperator;

/**
 * Finds the {@code .conf} file: the one that {@value #CONFIG_PROPERTY} names, else {@code NAME.conf} beside the launcher's {@code NAME.jar}.
 */
final class ConfigLocator
{
	/** System property naming the {@code .conf} file, replacing the one beside the jar. */
	static final String CONFIG_PROPERTY = "bootstrap.config";

	/**
	 * Added to every failure here, so a layout that defeats the lookup still shows the way around
	 * it.
	 */
	private static final String HINT = "(override with -D" + CONFIG_PROPERTY + "=<path>)";

	private ConfigLocator()
	{
	}

	/**
	 * The {@code .conf} file's path; whether it exists is left to {@link ConfigFiles#read}, which reports a missing one.
	 *
	 * @param protectionDomain the launcher's protection domain, whose code source is the jar the {@code .conf} lies beside
	 * @param sysLookup the system property lookup, consulted for {@value #CONFIG_PROPERTY}
	 */
	static Path locate(final ProtectionDomain protectionDomain, final UnaryOperator<String> sysLookup)
	{
		final String override = sysLookup.apply(CONFIG_PROPERTY);
		// A blank property counts as unset and falls through to the jar; the value is stripped, so
		// " a/../x.conf " gives <cwd>/x.conf.
		if (override != null && !override.isBlank())
		{
			try
			{
				return Path.of(override.strip()).toAbsolutePath().normalize();
			}
			catch (final InvalidPathException e)
			{
				throw new BootstrapException("-D" + CONFIG_PROPERTY + " is not a valid path: '" + override + "' (" + e.getMessage() + ")", e);
			}
		}

		final CodeSource codeSource = protectionDomain.getCodeSource();
		final Path jar;
		try
		{
			// A null code source or location leaves jar null, which the check below reports as not
			// run from a .jar.
			jar = codeSource == null || codeSource.getLocation() == null ? null : Path.of(codeSource.getLocation().toURI());
		}
		catch (final URISyntaxException | IllegalArgumentException e)
		{
			throw new BootstrapException("cannot locate the launcher's code source " + codeSource.getLocation() + " " + HINT, e);
		}

		final Path fileName = jar == null ? null : jar.getFileName();
		// A classes folder, or a folder named x.jar, is refused here.
		if (fileName == null || !fileName.toString().endsWith(".jar") || !Files.isRegularFile(jar))
		{
			throw new BootstrapException("the launcher is not run from a .jar file (" + jar + "), so no .conf beside it can be found " + HINT);
		}

		final String name = fileName.toString();
		// tool.jar gives tool.conf in the same folder; only the final ".jar" is replaced.
		return jar.resolveSibling(name.substring(0, name.length() - ".jar".length()) + ".conf").toAbsolutePath().normalize();
	}
}
