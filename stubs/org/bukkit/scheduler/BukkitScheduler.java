/*
 * Stand-in for the Paper API, which no registry serves: tasks for the server's main thread, which
 * runs them between console lines and at each tick, 20 to a second.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final class Timer {
        private final Runnable task;
        private final long period;
        private long nextTick;

        private Timer(Runnable task, long nextTick, long period) {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;

    /** May be called from any thread; the task runs on the main thread. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        timers.add(new Timer(task, currentTick + delay, period));
    }

    /** Runs the queued tasks, and the timers whose tick has come. */
    public void runDue() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        for (Timer timer : timers) {
            if (timer.nextTick > currentTick) continue;
            timer.nextTick += timer.period;
            timer.task.run();
        }
    }

    public void tick() {
        currentTick++;
        runDue();
    }
}
