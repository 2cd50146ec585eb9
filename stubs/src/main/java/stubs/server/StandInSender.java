/*
 * Stand-in server's command sender (stubs/): the console, which has every permission, and the base
 * of players. Each keeps what it was sent, so that tests can read it, and prints it to the console
 * after its prefix.
 */
package stubs.server;

import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {

    private final String name;
    /** Null for every permission. */
    private final Set<String> permissions;
    private final PrintStream out;
    private final String prefix;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInSender(String name, Set<String> permissions, PrintStream out, String prefix) {
        this.name = name;
        this.permissions = permissions;
        this.out = out;
        this.prefix = prefix;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        out.println(prefix + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public String getName() { return name; }

    /** Every message sent so far, oldest first. */
    public List<String> getMessages() { return messages; }
}
