// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final boolean kickedDuringServerConnect;
    // Null until a handler sets one: the proxy then takes the player off.
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, boolean kickedDuringServerConnect) {
        this.player = player;
        this.server = server;
        this.kickedDuringServerConnect = kickedDuringServerConnect;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    // True when the player was still on another server and only trying to connect to this one.
    public boolean kickedDuringServerConnect() {
        return kickedDuringServerConnect;
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult {
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public static RedirectPlayer create(RegisteredServer server, Component message) {
            return new RedirectPlayer(server);
        }

        public RegisteredServer getServer() {
            return server;
        }
    }
}
