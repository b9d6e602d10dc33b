/*
 * Provides the /lobbyguard command (alias lg) for sources holding lobbyguard.admin and sends the
 * first argument to one of five subcommands. The subcommands read or change LobbyGuard's shared
 * state. Status prints the config and the live evacuated and lobbyStates maps, while reload and
 * debug hand off to the plugin. Return drains evacuees only for lobbies cached as online. Evacuate
 * moves everyone on a named server to the first registered fallback and records them, so the
 * periodic check can bring them back. A missing or unknown subcommand prints the usage list.
 */
package ru.dorleno.lobbyguard;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

/**
 * Команда /lobbyguard с подкомандами:
 * status, reload, return, evacuate, debug
 */
public final class LobbyGuardCommand implements SimpleCommand {

    private static final String PERMISSION = "lobbyguard.admin";
    private final LobbyGuard plugin;
    private final Logger logger;

    public LobbyGuardCommand(LobbyGuard plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (args.length == 0) {
            sendUsage(source);
            return;
        }

        // Only the subcommand is lowercased, so "STATUS" works, while the server name for evacuate
        // keeps the case it was typed in.
        switch (args[0].toLowerCase()) {
            case "status" -> executeStatus(source);
            case "reload" -> executeReload(source);
            case "return" -> executeReturn(source);
            case "evacuate" -> executeEvacuate(source, args);
            case "debug" -> executeDebug(source);
            default -> sendUsage(source);
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();
        // With zero or one argument the full subcommand list is returned, not filtered by what has
        // been typed so far.
        if (args.length <= 1) {
            return List.of("status", "reload", "return", "evacuate", "debug");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("evacuate")) {
            // For the second argument of evacuate every registered server is suggested, not only
            // lobbies.
            return plugin.server().getAllServers().stream()
                    .map(s -> s.getServerInfo().getName())
                    .toList();
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission(PERMISSION);
    }

    private void sendUsage(CommandSource source) {
        source.sendMessage(Component.text("LobbyGuard v" + plugin.getVersion(), NamedTextColor.GOLD));
        source.sendMessage(Component.text("/lobbyguard status", NamedTextColor.YELLOW)
                .append(Component.text(" - показать состояние", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/lobbyguard reload", NamedTextColor.YELLOW)
                .append(Component.text(" - перезагрузить конфиг", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/lobbyguard return", NamedTextColor.YELLOW)
                .append(Component.text(" - вернуть всех эвакуированных", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/lobbyguard evacuate <сервер>", NamedTextColor.YELLOW)
                .append(Component.text(" - эвакуировать всех с сервера", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/lobbyguard debug", NamedTextColor.YELLOW)
                .append(Component.text(" - переключить debug-режим", NamedTextColor.GRAY)));
    }

    private void executeStatus(CommandSource source) {
        LobbyGuardConfig config = plugin.config();
        source.sendMessage(Component.text("=== LobbyGuard Status ===", NamedTextColor.GOLD));
        source.sendMessage(Component.text("Lobby servers: ", NamedTextColor.AQUA)
                .append(Component.text(String.join(", ", config.lobbyServerNames()), NamedTextColor.WHITE)));
        source.sendMessage(Component.text("Fallback servers: ", NamedTextColor.AQUA)
                .append(Component.text(String.join(", ", config.fallbackServerNames()), NamedTextColor.WHITE)));
        source.sendMessage(Component.text("Check interval: ", NamedTextColor.AQUA)
                .append(Component.text(config.checkIntervalSeconds() + "s", NamedTextColor.WHITE)));
        source.sendMessage(Component.text("Debug: ", NamedTextColor.AQUA)
                .append(Component.text(config.debug() ? "ON" : "OFF", config.debug() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        source.sendMessage(Component.text("Evacuated players: ", NamedTextColor.AQUA)
                .append(Component.text(String.valueOf(plugin.evacuated().size()), NamedTextColor.WHITE)));

        if (!plugin.evacuated().isEmpty()) {
            for (Map.Entry<UUID, String> entry : plugin.evacuated().entrySet()) {
                String name = plugin.server().getPlayer(entry.getKey())
                        .map(p -> p.getUsername()).orElse("OFFLINE");
                source.sendMessage(Component.text("  - ", NamedTextColor.GRAY)
                        .append(Component.text(name, NamedTextColor.WHITE))
                        .append(Component.text(" (from: " + entry.getValue() + ")", NamedTextColor.DARK_GRAY)));
            }
        }

        source.sendMessage(Component.text("Lobby states:", NamedTextColor.AQUA));
        // Keys are lower-cased lobby names, printed in ConcurrentHashMap iteration order, which is
        // not the config order.
        for (Map.Entry<String, Boolean> entry : plugin.lobbyStates().entrySet()) {
            source.sendMessage(Component.text("  - " + entry.getKey() + ": ", NamedTextColor.GRAY)
                    .append(Component.text(entry.getValue() ? "ONLINE" : "OFFLINE",
                            entry.getValue() ? NamedTextColor.GREEN : NamedTextColor.RED)));
        }
    }

    private void executeReload(CommandSource source) {
        // Runs the blocking pings of reloadConfig on the command's thread before the reply is
        // sent.
        plugin.reloadConfig();
        source.sendMessage(Component.text("Config reloaded!", NamedTextColor.GREEN));
        logger.info("Config reloaded by {}", source);
    }

    private void executeReturn(CommandSource source) {
        // Counted before anything is returned, so the message reports every evacuee. With 5
        // evacuated and only 3 from an online lobby, it still says 5.
        int count = plugin.evacuated().size();
        if (count == 0) {
            source.sendMessage(Component.text("No evacuated players to return.", NamedTextColor.YELLOW));
            return;
        }

        // Возврат только на лобби, которые по кэшу сейчас online
        for (String lobby : plugin.config().lobbyServerNames()) {
            // A lobby missing from the cache counts as offline, so its evacuees stay recorded.
            boolean online = plugin.lobbyStates().getOrDefault(lobby.toLowerCase(), false);
            if (online) {
                plugin.returnEvacuatedPlayersFrom(lobby);
            }
        }
        source.sendMessage(Component.text("Return process triggered for " + count + " players.", NamedTextColor.GREEN));
        logger.info("Manual return triggered by {}", source);
    }

    private void executeEvacuate(CommandSource source, String[] args) {
        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /lobbyguard evacuate <server>", NamedTextColor.RED));
            return;
        }

        // Stored as typed; the later match ignores case, so typing "Lobby" still pairs with a
        // configured "lobby".
        String serverName = args[1];
        Optional<RegisteredServer> serverOpt = plugin.server().getServer(serverName);
        if (serverOpt.isEmpty()) {
            source.sendMessage(Component.text("Server '" + serverName + "' not found!", NamedTextColor.RED));
            return;
        }

        Optional<RegisteredServer> fallback = plugin.fallbackServer();
        if (fallback.isEmpty()) {
            source.sendMessage(Component.text("No fallback server available!", NamedTextColor.RED));
            return;
        }

        int moved = 0;
        // Every player on the named server is recorded, even if it is not a configured lobby. The
        // periodic check only returns players recorded under configured lobby names; other records
        // are cleared by disconnect.
        for (Player player : serverOpt.get().getPlayersConnected()) {
            plugin.evacuated().put(player.getUniqueId(), serverName);
            player.createConnectionRequest(fallback.get()).fireAndForget();
            // Counts connection requests sent, not connections that succeeded.
            moved++;
        }

        source.sendMessage(Component.text("Evacuated " + moved + " players from " + serverName, NamedTextColor.GREEN));
        logger.info("Manual evacuation from '{}' moved {} players", serverName, moved);
    }

    private void executeDebug(CommandSource source) {
        plugin.toggleDebug();
        // Reads config().debug(), which toggleDebug has just updated through setDebug.
        source.sendMessage(Component.text("Debug mode: " +
                        (plugin.config().debug() ? "ON" : "OFF"),
                plugin.config().debug() ? NamedTextColor.GREEN : NamedTextColor.RED));
    }
}
