import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ------------------------------------------------------------------------------------------------------ //

public final class SettingsForm implements CommandListener
{
	public Form form;
	private Dict dictionary;
	/**
	 * Record 1 holds these five bytes in this order; detectInputMode() runs here, before the
	 * constructor body.
	 */
	private byte settings[] =
	{
		1,			// Font size.
		0,			// UI language, set in the constructor according to phone language
					// or languages of Dictionary.
		2,			// German article style.
		0,			// Immediate search (0 = live search).
		detectInputMode()	// Input mode (1 = text box), text box by default on certain platforms.
	};
	public String savedValue = null;
	private final String[] languageNames = { "English", "\u010Cesky", "Deutsch" };
	private String[] fontSizeLabels, articleLabels, liveSearchLabels, inputModeLabels;
	private Command okCommand = new Command("OK", Command.OK, 0);
	private ChoiceGroup fontSizeGroup, languageGroup, articleGroup, liveSearchGroup, inputModeGroup;
	private byte savedLanguage;
	private boolean built = false;
	
	public SettingsForm(Dict dict, Object displ)
	{
		dictionary = dict;
		// Detected before loading, so a stored record overrides it and a new store saves the
		// detected value.
		settings[1] = detectLanguage();
		
		loadSettings();
		applyLanguage();
	}
	
	public final void buildForm() {
		if (built) return;
		built = true;
		
		// Labels come from the UI texts current at build time, and the form is built only once, so
		// a later language change does not relabel it.
		fontSizeLabels = new String[] { Dict.uiTexts[24], Dict.uiTexts[25], Dict.uiTexts[26] };
		articleLabels = new String[] { Dict.uiTexts[28], Dict.uiTexts[29], Dict.uiTexts[30] };
		liveSearchLabels = new String[] { Dict.uiTexts[34], Dict.uiTexts[35] };
		inputModeLabels = new String[] {Dict.uiTexts[37], Dict.uiTexts[38]};
		
		form = new Form(Dict.uiTexts[21]);
		fontSizeGroup = new ChoiceGroup(Dict.uiTexts[23], Choice.EXCLUSIVE, fontSizeLabels, null);
		fontSizeGroup.setSelectedIndex(settings[0], true);
		languageGroup = new ChoiceGroup(Dict.uiTexts[22], Choice.EXCLUSIVE, languageNames, null);
			
		languageGroup.setSelectedIndex(settings[1], true);
			
		articleGroup = new ChoiceGroup(Dict.uiTexts[27], Choice.EXCLUSIVE, articleLabels, null);
		articleGroup.setSelectedIndex(settings[2], true);
		liveSearchGroup = new ChoiceGroup(Dict.uiTexts[33], Choice.EXCLUSIVE, liveSearchLabels, null);
		liveSearchGroup.setSelectedIndex(settings[3], true);
		
		inputModeGroup = new ChoiceGroup(Dict.uiTexts[36], Choice.EXCLUSIVE, inputModeLabels, null);
		inputModeGroup.setSelectedIndex(settings[4], true);
		
		form.append(fontSizeGroup);
		form.append(languageGroup);
		form.append(liveSearchGroup);
		
		// German article style, for dictionaries with German.
		//
		if (dictionary.config.lang1Name.equals("DE") || dictionary.config.lang2Name.equals("DE"))
		{
			form.append(articleGroup);
		}
		
		form.append(inputModeGroup); 
		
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
				// A slow resource read switches live search off in the defaults that are saved
				// next.
				if (measureResourceReadTime() > 80)
				{
					settings[3] = 1;
				}

				// Add record to record store.
				//
				rs.addRecord(settings, 0, settings.length);

				// Stored without ROT13, so the first load yields ROT13("x") = "k".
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

			// The language at load time is kept so that OK can tell whether it changed.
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

	// Maps the selected font size to the Font size constant.
	//
	public final int getFontSize()
	{
		// Any value outside 0-2 falls back to medium.
		switch (settings[0])
		{
			case 0: return Font.SIZE_SMALL;
			case 1: return Font.SIZE_MEDIUM;
			case 2: return Font.SIZE_LARGE;
		}

		return Font.SIZE_MEDIUM;
	}

	// Returns the German article style (0 = none, 1 = short, 2 = full).
	//
	public final int getArticleStyle()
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

	// Tells whether the search phrase is entered in a text box.
	//
	public final boolean isTextBoxInput()
	{
		if (settings[4] == 1 /* Text box*/)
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
			settings[0] = (byte) fontSizeGroup.getSelectedIndex();
			settings[1] = (byte) languageGroup.getSelectedIndex();
			// The article group is read even when it was not added to the form; it then keeps its
			// loaded value.
			settings[2] = (byte) articleGroup.getSelectedIndex();
			settings[3] = (byte) liveSearchGroup.getSelectedIndex();
			settings[4] = (byte) inputModeGroup.getSelectedIndex();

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

	// Chooses the text box input by default on certain platforms (P900, P910, A780, A760).
	public final byte detectInputMode()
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
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < in.length(); ++i)
		{
			char cc = in.charAt(i);
			// For ASCII letters bit 0x20 marks lowercase; clearing it uppercases, e.g. 'n' becomes
			// 'N', rotates to 'A', then back to 'a'. Applying it twice gives the input back.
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
			// Time covers opening the resource, skipping 100 bytes and reading one.
			InputStream in = this.getClass().getResourceAsStream("1");

			// Skip ahead in the resource and read one byte.
			//
			in.skip(100);

			in.read();

			in.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return System.currentTimeMillis() - start;
	}
}

// ------------------------------------------------------------------------------------------------------ //
