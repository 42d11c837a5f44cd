/*
 * Drives the German-Czech sample through Phone, which starts a fresh headless MIDlet before each
 * test, and checks the lines shown after key presses. Most tests type keys and wait for the
 * expected opening lines. One test reaches into the MIDlet's fields and monitors to press a key
 * just as the lookup thread blocks on its lock, and checks that the key is still looked up. Others
 * cover multi-tap spelling, the trial's A to E limit, deleting with the left key and loading more
 * results when scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

/** Looking words up on the German-Czech sample, as typed on the phone. */
public class LookupTest {
    private Phone phone;

    @Before
    public void start() {
        phone = new Phone();
    }

    @Test
    public void startShowsTheDictionaryHeader() {
        assertEquals(Arrays.asList(Phone.HEADER), phone.lines());
    }

    @Test
    public void letterKeysLookUpTheWordAndTheHeadwordsAfterIt() {
        phone.type("au");
        // The typed word's entry is followed by the next headwords in order, so "au" is followed
        // by Bahnhof and Bär.
        phone.awaitLines("das Auto (pl. Autos)", "  auto", "der Bahnhof", "  nádraží", "der Bär");
    }

    @Test
    public void multiTapKeysSpellTheWord() {
        // One press of 2 gives a and two presses of 8 give u, so "288" spells "au".
        phone.type("288");
        phone.awaitLines("das Auto (pl. Autos)", "  auto");
        assertEquals("au", phone.text());
    }

    @Test
    public void aWordNotInTheDictionaryIsNotFound() {
        phone.type("bx");
        phone.awaitLines("Not found");
    }

    @Test
    public void aKeyPressedAsTheLookupThreadGoesToSleepIsLookedUp() throws Exception {
        // The lookup thread, the lines vector it shares with the canvas, and the lock it waits on
        // are all read through public fields.
        Thread searcher = (Thread) phone.field("searcher");
        Object lines = phone.field("canvas.lines"), lock = phone.field("searcher.lock"), canvas = phone.field("canvas");
        Method press = canvas.getClass().getMethod("keyPressed", int.class);
        CountDownLatch release = new CountDownLatch(1);
        // The holder keeps the lines monitor until release counts down, so the lookup thread
        // blocks when it writes its results for "a".
        Thread holder = new Thread(() -> {
            synchronized (lines) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        holder.start();
        phone.await("the lines held", () -> holder.getState() == Thread.State.WAITING);
        try {
            press.invoke(canvas, (int) 'a');
            // Waits until the lookup thread, having taken "a", is blocked entering the lines
            // monitor.
            awaitAt(searcher, lines);
            // Holding the lock while freeing the lines lets the thread finish "a" and then block
            // on the lock; the 'u' pressed at that moment must still be looked up, which the final
            // check for "au" shows.
            synchronized (lock) {
                release.countDown();
                awaitAt(searcher, lock);
                press.invoke(canvas, (int) 'u');
            }
        } finally {
            // A second count-down does nothing more, and it frees the holder if an invocation
            // threw before the first one.
            release.countDown();
        }
        phone.awaitLines("das Auto (pl. Autos)", "  auto");
    }

    /** Waits until the thread is held at the monitor (its phone lines may be held, so they are not read). */
    private static void awaitAt(Thread thread, Object monitor) {
        long end = System.currentTimeMillis() + 5000;
        for (;;) {
            // getLockInfo gives the monitor that the thread is blocked or waiting on, or null, and
            // its identity hash code is matched against the given object.
            LockInfo at = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
            if (at != null && at.getIdentityHashCode() == System.identityHashCode(monitor)) return;
            // Fails after five seconds and names the monitor's class.
            assertTrue("the lookup thread not at " + monitor.getClass().getSimpleName(), System.currentTimeMillis() < end);
            Phone.pause(5);
        }
    }

    @Test
    public void aRecordCrossingADataBlockIsReadWhole() {
        phone.type("do");
        // The expected record spans a data block boundary, so both its headword and its
        // translation must appear whole.
        phone.awaitLines("das Dorf", "  vesnice", "dünn", "  tenký");
    }

    @Test
    public void theTrialLooksUpOnlyWordsFromAToE() {
        phone.type("fisch");
        // The text must be "fisch" and the lines, joined with "|", must begin with the trial
        // notice; the pause and check after this show that no Fisch entry appears later.
        phone.await("the trial notice", () -> phone.text().equals("fisch") && String.join("|", phone.lines()).startsWith(" In trial version"));
        Phone.pause(300);
        assertFalse(String.join("|", phone.lines()).contains("Fisch"));
    }

    @Test
    public void leftKeyDeletesAndHoldingItClearsTheText() {
        phone.type("bi");
        phone.awaitLines("das Bier", "  pivo");
        // One left press deletes the last letter, and the lookup runs again for "b".
        phone.key(Phone.LEFT);
        phone.awaitLines("der Bahnhof", "  nádraží", "der Bär");
        assertEquals("b", phone.text());
        phone.clear();
        phone.awaitLines(Phone.HEADER);
    }

    @Test
    public void scrollingDownReadsTheNextPage() {
        phone.type("a");
        // The page is full once "  květina" is at index 21, the 22nd line.
        phone.await("a full page", () -> phone.lines().lastIndexOf("  květina") == 21);
        int read = phone.lines().size();
        phone.key(Phone.DOWN);
        // The first down press only scrolls by one line; the loop presses up to ten more times
        // until lines are added beyond the page already read.
        phone.await("a scroll", () -> (Integer) phone.field("canvas.scrollOffset") == 1);
        for (int i = 0; i < 10 && phone.lines().size() == read; i++) {
            phone.key(Phone.DOWN);
            Phone.pause(100);
        }
        assertTrue(phone.lines().size() > read);
        // The first line added after the page is the next headword, Brot.
        assertEquals("das Brot", phone.lines().get(read));
    }
}
