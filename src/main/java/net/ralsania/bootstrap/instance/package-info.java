/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package net.ralsania.bootstrap.instance;

import org.jspecify.annotations.NullMarked;
