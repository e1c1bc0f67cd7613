package launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** One stand-in game for all tests in the JVM, as the mod can load only once; lines in, printed lines out. */
public final class TestGame {
    private static final List<String> OUTPUT = new ArrayList<>();
    private static Launcher game;
    public static Path dir;

    private TestGame() {}

    public static synchronized Launcher get() throws Exception {
        if (game == null) {
            dir = Files.createTempDirectory("cosmicentropy-game");
            game = new Launcher(dir, OUTPUT::add);
        }
        return game;
    }

    /** Runs the lines and returns what the game printed meanwhile. */
    public static synchronized List<String> run(String... lines) throws Exception {
        get();
        OUTPUT.clear();
        for (String line : lines) game.input(line);
        return new ArrayList<>(OUTPUT);
    }
}
