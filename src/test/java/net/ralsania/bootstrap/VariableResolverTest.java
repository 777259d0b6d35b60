/*
 * One fixed resolver serves every test. Its environment knows only HOME, its property lookup
 * answers any p.* name with prop- plus the name, and its one built-in is p.dir.
 */
package net.ralsania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** {@code ${name}} and {@code ${env:NAME}} expansion. */
class VariableResolverTest
{
	private static final Path SOURCE = Path.of("app.conf");

	private final VariableResolver resolver = new VariableResolver(name -> "HOME".equals(name) ? "/home/u" : null,
		name -> name.startsWith("p.") ? "prop-" + name : null, Map.of("p.dir", "/opt/app"));

	@Test
	void builtInWinsOverPropertyAndEnvIsSeparate()
	{
		// p.dir comes from the built-in, not from the property lookup. p.x comes from the property
		// lookup, the bare $HOME and the trailing } are copied literally, and ${env:HOME} reads
		// the environment.
		assertEquals(Optional.of("/opt/app/prop-p.x/$HOME/home/u}"), resolver.resolveCandidate("${p.dir}/${p.x}/$HOME${env:HOME}}", SOURCE));
	}

	@Test
	void anyUnsetVariableEmptiesTheResult()
	{
		// env:p.dir consults only the environment, which lacks it, so the whole result is empty
		// although ${p.dir} resolved.
		assertEquals(Optional.empty(), resolver.resolveCandidate("${p.dir}/${env:p.dir}", SOURCE));
		// Without env: the name goes to built-ins and properties, which lack HOME.
		assertEquals(Optional.empty(), resolver.resolveCandidate("${HOME}", SOURCE));
	}

	@Test
	void unclosedOrEmptyNameIsRefused()
	{
		assertEquals("app.conf: unclosed '${' in 'a${p.dir'", assertThrows(BootstrapException.class, () -> resolver.resolveCandidate("a${p.dir", SOURCE)).getMessage());
		assertEquals("app.conf: empty variable name in '${}'", assertThrows(BootstrapException.class, () -> resolver.resolveCandidate("${}", SOURCE)).getMessage());
		// Nothing after the env: prefix also counts as an empty name.
		assertThrows(BootstrapException.class, () -> resolver.resolveCandidate("${env:}", SOURCE));
	}
}
