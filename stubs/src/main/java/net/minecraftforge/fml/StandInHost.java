// Stand-in for FML's mod loader and the game's start (not a Forge class): loads a mod and runs a server around it.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import journeymap.client.api.ClientPlugin;
import journeymap.client.api.IClientPlugin;
import journeymap.client.api.impl.ClientAPI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.Registry;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.mixin.client.world.MixinClientLevel;
import org.valkyrienskies.mod.mixin.server.world.MixinServerLevel;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

// Use: new StandInHost(side, gameDir).loadMod(modClass, subscribers...), then startServer(), login(name),
// tick(n), respawn(player), click(x, y), logout(player), stopServer(). Configs live in gameDir/config, the world in gameDir/world.
// With side CLIENT the first player to log in is the one whose client runs in this process.
public final class StandInHost {
    public final Dist side;
    public final Path gameDir;
    public final IEventBus modBus = new EventBus(IModBusEvent.class);
    public final Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions = new HashMap<>();
    public final Map<String, PlayerRenderer> playerRenderers = Map.of(
            "default", new PlayerRenderer(new EntityRendererProvider.Context(), false),
            "slim", new PlayerRenderer(new EntityRendererProvider.Context(), true));
    public String modId;
    public Object mod;
    public MinecraftServer server;
    public final mezz.jei.library.runtime.JeiRuntime jeiRuntime = new mezz.jei.library.runtime.JeiRuntime();
    private final Map<UUID, ServerPlayer> departed = new HashMap<>();

    public StandInHost(Dist side, Path gameDir) {
        this.side = side;
        this.gameDir = gameDir;
    }

    // Constructs the @Mod class as FML does and registers its @Mod.EventBusSubscriber classes for this side.
    // subscribers: class names, or package names to scan on the classpath (an entry without a class there is
    // taken as a package); none means the package of the mod class.
    // FML takes a mod's version from its [[mods]] entry in META-INF/mods.toml.
    private static String modsTomlVersion(ClassLoader loader, String modId) throws IOException {
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (var in = url.openStream()) {
                List<Config> mods = new TomlParser().parse(in).get("mods");
                for (Config m : mods) if (modId.equals(m.get("modId"))) return m.get("version");
            }
        }
        return "0.0NONE";
    }

    public StandInHost loadMod(String modClassName, String... subscribers) throws ReflectiveOperationException, IOException {
        FMLEnvironment.dist = side;
        if (side == Dist.CLIENT) Minecraft.m_91087_().f_91069_ = gameDir.toFile();
        Class<?> modClass = Class.forName(modClassName);
        Mod ann = modClass.getAnnotation(Mod.class);
        if (ann == null) throw new IllegalArgumentException(modClassName + " has no @Mod annotation");
        modId = ann.value();
        if (ModList.get().isLoaded(modId)) throw new IllegalStateException(modId + " is already loaded in this JVM");
        ModList.get().markLoaded(modId, modsTomlVersion(modClass.getClassLoader(), modId));
        FMLJavaModLoadingContext.current = new FMLJavaModLoadingContext(modBus);
        ModLoadingContext.get().activeModId = modId;
        try {
            mod = modClass.getDeclaredConstructor().newInstance();
            for (Class<?> c : subscriberClasses(subscribers.length == 0 ? new String[] {modClass.getPackageName()} : subscribers)) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || (!sub.modid().isEmpty() && !sub.modid().equals(modId))) continue;
                if (!Arrays.asList(sub.value()).contains(side)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
        } finally {
            FMLJavaModLoadingContext.current = null;
            ModLoadingContext.get().activeModId = null;
        }
        for (ModConfig c : ModLoadingContext.get().configs) {
            if (c.getType() == ModConfig.Type.COMMON || (c.getType() == ModConfig.Type.CLIENT && side == Dist.CLIENT)) {
                loadConfig(c, gameDir.resolve("config"));
            }
        }
        ForgeRegistries.ITEMS.getClass(); // creates Forge's own registries if the mod has not touched them
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(ForgeRegistry.ALL.keySet());
        keys.sort(Comparator.comparing(StandInHost::registryOrder));
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key));
        modBus.post(new FMLCommonSetupEvent());
        if (side == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
            modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layerDefinitions));
            // JourneyMap starts the mod's @ClientPlugin classes with its client API.
            for (Class<?> c : subscriberClasses(subscribers.length == 0 ? new String[] {modClass.getPackageName()} : subscribers)) {
                if (c.isAnnotationPresent(ClientPlugin.class)) ((IClientPlugin) c.getDeclaredConstructor().newInstance()).initialize(ClientAPI.INSTANCE);
                // JEI, when present, hands its runtime to the mod's @JeiPlugin classes.
                if (ModList.get().isLoaded("jei") && c.isAnnotationPresent(mezz.jei.api.JeiPlugin.class)) ((mezz.jei.api.IModPlugin) c.getDeclaredConstructor().newInstance()).onRuntimeAvailable(jeiRuntime);
            }
            modBus.post(new EntityRenderersEvent.AddLayers(playerRenderers));
        }
        return this;
    }

    private static String registryOrder(ResourceKey<?> key) {
        String id = key.m_135782_().toString();
        return id.equals("minecraft:block") ? "0" : id.equals("minecraft:item") ? "1" : "2" + id;
    }

    private void loadConfig(ModConfig c, Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        c.getSpec().load(dir.resolve(c.getFileName()));
        modBus.post(new ModConfigEvent.Loading());
    }

    // The names of the classpath's files under dir, in directories and jars alike (e.g. "a/b/C.class" under "a").
    private static List<String> classpathFiles(String dir) throws IOException {
        List<String> found = new ArrayList<>();
        for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources(dir))) {
            if (url.getProtocol().equals("jar")) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.getName().startsWith(dir + "/") && !e.isDirectory()) found.add(e.getName());
                    }
                }
            } else {
                Path root = Path.of(URI.create(url.toString()));
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile)
                            .forEach(p -> found.add(dir + "/" + root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return found;
    }

    private static List<Class<?>> subscriberClasses(String[] names) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> found = new ArrayList<>();
        for (String name : names) {
            if (loader.getResource(name.replace('.', '/') + ".class") != null) {
                found.add(name);
                continue;
            }
            for (String f : classpathFiles(name.replace('.', '/'))) if (f.endsWith(".class")) found.add(f);
        }
        List<Class<?>> out = new ArrayList<>();
        for (String f : found.stream().sorted().distinct().toList()) {
            String cn = f.endsWith(".class") ? f.substring(0, f.length() - 6).replace('/', '.') : f;
            try {
                out.add(Class.forName(cn, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // Classes that cannot be loaded here (mixins and the like) hold no subscriber.
            }
        }
        return out;
    }

    // Starts a server with an overworld and posts the server events.
    public MinecraftServer startServer() {
        server = new MinecraftServer(gameDir.resolve("world"));
        // Valkyrien Skies makes every level a ship-world provider through its mixins; its stand-in level does the same.
        new MixinServerLevel(server, Level.f_46428_);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        for (ModConfig c : ModLoadingContext.get().configs) {
            if (c.getType() == ModConfig.Type.SERVER) loadConfig(c, gameDir.resolve("world").resolve("serverconfig"));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public ServerPlayer login(String name) {
        return login(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
    }

    public ServerPlayer login(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(server, server.m_129880_(Level.f_46428_), profile);
        // Curios gives each player the slots that the data packs define for players.
        Map<String, ICurioStacksHandler> curios = CuriosApi.getCuriosInventory(player).orElse(null).getCurios();
        curiosPlayerSlots().forEach((id, size) -> curios.put(id, new CurioStacksHandler(size)));
        // The world keeps a player's saved data (Forge's persistent data, the Curios inventory) from logout to the next login.
        ServerPlayer before = departed.remove(profile.getId());
        if (before != null) {
            for (String key : before.getPersistentData().m_128431_()) player.getPersistentData().m_128365_(key, before.getPersistentData().m_128423_(key));
            curios.putAll(CuriosApi.getCuriosInventory(before).orElse(null).getCurios());
        }
        server.m_6846_().m_11261_(new Connection(), player);
        if (side == Dist.CLIENT && SimpleChannel.clientPlayer == null) {
            SimpleChannel.clientPlayer = player;
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91073_ = new MixinClientLevel(Level.f_46428_);
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile, new ClientPacketListener());
            mc.f_91072_ = new MultiPlayerGameMode();
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    // Curios' slots for players: the ids that data/<ns>/curios/entities/*.json give minecraft:player, each with the
    // size of its data/<ns>/curios/slots/<id>.json (1 where none is given).
    private static Map<String, Integer> curiosPlayerSlots() {
        try {
            List<String> files = classpathFiles("data");
            Map<String, Integer> slots = new LinkedHashMap<>();
            for (String f : files) {
                if (!f.matches("data/[^/]+/curios/entities/[^/]+\\.json")) continue;
                JsonObject o = json(f);
                if (o.getAsJsonArray("entities").contains(new JsonPrimitive("minecraft:player"))) o.getAsJsonArray("slots").forEach(id -> slots.put(id.getAsString(), 1));
            }
            for (String f : files) {
                Matcher m = Pattern.compile("data/[^/]+/curios/slots/([^/]+)\\.json").matcher(f);
                if (!m.matches() || !slots.containsKey(m.group(1))) continue;
                JsonObject o = json(f);
                if (o.has("size")) slots.put(m.group(1), o.get("size").getAsInt());
            }
            return slots;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject json(String resource) throws IOException {
        try (Reader r = new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // Respawns a player as PlayerList.respawn does: a new player with the same profile and connection in the
    // overworld, keeping Forge's PlayerPersisted data, with Forge's Clone and respawn events.
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, server.m_129880_(Level.f_46428_), old.m_36316_());
        if (old.getPersistentData().m_128441_("PlayerPersisted")) fresh.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, old.m_21224_()));
        server.m_6846_().m_11286_(old);
        server.m_6846_().m_11261_(old.f_8906_.f_9742_, fresh);
        if (SimpleChannel.clientPlayer == old) SimpleChannel.clientPlayer = fresh;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    // A left click on the client's open screen as Forge's MouseHandler makes it: the cancelable pre event,
    // the screen's own click, and the post event when the screen did not handle it.
    public void click(double x, double y) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null || MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0))) return;
        if (!screen.m_6375_(x, y, 0)) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Post(screen, x, y, 0));
    }

    public void logout(ServerPlayer player) {
        departed.put(player.m_20148_(), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player);
        if (SimpleChannel.clientPlayer == player) SimpleChannel.clientPlayer = null;
    }

    // One game tick. The level and player tick events wrap the server's tick of all levels (which ticks
    // their block entities and entities, players included) rather than each level and player alone.
    public void tick() {
        if (side == Dist.CLIENT) postClient(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        List<ServerLevel> levels = new ArrayList<>();
        server.m_129785_().forEach(levels::add);
        List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
        for (ServerLevel level : levels) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
        for (ServerPlayer p : players) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
        // Curios ticks each worn curio item as its wearer ticks.
        for (ServerPlayer p : players) {
            for (SlotResult r : CuriosApi.getCuriosHelper().findCurios(p, s -> s.m_41720_() instanceof ICurioItem)) {
                ((ICurioItem) r.stack().m_41720_()).curioTick(new SlotContext(p), r.stack());
            }
        }
        server.m_5705_(() -> true);
        ValkyrienSkiesMod.physTick(0.05);
        for (ServerLevel level : levels) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        for (ServerPlayer p : players) {
            if (!p.m_213877_()) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        if (side == Dist.CLIENT) postClient(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    private static void postClient(TickEvent.ClientTickEvent event) {
        EffectiveSide.CLIENT_THREAD.set(true);
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } finally {
            EffectiveSide.CLIENT_THREAD.set(false);
        }
    }

    // Posts the stopping event, logs every player out and stops the server.
    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) logout(p);
        ServerLifecycleHooks.handleServerStopped(server);
        server = null;
    }
}
