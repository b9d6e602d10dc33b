// Stands in for the Velocity proxy, which no registry here serves: it loads one plug-in through
// Guice, keeps named backend servers and players in memory, fires the plug-in's @Subscribe
// handlers, runs its scheduled tasks and commands, and is driven by console lines.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, Scheduler, CommandManager {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    // Keyed by lower-case name, so a server is found whatever the case it is asked for in.
    private final Map<String, Server> servers = new LinkedHashMap<>();
    private final Map<String, User> players = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Path workDir;
    private final PrintStream out;
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            out.println(PLAIN.serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String toString() {
            return "CONSOLE";
        }
    };
    private Object plugin;

    public StandInProxy(Path workDir, PrintStream out, String... serverNames) {
        this.workDir = workDir;
        this.out = out;
        for (String name : serverNames) {
            servers.put(name.toLowerCase(), new Server(name));
        }
    }

    // Arguments: the plug-in's class name, then the backend servers' names.
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out, Arrays.copyOfRange(args, 1, args.length));
        proxy.load(Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("end"); line = in.readLine()) {
            proxy.console(line);
        }
        proxy.stop();
    }

    public void load(Class<?> pluginClass) {
        Plugin description = pluginClass.getAnnotation(Plugin.class);
        Path dataDirectory = workDir.resolve("plugins").resolve(description.id());
        Logger logger = LoggerFactory.getLogger(description.name());
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(pluginClass);
        fire(new ProxyInitializeEvent());
    }

    public void stop() {
        timer.shutdownNow();
    }

    public void console(String line) {
        if (line.isBlank()) {
            return;
        }
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], server(words[2]));
                case "kick" -> kick(player(words[1]), player(words[1]).server);
                case "quit" -> quit(player(words[1]));
                case "down" -> {
                    Server server = server(words[1]);
                    server.up = false;
                    server.getPlayersConnected().forEach(p -> kick((User) p, server));
                }
                case "up" -> server(words[1]).up = true;
                case "list" -> servers.values().forEach(s -> out.println(s.info.getName()
                        + (s.up ? " (up): " : " (down): ")
                        + s.getPlayersConnected().stream().map(Player::getUsername).collect(Collectors.joining(", "))));
                case "as" -> command(words[2], player(words[1]));
                case "tab" -> {
                    String[] call = line.substring(4).split(" ", -1);
                    out.println(String.join(", ", command(call[0]).suggest(new Call(console, rest(call)))));
                }
                default -> command(line, console);
            }
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            out.println("Missing arguments: " + line);
        }
    }

    private void command(String line, CommandSource source) {
        String[] words = line.split(" ", -1);
        SimpleCommand command = command(words[0]);
        Call call = new Call(source, rest(words));
        if (command.hasPermission(call)) {
            command.execute(call);
        } else {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        }
    }

    private SimpleCommand command(String alias) {
        SimpleCommand command = commands.get(alias.toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + alias);
        }
        return command;
    }

    private static String[] rest(String[] words) {
        return Arrays.copyOfRange(words, 1, words.length);
    }

    private Server server(String name) {
        return getServer(name).map(Server.class::cast)
                .orElseThrow(() -> new IllegalArgumentException("Unknown server: " + name));
    }

    private User player(String name) {
        User player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return player;
    }

    // While the server is down it kicks the player instead.
    private void join(String name, Server server) {
        User player = players.computeIfAbsent(name, User::new);
        if (server.up) {
            player.server = server;
        } else {
            kick(player, server);
        }
    }

    // A player who is not redirected leaves the proxy, unless they were only connecting to this
    // server from another one: then they stay there.
    private void kick(User player, Server from) {
        boolean duringConnect = player.server != null && player.server != from;
        KickedFromServerEvent event = new KickedFromServerEvent(player, from, duringConnect);
        fire(event);
        // In Velocity the proxy fills in a starting result for this event. Here it starts null,
        // and anything but a redirect makes the player quit, unless they were only connecting from
        // another server.
        if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            player.server = (Server) redirect.getServer();
        } else if (!duringConnect) {
            quit(player);
        }
    }

    private void quit(User player) {
        players.remove(player.name);
        fire(new DisconnectEvent(player));
    }

    private void fire(Object event) {
        // Handlers run at once on the caller's thread, in reflection order, with no post order.
        // Velocity's event manager fires events asynchronously and hands back a future instead.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("Event handler " + method + " failed", e);
                }
            }
        }
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.id.equals(uuid)).findFirst().map(Player.class::cast);
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private Duration delay = Duration.ZERO;
            private Duration repeat = Duration.ZERO;

            @Override
            public TaskBuilder delay(Duration delay) {
                this.delay = delay;
                return this;
            }

            @Override
            public TaskBuilder repeat(Duration interval) {
                this.repeat = interval;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                ScheduledFuture<?> future = repeat.toMillis() > 0
                        ? timer.scheduleWithFixedDelay(task, delay.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS)
                        : timer.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final class Server implements RegisteredServer {
        private final ServerInfo info;
        private volatile boolean up = true;

        private Server(String name) {
            this.info = new ServerInfo(name);
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public CompletableFuture<ServerPing> ping() {
            return up ? CompletableFuture.completedFuture(new ServerPing())
                    : CompletableFuture.failedFuture(new IOException(info.getName() + " is down"));
        }

        @Override
        public Collection<Player> getPlayersConnected() {
            return players.values().stream().filter(p -> p.server == this).map(Player.class::cast).toList();
        }
    }

    private final class User implements Player {
        private final String name;
        private final UUID id = UUID.randomUUID();
        private volatile Server server;

        private User(String name) {
            this.name = name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).map(current -> new ServerConnection() {
                @Override
                public ServerInfo getServerInfo() {
                    return current.info;
                }

                @Override
                public RegisteredServer getServer() {
                    return current;
                }
            });
        }

        // Moves the player while the target is up and leaves them where they are while it is down.
        @Override
        public ConnectionRequest createConnectionRequest(RegisteredServer target) {
            return () -> {
                // The move is immediate and silent, with no connect or kick event and no message
                // to the player, unlike Velocity's asynchronous connection.
                if (((Server) target).up) {
                    server = (Server) target;
                }
            };
        }

        @Override
        public void sendMessage(Component message) {
            out.println(name + ": " + PLAIN.serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every player is denied every permission, whereas Velocity asks the permission
            // provider set for that player.
            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
