/*
 * Empty marker interface that declares no methods.
 */
package app.auth;

public interface Tagged {
}
