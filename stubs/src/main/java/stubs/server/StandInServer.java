/*
 * Stand-in Minecraft server (stubs/), not a real one: it does the host's part for plug-ins and no
 * more. It finds every plugin.yml on the classpath, creates each main class, registers its
 * commands with their aliases, enables the plug-ins (each softdepend first) and, on stop, disables
 * them in reverse order. Worlds and players come from a small YAML file. Run as a program, its main
 * thread ticks 20 times a second and runs the lines typed on standard input as console commands:
 * "<player>: <line>" runs as that player, a line ending in a tab lists completions, and "stop" or
 * the end of input stops the server. Tests create it in a folder of their own, dispatch command
 * lines and call tick themselves.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One object acts as the server, the plug-in manager and the services manager, so getPluginManager
 * and getServicesManager return this. start fills the plug-in map, the command map and the enable
 * order, which dispatch, tabComplete and stop later read. getTPS and getAverageTickTime take their
 * figures from the scheduler's tick records.
 */
public class StandInServer implements Server, PluginManager, ServicesManager {

    private final File folder;
    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInSender console = new StandInSender("CONSOLE", null, out, "");
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<JavaPlugin> enableOrder = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final int maxPlayers;
    private final String version;
    private final String bukkitVersion;
    private volatile boolean stopping;

    /** A server in folder (plug-ins keep their data in folder/plugins/NAME) with the worlds and players of worldsFile. */
    public StandInServer(File folder, Path worldsFile) throws IOException {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.printf("[%tT %s]: %s%n", record.getMillis(), record.getLevel(), record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override public void flush() { out.flush(); }
            @Override public void close() { }
        });

        Map<String, Object> data = yaml(worldsFile.toUri().toURL());
        maxPlayers = ((Number) data.getOrDefault("max-players", 20)).intValue();
        version = String.valueOf(data.get("version"));
        bukkitVersion = String.valueOf(data.get("bukkit-version"));
        Map<String, StandInWorld> byName = new HashMap<>();
        for (Map<String, Object> w : list(data.get("worlds"))) {
            StandInWorld world = new StandInWorld(String.valueOf(w.get("name")),
                    ((Number) w.getOrDefault("chunks", 0)).intValue(),
                    ((Number) w.getOrDefault("entities", 0)).intValue());
            worlds.add(world);
            byName.put(world.getName(), world);
        }
        for (Map<String, Object> p : list(data.get("players"))) {
            Set<String> permissions = new HashSet<>();
            for (Object permission : (List<?>) p.getOrDefault("permissions", List.of())) {
                permissions.add(String.valueOf(permission));
            }
            StandInPlayer player = new StandInPlayer(String.valueOf(p.get("name")), permissions, out);
            players.put(player.getName(), player);
            byName.get(String.valueOf(p.get("world"))).addPlayer(player);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")),
                Path.of(args.length > 0 ? args[0] : "stubs/server.yml"));
        server.start();
        Thread reader = new Thread(() -> server.readConsole(System.in), "Console");
        reader.setDaemon(true);
        reader.start();
        server.runMainThread();
        server.stop();
    }

    /** Loads and enables every plug-in whose plugin.yml is on the classpath. */
    public void start() throws IOException {
        Bukkit.setServer(this);
        Map<JavaPlugin, List<?>> softdepends = new HashMap<>();
        for (URL url : Collections.list(StandInServer.class.getClassLoader().getResources("plugin.yml"))) {
            Map<String, Object> description = yaml(url);
            String name = String.valueOf(description.get("name"));
            try {
                // Each main class is created through this class's own loader, unlike Bukkit, which
                // gives every plug-in a class loader of its own.
                JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, name, new File(folder, "plugins/" + name), url);
                plugins.put(name, plugin);
                // Only softdepend is read. Unlike Bukkit, a depend entry is ignored, so a plug-in
                // whose hard dependency is missing still loads and is enabled.
                softdepends.put(plugin, (List<?>) description.getOrDefault("softdepend", List.of()));
                registerCommands(plugin, description.get("commands"));
            } catch (ReflectiveOperationException | ClassCastException e) {
                logger.log(Level.SEVERE, "Could not load " + name, e);
            }
        }
        Set<JavaPlugin> seen = new HashSet<>();
        for (JavaPlugin plugin : plugins.values()) {
            enable(plugin, softdepends, seen);
        }
    }

    private void registerCommands(JavaPlugin plugin, Object declared) {
        if (!(declared instanceof Map<?, ?> map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Only aliases are read from a command's properties. Unlike Bukkit, a permission
            // declared for the command in plugin.yml is never checked before the executor runs.
            Object raw = entry.getValue() instanceof Map<?, ?> props ? props.get("aliases") : null;
            List<String> aliases = new ArrayList<>();
            if (raw instanceof List<?> l) {
                l.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (raw != null) {
                aliases.add(String.valueOf(raw));
            }
            String name = String.valueOf(entry.getKey()).toLowerCase();
            PluginCommand command = new PluginCommand(name, aliases, plugin);
            // Unlike Bukkit, no "plugin:command" fallback label is registered, and a later
            // plug-in's command of the same name replaces the earlier one in the map.
            commands.put(name, command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        }
    }

    private void enable(JavaPlugin plugin, Map<JavaPlugin, List<?>> softdepends, Set<JavaPlugin> seen) {
        if (!seen.add(plugin)) {
            return;
        }
        for (Object dependency : softdepends.get(plugin)) {
            JavaPlugin other = plugins.get(String.valueOf(dependency));
            if (other != null) {
                enable(other, softdepends, seen);
            }
        }
        logger.info("Enabling " + plugin.getName());
        enableOrder.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-ins, last enabled first. */
    public void stop() {
        List<JavaPlugin> order = new ArrayList<>(enableOrder);
        Collections.reverse(order);
        order.forEach(this::disablePlugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        services.removeIf(registration -> registration.getPlugin() == plugin);
    }

    /** Runs a command line ("benchmark detailed", a leading / allowed) as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.strip().replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        // When the executor returns false nothing more is sent to the sender, whereas Bukkit then
        // sends the command's usage message.
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for the last word of a partly typed command line ("benchmark d"). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void readConsole(InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                consoleLines.add(line);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Console closed", e);
        }
        consoleLines.add("stop");
    }

    /** Ticks 20 times a second, running console lines before each tick, until stop. */
    private void runMainThread() throws InterruptedException {
        long next = System.nanoTime();
        while (!stopping) {
            for (String line; !stopping && (line = consoleLines.poll()) != null; ) {
                runConsoleLine(line);
            }
            if (stopping) {
                break;
            }
            scheduler.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } else {
                next = System.nanoTime();
            }
        }
    }

    private void runConsoleLine(String line) {
        CommandSender sender = console;
        String body = line;
        int colon = line.indexOf(':');
        if (colon > 0 && players.containsKey(line.substring(0, colon).strip())) {
            sender = players.get(line.substring(0, colon).strip());
            body = line.substring(colon + 1).stripLeading();
        }
        if (body.endsWith("\t")) {
            out.println("Completions: " + String.join(", ", tabComplete(sender, body.substring(0, body.length() - 1))));
        } else if (sender == console && body.strip().equals("stop")) {
            stopping = true;
        } else if (!body.isBlank()) {
            dispatch(sender, body);
        }
    }

    public StandInSender getConsole() { return console; }
    public StandInPlayer getPlayer(String name) { return players.get(name); }

    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    @Override public Logger getLogger() { return logger; }
    @Override public List<World> getWorlds() { return worlds; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    @Override public int getMaxPlayers() { return maxPlayers; }
    @Override public String getVersion() { return version; }
    @Override public String getBukkitVersion() { return bukkitVersion; }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public double[] getTPS() {
        return new double[]{scheduler.ticksPerSecond(60_000), scheduler.ticksPerSecond(300_000),
                scheduler.ticksPerSecond(900_000)};
    }

    /** Mean duration of the ticks of the last 5 seconds, 0 before the first. */
    @Override
    public double getAverageTickTime() {
        return Arrays.stream(scheduler.tickTimes(5_000)).average().orElse(0);
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // No service priority is taken. getRegistration returns the earliest registration still
        // present, where Bukkit returns the one of highest priority.
        services.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> registration : services) {
            if (registration.getService() == service) {
                return (RegisteredServiceProvider<T>) registration;
            }
        }
        return null;
    }

    private static Map<String, Object> yaml(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            Map<String, Object> data = new Yaml().load(in);
            return data != null ? data : Map.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
    }
}
