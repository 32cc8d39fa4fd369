/*
 * Declares an empty final class with no fields or methods.
 */
package cz.telletix.ranni;

public final class JourneyActivityBackport1 {}
