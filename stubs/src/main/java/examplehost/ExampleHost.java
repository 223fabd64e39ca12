// The example host, the stand-in for the game client: loads ru.oblavan.SocialsMod as the client
// would, hands it the stand-in API and drives it from a script, one command a line.
package examplehost;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import dev.xdark.clientapi.Chat;
import dev.xdark.clientapi.ClientApi;
import dev.xdark.clientapi.Clipboard;
import dev.xdark.clientapi.EntityProvider;
import dev.xdark.clientapi.Minecraft;
import dev.xdark.clientapi.OverlayRenderer;
import dev.xdark.clientapi.P13nProvider;
import dev.xdark.clientapi.Resolution;
import dev.xdark.clientapi.entity.EntityPlayer;
import dev.xdark.clientapi.entity.EntityPlayerSP;
import dev.xdark.clientapi.entity.PlayerModelPart;
import dev.xdark.clientapi.entry.ModMain;
import dev.xdark.clientapi.event.Event;
import dev.xdark.clientapi.event.input.KeyPress;
import dev.xdark.clientapi.event.input.MouseMove;
import dev.xdark.clientapi.event.input.MousePress;
import dev.xdark.clientapi.event.input.MouseRelease;
import dev.xdark.clientapi.event.network.PluginMessage;
import dev.xdark.clientapi.event.render.RenderTickPost;
import dev.xdark.clientapi.gui.ChatScreen;
import dev.xdark.clientapi.gui.Screen;
import dev.xdark.clientapi.network.ClientConnection;
import dev.xdark.clientapi.network.PlayerInfo;
import dev.xdark.clientapi.render.FontRenderer;
import dev.xdark.clientapi.render.Renderer;
import dev.xdark.clientapi.resource.LanguageManager;
import dev.xdark.clientapi.world.World;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public class ExampleHost {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final int KEY_ESCAPE = 1;
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        KEYS.put("ESCAPE", KEY_ESCAPE);
        KEYS.put("BACK", 14);
        KEYS.put("RETURN", 28);
    }

    private final List<String> output = new ArrayList<>();
    private final Set<UUID> rendered = new HashSet<>();
    private final Painter painter = new Painter();
    private List<DrawnText> texts = Collections.emptyList();
    private HostPlayer player = new HostPlayer(UUID.fromString("11111111-1111-4111-8111-111111111111"), "Player");
    private Screen screen;
    private ModMain mod;
    private int mouseX, mouseY;

    private final World world = new World() {};
    private final Minecraft minecraft = new Minecraft() {
        @Override public Screen currentScreen() { return screen; }

        @Override
        public void displayScreen(Screen s) {
            if (s == screen) return;
            screen = s;
            print("screen> " + (s == null ? "none" : s.getClass().getSimpleName().isEmpty() ? s.getClass().getName() : s.getClass().getSimpleName()));
        }

        @Override public EntityPlayerSP getPlayer() { return player; }

        @Override public World getWorld() { return world; }
    };
    private final ClientApi api = new ClientApi() {
        @Override public FontRenderer fontRenderer() { return painter; }

        // Every key comes back unchanged and its arguments are dropped, whereas the game's locale
        // translates the key and formats the arguments into it.
        @Override public LanguageManager languageManager() { return () -> (key, args) -> key; }

        @Override public Minecraft minecraft() { return minecraft; }

        // Chat messages are only printed as "chat>" lines, while the game client sends them to the
        // server.
        @Override public Chat chat() { return msg -> print("chat> " + msg); }

        @Override public OverlayRenderer overlayRenderer() { return painter; }

        // Only prints a "clipboard>" line and leaves the system clipboard untouched, unlike the
        // game client, which writes to it.
        @Override public Clipboard clipboard() { return text -> print("clipboard> " + text); }

        @Override
        public P13nProvider p13nProvider() {
            return new P13nProvider() {
                @Override
                public void renderPlayerWithModel(EntityPlayer p, UUID rewardId) {
                    if (rendered.add(rewardId)) print("p13n> render " + rewardId);
                }

                @Override public void openGui() { print("p13n> openGui"); }
            };
        }

        @Override
        public EntityProvider entityProvider() {
            return (id, w) -> {
                if (id != 1000) throw new IllegalArgumentException("no entity type " + id);
                return new HostPlayer(UUID.randomUUID(), null);
            };
        }

        @Override
        public ClientConnection clientConnection() {
            return new ClientConnection() {
                @Override public PlayerInfo newPlayerInfo(GameProfile p) { return new Info(p); }

                @Override public void addPlayerInfo(PlayerInfo info) { }
            };
        }

        @Override public Renderer renderer() { return painter; }

        @Override
        public Resolution resolution() {
            return new Resolution() {
                // The size is fixed at the painter's, whereas the game's scaled size follows the
                // window and the GUI scale.
                @Override public int getScaledWidth() { return Painter.W; }

                @Override public int getScaledHeight() { return Painter.H; }
            };
        }
    };

    /** Loads ru.oblavan.SocialsMod by its name, as the game client does. */
    public void load() throws ReflectiveOperationException {
        mod = (ModMain) Class.forName("ru.oblavan.SocialsMod", true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
        mod.load(api);
    }

    public void unload() {
        if (mod != null) mod.unload();
        mod = null;
    }

    public List<String> output() { return Collections.unmodifiableList(output); }

    /** The texts drawn in the last frame, in drawing order. */
    public List<DrawnText> texts() { return texts; }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Runs one script command, then draws a frame; a failing command prints "error> …". */
    public void run(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) return;
        String[] p = l.split(" ", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        try {
            command(p[0], arg);
            frame();
        } catch (Throwable e) {
            print("error> " + l + ": " + e);
            if (!(e instanceof IllegalArgumentException)) e.printStackTrace();
        }
    }

    private void command(String cmd, String arg) throws Exception {
        String[] a = arg.split(" ");
        switch (cmd) {
            case "player":
                player = new HostPlayer(UUID.fromString(a[0]), a[1]);
                break;
            case "server":
                String[] s = arg.split(" ", 2);
                Event.bus(PluginMessage.class).post(new PluginMessage(s[0],
                        Unpooled.wrappedBuffer(s[1].getBytes(StandardCharsets.UTF_8))));
                break;
            case "screen":
                if (!arg.equals("chat") && !arg.equals("none")) throw new IllegalArgumentException("screen chat|none");
                minecraft.displayScreen(arg.equals("chat") ? new ChatScreen() : null);
                break;
            case "move":
                move(a);
                break;
            case "click":
            case "rclick":
                move(a);
                frame();
                int b = cmd.equals("click") ? 0 : 1;
                Event.bus(MousePress.class).post(new MousePress(b, mouseX, mouseY));
                Event.bus(MouseRelease.class).post(new MouseRelease(b, mouseX, mouseY));
                break;
            case "type":
                for (char c : arg.toCharArray()) Event.bus(KeyPress.class).post(new KeyPress(c, 0));
                break;
            case "key":
                Integer code = KEYS.containsKey(arg) ? KEYS.get(arg) : arg.matches("\\d+") ? Integer.valueOf(arg) : null;
                if (code == null) throw new IllegalArgumentException("unknown key " + arg);
                Event.bus(KeyPress.class).post(new KeyPress('\0', code));
                if (code == KEY_ESCAPE && screen instanceof ChatScreen) minecraft.displayScreen(null);
                break;
            case "wheel":
                // LWJGL's Mouse keeps the delta that getDWheel() returns next in a private field,
                // filled by the game client's input loop; with no display here the host sets it
                Field wheel = Class.forName("org.lwjgl.input.Mouse").getDeclaredField("dwheel");
                wheel.setAccessible(true);
                wheel.setInt(null, Integer.parseInt(arg));
                break;
            case "wait":
                long end = System.nanoTime() + (long) (Double.parseDouble(arg) * 1e9);
                while (System.nanoTime() < end) {
                    long next = System.nanoTime() + 33_000_000L;
                    frame();
                    Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
                }
                break;
            case "dump":
                for (DrawnText t : texts) print(t.toString());
                break;
            case "shot":
                ImageIO.write(painter.image, "png", new File(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    private void move(String[] a) {
        String arg = String.join(" ", a);
        if (arg.startsWith("\"")) {
            String want = arg.endsWith("\"") && arg.length() > 1 ? arg.substring(1, arg.length() - 1) : arg.substring(1);
            DrawnText hit = null;
            for (DrawnText t : texts) if (t.text.contains(want)) hit = t;
            if (hit == null) throw new IllegalArgumentException("no text \"" + want + "\" in the last frame");
            mouseX = (int) (hit.x + hit.w / 2);
            mouseY = (int) (hit.y + hit.h / 2);
        } else {
            mouseX = (int) Double.parseDouble(a[0]);
            mouseY = (int) Double.parseDouble(a[1]);
        }
        Event.bus(MouseMove.class).post(new MouseMove(mouseX, mouseY));
    }

    private void frame() {
        painter.clear();
        if (screen instanceof ChatScreen) painter.drawRect(2, Painter.H - 14, Painter.W - 2, Painter.H - 2, 0x80000000);
        try {
            Event.bus(RenderTickPost.class).post(new RenderTickPost());
        } finally {
            texts = Collections.unmodifiableList(painter.texts);
        }
    }

    /** Runs the script in the file named by the argument, or on standard input. */
    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        try {
            host.load();
        } catch (Throwable e) {
            host.print("error> load: " + e);
            e.printStackTrace();
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                args.length > 0 ? new FileInputStream(args[0]) : System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) host.run(line);
        }
        host.unload();
        System.exit(0);
    }

    /** A player entity: the local player, or one the entity provider makes. */
    private static final class HostPlayer implements EntityPlayerSP {
        private final String name;
        private UUID id;
        private GameProfile profile;
        private PlayerInfo info;
        private int entityId;

        HostPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
            profile = new GameProfile(id, name);
            if (name != null) {
                profile.getProperties().put("skinURL", new Property("skinURL", "https://skins.example/" + id + ".png"));
                profile.getProperties().put("skinDigest", new Property("skinDigest", id.toString()));
                info = new Info(profile);
            }
        }

        @Override public UUID getUniqueID() { return id; }

        @Override public String getName() { return name; }

        @Override public PlayerInfo getPlayerInfo() { return info; }

        @Override public GameProfile getGameProfile() { return profile; }

        @Override public void setGameProfile(GameProfile p) { profile = p; }

        @Override public UUID getUniqueId() { return id; }

        @Override public void setUniqueId(UUID u) { id = u; }

        @Override public void setWearing(PlayerModelPart part) { }

        @Override public int getEntityId() { return entityId; }

        @Override public void setEntityId(int i) { entityId = i; }
    }

    private static final class Info implements PlayerInfo {
        private final GameProfile profile;
        private int responseTime;

        Info(GameProfile profile) { this.profile = profile; }

        @Override public GameProfile getGameProfile() { return profile; }

        @Override public int getResponseTime() { return responseTime; }

        @Override public void setResponseTime(int t) { responseTime = t; }
    }
}
