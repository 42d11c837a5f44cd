/*
 * Changes one setting at a time through the Settings form with set, then checks what the
 * dictionary does with it. Each test starts a fresh headless MIDlet with an in-memory store. The
 * article style changes the headwords shown and is read back from storage, and immediate search,
 * input mode and language change how lookups start and what text appears. The last test starts its
 * own MIDlet with no locale or platform property and then restores both.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** The Settings form and what each setting changes. */
public class SettingsTest {
    private Phone phone;

    @Before
    public void start() {
        phone = new Phone();
    }

    /** Picks a choice in the Settings form and confirms it with OK. */
    private void set(String setting, String choice) {
        phone.command("Settings");
        Form form = (Form) phone.awaitScreen("Settings");
        // Every form item is cast to ChoiceGroup; the group with the matching label gets the
        // matching choice selected, and a missing label or choice leaves the form as it was before
        // OK.
        for (int i = 0; i < form.size(); i++) {
            ChoiceGroup group = (ChoiceGroup) form.get(i);
            if (group.getLabel().equals(setting)) {
                for (int j = 0; j < group.size(); j++)
                    if (group.getString(j).equals(choice)) group.setSelectedIndex(j, true);
            }
        }
        phone.command("OK");
    }

    @Test
    public void germanArticleStyleIsAppliedSavedAndReadBack() throws Exception {
        set("German article", "None");
        phone.awaitDictionary();
        phone.type("au");
        // With style None, no article appears before the headword.
        phone.awaitLines("Auto (pl. Autos)", "  auto");
        set("German article", "Short (r,e,s)");
        phone.awaitDictionary();
        // The earlier "au" is still in the text, so it is cleared before typing again.
        phone.clear();
        phone.type("au");
        phone.awaitLines("s Auto (pl. Autos)", "  auto");

        Object settings = phone.field("settings");
        // Reloading from the store and reading the style checks the saved value, where Short is
        // style 1.
        settings.getClass().getMethod("loadSettings").invoke(settings);
        assertEquals(1, settings.getClass().getMethod("getArticleStyle").invoke(settings));
    }

    @Test
    public void withoutImmediateSearchTheFireKeyLooksUp() {
        set("Immediate search", "No");
        phone.awaitDictionary();
        phone.key('2');
        // Without immediate search a key only brings up this prompt; the fire key starts the
        // lookup, and one press of 2 gives a, which finds Abend.
        phone.awaitLines("\\TPress joystick to search");
        phone.key(Phone.FIRE);
        phone.awaitLines("der Abend", "  večer");
    }

    @Test
    public void textBoxInputLooksUpTheTypedPhrase() {
        set("Input mode", "Text box");
        phone.awaitDictionary();
        // In text box mode a key opens the Searched phrase box, whose content the test sets to
        // Bier.
        phone.key('b');
        ((TextBox) phone.awaitScreen("Searched phrase")).setString("Bier");
        phone.command("Search");
        phone.awaitDictionary();
        phone.awaitLines("das Bier", "  pivo");
    }

    @Test
    public void aNewLanguageAsksForARestart() {
        set("Language", "\u010Cesky");
        // A changed language brings up this Czech Info message, asking for a restart of the
        // dictionary before the change applies.
        assertEquals("Pro použití změn restartujte prosím slovník.", phone.message("Info"));
    }

    @Test
    public void withoutLocaleAndPlatformTheLanguageFollowsTheDictionary() {
        // Both properties are cleared before the MIDlet starts, so it has neither to choose a
        // language from.
        MIDletSystemProperties.setProperty("microedition.locale", null);
        MIDletSystemProperties.setProperty("microedition.platform", null);
        try {
            phone = new Phone();
        } finally {
            MIDletSystemProperties.clearProperty("microedition.locale");
            // The finally block restores the properties for later tests: no locale, and
            // MicroEmulator as the platform.
            MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
        }
        // The third header line, the trial line, must then be the escaped text instead of the
        // English "Trial version".
        assertEquals("Zku\u0161ebn\u00ed verze", phone.lines().get(2));
    }
}
