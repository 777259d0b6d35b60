package net.ralsania.bootstrap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The user-config locator: resolves the candidate user configuration files named by the bootstrap config, and the one that is applied.
 *
 * Only active when the bootstrap config lists user-config candidates; otherwise {@link #locate} returns empty.
 */
final class UserConfig
{
	/**
	 * System property naming the one file to apply, replacing the candidate list.
	 */
	static final String OVERRIDE_PROPERTY = "bootstrap.user.config";
	/**
	 * Property name under which the applied user config path is published.
	 */
	static final String APPLIED_PROPERTY = "bootstrap.user.config.applied";
	/**
	 * Property name under which the full candidate list, {@link File#pathSeparator}-joined, is published.
	 */
	static final String CANDIDATES_PROPERTY = "bootstrap.user.config.candidates";
	/** Keys that are always reserved, regardless of the keys the bootstrap config reserves. */
	static final Set<String> BUILT_IN_RESERVED_KEYS = Set.of(
		"bootstrap.dir",
		"bootstrap.config",
		UserConfig.OVERRIDE_PROPERTY,
		UserConfig.APPLIED_PROPERTY,
		UserConfig.CANDIDATES_PROPERTY,
		"bootstrap.error.dialog",
		"classpath.error.mode",
		"bootstrap.instance.dir",
		"bootstrap.instance.locked",
		"bootstrap.instance.outcome");

	private UserConfig()
	{
	}

	/**
	 * The resolved candidate paths and the applied file.
	 *
	 * @param applied empty when no candidate is a regular file; otherwise the first candidate that is.
	 */
	record Location(List<Path> candidates, Optional<Path> applied)
	{
		Location
		{
			// Takes a defensive copy, so later changes to the caller's list do not affect the
			// record; a null element would throw here.
			candidates = List.copyOf(candidates);
		}

		/** The full candidate list, {@link File#pathSeparator}-joined. */
		String joinedCandidates()
		{
			final List<String> paths = new ArrayList<>(candidates.size());
			for (final Path candidate : candidates)
			{
				paths.add(candidate.toString());
			}

			return String.join(File.pathSeparator, paths);
		}
	}

	/**
	 * Resolve the candidate paths and the applied file; nothing is read beyond checking candidate existence.
	 *
	 * The {@link #OVERRIDE_PROPERTY} replaces the candidate list: it is resolved to one absolute path and must be an existing regular file, else a {@link BootstrapException};
	 * the applied file is that file. Without it, each candidate is resolved with {@code bootstrap.dir} (the {@code .conf} file's directory), the property snapshot and the
	 * environment, then resolved against {@code baseDir}. A candidate resolving to nothing or blank is skipped; the first that is a regular file is the applied one.
	 *
	 * @param config the parsed bootstrap config; without user-config candidates the result is empty.
	 * @param baseDir the {@code .conf} file's directory: the base for relative candidates and the value of {@code bootstrap.dir}.
	 * @param envLookup environment lookup by variable name.
	 * @param sysProps the system-property snapshot, also consulted for {@link #OVERRIDE_PROPERTY}.
	 */
	static Optional<Location> locate(final BootstrapConfig config, final Path baseDir, final UnaryOperator<String> envLookup, final UnaryOperator<String> sysProps)
	{
		if (config.userConfigCandidates().isEmpty())
		{
			return Optional.empty();
		}

		final String override = sysProps.apply(OVERRIDE_PROPERTY);
		if (override != null && !override.isBlank())
		{
			// The override path is resolved against the working directory, not baseDir, unlike the
			// candidates below.
			final Path path = toPath(override.strip(), "-D" + OVERRIDE_PROPERTY).toAbsolutePath().normalize();
			if (!Files.exists(path))
			{
				throw new BootstrapException("user config not found: " + path + " (set by -D" + OVERRIDE_PROPERTY + ")");
			}

			// Checked after existence, so a missing file and a directory give distinct messages.
			if (!Files.isRegularFile(path))
			{
				throw new BootstrapException("user config is not a regular file: " + path + " (set by -D" + OVERRIDE_PROPERTY + ")");
			}

			// The candidate list is just the override, so the published candidates name only that
			// one file.
			return Optional.of(new Location(List.of(path), Optional.of(path)));
		}

		// bootstrap.dir is the .conf file's directory
		final VariableResolver resolver = new VariableResolver(envLookup, sysProps, Map.of("bootstrap.dir", baseDir.toString()));

		final List<Path> candidates = new ArrayList<>();
		Path applied = null;
		for (final String raw : config.userConfigCandidates())
		{
			// A candidate may resolve to empty, for example through an unset variable; such a
			// candidate is dropped from the published list.
			final Optional<String> resolved = resolver.resolveCandidate(raw, config.source());
			if (resolved.isEmpty() || resolved.get().isBlank())
			{
				continue;
			}

			// Resolving an absolute path against baseDir returns that path unchanged, so only
			// relative candidates become relative to the .conf file.
			final Path candidate = baseDir.resolve(toPath(resolved.get(), config.source() + ": user-config")).normalize();
			candidates.add(candidate);
			// The first existing file wins, but later candidates are still collected so the full
			// list can be published.
			if (applied == null && Files.isRegularFile(candidate))
			{
				applied = candidate;
			}
		}

		return Optional.of(new Location(candidates, Optional.ofNullable(applied)));
	}

	/** Whether the key is reserved: a built-in key, or one the bootstrap config reserves. */
	static boolean isReserved(final BootstrapConfig config, final String key)
	{
		// Built-in keys are checked first and cannot be released by the bootstrap config.
		return BUILT_IN_RESERVED_KEYS.contains(key) || config.reservedKeys().contains(key);
	}

	/** Parse a path string, turning an invalid path into a {@link BootstrapException} with the given origin. */
	private static Path toPath(final String value, final String origin)
	{
		try
		{
			return Path.of(value);
		}
		catch (final InvalidPathException e)
		{
			throw new BootstrapException(origin + " is not a valid path: '" + value + "' (" + e.getMessage() + ")", e);
		}
	}

}
