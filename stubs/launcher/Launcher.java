package launcher;

import com.google.gson.JsonParser;
import com.github.prinevo.cosmicentropy.platform.neoforge.ClientHooks;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * The stand-in game's launcher (the game and its loader are not rebuilt). It makes a headless
 * OpenGL context, loads the mod found beside it on the classpath as the loader would, opens a
 * flat world with one operator player in creative mode, and reads input lines: "/..." is chat,
 * the other verbs are what a player does with mouse and keys (see README).
 */
public final class Launcher {
    public static final int WIDTH = 320, HEIGHT = 180, VIEW_DISTANCE = 4;
    private static final float[] SKY = { 0.47F, 0.65F, 1.0F };
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private final Path gameDir;
    private final Consumer<String> out;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer player;

    /** Starts the game: context, mod loading in the loader's order, then the world. */
    public Launcher(Path gameDir, Consumer<String> out) throws Exception {
        this.gameDir = gameDir;
        this.out = out;
        HeadlessGl.create();
        minecraft = new Minecraft(new RenderTarget(WIDTH, HEIGHT), new ResourceManager(gameDir.resolve("resourcepacks")));
        loadMods();
        for (var registry : BuiltInRegistries.ALL) modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModContainer container : containers) for (ModConfig config : container.configs) {
            config.load(gameDir.resolve("config"));
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        FMLClientSetupEvent setup = modBus.post(new FMLClientSetupEvent());
        setup.work.forEach(Runnable::run);
        loadLanguage();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        openWorld();
    }

    /** Finds each mod by its neoforge.mods.toml, constructs its @Mod class and registers its subscribers. */
    private void loadMods() throws Exception {
        ClassLoader loader = Launcher.class.getClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String text;
            try (InputStream in = toml.openStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            Matcher id = MOD_ID.matcher(text);
            // Only the first modId in each file is read here; NeoForge loads every [[mods]] entry
            // of a neoforge.mods.toml.
            if (!id.find()) continue;
            String root = toml.toString().substring(0, toml.toString().length() - "META-INF/neoforge.mods.toml".length());
            List<Class<?>> classes = new ArrayList<>();
            for (String name : classNames(root)) classes.add(Class.forName(name, false, loader));
            ModContainer container = new ModContainer(id.group(1));
            ModList.get().ids.add(container.getModId());
            containers.add(container);
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                // Only a constructor taking exactly (IEventBus, ModContainer) is tried here;
                // NeoForge also accepts other orders and subsets of IEventBus, ModContainer and
                // Dist, including no parameters.
                if (mod != null && mod.value().equals(container.getModId())) type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // A subscriber annotation with no modid is skipped here; NeoForge takes the only
                // mod of its file in that case.
                if (subscriber == null || !subscriber.modid().equals(container.getModId()) || !List.of(subscriber.value()).contains(Dist.CLIENT)) continue;
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
    }

    /** Class names under a classpath root, a folder or a jar. */
    private static List<String> classNames(String root) throws Exception {
        List<String> names = new ArrayList<>();
        if (root.startsWith("jar:")) {
            String path = root.substring("jar:file:".length(), root.indexOf("!/"));
            try (JarFile jar = new JarFile(new File(new URL("file:" + path).toURI()))) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.contains("module-info")).forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path base = Path.of(new URL(root).toURI());
            try (Stream<Path> files = Files.walk(base)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String n = base.relativize(p).toString();
                    names.add(n.substring(0, n.length() - 6).replace(File.separatorChar, '.'));
                });
            }
        }
        return names;
    }

    private void loadLanguage() throws IOException {
        for (ModContainer container : containers) {
            try (InputStream in = minecraft.getResourceManager().getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(container.getModId(), "lang/en_us.json")).open()) {
                JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> Language.ENTRIES.put(e.getKey(), e.getValue().getAsString()));
            } catch (java.io.FileNotFoundException none) {
                // a mod without translations
            }
        }
    }

    /** Starts the integrated server on the world folder and joins it as the local player. */
    private void openWorld() throws IOException {
        server = new MinecraftServer(gameDir.resolve("saves/world"));
        Connection connection = new Connection() {
            @Override public void send(byte[] packet) { NetworkRegistry.handle(packet); }
            @Override public void sendSystemMessage(Component message, boolean actionBar) { print((actionBar ? "[actionbar] " : "[chat] ") + message.getString()); }
        };
        player = new ServerPlayer(server.overworld(), UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), connection);
        player.permissionLevel = 4;
        player.getAbilities().instabuild = true;
        player.setPos(new Vec3(0.5, Level.GROUND, 0.5));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("cosmicentropy:entropy_lens")));
        server.getPlayerList().getPlayers().add(player);
        joinLevel(server.overworld());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The client receives the level it is sent to: its blocks, then the chunks around the player. */
    private void joinLevel(ServerLevel level) {
        ClientLevel client = new ClientLevel(level.dimension());
        client.setGameTime(level.getGameTime());
        for (BlockPos pos : level.placedPositions()) client.setBlock(pos, level.getBlockState(pos));
        minecraft.level = client;
        updateChunks();
    }

    /** Loads the chunks within the view distance of the player and unloads the others. */
    private void updateChunks() {
        ClientLevel level = minecraft.level;
        minecraft.gameRenderer.getMainCamera().setPosition(player.getEyePosition());
        int cx = (int) Math.floor(player.position().x) >> 4, cz = (int) Math.floor(player.position().z) >> 4;
        for (ChunkPos pos : new ArrayList<>(level.loadedChunks()))
            if (Math.abs(pos.x - cx) > VIEW_DISTANCE || Math.abs(pos.z - cz) > VIEW_DISTANCE) level.unloadChunk(pos);
        for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++)
            for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) level.loadChunk(new ChunkPos(x, z));
    }

    private static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

    private void print(String line) { out.accept(line); }

    public Minecraft minecraft() { return minecraft; }
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }

    /** One input line; returns false on quit. */
    public boolean input(String line) throws Exception {
        line = line.strip();
        if (line.isEmpty()) return true;
        if (line.startsWith("/")) {
            chat(line.substring(1));
            return true;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "look" -> player.setRot(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
            case "move" -> {
                player.setPos(new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
                updateChunks();
            }
            case "use", "sneakuse" -> {
                player.setShiftKeyDown(w[0].equals("sneakuse"));
                ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
                // Only the server-side use runs here; in the game the client first calls use on
                // its own level and then sends the packet.
                if (!stack.isEmpty()) print("[use] " + stack.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND).getResult());
                player.setShiftKeyDown(false);
            }
            case "place", "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                Block block = w[0].equals("place") ? ((BlockItem) item("cosmicentropy:entropy_anchor")).getBlock() : Blocks.AIR;
                // The block is set straight into both levels, so no item use, placement state or
                // setPlacedBy runs, unlike a player's placement in the game.
                setBlock(pos, block.defaultBlockState());
            }
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick();
            }
            case "dimension" -> {
                ServerLevel target = server.getLevel(w[1].equals("nether") ? Level.NETHER : Level.OVERWORLD);
                if (target != player.serverLevel()) {
                    player.setServerLevel(target);
                    joinLevel(target);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
                }
            }
            case "respawn" -> {
                // The same player object is moved back here, while the game's respawn replaces it
                // with a new ServerPlayer.
                player.setPos(new Vec3(0.5, Level.GROUND, 0.5));
                updateChunks();
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
            }
            case "op" -> player.permissionLevel = 4;
            case "deop" -> player.permissionLevel = 0;
            case "gamemode" -> player.getAbilities().instabuild = w[1].equals("creative");
            case "tooltip" -> {
                ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
                List<Component> lines = new ArrayList<>();
                stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
                lines.forEach(c -> print("[tooltip] " + c.getString()));
            }
            case "tabs" -> BuiltInRegistries.CREATIVE_MODE_TAB.entries.forEach((id, tab) -> print("[tab] " + id + " \"" + tab.getDisplayName().getString() + "\": "
                + String.join(", ", tab.getDisplayItems().stream().map(s -> Language.getOrDefault(descriptionId(s.getItem()))).toList())));
            case "frame" -> frame(Path.of(w.length > 1 ? w[1] : "frame.png"));
            case "reload" -> {
                if (w.length > 1 && w[1].equals("config")) {
                    for (ModContainer container : containers) for (ModConfig config : container.configs) {
                        config.load(gameDir.resolve("config"));
                        modBus.post(new ModConfigEvent.Reloading(config));
                    }
                } else {
                    reloadListeners.forEach(l -> l.onResourceManagerReload(minecraft.getResourceManager()));
                }
            }
            case "restart" -> {
                leaveWorld();
                openWorld();
            }
            case "quit" -> {
                leaveWorld();
                return false;
            }
            default -> print("[error] Unknown verb: " + w[0]);
        }
        minecraft.runAllTasks();
        return true;
    }

    /**
     * Renders one frame as the level renderer does: the main target cleared to the sky colour and
     * depth 1, the hook before the sky, the stage events in the game's order, the clouds question
     * and the fog colour event; then writes the target to a PNG file.
     */
    public void frame(Path file) throws IOException {
        RenderTarget target = minecraft.getMainRenderTarget();
        Vec3 eye = player.getEyePosition();
        minecraft.gameRenderer.getMainCamera().setPosition(eye);
        Matrix4f view = new Matrix4f().rotationX((float) Math.toRadians(player.getXRot())).rotateY((float) Math.toRadians(player.getYRot() + 180));
        Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(70), target.width / (float) target.height, 0.05F, 1024F);
        RenderSystem.getModelViewMatrix().set(view);
        target.bindWrite();
        GL11C.glClearColor(SKY[0], SKY[1], SKY[2], 1F);
        GL11C.glClearDepth(1.0);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        Camera camera = minecraft.gameRenderer.getMainCamera();
        ClientHooks.beforeSky(projection, 0F, camera);
        // Only the hooks and stage events draw into the target here; the game's level renderer
        // also draws sky, terrain and entities around these stages.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            target.bindWrite();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, view, projection, runsNormally -> 0F, camera));
        }
        boolean clouds = ClientHooks.replaceClouds();
        ViewportEvent.ComputeFogColor fog = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(SKY[0], SKY[1], SKY[2]));
        target.bindWrite();
        ByteBuffer pixels = MemoryUtil.memAlloc(target.width * target.height * 4);
        try {
            GL11C.glReadPixels(0, 0, target.width, target.height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            STBImageWrite.stbi_flip_vertically_on_write(true);
            if (!STBImageWrite.stbi_write_png(file.toString(), target.width, target.height, 4, pixels, target.width * 4)) throw new IOException("Cannot write " + file);
        } finally {
            MemoryUtil.memFree(pixels);
        }
        print(String.format(Locale.ROOT, "[frame] %s %dx%d replaceClouds=%s fog=%.3f,%.3f,%.3f", file, target.width, target.height, clouds, fog.getRed(), fog.getGreen(), fog.getBlue()));
    }

    private static String descriptionId(Item item) {
        for (var e : BuiltInRegistries.ITEM.entries.entrySet())
            if (e.getValue() == item) return (item instanceof BlockItem ? "block." : "item.") + e.getKey().getNamespace() + "." + e.getKey().getPath();
        return "item.unknown";
    }

    /** The server changes the block, then sends it to the client, whose level renderer marks the section dirty. */
    private void setBlock(BlockPos pos, BlockState state) {
        player.serverLevel().setBlock(pos, state);
        minecraft.level.setBlock(pos, state);
        ClientHooks.dirtySection(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** A game tick: the server's, then the client's with the server's time. */
    public void tick() {
        server.tickServer();
        minecraft.level.setGameTime(player.serverLevel().getGameTime());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        minecraft.runAllTasks();
    }

    /** Chat: a client command first, as the game does, otherwise the server runs it as the player. */
    private void chat(String command) {
        String root = command.split(" ", 2)[0];
        boolean client = clientCommands.getRoot().getChildren().stream().anyMatch(n -> n.getName().equals(root));
        try {
            if (client) {
                clientCommands.execute(command, new CommandSourceStack(null, null, minecraft.gameRenderer.getMainCamera().getPosition(), 4, c -> print("[chat] " + c.getString())));
            } else {
                server.getCommands().execute(command, new CommandSourceStack(player, player.serverLevel(), player.position(), player.permissionLevel,
                    c -> player.connection.sendSystemMessage(c, false)));
            }
        } catch (CommandSyntaxException e) {
            print("[error] " + e.getMessage() + " at position " + e.getCursor() + ": " + command);
        } catch (RuntimeException e) {
            print("[error] An unexpected error occurred trying to execute that command: " + e);
        }
    }

    private void leaveWorld() throws IOException {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.level = null;
        server.stopServer();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "run");
        Launcher game = new Launcher(dir, System.out::println);
        System.out.println("[game] Cosmic Entropy stand-in game in " + dir.toAbsolutePath() + "; type /entropy spawn sphere, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!game.input(line)) return;
            } catch (Exception | Error e) {
                System.out.println("[error] " + e);
            }
        }
        game.input("quit");
    }
}
