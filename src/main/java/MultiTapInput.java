import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ------------------------------------------------------------------------------------------------------ //

public final class MultiTapInput
{
	//
	// Vars
	//

	// Dictionary and DictionaryCanvas references.
	//
	private Dict dictionary;
	private DictionaryCanvas canvas;

	// Text currently entered by user.
	//
	public String text;

	// Timer that hides the multi-tap popup shortly after the last key press.
	//
	public Timer clearTimer;

	// Whether the cursor should be drawn ('|' at the end of the text entered so far).
	//
	public boolean cursorVisible = true;

	// Index of the most recently pressed key in 'keyLetters' (see below), -1 if none.
	//
	public int selectedKey = -1;

	// Index of a character in the set of characters belonging to 'selectedKey' (see above).
	//
	public int charIndex;

	// All characters that can be selected by pressing a certain numbered key on the keyboard.
	// For instance, "abc", "def" etc. for languages based on the Latin alphabet.
	//
	private static String[] keyLetters;

	private int margin = 1;		// Margin of input window.
	private int padding = 3;	// Padding of input window.

	//
	// Ctor
	//

	public MultiTapInput(Dict dict, DictionaryCanvas can)
	{
		// Store references.
		//
		dictionary = dict;
		canvas = can;

		text = new String("");

		// Load characters corresponding to keys depending on input language.
		//
		loadKeyTable();

		// Schedule new cursor timer.
		//
		Timer cursorTimer = new Timer();
		// Starts at once and repeats every 800 ms for the object's lifetime; as the cursor starts
		// visible, the first tick hides it.
		cursorTimer.schedule(new TimerTask()
		{
			public void run()
			{
				toggleCursor();
			}
		}, 0, 800); // Causes cursor visibility to toggle every 800 msec.
	}

	//
	// Methods
	//

	// This method draws the lookup input box.
	//
	public final void drawInput(Graphics g)
	{
		// Set font to be used throughout this method.
		//
		g.setFont(canvas.boldFont);

		// Start with drawing a simple background and a border.
		//
		g.setColor(canvas.lightColor);
		g.fillRect(margin, margin, canvas.width - 1 - 2 * margin,
			g.getFont().getHeight() + padding * 2);

		g.setColor(canvas.accentColor);
		g.drawRect(margin, margin, canvas.width - 1 - 2 * margin,
			g.getFont().getHeight() + padding * 2);

		// Draw lookup input string.
		//
		g.setColor(canvas.textColor);

		// If input string is longer than screen width, only show last part of it.
		//
		String shownText = text;

		// Leading characters are dropped until the rest fits the inner width; e.g. a 176 px canvas
		// leaves 176 - 6 - 2 = 168 px.
		if (canvas.boldFont.stringWidth(text) > canvas.width - padding * 2 - margin * 2)
		{
			StringBuffer txt = new StringBuffer(text);

			while (canvas.boldFont.stringWidth(txt.toString()) >
				canvas.width - padding * 2 - margin * 2)
			{
				txt.deleteCharAt(0);
			}

			shownText = new String(txt.toString());
		}

		g.drawString(shownText, padding + margin, padding + margin, Graphics.LEFT | Graphics.TOP);

		// Draw cursor.
		//
		if (cursorVisible)
		{
			// The cursor is placed after the text actually drawn, so it stays at the right end
			// even when the start is cut off.
			int cursorX = padding + margin + g.getFont().stringWidth(shownText);
			g.drawLine(cursorX, padding + margin, cursorX,
				padding + margin + g.getFont().getHeight());
		}
	}

	// Returns the height of the lookup input box.
	//
	public final int getInputHeight()
	{
		// Matches the box drawn in drawInput: font height plus padding on both sides plus margins,
		// e.g. 15 + 6 + 2 = 23.
		return padding * 2 + margin * 2 + canvas.boldFont.getHeight();
	}

	// This method draws a small pop-up window containing multi-tap characters associated with
	// each numbered key pressed on the keypad.
	//
	public final void drawKeyPopup(Graphics g)
	{
		// Start with reading in-class vars into local variables.
		//
		int i;

		// Each field is read once so that one paint uses a single consistent key and letter, even
		// if the timer thread changes them meanwhile.
		int keyIndex = selectedKey;
		int charIndex = this.charIndex;

		// Set font to be used throughout this method.
		//
		g.setFont(canvas.boldFont);

		if (keyIndex > -1)
		{
			// Draw popup background/border similar to what was done in drawInput().
			//
			g.setColor(canvas.lightColor);

			g.setColor(canvas.backgroundColor);

			// Width of all characters of the key.
			//
			int charWidth = canvas.boldFont.stringWidth(keyLetters[keyIndex]);

			// The popup starts halfway down the input box and overlaps it; paint() draws it second
			// so it stays on top.
			int y = getInputHeight() / 2;
			g.fillRect(canvas.width - 1 - charWidth - padding * 2 - margin - 5, y,
				charWidth + padding * 2, g.getFont().getHeight() + padding * 2);

			g.setColor(canvas.accentColor);
			g.drawRect(canvas.width - 1 - charWidth - padding * 2 - margin - 5, y,
				charWidth + padding * 2, g.getFont().getHeight() + padding * 2);

			// Draw the characters.
			//
			g.setColor(canvas.textColor);

			// This is one pixel plus padding inside the popup box's left edge, so the letters sit
			// inside the border.
			int xPosition = canvas.width - charWidth - padding - margin - 5;
			int yPosition = y + padding;

			for (i = 0; i < keyLetters[keyIndex].length(); i++)
			{
				char keyChar = keyLetters[keyIndex].charAt(i);

				// If this character is the one currently selected, then highlight it.
				//
				if (i == charIndex)
				{
					g.setColor(canvas.highlightColor);
					g.setFont(canvas.boldUnderlineFont);
				}
				else
				{
					g.setColor(canvas.textColor);
					g.setFont(canvas.boldFont);
				}

				g.drawChar(keyChar, xPosition, yPosition, Graphics.LEFT | Graphics.TOP);

				// Advances by the plain bold width even for the underlined letter, matching the
				// charWidth used for the box size.
				xPosition += canvas.boldFont.charWidth(keyChar);
			}
		}
	}

	// This method draws the entire input screen with lookup input box and multi-tap popup window.
	//
	public final void paint(Graphics g)
	{
		drawInput(g);
		drawKeyPopup(g);
	}

	// This method fills array with characters corresponding to keys (depending on language).
	//
	private void loadKeyLetters(String langCode)
	{
		if (langCode.equals("CZ") ||
		    langCode.equals("SK") ||
		    langCode.equals("HR") ||
		    langCode.equals("GA"))
		{
			// Every table has 12 entries: indexes 0-9 for the digit keys, 10 for '*' and 11 for
			// '#'.
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00E1\u010D\u0107\u00E4", "def\u010F\u00E9\u011B\u0111", "ghi\u00ED", "jkl\u013E", "mno\u0148\u00F3", "pqrs\u0159\u0161", "tuv\u0165\u00FA\u016F", "wxyz\u00FD\u017E", " *", " #" };

			return;
		}
		else if (langCode.equals("DE") ||
			 langCode.equals("FI"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00e4", "def", "ghi", "jkl", "mno\u00f6", "pqrs\u00df", "tuv\u00fc", "wxyz", " *", " #" };

			return;
		}
		else if (langCode.equals("ES") ||
			 langCode.equals("PT"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00E1\u00E2\u00E3\u00E7", "def\u00E9\u00EA\u00E8", "ghi\u00ED", "jkl", "mno\u00F1\u00F3\u00F4\u00F5", "pqrs", "tuv\u00FA\u00FC", "wxyz", " *", " #" };

			return;
		}
		else if (langCode.equals("FR") ||
		    	langCode.equals("IT") ||
		    	langCode.equals("NL") ||
		    	langCode.equals("AF") ||
		    	langCode.equals("HU"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00E0\u00E2\u00E4\u00E7\u00E1", "def\u00E8\u00EB\u00E9\u00EA", "ghi\u00EE\u00EF\u00EC\u00ED", "jkl", "mno\u00F4\u00F2\u00F3\u00F6", "pqrs", "tuv\u00F9\u00FB\u00FA\u00FC", "wxyz", " *", " #" };

			return;
		}
		else if (langCode.equals("SV") ||
			 langCode.equals("NO") ||
			 langCode.equals("FI") ||
			 langCode.equals("DA"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00e0\u00e4\u00e5\u00e6", "def\u00e9\u00e8", "ghi", "jkl", "mno\u00f6\u00f4\u00f8", "pqrs", "tuv\u00fc", "wxyz", " *", " #" };

			return;
		}
		else if (langCode.equals("PL"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00e1\u0105\u0107", "def\u0119", "ghi\u00ED", "jkl\u0142", "mno\u0144\u00f3", "pqrs\u015B\u0161", "tuv", "wxyz\u00FD\u017A\u017C\u017E", " *", " #" };

			return;
		}
		else if (langCode.equals("TR"))
		{
			keyLetters = new String[] { " 0+", " 1.-", "abc\u00e0\u00e2\u00e7", "def", "ghi\u011f\u00ee\u0131", "jkl", "mno\u00f6", "pqrs\u015f", "tuv\u00fb\u00fc", "wxyz", " *", " #" };

			return;
		}

		// Language codes not matched above get the plain Latin table.
		keyLetters = new String[] { " 0+", " 1.-", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz", " *", " #" };

	}

	// This method loads appropriate character map depending on language of input Dictionary.
	//
	public final void loadKeyTable()
	{
		// The table follows the language typed in the current direction: lang1 for direction 1,
		// lang2 otherwise.
		if (dictionary.direction == 1)
		{
			loadKeyLetters(dictionary.config.lang1Name);
		}
		else
		{
			loadKeyLetters(dictionary.config.lang2Name);
		}
	}

	// Tells whether the key code is a digit or a lowercase Czech accented letter.
	//
	public final boolean isAllowedChar(int keyCode)
	{
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
		{
			switch (keyCode)
			{
				case 225:
				case 233:
				case 237:
				case 250:
				case 253:
				case 269:
				case 271:
				case 283:
				case 328:
				case 345:
				case 353:
				case 357:
				case 367:
				case 382:
				return true;
			} // switch

			return false;
		}

		return true;
	}

	// This method updates the input string based on captured key presses.
	//
	public synchronized final void keyPressed(int keyCode)
	{
		int keyIndex;

		// In case of lower case letters or a space, switch to 'normal' (non multi-
		// tap) input mode.
		//
		if ((keyCode >= 97 && keyCode <= 122) ||
			 keyCode == ' ' ||
			 keyCode == 59 ||
			 (dictionary.isNokiaS80 && isAllowedChar(keyCode)))
		{
			// Digits and ';' are mapped to Czech characters for Czech dictionaries.
			//
			if (((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == 59) &&
			    (dictionary.config.lang1Name.equals("CZ") ||
			     dictionary.config.lang2Name.equals("CZ")))
			{
				switch (keyCode)
				{
					case 48:
						text += "\u00E9";
					break;

					case 49:
						text += "1";
					break;

					case 50:
						text += "\u011B";
					break;

					case 51:
						text += "\u0161";
					break;

					case 52:
						text += "\u010D";
					break;

					case 53:
						text += "\u0159";
					break;

					case 54:
						text += "\u017E";
					break;

					case 55:
						text += "\u00FD";
					break;

					case 56:
						text += "\u00E1";
					break;

					case 57:
						text += "\u00ED";
					break;

					case 59:
						text += "\u016F";
					break;

					case 225:
						text += "\u00E1";
					break;

					case 233:
						text += "\u00E9";
					break;

					case 237:
						text += "\u00ED";
					break;

					case 250:
						text += "\u00FA";
					break;

					case 253:
						text += "\u00FD";
					break;

					case 271:
						text += "\u010F";
					break;

					case 283:
						text += "\u011B";
					break;

					case 357:
						text += "\u0165";
					break;

					case 328:
						text += "\u0148";
					break;

					case 345:
						text += "\u0159";
					break;

					case 353:
						text += "\u0161";
					break;

					case 367:
						text += "\u016F";
					break;

					case 269:
						text += "\u010D";
					break;

					case 382:
						text += "\u017E";
					break;

					default:
					break;
				}
			}
			else
			{
				text += (char) keyCode;
			}

			if (DictionaryCanvas.licensed ||
			    (text.length() > 0 && LookupThread.foldChar(text.charAt(0)) < 'f') ||
			    text.length() == 0)
			{
				canvas.searching = true;
				dictionary.searcher.post(1);
			}
			else
			{
				// Don't show search results.
				//
				canvas.lines.removeAllElements();
				canvas.scrollOffset = 0;

				canvas.addLine(Dict.uiTexts[19]);

				canvas.searching = false;
			}

			// Direct input ends here, so the multi-tap timer and selection below are left
			// untouched.
			return;
		}

		// If this is not a numbered key, only back, clear and fire keys are handled.
		//
		if (!(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) &&
		     keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND)
		{
			// Back, clear and fire keys are handled below.
			//
			if (keyCode == -8 ||
			    keyCode == -12 ||
			    keyCode == 8 ||
			    keyCode == canvas.leftKeyCode ||
			    keyCode == -123666321 ||
			    keyCode == canvas.fireKeyCode)
			{
			}
			else
			{
				// Any other key hides the popup.
				//
				if (clearTimer != null)
				{
					clearTimer.cancel();
				}

				// Resetting the selection means the next digit starts a new character instead of
				// cycling the previous one.
				selectedKey = -1;

				canvas.repaint();

				return;
			}
		}

		// Cancel existing timer, if any.
		//
		if (clearTimer != null)
		{
			// Only one hide timer may be pending; an older one could otherwise hide the popup in
			// the middle of a cycle.
			clearTimer.cancel();
		}

		// Convert key code to array index; '*' and '#' map to the last two entries
		// unless '*' is the left key.
		//
		if (canvas.leftKeyCode == '*')
		{
			// With '*' as the left key, '*' (42) gives 42 - 48 = -6, so it selects nothing and is
			// handled as a back key below.
			keyIndex = keyCode - Canvas.KEY_NUM0;
		}
		else
		{
			// e.g. '*' gives 10, '#' gives 11, '5' gives 5.
			keyIndex = keyCode == '*' ? 10 : keyCode == '#' ? 11 : keyCode - Canvas.KEY_NUM0;
		}

		if (keyIndex < 0 || keyIndex > keyLetters.length)
		{
			selectedKey = -1;
		}
		else
		{
			if (keyIndex != selectedKey)
			{
				charIndex = 0;
				selectedKey = keyIndex;
			}
			else
			{
				// Wraps to the first letter after the last, e.g. "pqrs" goes from index 3 back to
				// 0.
				charIndex++;

				if (charIndex >= keyLetters[selectedKey].length())
				{
					charIndex = 0;
				}

				// A repeated press replaces the letter appended by the previous press of the same
				// key; e.g. three presses on "abc" leave "c".
				text = text.substring(0, text.length() - 1);
			}

			text += keyLetters[selectedKey].charAt(charIndex);

			// Schedule new display timer to clear number after 900 msec.
			//
			clearTimer = new Timer();
			// After 900 ms without a press the selection is cleared, so the next press of the same
			// key starts a new character.
			clearTimer.schedule(new TimerTask()
			{
				public void run()
				{
					clearSelection();
				}
			}, 900);
		}

		// Back keys delete the last character.
		//
		if (	keyCode == -8 ||
			keyCode == -12 ||
			keyCode == 8 ||
			keyCode == canvas.leftKeyCode)
		{
			if (text.length() > 0)
			{
				text = text.substring(0, text.length() - 1);
			}
		}

		// Clear key empties the input.
		//
		if (keyCode == -123666321)
		{
			text = "";
		}

		// Fire key starts a lookup.
		//
		if (keyCode == canvas.fireKeyCode &&
		    (DictionaryCanvas.licensed ||
		     (text.length() > 0 && LookupThread.foldChar(text.charAt(0)) < 'f') ||
		     text.length() == 0))
		{
			canvas.searching = true;
			dictionary.searcher.post(1);
		}

		canvas.repaint();

		// In demo version, only words starting before 'f' are looked up.
		//
		if (!DictionaryCanvas.licensed &&
		    (text.length() <= 0 ||
		     LookupThread.foldChar(text.charAt(0)) >= 'f') && text.length() != 0)
		{
			// Don't show search results.
			//
			canvas.lines.removeAllElements();
			canvas.scrollOffset = 0;

			canvas.addLine(Dict.uiTexts[19]);

			canvas.searching = false;
		}
		else
		{
			// The fire key has already set searching above, so the live-search-off notice does not
			// replace its results.
			if (dictionary.settings.isLiveSearch())
			{
				canvas.searching = true;
				dictionary.searcher.post(1);
			}
			else
			{
				// Live search is off: show a notice unless a lookup is running.
				//
				if (!canvas.searching)
				{
					canvas.lines.removeAllElements();
					canvas.scrollOffset = 0;

					canvas.addLine("\\T" + Dict.uiTexts[39]);
				}
			}
		}
	}

	//
	// Callbacks
	//

	// Timer event handler for hiding the multi-tap popup.
	//
	public final synchronized void clearSelection()
	{
		// Repaints only on a change; the timer may fire after another key already cleared the
		// selection.
		if (selectedKey != -1)
		{
			selectedKey = -1;

			canvas.repaint();
		}
	}

	// Callback for timer event for cursor drawing.
	//
	public final synchronized void toggleCursor()
	{
		cursorVisible = !cursorVisible;

		canvas.repaint();
	}
}

// ------------------------------------------------------------------------------------------------------ //
