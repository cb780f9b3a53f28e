/*
 * Declares a final class with no fields, constructors or methods of its own.
 */
package net.zalvelix.plus;

public final class UnusedStub {

}
