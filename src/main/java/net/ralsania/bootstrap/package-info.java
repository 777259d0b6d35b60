/**
 * Makes unannotated type usages in this package non-null by default under JSpecify.
 */
@NullMarked
package net.ralsania.bootstrap;

import org.jspecify.annotations.NullMarked;
