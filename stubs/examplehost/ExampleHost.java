// The example host, a stand-in for the game (which can't be had here): it loads the mod as the game
// does, then drives it from typed lines, one outcome a line on standard output.
package examplehost;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miteza.ash_of_sin_custom_anti_seat_entity.command.CustomAntiSeatEntityCommand;
import com.miteza.ash_of_sin_custom_anti_seat_entity.config.AntiSeatDatapackLoader;
import com.miteza.ash_of_sin_custom_anti_seat_entity.event.AshOfSinCustomAntiSeatEntityEvent;
import com.miteza.ash_of_sin_custom_anti_seat_entity.main.AshOfSin;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public final class ExampleHost {

    private static final String LANG = "/assets/" + AshOfSin.MODID + "/lang/en_us.json";

    private final Path gameDir;
    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel(server);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Set<EntityType<?>> living = new HashSet<>();
    private final Map<String, String> lang;
    private int permissionLevel = 4;

    public ExampleHost(Path gameDir, PrintStream out) throws IOException {
        this.gameDir = gameDir;
        this.out = out;
        try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream(LANG), StandardCharsets.UTF_8)) {
            lang = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
        }
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            host.handle(line.trim());
        }
    }

    /** Runs one typed line. */
    public void handle(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        List<String> words = Arrays.asList(line.split(" +"));
        try {
            switch (words.get(0)) {
                case "entity" -> registerEntity(words);
                case "block" -> registerBlock(words);
                case "start" -> start();
                case "setblock" -> level.setBlock(pos(words, 1), new BlockState(block(words.get(4))));
                case "mount" -> mount(entity(words.get(1), pos(words, 3)), entity(words.get(2), pos(words, 3)));
                case "reload" -> reload();
                case "op" -> permissionLevel = Integer.parseInt(words.get(1));
                default -> out.println("unknown line: " + line);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            out.println("bad line: " + line + " (" + exception.getMessage() + ")");
        }
    }

    private void registerEntity(List<String> words) {
        ResourceLocation id = id(words.get(1));
        EntityType<?> type = new EntityType<>(id, tags(words, Registries.f_256939_));
        ForgeRegistries.ENTITY_TYPES.register(id, type);
        if (words.contains("living")) {
            living.add(type);
        }
    }

    private void registerBlock(List<String> words) {
        ResourceLocation id = id(words.get(1));
        ForgeRegistries.BLOCKS.register(id, new Block(id, tags(words, Registries.f_256747_)));
    }

    private static <T> Set<TagKey<T>> tags(List<String> words, ResourceLocation registry) {
        return words.stream().filter(word -> word.startsWith("#"))
                .map(word -> TagKey.<T>m_203882_(registry, id(word.substring(1))))
                .collect(Collectors.toSet());
    }

    /** Loads the mod as the game does: builds it, loads its config, runs setup, hands on the events. */
    private void start() throws IOException {
        FMLPaths.setGameDir(gameDir);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        new AshOfSin(context);
        for (ModConfig config : context.configs()) {
            config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        context.getModEventBus().post(setup);
        // Queued setup work runs right here, in line. Forge instead runs enqueueWork tasks later
        // on the main thread, after the event has reached every mod.
        setup.runWork();
        CustomAntiSeatEntityCommand.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        reload();
    }

    /** Reloads the datapacks under {@code GAME_DIR/datapacks}, as {@code /reload} does. */
    private void reload() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        AntiSeatDatapackLoader.ReloadListener.onAddReloadListeners(event);
        // Datapacks come only from GAME_DIR/datapacks here, unlike the game, which reads the world
        // folder's datapacks directory along with the built-in and mod data.
        ResourceManager datapacks = new ResourceManager(gameDir.resolve("datapacks"));
        for (SimplePreparableReloadListener<?> listener : event.listeners()) {
            listener.reload(datapacks);
        }
    }

    private void mount(Entity rider, Entity seat) {
        // The host posts the event itself, always with its one server level and always as a mount.
        // The game posts it from the entity as riding starts or stops, with that entity's own
        // level.
        EntityMountEvent event = new EntityMountEvent(rider, seat, level, true);
        AshOfSinCustomAntiSeatEntityEvent.onEntityMount(event);
        out.println(event.isCanceled() ? "cancelled" : "allowed");
        List<BlockPos> positions = List.of(seat.m_20183_(), seat.m_20097_());
        List<BlockState> before = positions.stream().map(level::m_8055_).toList();
        server.runTasks();
        out.println(seat.m_213877_() ? "seat removed" : "seat kept");
        for (int i = 0; i < positions.size(); i++) {
            if (!before.get(i).m_60795_() && level.m_8055_(positions.get(i)).m_60795_()) {
                out.println("block destroyed: " + before.get(i).m_60734_() + " at " + positions.get(i));
            }
        }
        level.drops().forEach(drop -> out.println("dropped: " + drop));
        level.drops().clear();
    }

    private void command(String input) {
        CommandSourceStack console = new CommandSourceStack(permissionLevel, this::print);
        try {
            dispatcher.execute(input, console);
        } catch (IllegalArgumentException refused) {
            out.println("refused: " + refused.getMessage());
        }
    }

    /** Prints a reply with the mod's language file filling in the text. */
    private void print(Component message) {
        out.println(String.format(lang.getOrDefault(message.key(), message.key()), message.args()));
    }

    private Entity entity(String name, BlockPos pos) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(name));
        if (type == null) {
            throw new IllegalArgumentException("no entity type " + name);
        }
        return living.contains(type) ? new LivingEntity(type, pos) : new Entity(type, pos);
    }

    private static Block block(String name) {
        Block block = ForgeRegistries.BLOCKS.getValue(id(name));
        if (block == null) {
            throw new IllegalArgumentException("no block " + name);
        }
        return block;
    }

    private static BlockPos pos(List<String> words, int from) {
        return new BlockPos(Integer.parseInt(words.get(from)), Integer.parseInt(words.get(from + 1)),
                Integer.parseInt(words.get(from + 2)));
    }

    private static ResourceLocation id(String text) {
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new IllegalArgumentException("not an id: " + text);
        }
        return id;
    }
}
