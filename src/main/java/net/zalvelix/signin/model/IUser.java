/*
 * Empty interface with no members; User implements it.
 */
package net.zalvelix.signin.model;

public interface IUser {

}
