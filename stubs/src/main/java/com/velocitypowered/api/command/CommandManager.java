// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
