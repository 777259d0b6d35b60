/*
 * Stand-in for the application that the launcher starts, which is outside code. It prints what the
 * launcher handed it, so a launch can be seen and tested; it is no part of the launcher.
 */
package app;

import java.util.Map;
import java.util.TreeMap;

/** The stand-in application: prints its arguments, the launcher's published properties and those that a user config sets for it. */
public final class App
{
	private App()
	{
	}

	/** Prints each argument, then each {@code bootstrap.*} and {@code app.*} system property, one a line. */
	public static void main(final String[] args)
	{
		for (final String arg : args)
		{
			System.out.println("arg: " + arg);
		}

		for (final Map.Entry<Object, Object> property : new TreeMap<>(System.getProperties()).entrySet())
		{
			if (property.getKey().toString().startsWith("bootstrap.") || property.getKey().toString().startsWith("app."))
			{
				System.out.println(property.getKey() + "=" + property.getValue());
			}
		}
	}
}
