// Stand-in for the Bukkit/Spigot API: a command that a plug-in's plugin.yml declares, run by its executor.
package org.bukkit.command;

public final class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Unlike Bukkit, no permission or enabled check runs before the executor.
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
