// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {
    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();

    ConnectionRequest createConnectionRequest(RegisteredServer server);

    interface ConnectionRequest {
        void fireAndForget();
    }
}
