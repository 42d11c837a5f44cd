import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ------------------------------------------------------------------------------------------------------ //

public final class SettingsForm implements CommandListener
{
	public Form form;
	private Dict dictionary;
	private byte settings[] =
	{
		1,			// Display mode.
		0,			// UI language, set in the constructor according to phone language
					// or languages of Dictionary.
		2,			// Format.
		0,			// Layout (0 = live search).
		detectPlatform()	// Extra settings, enabled by default on certain platforms.
	};
	public String savedValue = null;
	private final String[] languageNames = { "English", "\u010Cesky", "Deutsch" };
	private String[] modeLabels, formatLabels, layoutLabels, toggleLabels;
	private Command okCommand = new Command("OK", Command.OK, 0);
	private ChoiceGroup modeGroup, languageGroup, formatGroup, layoutGroup, toggleGroup;
	private byte savedLanguage;
	private boolean built = false;
	
	public SettingsForm(Dict dict, Object displ)
	{
		dictionary = dict;
		settings[1] = detectLanguage();
		
		loadSettings();
		applyLanguage();
	}
	
	public final void buildForm() {
		if (built) return;
		built = true;
		
		modeLabels = new String[] { Dict.uiTexts[24], Dict.uiTexts[25], Dict.uiTexts[26] };
		formatLabels = new String[] { Dict.uiTexts[28], Dict.uiTexts[29], Dict.uiTexts[30] };
		layoutLabels = new String[] { Dict.uiTexts[34], Dict.uiTexts[35] };
		toggleLabels = new String[] {Dict.uiTexts[37], Dict.uiTexts[38]};
		
		form = new Form(Dict.uiTexts[21]);
		modeGroup = new ChoiceGroup(Dict.uiTexts[23], Choice.EXCLUSIVE, modeLabels, null);
		modeGroup.setSelectedIndex(settings[0], true);
		languageGroup = new ChoiceGroup(Dict.uiTexts[22], Choice.EXCLUSIVE, languageNames, null);
			
		languageGroup.setSelectedIndex(settings[1], true);
			
		formatGroup = new ChoiceGroup(Dict.uiTexts[27], Choice.EXCLUSIVE, formatLabels, null);
		formatGroup.setSelectedIndex(settings[2], true);
		layoutGroup = new ChoiceGroup(Dict.uiTexts[33], Choice.EXCLUSIVE, layoutLabels, null);
		layoutGroup.setSelectedIndex(settings[3], true);
		
		toggleGroup = new ChoiceGroup(Dict.uiTexts[36], Choice.EXCLUSIVE, toggleLabels, null);
		toggleGroup.setSelectedIndex(settings[4], true);
		
		form.append(modeGroup);
		form.append(languageGroup);
		form.append(layoutGroup);
		
		// Format (general/class).
		//
		if (dictionary.config.lang1Name.equals("DE") || dictionary.config.lang2Name.equals("DE"))
		{
			form.append(formatGroup);
		}
		
		form.append(toggleGroup); 
		
		form.addCommand(okCommand);
		form.setCommandListener(this);
	}

	public final void loadSettings()
	{
		try
		{
			// Open record store.
			//
			RecordStore rs;

			rs = RecordStore.openRecordStore("data", true);

			// Store flag/settings and last search value.
			//
			if (rs.getNumRecords() != 2)
			{
				if (measureResourceReadTime() > 80)
				{
					settings[3] = 1;
				}

				// Add record to record store.
				//
				rs.addRecord(settings, 0, settings.length);

				byte[] lastWord = new String("x").getBytes();

				rs.addRecord(lastWord, 0, lastWord.length);
			}

			// Load in the settings flag and search value.
			//
			byte[] settingsFlag = rs.getRecord(1);

			// Ensure settings array length is consistent with settings flag/array size.
			//
			if (settingsFlag.length == settings.length)
			{
				settings = settingsFlag;
			}

			byte[] lastWord = rs.getRecord(2);

			// De-obfuscate word.
			//
			savedValue = ROT13(new String(lastWord));

			// Close record store.
			//
			rs.closeRecordStore();

			savedLanguage = getLanguage();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
	}

	// Applies the selected UI language.
	//
	public final void applyLanguage()
	{
		Dict.initUITexts(getLanguage());

		if (dictionary.canvas != null)
		{
			dictionary.canvas.loadFonts();

			dictionary.canvas.updateFireCommand();
		}
	}

	// Saves settings and the last search value.
	//
	public final void saveSettings()
	{
		try
		{
			// Open record store and set record settings.
			//
			RecordStore rs;

			rs = RecordStore.openRecordStore("data", true);

			rs.setRecord(1, settings, 0, settings.length);

			// Set record to search value.
			//
			byte[] lastWord = ROT13(savedValue).getBytes();

			rs.setRecord(2, lastWord, 0, lastWord.length);

			// Close record store.
			//
			rs.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
	}

	// Maps the selected display mode to the value used for drawing.
	//
	public final int getTextAnchor()
	{
		switch (settings[0])
		{
			case 0: return 8;
			case 1: return 0;
			case 2: return 16;
		}

		return 0;
	}

	// Returns multi-line or single-line class.
	//
	public final int getFormat()
	{
		return settings[2];
	}

	// Returns the selected UI language.
	//
	public final byte getLanguage()
	{
		return settings[1];
	}

	// Tells whether live-search is active.
	//
	public final boolean isLiveSearch()
	{
		if (settings[3] == 0 /* Live Search*/)
		{
			return true;
		}

		return false;
	}

	// Tells whether extra settings are enabled.
	//
	public final boolean isExtraEnabled()
	{
		if (settings[4] == 1 /* Enabled*/)
		{
			return true;
		}

		return false;
	}

	//
	// Commands.
	//

	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			// Set settings to selected values.
			//
			settings[0] = (byte) modeGroup.getSelectedIndex();
			settings[1] = (byte) languageGroup.getSelectedIndex();
			settings[2] = (byte) formatGroup.getSelectedIndex();
			settings[3] = (byte) layoutGroup.getSelectedIndex();
			settings[4] = (byte) toggleGroup.getSelectedIndex();

			// Save settings and apply selected language.
			//
			saveSettings();

			applyLanguage();

			// Inform user about restart necessity.
			//
			if (getLanguage() != savedLanguage)
			{
				dictionary.canvas.showMessage("Info", Dict.uiTexts[20],
							      dictionary.canvas);
			}
			else
			{
				dictionary.display.setCurrent(dictionary.canvas);
			}
		}
	}

	// This method determines host language, based on phone language, or Dictionary language.
	//
	public final byte detectLanguage()
	{
		// Get host language.
		//
		String phoneLocale = System.getProperty("microedition.locale");

		if (phoneLocale != null)
		{
			String phoneLanguage = phoneLocale.toLowerCase();

			// If Czech, set Czech language code.
			//
			if (phoneLanguage.indexOf("cs") >= 0 ||
			    phoneLanguage.indexOf("cz") >= 0)
			{
				return 1;
			}
			else if (phoneLanguage.indexOf("de") >= 0 ||
					phoneLanguage.indexOf("at") >= 0)
			{
				return 2;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			if (dictionary.config.lang1Name.equals("CZ") || dictionary.config.lang2Name.equals("CZ"))
			{
				return 1;
			}
			else if (dictionary.config.lang1Name.equals("DE") || dictionary.config.lang2Name.equals("DE"))
			{
				return 2;
			}
			else
			{
				return 0;
			}
		}
	}

	// Try to detect platform.
	public final byte detectPlatform()
	{
		String platform = System.getProperty("microedition.platform");

		if (platform != null && (platform.indexOf("P900") > -1 ||
		    platform.indexOf("P910") > -1 ||
		    platform.indexOf("A780") > -1 ||
		    platform.indexOf("A760") > -1))
		{
			return 1;
		}

		return 0;
	}

	// * ROT-13 algorithm
	//
	public final static String ROT13(String in)
	{int inx = 0;
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < in.length(); ++i)
		{
			char cc = in.charAt(i);
			int cx = cc & 0x20;
			    /* change case for conversion */
			cc = (char)(cc & ~cx);
			    /* do we have a letter? */
			if (cc >= 'A' && cc <= 'Z')
			{
				cc = (char) (cc - 'A');
				cc = (char) ((cc + 13) % 26);
				cc = (char) (cc + 'A');
			}
			    /* restore the correct case */
			cc = (char) (cc | cx);
			out.append(cc);
		}

		return out.toString();
	}

	// Returns time it takes to read from JAR file (if delay is greater than 80 msec
	// live search is switched off by default).
	//
	public final long measureResourceReadTime()
	{
		long start = System.currentTimeMillis();

		try
		{
			InputStream wordCacheFileInput = this.getClass().getResourceAsStream("1");

			// Skip ahead in the resource and read one byte.
			//
			wordCacheFileInput.skip(100);

			wordCacheFileInput.read();

			wordCacheFileInput.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		long duration = System.currentTimeMillis() - start;

		return duration;
	}
}

// ------------------------------------------------------------------------------------------------------ //
