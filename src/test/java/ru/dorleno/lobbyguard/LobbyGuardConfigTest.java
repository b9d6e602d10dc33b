/*
 * Checks how LobbyGuardConfig.loadOrCreate reads config.toml from a temporary directory: the list
 * keys win over the single-name keys, single names are trimmed, and keys left out take built-in
 * defaults.
 */
package ru.dorleno.lobbyguard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LobbyGuardConfigTest {
    @TempDir
    Path dir;

    private LobbyGuardConfig load(String toml) throws IOException {
        // Each call overwrites the same file, so the second load in a test sees only the new text.
        Files.writeString(dir.resolve("config.toml"), toml);
        return LobbyGuardConfig.loadOrCreate(dir, LoggerFactory.getLogger("test"));
    }

    @Test
    void listKeysWinAndSingleNameKeysServeWhenTheListIsMissingOrEmpty() throws IOException {
        LobbyGuardConfig lists = load("lobby-servers = [\"a\", \"b\"]\nfallback-servers = [\"c\"]\nlobby-server = \"x\"\n");
        assertEquals(List.of("a", "b"), lists.lobbyServerNames());
        assertEquals(List.of("c"), lists.fallbackServerNames());

        // An empty list counts as missing, so lobby-server gives the lobby with its spaces
        // stripped, and sur-server gives the fallback.
        LobbyGuardConfig single = load("lobby-servers = []\nlobby-server = \" hub \"\nsur-server = \"limbo\"\n");
        assertEquals(List.of("hub"), single.lobbyServerNames());
        assertEquals(List.of("limbo"), single.fallbackServerNames());
    }

    @Test
    void missingKeysTakeTheBuiltInValues() throws IOException {
        // An empty file exercises every default at once.
        LobbyGuardConfig config = load("");
        assertEquals(List.of("lobby"), config.lobbyServerNames());
        assertEquals(List.of("sur"), config.fallbackServerNames());
        assertEquals(5, config.checkIntervalSeconds());
        assertEquals(3, config.pingTimeoutSeconds());
        assertEquals(false, config.debug());
    }
}
