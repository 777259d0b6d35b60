/*
 * The user config is checked two ways. It runs end to end through Launches.run, where the launched
 * app prints the properties it sees, and directly through UserConfig.locate with lambdas standing
 * in for the environment and system property lookups. Properties published by a launch are cleared
 * after each test.
 */
package net.ralsania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The user config: applied through {@link Bootstrap#launch}, the choice of the file, and the refusal of reserved keys. */
class UserConfigTest
{
	@TempDir
	Path dir;

	@AfterEach
	void clear()
	{
		Launches.clearProperties();
	}

	@Test
	void launchAppliesTheFirstExistingCandidateAndPublishesTheCandidates() throws Exception
	{
		// The value hello=you keeps its second = because only the first one splits the line.
		Files.write(dir.resolve("u.conf"), List.of("# mine", "app.greeting = hello=you"));

		// The first candidate resolves but does not exist, the second names an unset property and
		// is dropped entirely, and the third is relative and resolves against the conf's folder.
		final Launches.Result result = Launches.run(Launches.conf(dir, "user-config=${bootstrap.dir}/none.conf", "user-config=${no.such.property}",
			"user-config=u.conf"));

		assertEquals(0, result.rc(), result.err());
		assertTrue(result.out().contains("app.greeting=hello=you\n"), result.out());
		assertTrue(result.out().contains("bootstrap.user.config.applied=" + dir.resolve("u.conf") + "\n"), result.out());
		// Candidates are joined with the platform path separator; the nonexistent none.conf stays
		// listed, while the unresolvable one does not appear.
		assertTrue(result.out().contains("bootstrap.user.config.candidates=" + dir.resolve("none.conf") + File.pathSeparator + dir.resolve("u.conf") + "\n"),
			result.out());
	}

	@Test
	void reservedKeysAreRefusedWithTheFileAndLine() throws Exception
	{
		final Path user = Files.write(dir.resolve("u.conf"), List.of("app.greeting=hi", "app.id=other"));
		final Path conf = Launches.conf(dir, "user-config=u.conf", "reserved=app.id");
		assertEquals("bootstrap: " + user + ":2: the key 'app.id' is reserved and cannot be set by a user config" + System.lineSeparator(),
			Launches.run(conf).err());

		// A user config setting classpath.error.mode is also expected to end with exit code 2,
		// though the conf reserves only app.id.
		Files.write(user, List.of("classpath.error.mode=ERROR"));
		assertEquals(2, Launches.run(conf).rc());
	}

	@Test
	void overrideMustBeAnExistingRegularFile()
	{
		final BootstrapConfig config = config("u.conf");
		// An override to a nonexistent path fails instead of falling back to the candidates.
		assertEquals("user config not found: " + dir.resolve("x") + " (set by -Dbootstrap.user.config)",
			assertThrows(BootstrapException.class, () -> UserConfig.locate(config, dir, name -> null, override(dir.resolve("x")))).getMessage());
		// A folder given as the override is refused as not a regular file.
		assertEquals("user config is not a regular file: " + dir + " (set by -Dbootstrap.user.config)",
			assertThrows(BootstrapException.class, () -> UserConfig.locate(config, dir, name -> null, override(dir))).getMessage());
	}

	@Test
	void firstExistingCandidateWinsAndAnEmptyOneIsDropped() throws Exception
	{
		Files.createDirectory(dir.resolve("folder"));
		Files.createFile(dir.resolve("b.conf"));
		Files.createFile(dir.resolve("c.conf"));

		// ${env:UNSET} is dropped, and ${env:EMPTY} resolves to a blank and is dropped too. The
		// folder stays listed but cannot be applied, so b.conf, the first regular file, wins over
		// c.conf.
		assertEquals(Optional.of(new UserConfig.Location(List.of(dir.resolve("folder"), dir.resolve("b.conf"), dir.resolve("c.conf")), Optional.of(dir.resolve("b.conf")))),
			UserConfig.locate(config("${env:UNSET}", "folder", "${env:EMPTY}", "b.conf", "c.conf"), dir, name -> "EMPTY".equals(name) ? " " : null, name -> null));
		// With no candidates and no override the result is empty, so a launch publishes no user
		// config properties.
		assertEquals(Optional.empty(), UserConfig.locate(config(), dir, name -> null, name -> null));
	}

	private BootstrapConfig config(final String... candidates)
	{
		// Only the conf's folder and the candidates matter to locate here; the other components
		// are fixed.
		return new BootstrapConfig(dir.resolve("app.conf"), "app.App", List.of(), List.of(candidates), Set.of(), ErrorMode.WARN, Optional.empty());
	}

	private static UnaryOperator<String> override(final Path path)
	{
		// Answers only the override property, and null for every other name.
		return name -> UserConfig.OVERRIDE_PROPERTY.equals(name) ? path.toString() : null;
	}
}
