/*
 * Stand-in for the application that the launcher starts, which is outside code. It prints what the
 * launcher handed it, so a launch can be seen and tested, and serves the primary's side of the
 * single-instance hand-off, which is the application's part; it is no part of the launcher.
 */
package app;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.ralsania.bootstrap.instance.Endpoint;
import net.ralsania.bootstrap.instance.WireCodec;

/**
 * The stand-in application: prints its arguments, the launcher's published properties and those that a user config sets for it; as the primary instance, it
 * prints the paths that later launches hand to it.
 */
public final class App
{
	private App()
	{
	}

	/**
	 * Prints each argument, then each {@code bootstrap.*} and {@code app.*} system property, one a line; when it owns the instance lock, it goes on serving
	 * hand-offs on a thread of its own until the process is ended.
	 */
	public static void main(final String[] args) throws IOException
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

		if (Boolean.getBoolean("bootstrap.instance.locked"))
		{
			servePrimary(Path.of(System.getProperty("bootstrap.instance.dir")));
		}
	}

	/** Binds the socket and writes the endpoint in the instance folder before returning, so a later launch finds them; then serves on a non-daemon thread. */
	private static void servePrimary(final Path instanceDir) throws IOException
	{
		final long pid = ProcessHandle.current().pid();
		final Path socket = instanceDir.resolve(Endpoint.SOCKET_PREFIX + pid);
		Files.deleteIfExists(socket);
		final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socket));
		final String token = UUID.randomUUID().toString();
		Files.write(instanceDir.resolve(Endpoint.FILE_NAME), List.of(Endpoint.KEY_VERSION + "=" + WireCodec.VERSION, Endpoint.KEY_SOCKET + "=" + socket,
			Endpoint.KEY_TOKEN + "=" + token));

		new Thread(() ->
		{
			while (server.isOpen())
			{
				try (SocketChannel client = server.accept())
				{
					answer(client, token, pid);
				}
				catch (final IOException e)
				{
					System.err.println("app: hand-off failed: " + e);
				}
			}
		}, "primary").start();
	}

	/** One hand-off: the hello with the token, the hello back with this pid, then the OPEN frame, whose paths are printed and accepted. */
	private static void answer(final SocketChannel client, final String token, final long pid) throws IOException
	{
		final List<String> hello = WireCodec.lines(WireCodec.read(client));
		if (hello.size() < 2 || !token.equals(hello.get(1)))
		{
			WireCodec.write(client, WireCodec.DENIED + "\n" + WireCodec.DENIED_TOKEN);
			return;
		}

		// The hello back has the client's hello's form, with this pid where the client put the token.
		WireCodec.write(client, WireCodec.hello(Long.toString(pid)));
		// OPEN, the number of paths, then one path a line.
		final List<String> open = WireCodec.lines(WireCodec.read(client));
		for (final String path : open.subList(2, open.size()))
		{
			System.out.println("open: " + path);
		}

		WireCodec.write(client, WireCodec.ACCEPTED);
	}
}
