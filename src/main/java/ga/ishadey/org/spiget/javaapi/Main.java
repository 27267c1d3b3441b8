/*
 * Plugin entry point that, on enable, hands the spiget command to a CommandRun executor.
 */
package ga.ishadey.org.spiget.javaapi;

import ga.ishadey.org.spiget.javaapi.commands.CommandRun;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    public void onEnable() {
        getCommand("spiget").setExecutor(new CommandRun());
    }

}
