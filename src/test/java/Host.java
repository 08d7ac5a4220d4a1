import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Hosts the MIDlet in MicroEmulator without a window, with its record store in files under a home
 * of its own; presses keys as the keypad would and reads what the canvas holds and draws.
 */
class Host {

    static final File HOME = new File("target/home");
    static GameCanvas canvas;

    static {
        // Set before MicroEmulator starts, so the file record store lands under HOME.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    /** Starts the MIDlet with no saved data and waits for the title. */
    static GameCanvas start() throws Exception {
        // Removing the saved records makes the MIDlet start as on first run.
        delete(HOME);
        return restart();
    }

    /** Starts the MIDlet on saved data in which the two fields hold the two values. */
    static GameCanvas startSaved(String first, long firstValue, String second, long secondValue)
            throws Exception {
        // The fields are set on a running canvas and written by saveData, then read back by the
        // new start.
        start();
        set(first, firstValue);
        set(second, secondValue);
        call("saveData");
        return restart();
    }

    /** Starts the MIDlet again on the data saved so far and waits for the title. */
    static GameCanvas restart() throws Exception {
        GameCanvas old = canvas;
        if (old != null) {
            // the old game thread would go on playing on the shared board
            set("running", 0);
            ((Thread) value("gameThread")).join(5000);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "PuzzleBobbleS40"});
        long end = System.currentTimeMillis() + 20000;
        // The old canvas may still be current for a while; wait for a new one.
        while (!(current() instanceof GameCanvas) || current() == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the canvas never became current");
            }
            Thread.sleep(20);
        }
        canvas = (GameCanvas) current();
        waitFor("screenState", GameCanvas.ONTITLE, 20000);
        return canvas;
    }

    /** From the title: New game, Round mode (1) or Challenge mode (0), and on to Go. */
    static void newGame(int roundMode) throws Exception {
        // -6 and -7 are the soft keys, -5 select, -1 and -2 up and down; round mode needs one more
        // select for the round list.
        press(-6);
        press(-5);
        press(roundMode == 1 ? -1 : -2);
        press(-5);
        if (roundMode == 1) {
            press(-5);
        }
        waitFor("gState", 2, 10000);
    }

    /** Empties the board, keeping the rows' shifts, and puts a bubble of colour in each cell. */
    static void board(int colour, int cells[]) {
        for (int i = 0; i < 60; i++) {
            // Shift markers stay, so rows keep their five or six cells.
            if (Bobble.grid[i] != -1) {
                Bobble.grid[i] = 0;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            Bobble.grid[cells[i]] = (byte) colour;
        }
        // The count is the array length, so a repeated cell counts twice.
        Bobble.bubbleCount = cells.length;
    }

    static boolean exited() {
        return MIDletBridge.getMIDletContext().isLauncher();
    }

    static Displayable current() {
        if (MIDletBridge.getMIDletAccess() == null || display() == null) {
            return null;
        }
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then gives the event thread time to take it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        // Key events are taken on another thread; the pause lets it act before the test reads
        // fields.
        Thread.sleep(150);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object value(String name) throws Exception {
        return field(name).get(canvas);
    }

    static long get(String name) throws Exception {
        Object v = value(name);
        // Booleans come back as 1 or 0, so waitFor can compare them with numbers.
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        return ((Number) v).longValue();
    }

    static void set(String name, long v) throws Exception {
        Field f = field(name);
        // Fields of other types take the long as it is.
        Class type = f.getType();
        if (type == boolean.class) {
            f.setBoolean(canvas, v != 0);
        } else if (type == byte.class) {
            f.setByte(canvas, (byte) v);
        } else if (type == int.class) {
            f.setInt(canvas, (int) v);
        } else {
            f.setLong(canvas, v);
        }
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(canvas, new Object[0]);
    }

    /** Waits until the field holds the value; fails after ms. */
    static void waitFor(String name, long value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (get(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", not " + value);
            }
            Thread.sleep(10);
        }
    }

    /** The text that the current screen draws, a line a string. */
    static String screen() {
        final StringBuffer text = new StringBuffer();
        // Only the text is kept; every other drawing call does nothing.
        canvas.paint(new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }

    static void delete(File f) {
        // listFiles gives null for a file or a missing path, which ends the recursion.
        File files[] = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
