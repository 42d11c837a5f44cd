/*
 * Picks each command of the dictionary's menu through Phone and checks the screen it leads to or
 * what it changes. Reverse switches lookup to Czech headwords with Czech letters on the keypad.
 * Register with a wrong or an empty code shows an error and returns to the unlicensed dictionary.
 * Help and About show message forms, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The commands of the dictionary's menu. */
public class MenuTest {
    private Phone phone;

    @Before
    public void start() {
        phone = new Phone();
    }

    @Test
    public void reverseLooksUpCzechWordsWithCzechKeypadLetters() {
        phone.command("Reverse");
        // With Czech keypad letters, 3 gives d and six presses of 8 reach ů, so the text becomes
        // "dů".
        phone.type("3888888");
        phone.await("the Czech letters", () -> phone.text().equals("dů"));
        phone.awaitLines("dům", "  das Haus");
        phone.clear();
        // Typing c lists čas before chléb, because Czech orders č before ch.
        phone.type("c");
        phone.awaitLines("čas", "  die Uhr", "  die Zeit", "chléb", "  das Brot");
    }

    @Test
    public void wrongOrEmptyRegistrationCodesLeaveTheTrial() {
        // Each code goes through the Registration screen's own Register command and a text box,
        // and both codes must be rejected with the same error.
        for (String code : new String[] {"abcdef0000dcb", ""}) {
            phone.command("Register");
            phone.awaitScreen("Registration");
            phone.command("Register");
            ((TextBox) phone.awaitScreen("Enter code:")).setString(code);
            phone.command("OK");
            assertTrue(phone.message("Not registered").startsWith("Bad registration code"));
            phone.command("OK");
            // The dictionary canvas must be back before the next code is tried.
            phone.awaitDictionary();
        }
        assertEquals(Arrays.asList(Phone.HEADER), phone.lines());
        // Rejected codes leave the header's trial line and the canvas's licensed field false.
        assertFalse((Boolean) phone.field("canvas.licensed"));
    }

    @Test
    public void helpShowsHowToUseTheDictionary() {
        phone.command("Help");
        assertTrue(phone.message("Help").startsWith("This dictionary is easy to use."));
        phone.command("OK");
        phone.awaitDictionary();
    }

    @Test
    public void aboutShowsTheDictionarySizeAndText() {
        phone.command("About");
        String about = phone.message("About");
        // The counts come from the sample data: 44 translations, 40 German and 43 Czech headwords.
        assertTrue(about, about.contains("44 translations in database"));
        assertTrue(about, about.contains("Sample German-Czech dictionary: 40 German and 43 Czech headwords."));
    }

    @Test
    public void exitDestroysTheMIDlet() {
        phone.command("Exit");
        // The MIDlet counts as gone once the bridge's current MIDlet is no longer this one.
        phone.await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.dict);
    }
}
