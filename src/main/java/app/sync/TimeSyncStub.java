/*
 * Declares an empty public class with no fields or methods.
 */
package app.sync;

public class TimeSyncStub {
}
