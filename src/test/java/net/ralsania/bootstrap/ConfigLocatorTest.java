/*
 * The tests call ConfigLocator.locate with a ProtectionDomain built around a chosen code-source
 * path, and with a lambda in place of the system property lookup.
 */
package net.ralsania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where the {@code .conf} is found: the override, beside the jar, and no jar. */
class ConfigLocatorTest
{
	@TempDir
	Path dir;

	private static ProtectionDomain from(final Path codeSource) throws Exception
	{
		// Only the location is read by locate, so the certificates and permissions are left null.
		return new ProtectionDomain(new CodeSource(codeSource.toUri().toURL(), (Certificate[]) null), null);
	}

	@Test
	void overrideIsAbsoluteAndNormalized() throws Exception
	{
		// The override is stripped, made absolute against the working directory and normalized, so
		// " a/../x.conf " becomes <cwd>/x.conf and the folder code source is never looked at.
		assertEquals(Path.of("x.conf").toAbsolutePath(), ConfigLocator.locate(from(dir), key -> "bootstrap.config".equals(key) ? " a/../x.conf " : null));
	}

	@Test
	void confLiesBesideTheJar() throws Exception
	{
		final Path jar = Files.createFile(dir.resolve("tool.jar"));

		// A blank override is ignored; tool.jar must exist as a regular file, and its .jar suffix
		// is swapped for .conf.
		assertEquals(dir.resolve("tool.conf"), ConfigLocator.locate(from(jar), key -> " "));
	}

	@Test
	void classesFolderIsRefusedWithTheOverrideHint()
	{
		// A folder code source fails the .jar check and gets the override hint.
		final BootstrapException e = assertThrows(BootstrapException.class, () -> ConfigLocator.locate(from(dir), key -> null));

		assertTrue(e.getMessage().endsWith("(override with -Dbootstrap.config=<path>)"), e.getMessage());
	}
}
