/*
 * Stand-in server's world (stubs/): as many loaded chunks and entities as the server's YAML file
 * gives it, and the players in it, who count as entities too.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class StandInWorld implements World {

    private final String name;
    private final Chunk[] chunks;
    private final List<Entity> entities = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();

    StandInWorld(String name, int chunkCount, int entityCount) {
        this.name = name;
        this.chunks = new Chunk[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunks[i] = new Chunk() { };
        }
        for (int i = 0; i < entityCount; i++) {
            entities.add(new Entity() { });
        }
    }

    void addPlayer(Player player) {
        players.add(player);
        entities.add(player);
    }

    @Override public String getName() { return name; }
    @Override public Chunk[] getLoadedChunks() { return chunks; }
    @Override public List<Entity> getEntities() { return entities; }
    @Override public List<Player> getPlayers() { return players; }
}
