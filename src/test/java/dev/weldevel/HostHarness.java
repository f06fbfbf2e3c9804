package dev.weldevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weldevel.config.LandRegistryConfig;
import dev.weldevel.example.ExampleHost;
import dev.weldevel.service.RegistryRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the mod through the example host on an empty world and feeds it lines. The settings file
 * path is fixed when the mod first loads, so every test in the run shares one game directory.
 */
public abstract class HostHarness {
    protected static final Path GAME = createGameDirectory();

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected ExampleHost host;

    private static Path createGameDirectory() {
        try {
            return Files.createTempDirectory("land-registry-game");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @BeforeEach
    void joinEmptyWorld() throws Exception {
        delete(GAME.resolve("journeymap"));
        delete(GAME.resolve("config"));
        if (Minecraft.getInstance() != null) {
            LandRegistryConfig.setParcelOpacity(0.30F);
            LandRegistryConfig.setBorderThickness(2);
        }
        restart();
    }

    @AfterEach
    void leaveWorld() throws Exception {
        var session = RegistryRuntime.current();
        host.close();
        session.ifPresent(open -> open.closeAsync().join());
    }

    /** Leaves the world and starts the game again in the same directory. */
    protected void restart() throws Exception {
        if (host != null) {
            leaveWorld();
        }
        host = new ExampleHost(GAME, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines and returns all the host printed for them. */
    protected String run(String... lines) {
        output.reset();
        for (String line : lines) {
            host.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines and checks that the fragments were printed in this order. */
    protected String expect(String[] lines, String... fragments) {
        String printed = run(lines);
        int from = 0;
        for (String fragment : fragments) {
            int at = printed.indexOf(fragment, from);
            assertTrue(at >= 0, "Expected \"" + fragment + "\" after position " + from + " in:\n" + printed);
            from = at + fragment.length();
        }
        return printed;
    }

    protected static String[] lines(String... lines) {
        return lines;
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                for (Path each : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(each);
                }
            }
        }
    }
}
