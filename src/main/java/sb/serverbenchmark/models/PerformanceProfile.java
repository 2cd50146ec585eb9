/*
 * Immutable summary of a scored benchmark: an overall score, one sub-score each for TPS, CPU,
 * memory, disk and JVM, a grade, a player recommendation, and lists of issues and optimization
 * suggestions. Instances come only from the nested Builder, whose build() copies every field as it
 * stands. The class does not compute the overall score or grade from the sub-scores, so keeping
 * them consistent rests on the caller.
 */
package sb.serverbenchmark.models;

import java.util.List;

public class PerformanceProfile {
    private final double overallScore;
    private final double tpsScore;
    private final double cpuScore;
    private final double memoryScore;
    private final double diskScore;
    private final double jvmScore;
    /**
     * The grade and player recommendation are null when never set; the numeric scores read as 0.
     */
    private final PerformanceGrade grade;
    private final PlayerRecommendation playerRecommendation;
    /**
     * Has no default: if the builder never received a list, this and optimizationSuggestions are
     * null, so readers must check before iterating.
     */
    private final List<PerformanceIssue> issues;
    private final List<String> optimizationSuggestions;

    private PerformanceProfile(Builder builder) {
        this.overallScore = builder.overallScore;
        this.tpsScore = builder.tpsScore;
        this.cpuScore = builder.cpuScore;
        this.memoryScore = builder.memoryScore;
        this.diskScore = builder.diskScore;
        this.jvmScore = builder.jvmScore;
        this.grade = builder.grade;
        this.playerRecommendation = builder.playerRecommendation;
        // Both lists are stored as the same references the builder was given, so later changes the
        // caller makes to them show through the getters.
        this.issues = builder.issues;
        this.optimizationSuggestions = builder.optimizationSuggestions;
    }

    public double getOverallScore() { return overallScore; }
    public double getTpsScore() { return tpsScore; }
    public double getCpuScore() { return cpuScore; }
    public double getMemoryScore() { return memoryScore; }
    public double getDiskScore() { return diskScore; }
    public double getJvmScore() { return jvmScore; }
    public PerformanceGrade getGrade() { return grade; }
    public PlayerRecommendation getPlayerRecommendation() { return playerRecommendation; }
    public List<PerformanceIssue> getIssues() { return issues; }
    public List<String> getOptimizationSuggestions() { return optimizationSuggestions; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return this for chaining and can run in any order; the last value set for a field
     * wins, and each build() call yields a new instance.
     */
    public static class Builder {
        private double overallScore;
        private double tpsScore;
        private double cpuScore;
        private double memoryScore;
        private double diskScore;
        private double jvmScore;
        private PerformanceGrade grade;
        private PlayerRecommendation playerRecommendation;
        private List<PerformanceIssue> issues;
        private List<String> optimizationSuggestions;

        public Builder overallScore(double overallScore) { this.overallScore = overallScore; return this; }
        public Builder tpsScore(double tpsScore) { this.tpsScore = tpsScore; return this; }
        public Builder cpuScore(double cpuScore) { this.cpuScore = cpuScore; return this; }
        public Builder memoryScore(double memoryScore) { this.memoryScore = memoryScore; return this; }
        public Builder diskScore(double diskScore) { this.diskScore = diskScore; return this; }
        public Builder jvmScore(double jvmScore) { this.jvmScore = jvmScore; return this; }
        public Builder grade(PerformanceGrade grade) { this.grade = grade; return this; }
        public Builder playerRecommendation(PlayerRecommendation playerRecommendation) { this.playerRecommendation = playerRecommendation; return this; }
        public Builder issues(List<PerformanceIssue> issues) { this.issues = issues; return this; }
        public Builder optimizationSuggestions(List<String> optimizationSuggestions) { this.optimizationSuggestions = optimizationSuggestions; return this; }
        public PerformanceProfile build() { return new PerformanceProfile(this); }
    }
}
