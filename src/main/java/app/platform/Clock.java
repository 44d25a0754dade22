/*
 * A marker interface in the platform package, declaring no methods.
 */
package app.platform;

public interface Clock {
}
