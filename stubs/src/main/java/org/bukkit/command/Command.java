// Stand-in for the Bukkit/Spigot API: only the members the plug-in and the console server call.
package org.bukkit.command;

public abstract class Command {

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
