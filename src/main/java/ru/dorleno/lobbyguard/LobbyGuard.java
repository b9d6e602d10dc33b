/*
 * Keeps players on a Velocity proxy away from dead lobbies: a player kicked from a configured
 * lobby is redirected to the first registered fallback server, and the lobby they left is
 * recorded. When a periodic ping sees that lobby go from offline to online, the recorded players
 * are sent back. Startup and reload load the config, fill the lobby-state cache with one blocking
 * ping per lobby, and start the repeating check. The kick handler and manual evacuation add
 * entries to the evacuated map, while the check, the manual return and disconnects remove them.
 * The config and both maps are shared with LobbyGuardCommand through the accessors at the bottom.
 */
package ru.dorleno.lobbyguard;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(
        id = "lobbyguard",
        name = "LobbyGuard",
        version = "2.0.0",
        description = "Автоматическая эвакуация игроков между серверами на Velocity",
        authors = {"example_author"}
)
public final class LobbyGuard {

    // --- зависимости ---
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // --- состояние плагина ---
    private volatile LobbyGuardConfig config;
    // Copied from config.debug() on each load; toggleDebug flips it and writes the new value back
    // into the config object.
    private volatile boolean debug;

    // playerUuid → имя лобби-сервера, с которого был эвакуирован
    private final Map<UUID, String> evacuated = new ConcurrentHashMap<>();
    // Кэш состояний лобби-серверов: true = online, false = offline
    private final ConcurrentHashMap<String, Boolean> lobbyStates = new ConcurrentHashMap<>();

    // reloadConfig cancels this handle before it schedules a new one, so only one repeating check
    // exists at a time.
    private ScheduledTask checkTask;

    // ========================================================================

    @Inject
    public LobbyGuard(ProxyServer server, Logger logger,
                      @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    // ========================================================================
    // Жизненный цикл
    // ========================================================================

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The config must be loaded first, because the log line below and every handler read it.
        reloadConfig();
        registerCommand();
        logger.info("LobbyGuard v{} loaded. lobby={} fallback={} interval={}s",
                getVersion(),
                config.lobbyServerNames(),
                config.fallbackServerNames(),
                config.checkIntervalSeconds());
    }

    /**
     * Полная перезагрузка конфига + рестарт задачи проверки.
     */
    public void reloadConfig() {
        // Null only on the first call, from onProxyInitialize.
        if (checkTask != null) {
            checkTask.cancel();
        }

        config = LobbyGuardConfig.loadOrCreate(dataDirectory, logger);
        debug = config.debug();

        // Инициализация кэша статусов
        lobbyStates.clear();
        // Pings are sequential and each blocks for up to pingTimeoutSeconds, so three unreachable
        // lobbies with a 5 s timeout hold up the reload for about 15 s. Seeding from real state
        // stops a lobby that is already online from being treated as back online at the first
        // check.
        for (String name : config.lobbyServerNames()) {
            lobbyStates.put(name.toLowerCase(), isServerOnlineBlocking(name));
        }

        // Запуск периодической проверки (интервал задаётся в конфиге)
        startCheckTask();
    }

    // Delay and repeat are both the interval: with 30 the first check runs 30 s after reload and
    // then every 30 s, and the seeding in reloadConfig covers the gap before it.
    private void startCheckTask() {
        checkTask = server.getScheduler()
                .buildTask(this, this::checkAllLobbyStates)
                .repeat(Duration.ofSeconds(config.checkIntervalSeconds()))
                .delay(Duration.ofSeconds(config.checkIntervalSeconds()))
                .schedule();
    }


    // ========================================================================
    // Регистрация /lobbyguard
    // ========================================================================

    private void registerCommand() {
        // Registers /lobbyguard with the alias /lg; access is decided by
        // LobbyGuardCommand.hasPermission.
        CommandMeta meta = server.getCommandManager()
                .metaBuilder("lobbyguard")
                .aliases("lg")
                .plugin(this)
                .build();
        server.getCommandManager().register(meta, new LobbyGuardCommand(this, logger));
    }

    // ========================================================================
    // Эвакуация игроков (KickedFromServerEvent)
    // ========================================================================

    @Subscribe
    public void onKickedFromServer(KickedFromServerEvent event) {
        String fromServer = event.getServer().getServerInfo().getName();

        // Kicks from servers that are not lobbies are left unchanged, so Velocity handles them as
        // usual. So is a failed connect to a lobby from a server that is not a fallback: the player
        // stays where they are.
        if (!isLobbyServer(fromServer) || (event.kickedDuringServerConnect()
                && !event.getPlayer().getCurrentServer()
                        .map(c -> isFallbackServer(c.getServerInfo().getName())).orElse(false))) {
            return;
        }

        Optional<RegisteredServer> fallback = findFallbackServer(event.getPlayer());
        // The result is left as it was, and the player is not recorded, so nothing will move them
        // back later.
        if (fallback.isEmpty()) {
            logger.warn("No fallback server available to evacuate {} from {}",
                    event.getPlayer().getUsername(), fromServer);
            return;
        }

        Player player = event.getPlayer();
        // Recorded before the redirect under the server name as Velocity reports it;
        // returnEvacuatedPlayersFrom matches it against config names ignoring case.
        evacuated.put(player.getUniqueId(), fromServer);
        logDebug("Player {} kicked from {} -> evacuating to {}",
                player.getUsername(), fromServer, fallback.get().getServerInfo().getName());

        // The redirect carries an empty message component.
        event.setResult(KickedFromServerEvent.RedirectPlayer.create(fallback.get(), Component.empty()));
    }

    // ========================================================================
    // Очистка при отключении
    // ========================================================================

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Keeps the map from holding players who have left the proxy.
        evacuated.remove(event.getPlayer().getUniqueId());
    }

    // ========================================================================
    // Хелперы
    // ========================================================================

    private boolean isLobbyServer(String name) {
        // Comparison ignores case, so "Lobby" in the config matches a server named "lobby".
        return config.lobbyServerNames().stream()
                .anyMatch(s -> s.equalsIgnoreCase(name));
    }

    // Walks the fallback names in config order and returns the first one registered in Velocity.
    // If the player's current server matches a name reached before that, the current server is
    // returned instead. Example: fallbacks [hub, limbo] with both registered gives hub whether the
    // player is on limbo or on hub.
    private Optional<RegisteredServer> findFallbackServer(Player player) {
        // The empty string when there is no current connection, so no non-empty fallback name
        // matches.
        String currentName = player.getCurrentServer()
                .map(c -> c.getServerInfo().getName())
                .orElse("");

        for (String name : config.fallbackServerNames()) {
            if (name.equalsIgnoreCase(currentName)) {
                return player.getCurrentServer().map(c -> c.getServer());
            }
            Optional<RegisteredServer> opt = server.getServer(name);
            if (opt.isPresent()) {
                return opt;
            }
        }
        return Optional.empty();
    }

    /**
     * Проверка всех лобби-серверов. Вызывается по расписанию.
     */
    private void checkAllLobbyStates() {
        for (String lobbyName : config.lobbyServerNames()) {
            String key = lobbyName.toLowerCase();
            // A blocking ping on the scheduler thread, which can take up to pingTimeoutSeconds for
            // each lobby.
            boolean onlineNow = isServerOnlineBlocking(lobbyName);
            Boolean wasOnline = lobbyStates.get(key);

            // Returns players only on a false-then-true transition. Null (never seen),
            // true-then-true and true-then-false only update the cache.
            if (wasOnline != null && !wasOnline && onlineNow) {
                logger.info("Lobby '{}' is back online, returning its evacuees", lobbyName);
                returnEvacuatedPlayersFrom(lobbyName);
            }

            // Written after the comparison, so the next run compares against this run's result.
            lobbyStates.put(key, onlineNow);
        }
    }

    /**
     * Возвращает всех игроков, эвакуированных с указанного сервера.
     */
    void returnEvacuatedPlayersFrom(String lobbyName) {
        Optional<RegisteredServer> lobbyOpt = server.getServer(lobbyName);
        if (lobbyOpt.isEmpty()) {
            logger.warn("Lobby server '{}' is not registered in Velocity", lobbyName);
            return;
        }

        RegisteredServer lobby = lobbyOpt.get();
        // Находим всех игроков, которых нужно вернуть на этот сервер
        Set<UUID> toReturn = evacuated.entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(lobbyName))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        for (UUID uuid : toReturn) {
            Optional<Player> playerOpt = server.getPlayer(uuid);
            if (playerOpt.isEmpty()) {
                // The player is no longer on the proxy, so the record is simply dropped.
                evacuated.remove(uuid);
                continue;
            }

            Player player = playerOpt.get();
            boolean onFallback = player.getCurrentServer()
                    .map(conn -> isFallbackServer(conn.getServerInfo().getName()))
                    .orElse(false);

            // A player who moved from the fallback to a server that is not a fallback stays there
            // and loses the record.
            if (!onFallback) {
                evacuated.remove(uuid);
                continue;
            }

            // The connection result is not awaited, and the record is removed anyway, so a failed
            // reconnect is not retried.
            player.createConnectionRequest(lobby).fireAndForget();
            evacuated.remove(uuid);
            logDebug("Player {} returned to {}", player.getUsername(), lobbyName);
        }
    }

    private boolean isFallbackServer(String name) {
        return config.fallbackServerNames().stream()
                .anyMatch(s -> s.equalsIgnoreCase(name));
    }

    /**
     * Блокирующая проверка пинга лобби-сервера.
     */
    private boolean isServerOnlineBlocking(String serverName) {
        Optional<RegisteredServer> serverOpt = server.getServer(serverName);
        // A name that is not registered counts as offline.
        if (serverOpt.isEmpty()) {
            return false;
        }

        try {
            // Waits up to pingTimeoutSeconds for the ping future. An execution failure, a timeout
            // or an interrupt all count as offline.
            ServerPing ping = serverOpt.get().ping()
                    .get(config.pingTimeoutSeconds(), TimeUnit.SECONDS);
            return ping != null;
        } catch (ExecutionException | TimeoutException | InterruptedException e) {
            return false;
        }
    }

    // ========================================================================
    // Геттеры
    // ========================================================================

    public Optional<RegisteredServer> fallbackServer() {
        // Like findFallbackServer but with no preference for the player's current server; used by
        // the manual evacuate command.
        for (String name : config.fallbackServerNames()) {
            Optional<RegisteredServer> opt = server.getServer(name);
            if (opt.isPresent()) {
                return opt;
            }
        }
        return Optional.empty();
    }

    public void toggleDebug() {
        debug = !debug;
        config.setDebug(debug);
        logger.info("Debug mode is now {}", debug ? "ON" : "OFF");
    }

    public void logDebug(String msg, Object... args) {
        if (debug) {
            // The prefix is joined into the format string, so SLF4J still fills the {}
            // placeholders from args.
            logger.info("[DEBUG] " + msg, args);
        }
    }

    public String getVersion() {
        // The same string as the version in @Plugin; the two must change together.
        return "2.0.0";
    }

    public LobbyGuardConfig config() {
        return config;
    }

    public Logger logger() {
        return logger;
    }

    public ProxyServer server() {
        return server;
    }

    public Map<UUID, String> evacuated() {
        // Returns the live map, not a copy; LobbyGuardCommand writes to it directly.
        return evacuated;
    }

    public ConcurrentHashMap<String, Boolean> lobbyStates() {
        // Also the live map; the status command reads it while the check task writes to it.
        return lobbyStates;
    }
}
