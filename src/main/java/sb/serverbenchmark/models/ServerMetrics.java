/*
 * Immutable snapshot of server-level readings: tick rate and its 1-, 5- and 15-minute history,
 * tick duration, player, chunk and entity counts, a per-world breakdown, version strings, OS name
 * and uptime. Values are set on a mutable Builder obtained from builder(), and build() copies them
 * once into final fields; the getters only read. Some Builder defaults are there to show that a
 * value was never set: tps starts at 20.0, the three history values at -1 and the source label at
 * "Bukkit". A null world list becomes an empty list, so callers can loop over getWorlds() without
 * checking for null.
 */
package sb.serverbenchmark.models;

import java.util.Collections;
import java.util.List;

/**
 * Server performance and game metrics
 */
public class ServerMetrics {
    private final double tps;
    private final double tps1m;
    private final double tps5m;
    private final double tps15m;
    private final double mspt;
    private final String tpsSource;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final int loadedChunks;
    private final int totalEntities;
    private final List<WorldMetrics> worlds;
    private final String serverVersion;
    private final String bukkitVersion;
    private final String osName;
    private final long uptime;

    private ServerMetrics(Builder builder) {
        this.tps = builder.tps;
        this.tps1m = builder.tps1m;
        this.tps5m = builder.tps5m;
        this.tps15m = builder.tps15m;
        this.mspt = builder.mspt;
        this.tpsSource = builder.tpsSource;
        this.onlinePlayers = builder.onlinePlayers;
        this.maxPlayers = builder.maxPlayers;
        this.loadedChunks = builder.loadedChunks;
        this.totalEntities = builder.totalEntities;
        // A null list falls back to an immutable empty list. A non-null list is kept as the same
        // reference, so later changes the caller makes to it show through getWorlds().
        this.worlds = builder.worlds != null ? builder.worlds : Collections.emptyList();
        this.serverVersion = builder.serverVersion;
        this.bukkitVersion = builder.bukkitVersion;
        this.osName = builder.osName;
        this.uptime = builder.uptime;
    }

    public double getTps() { return tps; }
    public double getTps1m() { return tps1m; }
    public double getTps5m() { return tps5m; }
    public double getTps15m() { return tps15m; }
    public double getMspt() { return mspt; }
    public String getTpsSource() { return tpsSource; }
    public int getOnlinePlayers() { return onlinePlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public int getLoadedChunks() { return loadedChunks; }
    public int getTotalEntities() { return totalEntities; }
    public List<WorldMetrics> getWorlds() { return worlds; }
    public String getServerVersion() { return serverVersion; }
    public String getBukkitVersion() { return bukkitVersion; }
    public String getOsName() { return osName; }
    public long getUptime() { return uptime; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * Defaults to 20.0, so a build that never calls tps(...) reports that value rather than
         * zero.
         */
        private double tps = 20.0;
        /**
         * -1 marks history that was never supplied through tpsHistory. A consumer can test for a
         * negative value to tell a missing average from a real one.
         */
        private double tps1m = -1;
        private double tps5m = -1;
        private double tps15m = -1;
        /**
         * mspt, the counts and uptime stay at zero when they are not set, so an unset value here
         * looks the same as a real zero reading.
         */
        private double mspt;
        private String tpsSource = "Bukkit";
        private int onlinePlayers;
        private int maxPlayers;
        private int loadedChunks;
        private int totalEntities;
        private List<WorldMetrics> worlds;
        private String serverVersion;
        private String bukkitVersion;
        private String osName;
        private long uptime;

        public Builder tps(double tps) { this.tps = tps; return this; }
        /**
         * Sets all three averages in one call. The positional order is 1 minute, 5 minutes, 15
         * minutes, and swapped arguments would still compile.
         */
        public Builder tpsHistory(double m1, double m5, double m15) {
            this.tps1m = m1;
            this.tps5m = m5;
            this.tps15m = m15;
            return this;
        }
        public Builder mspt(double mspt) { this.mspt = mspt; return this; }
        public Builder tpsSource(String source) { this.tpsSource = source; return this; }
        public Builder onlinePlayers(int online) { this.onlinePlayers = online; return this; }
        public Builder maxPlayers(int max) { this.maxPlayers = max; return this; }
        public Builder loadedChunks(int chunks) { this.loadedChunks = chunks; return this; }
        public Builder totalEntities(int entities) { this.totalEntities = entities; return this; }
        public Builder worlds(List<WorldMetrics> worlds) { this.worlds = worlds; return this; }
        public Builder serverVersion(String version) { this.serverVersion = version; return this; }
        public Builder bukkitVersion(String version) { this.bukkitVersion = version; return this; }
        public Builder osName(String os) { this.osName = os; return this; }
        public Builder uptime(long uptime) { this.uptime = uptime; return this; }

        /**
         * Copies the builder's current values, so changing or reusing the builder afterwards
         * leaves the built object unchanged, apart from the shared worlds list reference.
         */
        public ServerMetrics build() { return new ServerMetrics(this); }
    }
}
