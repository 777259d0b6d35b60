package net.ralsania.bootstrap.instance;

/** Grants another process the right to bring its windows to the foreground. */
@FunctionalInterface
public interface ForegroundGrant
{
	/** A grant-call result: success flag and last-error code. */
	record Result(int bool, int lastError)
	{
	}

	/** The no-op grant for platforms other than Windows; always reports success. */
	ForegroundGrant NONE = aPid -> new Result(1, 0);

	/** Checked wrapper for a failure of the native call. */
	final class NativeCallException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public NativeCallException(final Throwable aCause)
		{
			// The message is the cause's toString, so the class name and any native message appear
			// in logs.
			super(String.valueOf(aCause), aCause);
		}
	}

	/**
	 * Grant the given pid the right to bring its windows to the foreground.
	 *
	 * @throws NativeCallException if the native call itself fails
	 */
	Result allow(long aPid) throws NativeCallException;

	/** The platform's implementation: the Windows grant, or NONE. */
	static ForegroundGrant forPlatform(final Platform aPlatform)
	{
		if (aPlatform == Platform.WINDOWS)
		{
			// The Windows grant is created afresh on every call, so a setup failure is reported
			// per call rather than when the platform is chosen.
			return aPid ->
			{
				final WindowsForegroundGrant grant;
				try
				{
					grant = new WindowsForegroundGrant();
				}
				catch (RuntimeException | Error e)
				{
					// A load failure, including an Error such as a missing native library, becomes
					// a checked exception the caller must handle.
					throw new NativeCallException(e);
				}

				return grant.allow(aPid);
			};
		}

		return NONE;
	}
}
