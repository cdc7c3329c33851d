// Stand-in for the Bukkit API: runs plug-ins' tasks one at a time on the server's main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return this.mainThread.submit(task);
    }
}
