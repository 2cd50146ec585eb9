/*
 * Stand-in spark plug-in (stubs/), not the real spark: on enable it registers a StandInSpark with
 * Bukkit's ServicesManager and with SparkProvider; on disable it withdraws it.
 */
package stubs.spark;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.server.StandInScheduler;

public class SparkPlugin extends JavaPlugin {

    private StandInSpark spark;

    @Override
    public void onEnable() {
        spark = new StandInSpark((StandInScheduler) Bukkit.getScheduler());
        Bukkit.getServicesManager().register(Spark.class, spark, this);
        SparkProvider.register(spark);
    }

    @Override
    public void onDisable() {
        SparkProvider.unregister();
        spark.close();
    }
}
