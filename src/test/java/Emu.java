import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One headless MicroEmulator per JVM (240x320 device), running the MIDlet GameMIDlet from the
 * classpath (target/classes). Game classes are loaded by MicroEmulator's MIDlet class loader,
 * which rewrites "".getClass().getResourceAsStream: reach them only through cls/get/set/call.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7, POUND = 35;
    static final String DEVICE = "org/microemu/device/large/device.xml";
    private static MIDlet midlet;
    private static volatile int paints;
    private static volatile int[] screen;
    private static int width;

    /** Starts the emulator and the MIDlet once; later calls do nothing. */
    public static synchronized void start() {
        // Repeated calls return here. The method is synchronized, so concurrent first calls start
        // only one emulator.
        if (midlet != null) {
            return;
        }
        String name = "GameMIDlet";
        try {
            Headless h = new Headless();
            // Headless keeps its context and its emulator in private fields, reached through
            // field().
            EmulatorContext ctx = (EmulatorContext) field(Headless.class, "context").get(h);
            // This runs on every repaint and copies the whole frame. screen is written before
            // paints is raised, so a thread that sees the new count also sees that frame's pixels.
            ctx.getDisplayComponent().addDisplayRepaintListener(img -> {
                BufferedImage b = (BufferedImage) ((J2SEMutableImage) img).getImage();
                width = b.getWidth();
                screen = b.getRGB(0, 0, width, b.getHeight(), null, 0, width);
                paints++;
            });
            Common c = (Common) field(Headless.class, "emulator").get(h);
            // "--rms memory" selects in-memory record stores; the last argument is the MIDlet
            // class to run.
            c.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                    "--device", DEVICE, name)),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            c.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // getCurrentMIDlet can still be null right after initMIDlet, so up to 10 s is allowed.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails at once if some MIDlet other than the classpath's GameMIDlet was started.
        if (!midlet.getClass().getName().equals(name)) {
            throw new IllegalStateException("started " + midlet.getClass() + ", not " + name);
        }
    }

    public static MIDlet midlet() {
        start();
        return midlet;
    }

    /**
     * Game classes must come from this loader. A class of the same name loaded by the test's own
     * loader would be a separate class with its own statics, not the running game's.
     */
    public static ClassLoader loader() {
        return midlet().getClass().getClassLoader();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    // ---- keys (MIDP key codes: UP..SOFT2 above, '0'..'9', '*' 42, '#' 35)
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses, holds for 2 painted frames, releases, then waits 1 frame (each wait at most 1 s). */
    public static void key(int keyCode) {
        press(keyCode);
        settle(2);
        release(keyCode);
        settle(1);
    }

    /**
     * Gives up quietly after 1 s, unlike frames, so a key still completes when nothing repaints.
     */
    private static void settle(int n) {
        long end = System.currentTimeMillis() + 1000;
        for (int target = paints() + n; paints < target && System.currentTimeMillis() < end;) {
            sleep(5);
        }
    }

    public static void keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
    }

    // ---- time
    /** Number of screen repaints so far. */
    public static int paints() {
        start();
        return paints;
    }

    /** Waits until the screen has been painted n more times (fails after 5 s + n * 0.5 s). */
    public static void frames(int n) {
        final int target = paints() + n;
        // The timeout grows with n: 12 frames allow 5000 + 500 * 12 = 11000 ms.
        waitFor(() -> paints >= target, 5000 + 500L * n);
    }

    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so a condition that is already true returns
        // even with a zero timeout. AssertionError makes JUnit report a failure.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag before it throws.
            throw new RuntimeException(e);
        }
    }

    // ---- screen (the whole 240x320 display as painted last)
    /** 0xRRGGBB at (x, y) of the last painted frame. */
    public static int pixel(int x, int y) {
        waitFor(() -> screen != null, 10000);
        // The frame is row-major with width pixels per row, and the mask drops alpha. x must be in
        // 0..width-1 and y within the frame's height.
        return screen[y * width + x] & 0xffffff;
    }

    // ---- game classes, through the MIDlet class loader
    public static Class<?> cls(String name) {
        try {
            // true runs the class's static initializer on first use.
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(String cls, String name) {
        try {
            return field(cls(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field; a Number is converted to the field's primitive type (e.g. 8 to a byte). */
    public static void set(String cls, String name, Object value) {
        try {
            Field f = field(cls(cls), name);
            f.set(null, coerce(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method by name and argument count. */
    public static Object call(String cls, String name, Object... args) {
        return invoke(cls(cls), null, name, args);
    }

    /** Calls a method of an object by name and argument count. */
    public static Object callOn(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        // Takes the first method with this name and argument count, searching from the class
        // upward. Among overloads with an equal count, the pick follows getDeclaredMethods order,
        // which is unspecified.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] t = m.getParameterTypes();
                if (m.getName().equals(name) && t.length == args.length) {
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = coerce(t[i], args[i]);
                    }
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, a);
                    } catch (InvocationTargetException e) {
                        // Rethrows the game's own exception rather than the reflective wrapper.
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c);
    }

    static Field field(Class<?> c, String name) {
        // The nearest declaration wins, so a field redeclared in a subclass hides the superclass
        // one.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    /**
     * Field.set and Method.invoke only widen, so narrowing to byte, short or char happens here and
     * truncates: 300 becomes the byte 44. Anything that is not a Number passes through unchanged.
     */
    private static Object coerce(Class<?> t, Object v) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (t == byte.class) {
            return n.byteValue();
        } else if (t == short.class) {
            return n.shortValue();
        } else if (t == char.class) {
            return (char) n.intValue();
        } else if (t == long.class) {
            return n.longValue();
        }
        return v;
    }

    // ---- the game, held still
    /** Runs r while the game's tick and painting wait (they take World's lock). */
    public static void locked(Runnable r) {
        // The lock is World's Class object, the monitor the game's tick and painting take, so the
        // game stalls while r runs. Monitors are reentrant, so calls to locked may nest.
        synchronized (cls("World")) {
            r.run();
        }
    }

    /** A field of a game object. */
    public static Object of(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** attrs or stats entry i of an actor. */
    public static int at(Object actor, String array, int i) {
        // Array.getInt widens short or byte entries to int.
        return java.lang.reflect.Array.getInt(of(actor, array), i);
    }

    /** Waits until the game is loaded, then starts a new game (scene 0) from the title's code. */
    public static void newGame() {
        // Waits for state to leave 0, which holds while the game loads; 20 s allowed.
        waitFor(() -> ((Number) get("World", "state")).intValue() != 0, 20000);
        locked(() -> {
            // Returns to the title first, so startNewGame begins from the title whatever the
            // previous test left.
            call("World", "resetToTitle");
            call("World", "startNewGame", 0);
        });
    }

    public static int state() {
        return ((Number) get("World", "state")).intValue();
    }
}
