// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
