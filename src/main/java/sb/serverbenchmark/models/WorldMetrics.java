/*
 * Immutable per-world record of a name and its loaded chunk, entity and player counts, set once
 * through the constructor and collected into ServerMetrics' world list.
 */
package sb.serverbenchmark.models;

/**
 * Per-world loaded/entity counts
 */
public class WorldMetrics {
    private final String name;
    private final int chunks;
    private final int entities;
    private final int players;

    public WorldMetrics(String name, int chunks, int entities, int players) {
        this.name = name;
        this.chunks = chunks;
        this.entities = entities;
        this.players = players;
    }

    public String getName() { return name; }
    public int getChunks() { return chunks; }
    public int getEntities() { return entities; }
    public int getPlayers() { return players; }
}
