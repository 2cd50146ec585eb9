/*
 * Immutable triple of minimum, optimal and maximum player counts.
 */
package sb.serverbenchmark.models;

public class PlayerRecommendation {
    private final int minPlayers;
    private final int optimalPlayers;
    private final int maxPlayers;

    /**
     * Stores the three counts as given; it does not check that min is at most optimal and optimal
     * at most max, so that order rests on the caller.
     */
    public PlayerRecommendation(int minPlayers, int optimalPlayers, int maxPlayers) {
        this.minPlayers = minPlayers;
        this.optimalPlayers = optimalPlayers;
        this.maxPlayers = maxPlayers;
    }

    public int getMinPlayers() { return minPlayers; }
    public int getOptimalPlayers() { return optimalPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
}
