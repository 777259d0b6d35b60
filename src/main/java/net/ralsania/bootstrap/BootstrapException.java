package net.ralsania.bootstrap;

/**
 * A configuration failure that stops the launch: {@link Bootstrap#launch} reports its message as one {@code bootstrap: …} line on stderr and exits with code 2.
 */
public class BootstrapException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** A failure described by {@code message} alone. */
	public BootstrapException(final String message)
	{
		// Only the message reaches stderr and the dialog, so it should name the file and, where
		// known, the line.
		super(message);
	}

	/** A failure described by {@code message}, caused by {@code cause}. */
	public BootstrapException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
