// Stand-in for the Minecraft server that hosts the plug-in: it loads one plug-in from its jar or
// classes folder as a server does (plugin.yml, then its main class, then onEnable) and runs the
// commands typed on standard input through the command that the plug-in registered.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {

    private final JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public ConsoleServer(File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() },
                ConsoleServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml in " + pluginFile);
        }
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        plugin = Class.forName((String) description.get("main"), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.get("commands");
        if (commands != null) {
            for (String name : commands.keySet()) {
                plugin.declareCommand(name);
            }
        }
        plugin.onEnable();
    }

    /** Runs a typed line such as "spiget info 1" or "/spiget info 1" as the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        // Only the names listed under commands in plugin.yml are looked up here, so aliases
        // declared there are not resolved, unlike Bukkit, where they run the same command.
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        CommandSender console = new CommandSender() {
            public void sendMessage(String message) {
                out.println(ChatColor.stripColor(message));
            }

            public boolean hasPermission(String name) {
                return true;
            }
        };
        ConsoleServer server = new ConsoleServer(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                server.dispatch(console, line);
            } catch (Throwable e) {
                e.printStackTrace(out);
            }
        }
    }
}
