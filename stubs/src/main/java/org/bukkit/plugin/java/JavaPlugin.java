// Stand-in for the Bukkit/Spigot API: a plug-in's main class, enabled by the console server.
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {

    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();

    public void onEnable() {
    }

    /** The console server declares here each command that the plug-in's plugin.yml names. */
    public final void declareCommand(String name) {
        commands.put(name.toLowerCase(), new PluginCommand());
    }

    /** The plug-in's command of that name, or null where plugin.yml doesn't declare it. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
