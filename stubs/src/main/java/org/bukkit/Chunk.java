/*
 * Stand-in for the Bukkit API (stubs/): a loaded chunk; ServerBenchmark only counts them.
 */
package org.bukkit;

public interface Chunk {
}
