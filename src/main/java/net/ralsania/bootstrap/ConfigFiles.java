package net.ralsania.bootstrap;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

/**
 * Bootstrap-config file reading, with read failures turned into {@link BootstrapException}s.
 */
final class ConfigFiles
{
	private ConfigFiles()
	{
	}

	/** Read {@code path} as UTF-8, naming {@code what} (the role, e.g. {@code "bootstrap config"}) and {@code hint} in any {@link BootstrapException}. */
	static List<String> read(final Path path, final String what, final String hint)
	{
		try
		{
			// NoSuchFileException and MalformedInputException are subclasses of IOException, so
			// they must be caught before the general case.
			return Files.readAllLines(path, StandardCharsets.UTF_8);
		}
		catch (final NoSuchFileException e)
		{
			throw new BootstrapException(what + " not found: " + path + " (" + hint + ")", e);
		}
		catch (final MalformedInputException e)
		{
			// With a strict UTF-8 decoder, an undecodable byte sequence anywhere in the file fails
			// the whole read.
			throw new BootstrapException(what + " " + path + " is not UTF-8 text (save it as UTF-8; a byte-order mark is fine)", e);
		}
		catch (final IOException e)
		{
			throw new BootstrapException("cannot read " + what + " " + path + ": " + e.getMessage(), e);
		}
	}
}
