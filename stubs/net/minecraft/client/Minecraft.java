// Stand-in for Minecraft, written from this mod's calls: the client, its open screen and the queue
// of tasks for its thread, which the host runs.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Null closes the screen; any other screen is laid out anew, as on every opening. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 400, 300);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued tasks on the calling thread until none arrives for quietMillis; returns how many ran. */
    public int runTasks(long quietMillis) throws InterruptedException {
        int ran = 0;
        for (Runnable task; (task = tasks.poll(quietMillis, TimeUnit.MILLISECONDS)) != null; ran++) {
            task.run();
        }
        return ran;
    }
}
