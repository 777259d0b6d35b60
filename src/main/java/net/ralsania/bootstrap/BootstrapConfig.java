package net.ralsania.bootstrap;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The parsed {@code .conf} file.
 *
 * @param source the {@code .conf} file it was read from
 * @param mainClass the application's main class ({@code main-class})
 * @param classpath the {@code classpath} entries as written, relative to the {@code .conf} file's directory
 * @param userConfigCandidates the {@code user-config} candidates as written, in order
 * @param reservedKeys the {@code reserved} keys, which a user config may not set
 * @param errorMode how a missing classpath entry is handled ({@code classpath.error.mode})
 * @param instanceScope the {@code instance-scope} folder as written; empty turns the single-instance gate off
 */
public record BootstrapConfig(Path source, String mainClass, List<String> classpath, List<String> userConfigCandidates,
	Set<String> reservedKeys, ErrorMode errorMode, Optional<String> instanceScope)
{
}
