package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's Headless host on the emulator's own MIDlet class loader, as
 * the emulator starts it, and reaches into the running game by reflection: its classes are the
 * loader's, not this one's.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int KEY_1 = 49, KEY_4 = 52, KEY_6 = 54;

    private Emulator() {
    }

    /** Starts a new emulator (memory record store, unless extra says otherwise) and the game in it. */
    static MIDlet start(String... extra) {
        String[] args = new String[extra.length + 4];
        args[0] = "--quiet";
        System.arraycopy(extra, 0, args, 1, extra.length);
        args[extra.length + 1] = "--appclasspath";
        args[extra.length + 2] = "target/classes";
        args[extra.length + 3] = "game.GameMidlet";
        Headless.main(args);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the game's context, which stops the timers it left running. */
    static void stop(MIDlet game) {
        MIDletContext context = MIDletBridge.getMIDletContext(game);
        if (context != null) {
            MIDletBridge.destroyMIDletContext(context);
        }
    }

    /** Starts the game and skips the logo with a key, which opens the menu at once. */
    static MIDlet openMenu() {
        MIDlet game = start();
        press(get(game, "canvas"), FIRE);
        if ((Long) get(get(game, "canvas"), "phase") != 0L) {
            throw new AssertionError("a key on the logo did not open the menu");
        }
        return game;
    }

    /**
     * Starts play with the 1 key and takes over its clock: the tick timer is cancelled, the level
     * banner is stepped through, and the road is cleared and the random sequence seeded, so that
     * what follows depends on the test alone.
     */
    static Object startPlay(MIDlet game) {
        press(get(game, "canvas"), KEY_1);
        Object play = get(game, "screen");
        ((Timer) get(play, "tickTimer")).cancel();
        sleep(300);
        while (!(Boolean) get(play, "levelStarted")) {
            tick(play, 1);
        }
        call(play, "clearVehicles");
        random(game).setSeed(11);
        return play;
    }

    /**
     * Steps through any level banner, then sets up the level's last crossing for the next tick,
     * with that many seconds left.
     */
    static void finishLevel(Object play, int seconds) {
        while (!(Boolean) get(play, "levelStarted")) {
            tick(play, 1);
        }
        set(play, "timeLeft", seconds);
        set(play, "timeTicks", 0);
        set(play, "remainingCrossings", 1);
        set(play, "chickenX", (Integer) get(play, "chickenLimitX") + 1);
    }

    static Random random(MIDlet game) {
        return (Random) get(game.getClass(), "random");
    }

    static Object shown(MIDlet game) {
        return Display.getDisplay(game).getCurrent();
    }

    /** Presses a key; on the menu, waits for any slide it starts to end. */
    static void press(Object canvas, int key) {
        call(canvas, "keyPressed", key);
        if (canvas.getClass().getName().equals("game.MenuCanvas")) {
            waitUntil(() -> (Integer) get(canvas, "slideX") + (Integer) get(canvas, "slideY") == 0);
        }
    }

    /** Runs n timer ticks of the play canvas, as its PollTask does. */
    static void tick(Object play, int n) {
        for (int i = 0; i < n; i++) {
            call(play.getClass(), "tick", play);
        }
    }

    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field, static where target is a class, from the class or its superclasses. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the method of that name and argument count, static where target is a class. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Class<?> type(Object target) {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }
}
