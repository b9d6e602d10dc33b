/*
 * Loads plugin settings from config.toml in the data directory, first copying a bundled default
 * there when the file is absent, and keeps them in an immutable snapshot except for the debug
 * flag. Each server list comes from a TOML array key or a single-string key, resolved by
 * resolveStringOrList, with hardcoded defaults when neither gives a value. An IOException while
 * creating the directory, copying or reading is logged and replaced by those same defaults.
 */
package ru.dorleno.lobbyguard;

import com.moandjiezana.toml.Toml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class LobbyGuardConfig {
    private final List<String> lobbyServerNames;
    private final List<String> fallbackServerNames;
    private final long checkIntervalSeconds;
    private final long pingTimeoutSeconds;
    /**
     * Volatile so that a change made through setDebug at runtime is visible to threads reading
     * debug(); every other field is fixed at construction.
     */
    private volatile boolean debug;

    private LobbyGuardConfig(List<String> lobbyServerNames, List<String> fallbackServerNames, long checkIntervalSeconds, long pingTimeoutSeconds, boolean debug) {
        // List.copyOf stores unmodifiable copies and rejects null elements, so the getters can
        // hand the lists out directly.
        this.lobbyServerNames = List.copyOf(lobbyServerNames);
        this.fallbackServerNames = List.copyOf(fallbackServerNames);
        this.checkIntervalSeconds = checkIntervalSeconds;
        this.pingTimeoutSeconds = pingTimeoutSeconds;
        this.debug = debug;
    }

    public List<String> lobbyServerNames() {
        return lobbyServerNames;
    }

    public List<String> fallbackServerNames() {
        return fallbackServerNames;
    }

    public long checkIntervalSeconds() {
        return checkIntervalSeconds;
    }

    public long pingTimeoutSeconds() {
        return pingTimeoutSeconds;
    }

    public boolean debug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public static LobbyGuardConfig loadOrCreate(Path dataDirectory, Logger logger) {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }
            Path configPath = dataDirectory.resolve("config.toml");
            if (!Files.exists(configPath)) {
                try (InputStream defaultConfig = LobbyGuardConfig.class.getClassLoader().getResourceAsStream("config.toml")) {
                    // A missing bundled resource is turned into an IOException so that the catch
                    // block below falls back to defaults.
                    if (defaultConfig == null) throw new IOException("Default config.toml not found in plugin resources");
                    Files.copy(defaultConfig, configPath);
                    logger.info("Created default config.toml at {}", configPath);
                }
            }
            String content = Files.readString(configPath, StandardCharsets.UTF_8);
            Toml toml = new Toml().read(content);

            // ═══ Поддержка обоих форматов ═══
            List<String> lobbies = resolveStringOrList(toml, "lobby-servers", "lobby-server", List.of("lobby"));
            // With lobby-server = " hub " and no lobby-servers key, lobbies becomes ["hub"],
            // because the scalar value is trimmed.
            List<String> fallbacks = resolveStringOrList(toml, "fallback-servers", "sur-server", List.of("sur"));

            // Absent keys give a 5-second interval and a 3-second timeout, the same values the
            // catch block uses.
            long interval = toml.getLong("check-interval-seconds", 5L);
            long pingTimeout = toml.getLong("ping-timeout-seconds", 3L);
            boolean debug = toml.getBoolean("debug", false);

            return new LobbyGuardConfig(lobbies, fallbacks, interval, pingTimeout, debug);
        } catch (IOException e) {
            logger.error("Failed to load config.toml, using defaults", e);
            return new LobbyGuardConfig(List.of("lobby"), List.of("sur"), 5L, 3L, false);
        }
    }

    /**
     * Универсальный парсер: пробует прочитать из списочного ключа (lobby-servers = [...]),
     * если его нет — из строкового (lobby-server = "lobby"), если и его нет — fallback.
     */
    private static List<String> resolveStringOrList(Toml toml, String listKey, String scalarKey, List<String> fallback) {
        // 1) Попытка прочитать как список
        if (toml.contains(listKey)) {
            List<Object> raw = toml.getList(listKey);
            // An empty array falls through to the scalar key instead of giving an empty list.
            // Array elements are turned into text with toString and are not trimmed, unlike the
            // scalar path.
            if (raw != null && !raw.isEmpty()) {
                return raw.stream().map(Object::toString).collect(Collectors.toUnmodifiableList());
            }
        }
        // 2) Попытка прочитать как строку
        if (toml.contains(scalarKey)) {
            String val = toml.getString(scalarKey);
            // A blank string counts as absent, so resolution moves on to the fallback list.
            if (val != null && !val.isBlank()) {
                return List.of(val.trim());
            }
        }
        // 3) Возвращаем fallback
        return fallback;
    }
}
