/*
 * Starts the Dict MIDlet in MicroEmulator's headless mode and lets tests press keys, pick menu
 * commands and read what the dictionary shows. Output is read through the MIDlet's public fields,
 * found by reflection, such as the canvas's lines vector and the search text; input goes through
 * the emulator's display access. The MIDlet looks words up on its own thread, so each wait polls
 * its condition every 20 ms and fails after five seconds with the current text and lines. The
 * constructor returns only once the canvas is on screen and the lookup thread waits, so tests can
 * type at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the Dict MIDlet in MicroEmulator without a window and uses it as a user does. */
final class Phone {
    /**
     * Negative codes for the down, left and fire keys; letter and digit keys are sent as their
     * char codes by type.
     */
    static final int DOWN = -2, LEFT = -3, FIRE = -5;
    /**
     * The lines shown on start, with trailing spaces trimmed as lines() does; entries starting
     * with a backslash and a letter are compared as they stand.
     */
    static final String[] HEADER = {"\\L", "\\TDE-CZ Normal (30kB)", "Trial version", "\\Twww.vendor.example"};

    final MIDlet dict;

    Phone() {
        this("target/classes");
    }

    Phone(String appClassPath) {
        // The record store is kept in memory rather than on disk.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", appClassPath, "Dict"});
        dict = MIDletBridge.getCurrentMIDlet();
        assertEquals("Dict", dict.getClass().getName());
        awaitDictionary();
        // Waiting for the lookup thread to be idle keeps the first key from arriving while the
        // thread is still starting.
        await("the lookup thread ready", () -> ((Thread) field("searcher")).getState() == Thread.State.WAITING);
    }

    /** A public field of the MIDlet, by a dotted path such as "canvas.searchPanel.text". */
    Object field(String path) {
        try {
            Object o = dict;
            // Each name must be a public field that getField finds; a private field or a wrong
            // name ends in an AssertionError.
            for (String name : path.split("\\.")) o = o.getClass().getField(name).get(o);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    List<String> lines() {
        Vector<?> lines = (Vector<?>) field("canvas.lines");
        // The lookup thread writes the same vector, so it is copied under its monitor; trailing
        // whitespace is stripped from every line.
        synchronized (lines) {
            List<String> copy = new ArrayList<String>();
            for (Object line : lines) copy.add(((String) line).replaceAll("\\s+$", ""));
            return copy;
        }
    }

    String text() {
        return (String) field("canvas.searchPanel.text");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(dict).getDisplayAccess();
    }

    Displayable screen() {
        return display().getCurrent();
    }

    void key(int code) {
        // Each press is followed by its release, so each call is one tap.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    void type(String keys) {
        for (char c : keys.toCharArray()) key(c);
    }

    /** Holds the left key: the whole text is deleted. */
    void clear() {
        // A repeat event stands for the key being held; the call returns only once the text is
        // empty.
        display().keyRepeated(LEFT);
        await("an empty text", () -> text().isEmpty());
    }

    /** Picks a command of the current screen by its label, as from the menu. */
    void command(String label) {
        Displayable current = screen();
        // Commands of the current screen's UI are matched by label, and the first match is fired
        // with the screen captured before the loop.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current);
                return;
            }
        }
        // Reached only when no command has the label.
        fail("no command " + label + " on " + current.getTitle());
    }

    void awaitDictionary() {
        await("the dictionary on screen", () -> screen() == field("canvas"));
    }

    Displayable awaitScreen(String title) {
        await("screen " + title, () -> title.equals(screen().getTitle()));
        return screen();
    }

    /** The text of a message screen. */
    String message(String title) {
        // A message screen is a Form whose first item is a StringItem holding the text.
        return ((StringItem) ((Form) awaitScreen(title)).get(0)).getText();
    }

    /** Waits until the lines start with the given ones (trailing spaces aside). */
    void awaitLines(String... expected) {
        await(String.join(" / ", expected), () -> {
            List<String> lines = lines();
            // Only the first lines must match, so longer result lists also pass.
            return lines.size() >= expected.length && lines.subList(0, expected.length).equals(Arrays.asList(expected));
        });
    }

    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The current text and lines in the message show what the screen held instead.
            if (System.currentTimeMillis() > end) fail("no " + what + "; text: " + text() + "; lines: " + lines());
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep becomes an AssertionError instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
