// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    Scheduler getScheduler();

    CommandManager getCommandManager();

    Optional<RegisteredServer> getServer(String name);

    Optional<Player> getPlayer(UUID uuid);

    Collection<RegisteredServer> getAllServers();
}
