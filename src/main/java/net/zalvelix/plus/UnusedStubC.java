/*
 * Declares an empty final class with no fields or methods.
 */
package net.zalvelix.plus;

public final class UnusedStubC {
}
