/*
 * Each test starts a StandInProxy on a temporary working directory with the backend servers it
 * names, and may write the plug-in's config.toml first. It then feeds console lines to the proxy
 * and asserts on the captured text. The console and every player print to one UTF-8 buffer, which
 * run clears before each batch, so an assertion sees only the output of the lines just run. Tests
 * that rely on the periodic lobby check poll with await instead of sleeping a fixed time.
 */
package ru.dorleno.lobbyguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

// Drives LobbyGuard through the stand-in proxy: console lines in, what the console and players are
// sent out.
class LobbyGuardTest {
    @TempDir
    Path dir;
    /**
     * Shared by the console and every player, since all of them print through the one PrintStream
     * built in start.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null until start runs, which is why stop checks it.
     */
    private StandInProxy proxy;

    private Path configFile() {
        // The plugins/lobbyguard part must match the id in LobbyGuard's @Plugin annotation,
        // because StandInProxy.load builds the data directory from that id.
        return dir.resolve("plugins/lobbyguard/config.toml");
    }

    /**
     * A null config writes nothing, so the plug-in writes its bundled file or keeps one left by an
     * earlier start. Servers are registered in the order given, which is also the order list
     * prints them in.
     */
    private void start(String config, String... servers) throws IOException {
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        proxy = new StandInProxy(dir, new PrintStream(output, true, StandardCharsets.UTF_8), servers);
        proxy.load(LobbyGuard.class);
    }

    private String run(String... lines) {
        // Clearing first drops output from earlier calls and from background checks, so the
        // returned text belongs to these lines.
        output.reset();
        for (String line : lines) {
            proxy.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 seconds, because the lobby check runs
     * on the proxy's scheduler thread. The final assertion runs the line once more, so a timeout
     * fails with the expected text as its message.
     */
    private void await(String line, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !run(line).contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(run(line).contains(expected), expected);
    }

    @AfterEach
    void stop() {
        if (proxy != null) {
            // Shuts down the proxy's scheduler, so a repeating check cannot keep running into the
            // next test.
            proxy.stop();
        }
    }

    @Test
    void firstStartWritesTheBundledConfigAndLaterStartsKeepAnEditedOne() throws IOException {
        start(null, "lobby", "sur");
        try (InputStream bundled = LobbyGuard.class.getClassLoader().getResourceAsStream("config.toml")) {
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), Files.readString(configFile()));
        }
        assertTrue(run("lobbyguard").contains("LobbyGuard v2.0.0"));
        assertTrue(run("lg").contains("LobbyGuard v2.0.0"));
        proxy.stop();

        // The same temporary directory is reused, so the second start finds this edited file and
        // keeps it instead of writing the bundled one again.
        Files.writeString(configFile(), "lobby-servers = [\"hub\"]\n");
        start(null, "hub", "sur");
        assertTrue(run("lg status").contains("Lobby servers: hub"));
    }

    @Test
    void kickFromLobbyRedirectsToFirstRegisteredFallbackAndOtherKicksAreLeftToTheProxy() throws IOException {
        // Server lookup ignores case, so the configured Lobby matches the registered lobby. gone
        // is not registered, so sur is the first usable fallback.
        start("lobby-servers = [\"Lobby\"]\nfallback-servers = [\"gone\", \"sur\", \"limbo\"]\n",
                "lobby", "sur", "limbo");
        // bob is kicked from limbo, which is not a lobby, so the proxy handles it and he leaves,
        // dropping out of list.
        String list = run("join alice lobby", "join bob limbo", "kick alice", "kick bob", "list");
        assertTrue(list.contains("sur (up): alice"), list);
        assertFalse(list.contains("bob"), list);
        String status = run("lg status");
        assertTrue(status.contains("Evacuated players: 1"), status);
        assertTrue(status.contains("  - alice (from: lobby)"), status);
    }

    @Test
    void playerWhoFailsToJoinDownLobbyStaysPutAndIsRecordedOnlyFromAFallback() throws IOException {
        start(null, "lobby", "sur", "game");
        // No one is on lobby when it goes down. The joins to lobby fail while alice and bob are
        // still on other servers, so both stay put. Only alice, who comes from the fallback sur,
        // is recorded.
        String list = run("join alice sur", "join bob game", "down lobby", "join alice lobby", "join bob lobby", "list");
        assertTrue(list.contains("sur (up): alice"), list);
        assertTrue(list.contains("game (up): bob"), list);
        String status = run("lg status");
        assertTrue(status.contains("Evacuated players: 1"), status);
        assertTrue(status.contains("  - alice (from: lobby)"), status);
    }

    @Test
    void withNoFallbackRegisteredTheKickedPlayerIsNeitherRedirectedNorRecorded() throws IOException {
        // With only lobby registered there is no fallback, so the kicked alice leaves the proxy.
        start(null, "lobby");
        assertFalse(run("join alice lobby", "kick alice", "list").contains("alice"));
        assertTrue(run("lg status").contains("Evacuated players: 0"));
    }

    @Test
    void lobbyBackOnlineGetsItsEvacueesBackUnlessTheyMovedOffTheFallback() throws Exception {
        // A one-second interval keeps the polling short. Both players are moved off the down lobby
        // to sur; bob then goes on to game, so when lobby is back only alice is returned and the
        // record empties.
        start("check-interval-seconds = 1\n", "lobby", "sur", "game");
        run("join alice lobby", "join bob lobby", "down lobby", "join bob game");
        await("lg status", "lobby: OFFLINE");
        run("up lobby");
        await("list", "lobby (up): alice");
        await("lg status", "Evacuated players: 0");
        assertTrue(run("list").contains("game (up): bob"));
    }

    @Test
    void leavingTheProxyDropsTheRecord() throws IOException {
        start(null, "lobby", "sur");
        // alice is redirected to sur and recorded. Her quit then fires the disconnect that drops
        // the record.
        assertTrue(run("join alice lobby", "kick alice", "lg status").contains("Evacuated players: 1"));
        assertTrue(run("quit alice", "lg status").contains("Evacuated players: 0"));
    }

    @Test
    void statusShowsConfigEvacueesAndLobbyStates() throws IOException {
        // hub is configured but not registered with the proxy, and status lists it as OFFLINE. The
        // interval shows the default of 5s.
        start("lobby-servers = [\"lobby\", \"hub\"]\n", "lobby", "sur");
        String status = run("join alice lobby", "kick alice", "lg status");
        for (String line : new String[] {"Lobby servers: lobby, hub", "Fallback servers: sur", "Check interval: 5s",
                "Debug: OFF", "  - alice (from: lobby)", "  - lobby: ONLINE", "  - hub: OFFLINE"}) {
            assertTrue(status.contains(line), line);
        }
    }

    @Test
    void reloadTakesUpAnEditedConfig() throws IOException {
        start(null, "lobby", "sur");
        Files.writeString(configFile(), "lobby-servers = [\"hub\"]\ndebug = true\n");
        assertTrue(run("lg reload").contains("Config reloaded!"));
        String status = run("lg status");
        assertTrue(status.contains("Lobby servers: hub") && status.contains("Debug: ON"), status);
    }

    @Test
    void returnSendsBackOnlyEvacueesOfLobbiesCachedAsUp() throws IOException {
        start(null, "lobby", "sur");
        assertTrue(run("lg return").contains("No evacuated players to return."));
        // The reload while lobby is down caches it as down, and bringing it up without a check
        // leaves that cache stale. The first return counts alice but leaves her on sur, and only
        // after the second reload does return send her to lobby.
        run("down lobby", "lg reload", "join alice lobby", "up lobby");
        assertTrue(run("lg return").contains("Return process triggered for 1 players."));
        assertTrue(run("list").contains("sur (up): alice"));
        run("lg reload", "lg return");
        assertTrue(run("list").contains("lobby (up): alice"));
    }

    @Test
    void evacuateNeedsAKnownServerAndAFallback() throws IOException {
        start(null, "lobby");
        // The checks run in this order: missing argument, unknown server, then no fallback.
        assertTrue(run("lg evacuate").contains("Usage: /lobbyguard evacuate <server>"));
        assertTrue(run("lg evacuate nope").contains("Server 'nope' not found!"));
        assertTrue(run("lg evacuate lobby").contains("No fallback server available!"));
    }

    @Test
    void evacuateMovesRecordsAndCountsThePlayers() throws IOException {
        start(null, "lobby", "sur");
        // The reply and the record keep the name as typed, Lobby, while list shows the registered
        // name.
        assertTrue(run("join alice lobby", "join bob lobby", "lg evacuate Lobby").contains("Evacuated 2 players from Lobby"));
        String list = run("list");
        // The pattern needs lobby to be empty and accepts the players in either order, because the
        // proxy keeps players in a ConcurrentHashMap with no fixed order.
        assertTrue(list.matches("(?s).*lobby \\(up\\): \\Rsur \\(up\\): (alice, bob|bob, alice).*"), list);
        assertTrue(run("lg status").contains("  - bob (from: Lobby)"));
    }

    @Test
    void debugTurnsOnThenOff() throws IOException {
        start(null, "lobby", "sur");
        assertTrue(run("lg debug").contains("Debug mode: ON"));
        assertTrue(run("lg status").contains("Debug: ON"));
        assertTrue(run("lg debug").contains("Debug mode: OFF"));
    }

    @Test
    void missingOrUnknownSubcommandPrintsUsageAndSuggestionsFollowTheArguments() throws IOException {
        start(null, "lobby", "sur");
        // A bare lg and an unknown subcommand both print the usage, which is recognised here by
        // its evacuate line.
        assertTrue(run("lg").contains("/lobbyguard evacuate <сервер>"));
        assertTrue(run("lg nope").contains("/lobbyguard evacuate <сервер>"));
        // The trailing space splits into an empty last argument, so the suggestions are for that
        // position. After evacuate they are the registered server names in registration order.
        assertEquals("status, reload, return, evacuate, debug", run("tab lg ").strip());
        assertEquals("lobby, sur", run("tab lg evacuate ").strip());
    }

    @Test
    void playerWithoutAdminPermissionCannotRunTheCommand() throws IOException {
        start(null, "lobby", "sur");
        // StandInProxy grants players no permissions, so the command is refused before execute and
        // the refusal is printed under alice's name.
        String reply = run("join alice lobby", "as alice lg status");
        assertFalse(reply.contains("LobbyGuard Status"), reply);
        assertTrue(reply.contains("alice: You do not have permission"), reply);
    }
}
