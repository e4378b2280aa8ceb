/*
 * Declares an empty final class with no fields or methods.
 */
package app.capability;

public final class EmptyMarker {
}
