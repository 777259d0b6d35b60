package net.ralsania.bootstrap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Parses the {@code .conf} file's {@code key=value} lines into a {@link BootstrapConfig}.
 */
final class ConfigParser
{
	private ConfigParser()
	{
	}

	/**
	 * One {@code key=value} line, split at the first {@code '='} and stripped.
	 *
	 * @param number the line's 1-based number in its file
	 */
	record Entry(int number, String key, String value)
	{
	}

	/**
	 * Parse the {@code .conf} file's lines.
	 *
	 * @param lines the file's lines
	 * @param source the file, named in every error and the base of the relative paths in it
	 * @throws BootstrapException for a line without {@code '='}, an unknown key, an invalid {@code classpath.error.mode} or no {@code main-class}
	 */
	static BootstrapConfig parse(final List<String> lines, final Path source)
	{
		String mainClass = null;
		final List<String> classpath = new ArrayList<>();
		final List<String> userConfigCandidates = new ArrayList<>();
		final Set<String> reservedKeys = new LinkedHashSet<>();
		// WARN unless the file sets classpath.error.mode; the system property can still override
		// it at launch.
		ErrorMode errorMode = ErrorMode.WARN;
		String instanceScope = null;
		for (final Entry entry : entries(lines, source))
		{
			switch (entry.key())
			{
				// main-class and instance-scope keep their last value when repeated; classpath and
				// user-config collect every line in order; reserved drops duplicates.
				case "main-class" -> mainClass = entry.value();
				case "classpath" -> classpath.add(entry.value());
				case "classpath.error.mode" -> errorMode = errorMode(entry, source);
				case "user-config" -> userConfigCandidates.add(entry.value());
				case "reserved" -> reservedKeys.add(entry.value());
				case "instance-scope" -> instanceScope = entry.value();
				default -> throw new BootstrapException(at(source, entry.number()) + "unknown key '" + entry.key() + "'");
			}
		}

		if (mainClass == null)
		{
			// Checked only after all lines, so main-class may appear anywhere in the file.
			throw new BootstrapException(source + ": no main-class");
		}

		// The copies make the record immutable; Set.copyOf keeps no iteration order, so the order
		// of reserved lines is not kept.
		return new BootstrapConfig(source, mainClass, List.copyOf(classpath), List.copyOf(userConfigCandidates), Set.copyOf(reservedKeys), errorMode,
			Optional.ofNullable(instanceScope));
	}

	/**
	 * The {@code key=value} lines of a configuration file, in order: a byte-order mark before the first line is dropped, blank lines and lines starting with
	 * {@code '#'} are skipped.
	 *
	 * @throws BootstrapException for a line without {@code '='}, naming the file and the line
	 */
	static List<Entry> entries(final List<String> lines, final Path source)
	{
		final List<Entry> entries = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++)
		{
			// The UTF-8 reader keeps a byte-order mark as U+FEFF, which would otherwise become part
			// of the first key.
			final String raw = i == 0 && lines.get(0).startsWith("\uFEFF") ? lines.get(0).substring(1) : lines.get(i);
			final String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}

			// Split at the first '=' only, so a value may hold '=': classpath=b=c.jar gives key
			// classpath and value b=c.jar.
			final int eq = line.indexOf('=');
			if (eq < 0)
			{
				// Numbers are 1-based and count skipped blank and comment lines, so they match the
				// file in an editor.
				throw new BootstrapException(at(source, i + 1) + "expected key=value: '" + line + "'");
			}

			entries.add(new Entry(i + 1, line.substring(0, eq).strip(), line.substring(eq + 1).strip()));
		}

		return entries;
	}

	/** The {@code <file>:<line>: } prefix of an error about one line. */
	static String at(final Path source, final int number)
	{
		return source + ":" + number + ": ";
	}

	private static ErrorMode errorMode(final Entry entry, final Path source)
	{
		try
		{
			return ErrorMode.fromProperty(entry.value());
		}
		catch (final BootstrapException e)
		{
			// Puts the file and line in front of ErrorMode's own message and keeps that exception
			// as the cause.
			throw new BootstrapException(at(source, entry.number()) + e.getMessage(), e);
		}
	}
}
