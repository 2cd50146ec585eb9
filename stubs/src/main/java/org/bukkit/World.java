/*
 * Stand-in for the Bukkit API (stubs/): a world with its loaded chunks, entities and players.
 */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<Player> getPlayers();
}
