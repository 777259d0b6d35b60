package net.ralsania.bootstrap.instance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The discovery record: the socket path and the token a client needs to connect, plus a version, or a record saying there is no listener.
 *
 * Format: line-oriented {@code key=value} in UTF-8; blank lines, lines starting with {@code #} and lines without {@code =} are ignored, as are unknown keys.
 */
public record Endpoint(Optional<Path> socket, Optional<String> token, int version, boolean noListener)
{
	/** The discovery-record file name. */
	public static final String FILE_NAME = "endpoint";

	/** The lock file name. */
	public static final String LOCK_FILE_NAME = "instance.lock";

	/** The directory name for instance files. */
	public static final String DIR_NAME = "instance";

	/** Socket file-name prefix. */
	public static final String SOCKET_PREFIX = "s-";

	/** Key of the socket field. */
	public static final String KEY_SOCKET = "socket";
	/** Key of the token field. */
	public static final String KEY_TOKEN = "token";
	/** Key of the version field. */
	public static final String KEY_VERSION = "version";
	/** Key of the listener field. */
	public static final String KEY_LISTENER = "listener";
	/** Listener value meaning there is no listener. */
	public static final String LISTENER_NONE = "none";

	/**
	 * Read and parse one discovery file; an absent, unreadable or malformed file reads as empty.
	 */
	public static Optional<Endpoint> read(final Path aFile)
	{
		List<String> lines;
		try
		{
			// RuntimeException is also caught, so a bad path or access denied by a security
			// manager reads as empty too.
			lines = Files.readAllLines(aFile, StandardCharsets.UTF_8);
		}
		catch (IOException | RuntimeException e)
		{
			return Optional.empty();
		}

		return parse(lines);
	}

	/**
	 * Parse discovery-record lines. A valid version is required; {@code listener=none} gives a no-listener record, otherwise both socket and token must be present
	 * and the socket a valid path.
	 */
	public static Optional<Endpoint> parse(final List<String> aLines)
	{
		String socket = null;
		String token = null;
		String version = null;
		String listener = null;
		for (final String raw : aLines)
		{
			final String line = raw.strip();
			// Splitting happens at the first '=', so a value may contain '='.
			final int eq = line.indexOf('=');
			if (line.isEmpty() || line.charAt(0) == '#' || eq < 0)
			{
				continue;
			}

			final String key = line.substring(0, eq).strip();
			final String value = line.substring(eq + 1).strip();
			// If a key repeats, the last value wins.
			switch (key)
			{
				case KEY_SOCKET -> socket = value;
				case KEY_TOKEN -> token = value;
				case KEY_VERSION -> version = value;
				case KEY_LISTENER -> listener = value;
				default ->
				{
					// unknown keys are ignored
				}
			}
		}

		// A missing version rejects even a listener=none record.
		final Integer v = parseVersion(version);
		if (v == null)
		{
			return Optional.empty();
		}

		// The comparison is exact and case-sensitive; any other listener value falls through to
		// the socket and token checks.
		if (LISTENER_NONE.equals(listener))
		{
			return Optional.of(new Endpoint(Optional.empty(), Optional.empty(), v, true));
		}

		if (socket == null || socket.isEmpty() || token == null || token.isEmpty())
		{
			return Optional.empty();
		}

		try
		{
			return Optional.of(new Endpoint(Optional.of(Path.of(socket)), Optional.of(token), v, false));
		}
		catch (InvalidPathException e)
		{
			return Optional.empty();
		}
	}

	/** Strict version parse; null for missing or non-numeric. */
	private static @Nullable Integer parseVersion(final @Nullable String aVersion)
	{
		if (aVersion == null)
		{
			return null;
		}

		try
		{
			// Leading '+' or '-' is accepted, so "-1" passes; surrounding whitespace was already
			// stripped by the caller.
			return Integer.valueOf(aVersion);
		}
		catch (final NumberFormatException e)
		{
			return null;
		}
	}
}
