package net.ralsania.bootstrap;

import java.util.Locale;

/** How classpath errors are handled, as selected by {@code classpath.error.mode}. */
public enum ErrorMode
{
	/** Log a warning and keep going. */
	WARN,
	/** Treat it as fatal. */
	ERROR;

	/**
	 * Parse a {@code classpath.error.mode} override value, case-insensitively. {@code null}
	 * or blank defaults to {@link #WARN}; any other unknown value is a configuration error.
	 */
	public static ErrorMode fromProperty(final String value)
	{
		if (value == null || value.isBlank())
		{
			return WARN;
		}

		// Surrounding whitespace and case are ignored, so " Error " selects ERROR; the message
		// quotes the raw value unchanged.
		return switch (value.strip().toLowerCase(Locale.ROOT))
		{
			case "warn" -> WARN;
			case "error" -> ERROR;
			default -> throw new BootstrapException(
				"invalid classpath.error.mode '" + value + "' (expected WARN or ERROR)");
		};
	}
}
