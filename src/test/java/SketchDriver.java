/*
 * Finds the game that Powerslide.main opens by comparing the Powerslide components in all AWT
 * frames before and after the call. It then registers itself so that Processing calls pre() each
 * frame. onFrame queues work that pre() runs on the animation thread, and it blocks the test
 * thread until that work returns. press and release call the key handlers on the test thread.
 * waitFor polls a condition until it holds or time runs out. get and call reach private members by
 * reflection.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts Powerslide through its own main and drives it as a player does: key events go to the
 * sketch, and whatever a test does to its state runs on the sketch's animation thread, before a
 * frame is drawn.
 */
public class SketchDriver {
    public final Powerslide sketch;
    /**
     * Concurrent because the test thread adds tasks while the animation thread takes them.
     */
    private final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

    private SketchDriver(Powerslide sketch) {
        this.sketch = sketch;
        sketch.registerPre(this);
    }

    public static SketchDriver launch() {
        // Sketches from earlier launches in this JVM are listed, so only the newly opened one is
        // driven.
        List<Powerslide> before = sketches(Frame.getFrames(), new ArrayList<Powerslide>());
        Powerslide.main(new String[0]);
        for (Powerslide sketch : sketches(Frame.getFrames(), new ArrayList<Powerslide>())) {
            if (!before.contains(sketch)) {
                SketchDriver driver = new SketchDriver(sketch);
                // The first frame means setup has run and pre() is being called.
                driver.waitFor(() -> sketch.frameCount > 0, 60);
                return driver;
            }
        }
        throw new AssertionError("Powerslide.main opened no sketch");
    }

    /**
     * Walks the component tree depth first.
     */
    private static List<Powerslide> sketches(Component[] components, List<Powerslide> found) {
        for (Component c : components) {
            if (c instanceof Powerslide) {
                found.add((Powerslide) c);
            } else if (c instanceof Container) {
                sketches(((Container) c).getComponents(), found);
            }
        }
        return found;
    }

    /** Ends the sketch's loop as ESC does, so that Processing calls stop(), but without System.exit. */
    public void quit() {
        sketch.finished = true;
        // thread is inherited from PApplet and is found through the superclass walk in field.
        // Waiting for it to become null means the loop has ended before the window is disposed.
        waitFor(() -> get(sketch, "thread") == null, 30);
        sketch.frame.dispose();
    }

    /** Called by Processing on the animation thread before each frame. */
    public void pre() {
        // Empties the whole queue each frame. An exception in a task is kept in its FutureTask and
        // rethrown to the waiting test by get.
        for (FutureTask<?> task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public <T> T onFrame(Callable<T> action) {
        FutureTask<T> task = new FutureTask<T>(action);
        tasks.add(task);
        try {
            // If the sketch has stopped, the task never runs and this times out after 60 s.
            return task.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void press(int keyCode) {
        // The event is sent with no character. Tests follow it with frames() so the game handles
        // it on a later frame.
        sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    public void release(int keyCode) {
        sketch.keyReleased(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Waits for the given number of frames, so that keys pressed before have been handled. */
    public void frames(int count) {
        // The count starts from the frame current at the call.
        int end = sketch.frameCount + count;
        waitFor(() -> sketch.frameCount >= end, 60);
    }

    public void waitFor(BooleanSupplier condition, int seconds) {
        // The product is computed in long arithmetic. The condition is checked before any sleep,
        // so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            // The cast is unchecked, so a wrong expected type fails only where the caller uses the
            // value.
            return (T) field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void call(Object target, String name) {
        try {
            // Looks only at the target's own class, and only for a method without parameters.
            Method method = target.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Climbs the superclass chain, so inherited fields such as thread are found. It throws once
     * the chain passes Object.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }
}
