package com.plugin.marketandauction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server, in a fresh run folder for each test, and plays it by
 * console lines.
 */
abstract class ServerTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Handles the lines in order and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    static void assertShows(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "missing <" + part + "> in:\n" + output);
    }

    Path pluginFile(String name) {
        return folder.resolve("plugins/MarketAndAuction/" + name);
    }

    /** Restarts the server with these lines as its config.yml. */
    void configure(String config) throws Exception {
        stop();
        Files.writeString(pluginFile("config.yml"), config);
        start();
    }

    String data() throws IOException {
        return Files.readString(pluginFile("market-data.yml"));
    }

    /** Alice, Bob and Carol join; Bob and Carol get coins and points; Alice lists her held item. */
    String listByAlice(String item, String command) {
        return run("join Alice", "join Bob", "join Carol", "eco Bob coins 1000", "eco Carol coins 1000",
                "eco Bob point 1000", "hand Alice " + item, "Alice: " + command);
    }

    /** Two clicks on the first listing of a main menu section. */
    String clickTwice(String player, int section) {
        return run(player + ": /marketandauction", "click " + player + " " + section,
                "click " + player + " 9", "click " + player + " 9");
    }
}
