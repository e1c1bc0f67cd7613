package launcher;

import com.github.prinevo.cosmicentropy.platform.neoforge.Content;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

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

    /** The player back at spawn in the overworld, an operator in creative mode, looking ahead, with no effects live. */
    public static void fresh() throws Exception {
        run("op", "gamemode creative", "/entropy sky off", "/entropy clear", "dimension nether", "/entropy clear", "dimension overworld", "move 0.5 64 0.5", "look 0 0", "tick 100");
        game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Content.LENS.get()));
    }

    /** Renders a frame and returns the main target's pixels as 0xRRGGBB, row 0 at the bottom. */
    public static int[] frame() throws Exception {
        run("frame " + dir.resolve("frame.png"));
        var target = game.minecraft().getMainRenderTarget();
        int[] rgba = new int[target.width * target.height];
        target.bindWrite();
        GL11C.glReadPixels(0, 0, target.width, target.height, GL12C.GL_BGRA, GL12C.GL_UNSIGNED_INT_8_8_8_8_REV, rgba);
        for (int i = 0; i < rgba.length; i++) rgba[i] &= 0xFFFFFF;
        return rgba;
    }

    /** Runs the lines and returns what the game printed meanwhile. */
    public static synchronized List<String> run(String... lines) throws Exception {
        get();
        OUTPUT.clear();
        for (String line : lines) game.input(line);
        return new ArrayList<>(OUTPUT);
    }
}
