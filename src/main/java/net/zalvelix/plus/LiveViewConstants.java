/*
 * Declares an empty final class; it has no declared members.
 */
package net.zalvelix.plus;

public final class LiveViewConstants {
}
