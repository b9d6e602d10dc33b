// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    CompletableFuture<ServerPing> ping();

    Collection<Player> getPlayersConnected();
}
