// Stands in for the proxy's API, written from how LobbyGuard and the stand-in proxy call it.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public final class CommandMeta {
    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {
        private final List<String> aliases = new ArrayList<>();

        public Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        // The stand-in proxy keeps no owner for a command.
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(aliases);
        }
    }
}
