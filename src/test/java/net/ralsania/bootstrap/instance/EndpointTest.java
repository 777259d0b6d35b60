/*
 * Checks how endpoint lines parse into an Endpoint: a complete set yields one, while a missing or
 * non-numeric version, or a listener without both socket and token, yields empty.
 */
package net.ralsania.bootstrap.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The endpoint file's rules. */
class EndpointTest
{
	@Test
	void parsesAListenerAndIgnoresCommentsUnknownKeysAndLinesWithoutEquals()
	{
		// Keys and values are trimmed and only the first '=' splits a line, so the token keeps
		// "a=b"; the comment, the unknown key and the line without '=' are skipped.
		assertEquals(Optional.of(new Endpoint(Optional.of(Path.of("/i/s-1")), Optional.of("a=b"), 1, false)),
			Endpoint.parse(List.of("# x", "junk", "future=1", " version = 1 ", "socket=/i/s-1", "token=a=b")));
		assertEquals(Optional.of(new Endpoint(Optional.empty(), Optional.empty(), 2, true)), Endpoint.parse(List.of("version=2", "listener=none")));
	}

	@Test
	void refusesNoVersionAndAListenerWithoutSocketOrToken()
	{
		assertEquals(Optional.empty(), Endpoint.parse(List.of("listener=none", "socket=/i/s-1", "token=t")));
		assertEquals(Optional.empty(), Endpoint.parse(List.of("version=x", "socket=/i/s-1", "token=t")));
		// An empty token counts as missing.
		assertEquals(Optional.empty(), Endpoint.parse(List.of("version=1", "socket=/i/s-1", "token=")));
		assertEquals(Optional.empty(), Endpoint.parse(List.of("version=1", "token=t")));
	}
}
