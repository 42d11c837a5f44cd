/*
 * Sets up and runs a MIDlet dictionary. The constructor detects the handset vendor from system
 * properties, loads the configuration and the settings, fills the static UI string table for the
 * chosen language, and flags a notice when the configuration fails or the checksum of two bundled
 * index resources does not match. It then shows the canvas and starts a lookup thread at low
 * priority. The order matters: settings must exist before the texts are built, because the
 * language comes from them, and the texts must exist before the canvas receives a text line. Of
 * the lifecycle callbacks, only startApp does anything; it brings the canvas back to the front.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Dict extends MIDlet
{
	/**
	 * Started at the end of the constructor; stays null if setup throws before that point.
	 */
	public LookupThread searcher;
	public DictionaryCanvas canvas;
	public SettingsForm settings;
	public Display display;
	public ConfigReader config;
	
	public boolean isSiemens = false;		/** check if the dictionary is used on Siemens phone */
	public boolean isSonErik = false;		/** check if the dictionary is used on SonyEricsson phone */
	public boolean isNokiaS80 = false;		/** check if the dictionary is used on Nokia 9300/9500 (S80) phone */
	
	
	public static String[] uiTexts;			/** all texts used in UI strings */
	
	/**
	 * Rebuilds the table as 45 slots indexed by message number. Only slots 0 to 41 are filled, so
	 * 42 to 44 stay null. A language code other than 0, 1 or 2 matches no case and leaves every
	 * slot null. Each case must fill the same indices, because callers read texts by fixed number,
	 * e.g. uiTexts[12] for the registered message.
	 */
	public static void initUITexts(byte language)
	{
		uiTexts = new String[45];
		// Case numbers are the language byte returned by settings.getLanguage() in the
		// constructor.
		switch(language)
		{
		case 0:
			/* English */
			uiTexts[0] = "Trial version";
			uiTexts[1] = "Registered to:";
			uiTexts[2] = "Reverse";
			uiTexts[3] = "Exit";
			uiTexts[4] = "Settings";
			uiTexts[5] = "Register";
			uiTexts[6] = "About";
			uiTexts[7] = "OK";
			uiTexts[8] = "Back";
			uiTexts[9] = "translations in database";
			uiTexts[10] = "LIVE Dictionary is a COMMERCIAL APPLICATION - NO FREEWARE!\n" +
						  "Full version of this application can be obtained only on www.vendor.example\n"; 
			// Indices need not be assigned in numeric order; 16 and 17 are set before 11 to 15 in
			// every language.
			uiTexts[16] = "Registration";
			uiTexts[17] = "Please obtain your registraion code on www.vendor.example\n" +
						  "If you already have the code, choose \"Register\" from the menu and then enter the code.";
			uiTexts[11] = "Enter code:";
			uiTexts[12] = "Registered";
			uiTexts[13] = "Dictionary has been successfuly registered. Thank you.";
			uiTexts[14] = "Not registered";
			uiTexts[15] = "Bad registration code. You can buy this dictionary on www.vendor.example";
			uiTexts[18] = "Not found";
			uiTexts[19] = " In trial version you can search only for words begining with 'A' to 'E'";
			uiTexts[20] = "Please restart the dictionary to apply the changes.";
			uiTexts[21] = "Settings";
			uiTexts[22] = "Language";
			uiTexts[23] = "Font size";
			uiTexts[24] = "Small";
			uiTexts[25] = "Medium";
			uiTexts[26] = "Large";
			uiTexts[27] = "German article";
			uiTexts[28] = "None";
			uiTexts[29] = "Short (r,e,s)";
			uiTexts[30] = "Full (der,die,das)";
			uiTexts[33] = "Immediate search";
			uiTexts[34] = "Yes";
			uiTexts[35] = "No";
			uiTexts[36] = "Input mode";
			uiTexts[37] = "Direct";
			uiTexts[38] = "Text box";
			uiTexts[31] = "Help";
			uiTexts[32] = "This dictionary is easy to use. The words are being searched as you write\n" +
						  "You can delete letters using the 'c' key, if your mobile has one, or using the arrow left.\n" +
						  "Tip 1: If you hold the key for deleting, the whole word will be erased.\n" +
						  "Tip 2: If the searching is slow, disable the \"Immediate search\" mode in settings. Then you have to press joystick to start searching.\n" +
						  "Tip 3: You can scroll the results using arrows up and down.\n" +
						  "Tip 4: For older mobiles, which have a non-standard keypad, you can use star (*) for deleting and pound (#) for scrolling.";
			uiTexts[39] = "Press joystick to search";			
			uiTexts[40] = "Search";
			uiTexts[41] = "Searched phrase";
			break;
		case 1:
			/* Czech */
			uiTexts[0] = "Zkušební verze";
			uiTexts[1] = "Uživatel:";
			uiTexts[2] = "Otočit";
			uiTexts[3] = "Konec";
			uiTexts[4] = "Nastavení";
			uiTexts[5] = "Registrovat";
			uiTexts[6] = "O aplikaci";
			uiTexts[7] = "OK";
			uiTexts[8] = "Zpět";
			uiTexts[9] = "překladů v databázi";
			uiTexts[10] = "LIVE Dictionary je KOMERČNÍ APLIKACE - ŽÁDNÝ FREEWARE!\n" +
			  			  "Plnou verzi této aplikace lze zakoupit na www.vendor.example\n";
			uiTexts[16] = "Registrace";
			uiTexts[17] = "Kupte si tento slovník na www.vendor.example\n" +
						  "Pokud již máte registrační kód, zvolte nyní v menu položku \"Registrovat\" a poté kód zadejte.";
			uiTexts[11] = "Vložte kód:";
			uiTexts[12] = "Registrováno";
			uiTexts[13] = "Slovník byl úspěšně zaregistrován. Děkujeme Vám.";
			uiTexts[14] = "Nezaregistrováno";
			uiTexts[15] = "Špatný registrační kód. Tento slovník můžete zakoupit na www.vendor.example";
			uiTexts[18] = "Nenalezeno";
			uiTexts[19] = " Ve zkušební verzi lze vyhledávat pouze slova začínající na 'A' až 'E'";
			uiTexts[20] = "Pro použití změn restartujte prosím slovník.";
			uiTexts[21] = "Nastavení";
			uiTexts[22] = "Jazyk";
			uiTexts[23] = "Velikost písma";
			uiTexts[24] = "Malé";
			uiTexts[25] = "Střední";
			uiTexts[26] = "Velké";
			uiTexts[27] = "Německý člen";
			uiTexts[28] = "Žádný";
			uiTexts[29] = "Krátký (r,e,s)";
			uiTexts[30] = "Plný (der,die,das)";
			uiTexts[33] = "Okamžité hledání";
			uiTexts[34] = "Ano";
			uiTexts[35] = "Ne";
			uiTexts[36] = "Typ vstupu";
			uiTexts[37] = "Přímý";
			uiTexts[38] = "Text box";
			uiTexts[31] = "Nápověda";
			uiTexts[32] = "Ovládání slovníku je snadné. Slova jsou vyhledávána během psaní.\n" +
							"Mazat znaky lze pomocí klávesy 'c', pokud ji váš telefon má, nebo pomocí šipky doleva.\n" +
							"Tip 1: Pokud klávesu pro mazání podržíte, smaže se celé slovo.\n" +
							"Tip 2: Pokud je vyhledávání pomalé, zakažte v nastavení volbu \"Okamžité hledání\". Potom budete muset každé hledání zahájit stiskem joysticku.\n" + 
							"Tip 3: Šipkami nahoru a dolů můžete listovat ve výsledcích hledání.\n" +
							"Tip 4: U starších telefonů, které mají nestandartní klávesnici, lze použít hvězdičku (*) pro mazání a mříž (#) pro listování ve výsledcích.\n";
			uiTexts[39] = "Pro hledání stiskněte joystick";
			uiTexts[40] = "Hledat";
			uiTexts[41] = "Hledaná fráze";
			break;
		case 2:
			/* German */
			uiTexts[0] = "Probeversion";
			uiTexts[1] = "Benutzer:";
			uiTexts[2] = "Wenden";
			uiTexts[3] = "Beenden";
			uiTexts[4] = "Einstellungen";
			uiTexts[5] = "Registrieren";
			uiTexts[6] = "Informationen";
			uiTexts[7] = "OK";
			uiTexts[8] = "Zurück";
			uiTexts[9] = "übersetzungen in der Datenbank";
			uiTexts[10] = "LIVE Dictionary ist KOMMERZIELLE SOFTWARE - KEINE FREEWARE!\n" +
						  "Vollversion können unter www.vendor.example kaufen.\n";
			uiTexts[16] = "Registrierung";
			uiTexts[17] = "Kaufen Sie dieses Wörterbuch unter www.vendor.example\n" +
						  "Falls Sie den Registrierungscode bereits haben, wählen Sie jetzt \"Registrieren\" im Menu und geben Sie den Code ein.";
			uiTexts[11] = "Code eingeben:";
			uiTexts[12] = "Registriert";
			uiTexts[13] = "Wörterbuch wurde registriert. Danke schön.";
			uiTexts[14] = "Nicht registriert";
			uiTexts[15] = "Falscher Registrierungscode. Dieses Wörterbuch können Sie unter www.vendor.example kaufen.";
			uiTexts[18] = "Nicht gefunden";
			uiTexts[19] = " In der Probeversion können Sie nur solche Wörter suchen, die mit 'A' bis 'E' beginnen.";
			uiTexts[20] = "Um die Änderungen zu verwenden starten Sie das Wörterbuch bitte neu.";
			uiTexts[21] = "Einstellungen";
			uiTexts[22] = "Sprache";
			uiTexts[23] = "Font Größe";
			uiTexts[24] = "Klein";
			uiTexts[25] = "Mittel";
			uiTexts[26] = "Groß";
			uiTexts[27] = "Deutscher Artikel";
			uiTexts[28] = "Kein";
			uiTexts[29] = "Kurz (r,e,s)";
			uiTexts[30] = "Voll (der,die,das)";
			uiTexts[33] = "Sofortige Suche";
			uiTexts[34] = "Ja";
			uiTexts[35] = "Nein";
			uiTexts[36] = "Input Methode";
			uiTexts[37] = "Direkt";
			uiTexts[38] = "Text box";
			uiTexts[31] = "Hilfe";
			uiTexts[32] = "Ovládání slovníku je snadné. Slova jsou vyhledávána během psaní.\n" +
						  "Mazat písmena lze pomocí klávesy 'c', pokud ji váš telefon má, nebo pomocí šipky doleva.\n" + 
						  "Pokud klávesu pro mazání podržíte, smaže se celé slovo.\n" +
						  "Šipkami nahoru a dolů můžete listovat ve výsledcích hledání.\n" + 
						  "U starších telefonů, které mají nestandartní klávesnici, lze použít hvězdičku (*) pro mazání a mříž (#) pro listování výsledky.";
			
			uiTexts[32] = "Das Wörterbuch ist einfach zu verwenden. Die Wörter werden aufgesucht während des Schreibens.\n" +
							"Die Buchstaben können Sie anhand der Taste 'c' löschen. Falls Ihr Handy keine 'c' Taste hat, können Sie zum Löschen auch die den Pfeil links verwenden.\n" +
							"Tip 1: Wenn Sie die Taste für Löschen länger halten, löschen Sie das ganze Wort.\n" +
							"Tip 2: Falls die Suche zu langsam ist, verbieten Sie in den Einstellungen die Wahl \"Sofortige Suche\". Dann müssen Sie jede Suche mit dem Joystick bestätigen.\n" + 
							"Tip 3: Mit den Pfeilen oben und unten können Sie weitere Übersetzungen sehen.\n" +
							"Tip 4: Bei den älteren Handys, die keine Standardtastatur haben, verwenden sie den Stern (*) für Löschen, und die Rautetaste (#) für das Blättern in den Resultaten.";
			
			uiTexts[39] = "Joystick für Suche drücken";
			uiTexts[40] = "Suchen";
			uiTexts[41] = "Gesuchte Phrase";
			break;
		}
	}
	
	
    public Dict()
    {
    	// All setup shares one try, so an exception stops setup at that step, prints its trace and
    	// leaves the later fields null.
    	try
    	{
    		/* get information about the phone */
    		isSiemens = System.getProperty("com.siemens.IMEI") != null;
    		isSonErik = System.getProperty("com.sonyericsson.imei") != null;
    		String platform = System.getProperty("microedition.platform");
    		// The platform property may be absent, hence the null check before indexOf; a match
    		// anywhere in the string sets the flag.
    		if (platform != null && (platform.indexOf("Nokia9300") > -1 || platform.indexOf("Nokia9500") > -1))
    			isNokiaS80 = true;
    		else
    			isNokiaS80 = false;
    			
    		// change thread priority
    		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    		
    		display = Display.getDisplay(this);
    		
    		
    		config = new ConfigReader();
    		// The result is kept and only acted on after the UI texts are built.
    		boolean configOk = config.loadConfig();
    		// Created before initUITexts because the language byte is read from it.
    		settings = new SettingsForm(this, null);
			
    		initUITexts(settings.getLanguage());
    		// verify the configuration and the index files
    		if (!configOk)
    			DictionaryCanvas.showPiracyNotice = true;
    		// The stored checksum is compared with the sum for both index files; a missing or
    		// short file contributes 0 to that sum.
    		if ((config.indexChecksum != fileChecksum("index1.bin")+fileChecksum("index2.bin")))
    			DictionaryCanvas.showPiracyNotice = true;
	    	// Built only after showPiracyNotice has been decided and uiTexts has been filled.
	    	canvas = new DictionaryCanvas(this);
    		// savedValue goes straight into checkRegCode, which calls toLowerCase on it, so it
    		// must not be null here.
    		if (checkRegCode(settings.savedValue))
    		{
    			canvas.addLine(uiTexts[12]);
    		}
    		canvas.repaint();

    		display.setCurrent(canvas);
    		searcher = new LookupThread(canvas, this);
    		searcher.start();
    		// Priority is lowered after start, so the thread first runs at the priority it
    		// inherited from the creating thread, which was raised to MAX_PRIORITY above.
    		searcher.setPriority(Thread.MIN_PRIORITY);
    }
	    catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Runs on each activation and only brings the canvas built by the constructor back to the
     * front.
     */
    public final void startApp()
    {
    	display.setCurrent(canvas);
    }

    /**
     * Nothing is saved or released on exit.
     */
    public final void destroyApp(boolean unconditional)
    {
    }
    
    public final void pauseApp()
    {
    }
    
    /** calculate checksum of the file as the sum of its first 128 ints */
    private long fileChecksum(String filename)
    {
    	try
    	{
    		long csum = 0;
    		DataInputStream stm = new DataInputStream(getClass().getResourceAsStream(filename));
    		for (int i = 0; i < 128; i++)
    		{
    			csum += stm.readInt();
    		}
    		stm.close();
    		return csum;
			}
	    	catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}
		
	/**
	 * Accepts only a 15-character code, compared case-insensitively. Positions 3 and 7 must be
	 * equal, positions 9 and 4 must be equal, and position 9 must not be below position 6. A
	 * number c is built from the first six characters, and each of the first four digits of its
	 * decimal text, shifted by a weighted sum of positions 10 to 12 modulo 64, becomes a character
	 * counted from '0'. The text built this way is compared with characters 5 to 9.
	 */
	public boolean checkRegCode(String regCode)
	{
		regCode = regCode.toLowerCase();
		StringBuffer sb2;
		
		int i;
		// The length is checked before the charAt calls below, which reach index 12.
		if (regCode.length() != 15)
			return false;
		
		regCode = regCode.toLowerCase();
		if (regCode.charAt(3) != regCode.charAt(7) || regCode.charAt(9) != regCode.charAt(4))
			return false;
		
		if (regCode.charAt(9) < regCode.charAt(6))
			return false;
		
		// Each character adds its code minus 47, so '0' adds 1 and 'a' adds 50.
		int c = 0; 
		for (i = 0; i < 6; i++)
			c += regCode.charAt(i) - 48 + 1;
		
		// Ensures the text has at least the four digits read below; for example a sum of 300
		// becomes 4396.
		if (c < 1000)
			c = c + 4096;
		
		String magic = c + "";
		sb2 = new StringBuffer();
		for (i = 0; i < 4; i++)
		{
			// A digit minus 97 is negative ('4' gives 52 - 97 = -45). For printable characters at
			// positions 10 to 12, the weights 1, 2 and 4 lift the total above zero, so % 64 yields
			// 0 to 63, which maps to the characters '0' through 'o'.
			int s = (((int)(magic.charAt(i)- 97)) + regCode.charAt(10) * 1 + regCode.charAt(11) * 2 + regCode.charAt(12) * 4) % 64;
			sb2.append((char) (s + 48));
		}
		
		
		if (!sb2.toString().equals(regCode.substring(5, 10)))
			return false;
		
    	return true;
	}
	
	public int direction = 1;
	
}
