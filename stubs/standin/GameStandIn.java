// Stand-in for the game and its mod loader: reads each fabric.mod.json on the class path, runs the
// client entrypoints, then takes commands on standard input and renders one frame after each, as
// the game does every frame. Options: --username, --gameDir (its config/ holds the mods' settings),
// --width and --height of the GUI.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_642;

public final class GameStandIn {
    /** Pixels of the PNG a GUI pixel, as the game's GUI scale. */
    private static final int SCALE = 2;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of(
                "--username", "Player", "--gameDir", ".", "--width", "640", "--height", "360"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int width = Integer.parseInt(options.get("--width"));
        int height = Integer.parseInt(options.get("--height"));
        FabricLoader.getInstance().gameDir = Path.of(options.get("--gameDir"));
        class_310 game = new class_310(options.get("--username"), width, height);

        List<ModMenuApi> modMenu = new ArrayList<>();
        for (URL url : Collections.list(GameStandIn.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject entrypoints;
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            // Each entry must be a plain class name built by its no-argument constructor, and
            // every fabric.mod.json must have a client list, else this throws; Fabric also takes
            // entry objects with an adapter, Class::member references and mods with no client
            // entrypoints, and runs main entrypoints before client ones.
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
            }
            if (entrypoints.has("modmenu")) {
                for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) {
                    modMenu.add((ModMenuApi) create(name.getAsString()));
                }
            }
        }

        System.out.println("Commands: menu, click X Y, type TEXT, shot FILE, join ADDRESS, leave, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int mouseX = -1;
        int mouseY = -1;
        String shown = "";
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            class_437 screen = game.field_1755;
            switch (words[0]) {
                // Opens the first Mod Menu entrypoint's config screen directly, with the current
                // screen as its parent, where Mod Menu reaches it from its mod list.
                case "menu" -> game.method_1507(modMenu.get(0).getModConfigScreenFactory().create(screen));
                case "click" -> {
                    String[] xy = rest.split(" ");
                    mouseX = Integer.parseInt(xy[0]);
                    mouseY = Integer.parseInt(xy[1]);
                    if (screen != null) {
                        screen.method_25402(mouseX, mouseY, 0);
                    }
                }
                case "type" -> {
                    if (screen != null && screen.focused != null) {
                        screen.focused.type(rest);
                    }
                }
                case "join" -> game.serverEntry = new class_642(rest);
                case "leave" -> game.serverEntry = null;
                case "shot", "" -> {
                }
                default -> System.out.println("Unknown command: " + line);
            }
            // A frame is drawn only after each command, not every tick, and only a flat fill lies
            // behind the screen, with no world.
            BufferedImage frame = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = frame.createGraphics();
            graphics.setColor(new Color(0x303A30));
            graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            graphics.scale(SCALE, SCALE);
            if (game.field_1755 != null) {
                game.field_1755.method_25394(new class_332(graphics), mouseX, mouseY, 0f);
            }
            graphics.dispose();
            if (words[0].equals("shot")) {
                ImageIO.write(frame, "png", new File(rest));
                System.out.println("Saved " + rest);
            }
            String widgets = describe(game.field_1755);
            if (!widgets.equals(shown)) {
                System.out.print(widgets);
                shown = widgets;
            }
        }
        System.exit(0);
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Every widget's kind, text and box, so that a user knows where to click. */
    private static String describe(class_437 screen) {
        if (screen == null) {
            return "In game, no screen\n";
        }
        StringBuilder sb = new StringBuilder("Screen " + screen.getClass().getSimpleName() + ":\n");
        for (Object child : screen.children) {
            if (child instanceof class_4185 b) {
                sb.append(String.format("  button \"%s\" x %d y %d w %d h %d%n",
                        b.message.getString(), b.x, b.y, b.width, b.height));
            } else if (child instanceof class_342 f) {
                sb.append(String.format("  field \"%s\" x %d y %d w %d h %d%s%n",
                        f.text, f.x, f.y, f.width, f.height, f.editable ? "" : " (not editable)"));
            }
        }
        return sb.toString();
    }
}
