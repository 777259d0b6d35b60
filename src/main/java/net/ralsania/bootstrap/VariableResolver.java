package net.ralsania.bootstrap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Expands the variables in a configuration value: {@code ${name}} takes the built-in of that name, else the system property; {@code ${env:NAME}} takes the
 * environment variable.
 */
final class VariableResolver
{
	private static final String ENV_PREFIX = "env:";

	private final UnaryOperator<String> env;

	private final UnaryOperator<String> sysProps;

	private final Map<String, String> builtIns;

	/**
	 * @param env the environment lookup by variable name
	 * @param sysProps the system property lookup
	 * @param builtIns the launcher's own variables, such as {@code bootstrap.dir}, which win over system properties of the same name
	 */
	VariableResolver(final UnaryOperator<String> env, final UnaryOperator<String> sysProps, final Map<String, String> builtIns)
	{
		this.env = env;
		this.sysProps = sysProps;
		this.builtIns = builtIns;
	}

	/**
	 * Expand every variable in {@code raw}.
	 *
	 * @param source the file the value comes from, named in an error
	 * @return the expanded text, or empty when any variable in it is unset, so the value is dropped rather than used half-expanded
	 * @throws BootstrapException for an unclosed {@code ${} or an empty variable name
	 */
	Optional<String> resolveCandidate(final String raw, final Path source)
	{
		final StringBuilder out = new StringBuilder();
		int from = 0;
		int open;
		while ((open = raw.indexOf("${", from)) >= 0)
		{
			// The first '}' after '${' closes it, so a name cannot hold '}', and a stray '}' later
			// in the text is kept.
			final int close = raw.indexOf('}', open + 2);
			if (close < 0)
			{
				throw new BootstrapException(source + ": unclosed '${' in '" + raw + "'");
			}

			final String name = raw.substring(open + 2, close);
			final boolean fromEnv = name.startsWith(ENV_PREFIX);
			final String key = fromEnv ? name.substring(ENV_PREFIX.length()) : name;
			if (key.isEmpty())
			{
				throw new BootstrapException(source + ": empty variable name in '" + raw + "'");
			}

			// Built-ins apply only to ${name}, never to ${env:NAME}, and one wins even over a set
			// property of the same name.
			final String value = fromEnv ? env.apply(key) : builtIns.containsKey(key) ? builtIns.get(key) : sysProps.apply(key);
			if (value == null)
			{
				// One unset variable drops the whole value: "${p.dir}/${env:p.dir}" gives empty,
				// not "/opt/app/".
				return Optional.empty();
			}

			// Text between variables is copied as it is, so "$HOME" without braces stays literal.
			out.append(raw, from, open).append(value);
			from = close + 1;
		}

		// Expanded values are never rescanned, so a value that contains "${" stays literal.
		return Optional.of(out.append(raw.substring(from)).toString());
	}
}
