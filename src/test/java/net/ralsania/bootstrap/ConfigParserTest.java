/*
 * Each test feeds a list of lines straight to ConfigParser.parse. SOURCE is never read; it only
 * appears in messages.
 */
package net.ralsania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The {@code .conf} rules: the keys, the byte-order mark, and the errors that name the file and line. */
class ConfigParserTest
{
	private static final Path SOURCE = Path.of("/opt/app/app.conf");

	@Test
	void parsesEveryKeyAfterAByteOrderMark()
	{
		// The byte-order mark sits on a comment line and must go before the # check. Spaces around
		// keys and values are stripped. The split is at the first =, so b=c.jar stays whole;
		// lower-case error maps to ERROR, and ${…} is kept unexpanded.
		final BootstrapConfig config = ConfigParser.parse(List.of("\uFEFF# comment", "", " main-class = a.Main ", "classpath=lib/a.jar", "classpath=b=c.jar",
			"classpath.error.mode=error", "user-config=${user.home}/u.conf", "user-config=v.conf", "reserved=app.id", "instance-scope=s"), SOURCE);

		assertEquals(new BootstrapConfig(SOURCE, "a.Main", List.of("lib/a.jar", "b=c.jar"), List.of("${user.home}/u.conf", "v.conf"), Set.of("app.id"),
			ErrorMode.ERROR, Optional.of("s")), config);
		// A byte-order mark before a real key must not become part of main-class.
		assertEquals("a.Main", ConfigParser.parse(List.of("\uFEFFmain-class=a.Main"), SOURCE).mainClass());
	}

	@Test
	void errorsNameTheFileAndLine()
	{
		assertEquals(SOURCE + ":2: expected key=value: 'classpath'",
			assertThrows(BootstrapException.class, () -> ConfigParser.parse(List.of("main-class=a.Main", "classpath"), SOURCE)).getMessage());
		assertEquals(SOURCE + ":3: unknown key 'mainclass'",
			assertThrows(BootstrapException.class, () -> ConfigParser.parse(List.of("main-class=a.Main", "#", "mainclass=b"), SOURCE)).getMessage());
		// ErrorMode's own message gets the file:line prefix, and the parse stops here before
		// main-class is seen.
		assertEquals(SOURCE + ":1: invalid classpath.error.mode 'FAIL' (expected WARN or ERROR)",
			assertThrows(BootstrapException.class, () -> ConfigParser.parse(List.of("classpath.error.mode=FAIL", "main-class=a.Main"), SOURCE)).getMessage());
		// A missing main-class belongs to no single line, so only the file is named.
		assertEquals(SOURCE + ": no main-class",
			assertThrows(BootstrapException.class, () -> ConfigParser.parse(List.of("classpath=a.jar"), SOURCE)).getMessage());
	}
}
