// Stand-in for the Paper server (not Paper's code): one in-memory world, players, the scheduler,
// the PlaceholderAPI plugin, and the plugins in plugins/ loaded and enabled as a server does.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer implements Server, PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File folder;
    private final World world = new World("world");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>(List.of(new PlaceholderAPIPlugin()));
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /** Every player that ever joined, online or not. */
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final ConsoleSender console = new ConsoleSender();

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    /** The console: holds every permission and prints what it receives. */
    public static final class ConsoleSender implements CommandSender {
        private final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(message);
            System.out.println(StandInPlayer.plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        public List<String> getReceived() {
            return received;
        }
    }

    /** folder holds plugins/, each plugin's data folder beside its jar. */
    public StandInServer(File folder) {
        this.folder = folder;
    }

    /** Loads each jar in plugins/ and enables it; a plugin that fails stays disabled. */
    public void start() {
        File pluginsFolder = new File(folder, "plugins");
        File[] found = pluginsFolder.listFiles(file -> file.getName().endsWith(".jar"));
        File[] jars = found == null ? new File[0] : found;
        Arrays.sort(jars);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (File jar : jars) {
            try {
                loaded.add(JavaPluginLoader.load(this, jar, pluginsFolder));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        plugins.addAll(loaded);
        scheduler.callSync(() -> loaded.stream().map(JavaPluginLoader::enable).toList());
    }

    /** Disables the plugins, last loaded first, then ends the scheduler. */
    public void stop() throws InterruptedException {
        scheduler.callSync(() -> {
            for (Plugin plugin : plugins.reversed()) {
                if (plugin instanceof JavaPlugin javaPlugin) {
                    JavaPluginLoader.disable(javaPlugin);
                }
            }
            return null;
        });
        scheduler.shutdown();
    }

    public World getWorld() {
        return world;
    }

    public ConsoleSender getConsoleSender() {
        return console;
    }

    /** Ops hold what plugin.yml does not set to false; others only what it sets to true. */
    boolean hasPermission(boolean op, String permission) {
        String given = plugins.stream().filter(JavaPlugin.class::isInstance)
                .map(plugin -> ((JavaPlugin) plugin).getDescription().getPermissionDefault(permission))
                .filter(value -> value != null).findFirst().orElse("op");
        // A "not op" default in plugin.yml acts here like op, unlike Bukkit, where it grants the
        // permission to non-ops only.
        return op ? !given.equalsIgnoreCase("false") : given.equalsIgnoreCase("true");
    }

    /** The player joins at the world's spawn, 0.5 100 0.5 in the air. */
    public StandInPlayer join(String name, boolean op) {
        return scheduler.callSync(() -> {
            StandInPlayer player = new StandInPlayer(this, name, new Location(world, 0.5, 100, 0.5));
            player.setOp(op);
            players.put(player.getUniqueId(), player);
            return player;
        });
    }

    /** PlayerQuitEvent is fired while the player is still online; then it is gone. */
    public void quit(StandInPlayer player) {
        scheduler.callSync(() -> {
            callEvent(new PlayerQuitEvent(player));
            player.setOnline(false);
            return null;
        });
    }

    public void move(StandInPlayer player, double x, double y, double z) {
        scheduler.callSync(() -> {
            player.moveTo(new Location(world, x, y, z));
            callEvent(new PlayerMoveEvent(player));
            return null;
        });
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : plugins) {
            if (plugin instanceof JavaPlugin javaPlugin) {
                for (PluginCommand command : JavaPluginLoader.getCommands(javaPlugin)) {
                    if (command.getName().equalsIgnoreCase(label) || command.getAliases().contains(label.toLowerCase())) {
                        return command;
                    }
                }
            }
        }
        return null;
    }

    /** Runs "/name args" as the sender on the server thread; false when no plugin ran it. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        return scheduler.callSync(() -> {
            String[] parts = commandLine.strip().replaceFirst("^/", "").split("\\s+");
            PluginCommand command = findCommand(parts[0]);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            if (!((JavaPlugin) command.getPlugin()).isEnabled() || command.getExecutor() == null) {
                sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin "
                        + command.getPlugin().getName() + " - plugin is disabled.");
                return false;
            }
            try {
                if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                    // The usage text is sent even when it is empty, unlike Bukkit, which sends
                    // usage only when it is non-empty.
                    sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
                }
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
            return true;
        });
    }

    /** Completions for the last word of "/name args", where a trailing space starts an empty word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return scheduler.callSync(() -> {
            String[] parts = commandLine.replaceFirst("^\\s*/", "").split(" ", -1);
            PluginCommand command = findCommand(parts[0]);
            if (command == null || command.getTabCompleter() == null || !((JavaPlugin) command.getPlugin()).isEnabled()) {
                // With no tab completer this gives an empty list, unlike Bukkit, which falls back
                // to the names of matching online players.
                return List.of();
            }
            return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    /**
     * Handlers run in registration order, with EventPriority and ignoreCancelled ignored, unlike
     * Bukkit, which orders handlers by priority and skips ignoreCancelled handlers for a cancelled
     * event.
     */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                            + handler.plugin().getName(), e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are found here, while Bukkit also
        // registers a listener's non-public declared handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler((JavaPlugin) plugin, listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    /** A player never seen has no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer known = players.get(id);
        return known != null ? known : new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }
}
