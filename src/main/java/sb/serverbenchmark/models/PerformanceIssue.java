/*
 * One detected problem, holding a severity, a short title and a longer description, all set once
 * in the constructor and read through getters; no argument is checked.
 */
package sb.serverbenchmark.models;

public class PerformanceIssue {
    private final IssueSeverity severity;
    private final String title;
    private final String description;

    public PerformanceIssue(IssueSeverity severity, String title, String description) {
        this.severity = severity;
        this.title = title;
        this.description = description;
    }

    public IssueSeverity getSeverity() { return severity; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
