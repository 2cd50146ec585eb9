/*
 * Six grades declared from the top score band down to the lowest, each holding the label that
 * getDisplayName returns.
 */
package sb.serverbenchmark.models;

public enum PerformanceGrade {
    EXCEPTIONAL("Exceptional"),
    EXCELLENT("Excellent"),
    GOOD("Good"),
    FAIR("Fair"),
    POOR("Poor"),
    CRITICAL("Critical");

    private final String displayName;

    PerformanceGrade(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
