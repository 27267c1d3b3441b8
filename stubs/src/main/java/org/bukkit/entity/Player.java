// Stand-in for the Bukkit/Spigot API: only the members the plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    Spigot spigot();

    abstract class Spigot {

        public abstract void sendMessage(BaseComponent component);
    }
}
