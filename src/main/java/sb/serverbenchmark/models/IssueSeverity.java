/*
 * Four severity levels; enum order runs from CRITICAL down to LOW.
 */
package sb.serverbenchmark.models;

public enum IssueSeverity {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW
}
