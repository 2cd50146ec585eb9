/*
 * Stand-in server's online player (stubs/): a name, the permissions given in the server's YAML file
 * and a UUID derived from the name. Its messages print as "[name] message".
 */
package stubs.server;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class StandInPlayer extends StandInSender implements Player {

    private final UUID id;

    StandInPlayer(String name, Set<String> permissions, PrintStream out) {
        super(name, permissions, out, "[" + name + "] ");
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() { return id; }
}
