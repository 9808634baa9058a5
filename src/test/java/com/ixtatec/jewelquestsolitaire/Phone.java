package com.ixtatec.jewelquestsolitaire;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The real MIDlet in MicroEmulator's headless mode, with its record stores in files under
 * target/phone-home (user.home, see the pom): the test presses the phone's keys and reads the game's fields
 * through MicroEmulator's MIDlet class loader.
 */
final class Phone {
    /**
     * MicroEmulator key codes; digit and # keys are sent as their char values, so POUND is '#'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    final Object midlet;
    final Object screen;

    /** Starts the MIDlet with the shipped JAD plus the given property lines. */
    Phone(String... properties) throws Exception {
        File jad = File.createTempFile("phone", ".jad");
        jad.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(jad)) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("jad")))) {
                boolean replaced = false;
                for (String property : properties) {
                    // A property replaces every JAD line that starts with its key and colon:
                    // "UNITYDEBUG: true" drops the line beginning "UNITYDEBUG:".
                    replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
                }
                if (!replaced) {
                    out.write((line + "\n").getBytes("UTF-8"));
                }
            }
            // The property lines go after the remaining JAD lines.
            for (String line : properties) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
        }
        // The MIDlet of an earlier test may still be current, so this waits, for at most 10 s,
        // until MicroEmulator reports a different one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps the record stores in files under user.home, which wipe can delete.
        Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320", JewelQuestApp.class.getName() });
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // getScreen is static, hence the null target.
        screen = midlet.getClass().getMethod("getScreen").invoke(null);
    }

    /** Deletes the record stores: the next start is a first run. */
    static void wipe() throws IOException {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(suites[i].toPath())) {
                    // Reverse order visits files before their folders, so each folder is already
                    // empty when its own delete runs.
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    void destroy() throws Exception {
        call("onDestroy");
        // Gives the MIDlet time to finish before the next test starts one.
        Thread.sleep(200);
    }

    /** Presses and releases a key of the phone (its key code), then lets the game run two frames. */
    void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            invoke(screen, "keyPressed", code);
            Thread.sleep(100);
            invoke(screen, "keyReleased", code);
            Thread.sleep(120);
        }
    }

    /** Presses the digit keys of a text, e.g. "#2687". */
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // The char widens to its code, so '#' is sent as 35, the same code as POUND.
            press(c);
        }
    }

    int screen() throws Exception {
        return (Integer) call("getCurrentScreen");
    }

    int state() throws Exception {
        return (Integer) get("currentState");
    }

    /** Waits until the game shows the screen and, when state is not -1, that menu state. */
    void waitFor(int screen, int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // && binds tighter than ||: waiting goes on while the screen differs, or while a state is
        // asked for and differs.
        while (screen() != screen || state != -1 && state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + " state " + state + ", is screen " + screen() + " state " + state());
            }
            Thread.sleep(30);
        }
        // Lets the new screen settle before the test reads it.
        Thread.sleep(150);
    }

    /** The lines of the items of the current menu. */
    String items() throws Exception {
        char[][][] frames = (char[][][]) invoke(get("currentModel"), "getFrames");
        StringBuilder text = new StringBuilder();
        for (char[][] item : frames) {
            for (char[] line : item) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** Boots a first run to the main menu as a player does: English, music off, a key on the title. */
    Phone toMainMenu() throws Exception {
        waitFor(5, 0);
        press(FIRE);
        waitFor(5, 1);
        press(SOFT_RIGHT);
        waitFor(5, 4);
        press('7');
        waitFor(5, 5);
        return this;
    }

    Object call(String method, Object... args) throws Exception {
        return invoke(screen, method, args);
    }

    Object get(String name) throws Exception {
        return field(screen.getClass(), name).get(screen);
    }

    void set(String name, Object value) throws Exception {
        field(screen.getClass(), name).set(screen, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only, so the first method found with that count is
        // called.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Takes the target's lock; the lock is reentrant, so a test holding
                    // synchronized(phone.screen) can make several calls in a row.
                    synchronized (target) {
                        return m.invoke(target, args);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
