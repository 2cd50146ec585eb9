/*
 * Stand-in for the Bukkit API (stubs/): an entity in a world; ServerBenchmark only counts them.
 */
package org.bukkit.entity;

public interface Entity {
}
