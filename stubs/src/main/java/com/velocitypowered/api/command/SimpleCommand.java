// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    List<String> suggest(Invocation invocation);

    boolean hasPermission(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
