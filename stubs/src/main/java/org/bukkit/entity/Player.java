/*
 * Stand-in for the Bukkit API (stubs/): an online player, who is also a command sender.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();
}
