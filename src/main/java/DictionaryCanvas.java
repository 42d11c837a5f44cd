/*
 * Draws the dictionary's main screen: a scrollable list of text lines under the search input, with
 * a status bar showing the translation direction, and routes keys and commands. addLine wraps each
 * string to the screen width and stores the pieces in lines. paintLines reads them from
 * scrollOffset and picks fonts from leading markers. Scroll keys move scrollOffset and ask
 * dict.searcher for more results near the end, and other keys go to searchPanel. Commands switch
 * direction, open forms or check a registration code.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DictionaryCanvas
extends Canvas
implements CommandListener {    
    /**
     * Wrapped display lines: a leading space marks a plain-font line, a leading \T a plain title
     * line, \L the logo image, and anything else a bold entry line.
     */
    public Vector lines;
    public int scrollOffset = 0;
    private Dict dict;
    public MultiTapInput searchPanel;    
    public int height;
    public int width;
    public int linesPerScreen = 0;
    public Font boldFont;
    public Font plainFont;
    public Font boldUnderlineFont;
    public int backgroundColor = 0xd6e7ff;
    public int textColor = 0x000000;
    public int highlightColor = 0xff0000;
    public int lightColor = 0xffffff;
    public int accentColor = 0x7b9ebd;
    /**
     * When set, keys other than scrolling stop before searchPanel; licensed decides the header
     * text, whether the register command is added, and whether searches past the letter gate run.
     */
    public static boolean showPiracyNotice = false;
    public static boolean licensed = false;
    private Image lang1Flag;
    private Image lang2Flag;
    private Image arrowImage;
    private Image liveImage;
    
    /**
     * Some commands share labels: fire and ok, register and enterKey, back and submitKey.
     */
    private static final Command
    fireCommand = new Command(Dict.uiTexts[40],
        Command.SCREEN, 0),
    okCommand = new Command(Dict.uiTexts[40], Command.OK, 0),    
    swapCommand = new Command(Dict.uiTexts[2], Command.SCREEN, 1),
    exitCommand = new Command(Dict.uiTexts[3], Command.EXIT, 2),
    settingsCommand = new Command(Dict.uiTexts[4], Command.SCREEN, 5),
    registerCommand = new Command(Dict.uiTexts[5], Command.SCREEN, 6),
    helpCommand = new Command(Dict.uiTexts[31], Command.SCREEN, 7),
    aboutCommand = new Command(Dict.uiTexts[6], Command.SCREEN, 8),
    backCommand = new Command(Dict.uiTexts[7], Command.OK, 0),
    returnCommand = new Command(Dict.uiTexts[8], Command.EXIT, 1),
    enterKeyCommand = new Command(Dict.uiTexts[5], Command.SCREEN, 0),
    submitKeyCommand = new Command(Dict.uiTexts[7], Command.OK, 0);

    /**
     * These start from the platform's game-action codes; initKeyCodes may replace them, and
     * keyPressed compares incoming keys against these fields.
     */
    public int leftKeyCode = getKeyCode(Canvas.LEFT),
               upKeyCode = getKeyCode(Canvas.UP),
               downKeyCode = getKeyCode(Canvas.DOWN),
               fireKeyCode = getKeyCode(Canvas.FIRE);

    private Displayable previousScreen;
    public boolean searching = false;
    
    public DictionaryCanvas(Dict dict) {
        this.dict = dict;
        height = getHeight();
        width = getWidth();
        // Order matters: height must be set before loadFonts computes linesPerScreen, and fonts
        // and licensed must exist before addHeaderLines wraps lines and picks the header text.
        loadFonts();
        initKeyCodes();
        updateFireCommand();

        addCommand(swapCommand);
        addCommand(exitCommand);
        addCommand(settingsCommand);
        
        licensed = LookupThread.isValidCode(dict.settings.savedValue, dict.config);
        if (!licensed) {
            addCommand(registerCommand);
        }
        addCommand(helpCommand);
        addCommand(aboutCommand);
        
        setCommandListener(this);
        lines = new Vector();
        addHeaderLines();
        searchPanel = new MultiTapInput(dict, this);

        // All four images share one try, so the first one that fails to load leaves itself and
        // every later image null.
        try {
            lang1Flag = Image.createImage("/"+dict.config.lang1Name.toLowerCase()+".png");
            lang2Flag = Image.createImage("/"+dict.config.lang2Name.toLowerCase()+".png");
            arrowImage = Image.createImage("/arrow.png");
            liveImage = Image.createImage("/live.png");
        } catch (IOException err) {
            err.printStackTrace();
        }
        // On a monochrome display every color field is overwritten with one of two fixed values.
        if  (!dict.display.isColor()) {
            backgroundColor = 0xffffff;
            textColor = 0x000000;
            highlightColor = 0x000000;
            lightColor = 0xffffff;
            accentColor = 0x000000;
        }
    }

    public final void updateFireCommand() {
        String s = System.getProperty("microedition.platform");
        // Only on platforms whose microedition.platform contains the checked vendor string does
        // the fire command appear, and then only while live search is off.
        if (s != null && s.indexOf("Nokia")>-1) {
            if (!dict.settings.isLiveSearch()) {
                addCommand(fireCommand);
            } else {
                removeCommand(fireCommand);
            }
        }
    }
    
    public final void loadFonts() {
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, dict.settings.getFontSize());
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, dict.settings.getFontSize());
        boldUnderlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD|Font.STYLE_UNDERLINED, dict.settings.getFontSize());
        // One line of the plain font's height is held back; for example, a 208-pixel screen with
        // 16-pixel lines gives 13 - 1 = 12.
        linesPerScreen = height / plainFont.getHeight() - 1;        
    }

    public final void addHeaderLines() {
        if (dict.display.isColor()) {
            addLine("\\L"); // live logo
        } else {
            addLine("LIVE Dictionary");
        }
        addLine("\\T" // \T marks a plain-font title line
            +dict.config.lang1Name+"-"+dict.config.lang2Name+" "+getSizeName(dict.config.dictId.charAt(2))+" ("+dict.config.jarSize+")");
        
        if (showPiracyNotice) {
            addLine("Development of this application took a lot of time. Please, don't steal it!");
            addLine("Only losers crack Java applications, it's too simple!");
        }
        if (licensed) {
            // A 13-character saved code shows its first six characters in lower case; a valid code
            // of any other length gets a different notice.
            if (dict.settings.savedValue.length()==13) {
                addLine(Dict.uiTexts[1]);
                addLine(" "+dict.settings.savedValue.substring(0,6).toLowerCase());
            } else {
                addLine("Development of this application costed a lot of time. Please, don't steal it, and buy a legal version!");
            }
        } else {            
            addLine(Dict.uiTexts[0]);
        }
        addLine("\\Twww.vendor.example");
        searching = false;
    } 

    public final void initKeyCodes() {
        String s = System.getProperty("microedition.platform");
        if (s != null && s.indexOf("Nokia")>-1) {
            upKeyCode = -1;
            downKeyCode = -2;
            leftKeyCode = -3;
            fireKeyCode = -10;
            return;
        }
        // If the platform maps LEFT or DOWN onto a digit key, those keys move to star and pound so
        // digits reach searchPanel instead of scrolling; up and fire then share one fixed value.
        if ((leftKeyCode >= KEY_NUM0 && leftKeyCode <= KEY_NUM9) || (downKeyCode >= KEY_NUM0 && downKeyCode <= KEY_NUM9)) {
            leftKeyCode = KEY_STAR;
            downKeyCode = KEY_POUND;
            upKeyCode = -123454321;
            fireKeyCode = -123454321;
        }
    }

    private void paintStatusBar(Graphics g) {
        int h = getHeight();
        int w = getWidth();
        // The usable width shrinks by 11 pixels when the device flag on dict is set.
        if (dict.isSiemens) w-=11;
        if (dict.display.isColor()) {
            Image img1 = lang1Flag;
            Image img2 = lang2Flag;
            // Direction 2 swaps which flag is drawn on each side of the arrow.
            if (dict.direction==2) {
                img1 = lang2Flag;
                img2 = lang1Flag;
            }
            g.setColor(backgroundColor);            
            // Images are right-aligned going leftward: the second flag at w-1, the arrow at w-21,
            // the first flag at w-34. The cleared strip starts at w-53 (123 on a 176-pixel
            // screen), 14 pixels above the bottom.
            int left = w-1-18-2-10-3-18-1;
            g.fillRect(left,h-12-2,w,h);
            g.drawImage(img2, w-1, h-1, Graphics.BOTTOM|Graphics.RIGHT);
            g.drawImage(arrowImage, w-1-18-2, h-1, Graphics.BOTTOM|Graphics.RIGHT);
            g.drawImage(img1, w-1-18-2-10-3, h-1, Graphics.BOTTOM|Graphics.RIGHT);
        } else {
            String str = null;
            if (dict.direction == 1) {
                str = dict.config.lang1Name + "->" + dict.config.lang2Name;            
            } else {
                str = dict.config.lang2Name + "->" + dict.config.lang1Name;
            }
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            int width = font.stringWidth(str);
            int height = font.getHeight();
            g.setColor(backgroundColor);
            g.fillRect(w - width - 2, h - height, width+2, height);
            g.setColor(textColor);
            g.drawString(str, w - width, h - height, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintLines(Graphics g) {
        try {
            synchronized (lines) {
                // Lines start just below the search input; every line from scrollOffset on is
                // drawn, and those past the bottom fall outside the canvas.
                int y = searchPanel.getInputHeight() + 1;
                boolean firstLine = false;
                g.setColor(textColor);
                for (int i = scrollOffset; i < lines.size(); i++) {                    
                    boolean title = false;
                    String line =  (String) lines.elementAt(i);
                    if (line.length()>=2 && line.charAt(0)=='\\' && line.charAt(1)=='T') {
                        line = line.substring(2); // strip the title marker
                        title = true;
                    }
                    
                    // Indented and title lines reset firstLine, so the next non-indented line
                    // starts a new bold entry.
                    if ((line.length() > 0 && line.charAt(0) == ' ') || title) {
                        g.setFont(plainFont);   
                        g.setColor(textColor);
                        firstLine = false;
                    } else {
                        // Only the first of consecutive non-indented lines sets the bold font and
                        // may be split at a note; the lines after it keep whatever font the
                        // previous line left, which is plain after a split.
                        if (!firstLine) {
                            g.setFont(boldFont);
                            firstLine = true;                            
                            int p = findNoteStart(line);
                            if (p > -1) {
                                String one = line.substring(0, p);
                                g.drawString(one, 3, y, Graphics.TOP | Graphics.LEFT);
                                int offset = boldFont.stringWidth(one);
                                g.setFont(plainFont);
                                g.drawString(line.substring(p), 3+offset, y, Graphics.TOP | Graphics.LEFT);                                
                                y += g.getFont().getHeight();
                                continue;
                            }
                        }
                    }
                    
                    // The logo line passes through the bold branch above, but findNoteStart finds
                    // nothing in "\L", so it reaches here and advances y by the image height
                    // instead of a text line.
                    if (line.length()>=2 && line.charAt(0)=='\\' && line.charAt(1)=='L') {
                        g.drawImage(liveImage, 1, y, Graphics.TOP | Graphics.LEFT);
                        y += liveImage.getHeight();
                    } else {
                        g.drawString(line, 3, y, Graphics.TOP | Graphics.LEFT);
                        y += g.getFont().getHeight();
                    }
                }
                g.setFont(boldFont);
            }
        }catch(ArrayIndexOutOfBoundsException e){}        
    }

    /**
     * Returns the index of the first '{', '[' or '(' after the first character, or -1. For
     * example, "cat (n)" gives 4, so "cat " draws bold and "(n)" plain, and a line that opens with
     * a bracket is never split into an empty bold part.
     */
    public static final int findNoteStart(String line) {
        int p = -1;
        // start from index 1
        for (int i = 1; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch=='{' || ch == '[' || ch=='(') {
                p = i;
                break;
            }
        }        
        return p;
    }

    /**
     * Counts the lines left below the current screen; for example, 40 lines, 12 per screen and
     * offset 25 give 3.
     */
    public final int getMaxScroll() {
        synchronized(lines) {
            return lines.size() - linesPerScreen - scrollOffset;
        }
    }

    public final void paint(Graphics g) {
        g.setFont(boldFont);   
        g.setColor(backgroundColor);   
        g.fillRect(0, 0, width, height);
        paintLines(g);        
        searchPanel.paint(g);
        paintStatusBar(g);        
    }

    public synchronized final void keyPressed(int key) {
        // In text-box input mode, any key except left, up, down and two fixed codes opens a
        // 13-character editor seeded with the current query; okCommand later takes its text.
        if (dict.settings.isTextBoxInput() && key != leftKeyCode && key != upKeyCode && key != downKeyCode
        && key != -12 && key != -8) {
            TextBox form = new TextBox(Dict.uiTexts[41], searchPanel.text, 13, TextField.ANY);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            dict.display.setCurrent(form);
            return;
        }
        if (key == upKeyCode) {
            if (scrollOffset > 0) scrollOffset--;
            repaint();
            return;
        }
        if (key == downKeyCode) {
            synchronized (lines) {
                // Scrolling stops once only two lines remain from scrollOffset to the end.
                if (scrollOffset < lines.size() - 2) scrollOffset++;
            }
            // When fewer than 5 lines remain below the screen, the searcher is asked for more, so
            // the example in getMaxScroll, which gives 3, triggers it.
            if (getMaxScroll() < 5) {
                dict.searcher.post(2); // next page
            }
            repaint();
            return;
        }
        if (dict.isSonErik) {
            if (key == -11) commandAction(exitCommand, null);
        }
        // Scroll keys are already handled above, so this blocks only the keys bound for
        // searchPanel.
        if (showPiracyNotice) return;
        searchPanel.keyPressed(key);
    }

    public synchronized final void keyRepeated(int key) {
        if (key == upKeyCode || key == downKeyCode) {
            keyPressed(key);
        }
        // Held left or either fixed code is passed through keyPressed as a single distinct code
        // rather than repeating its own handling.
        if (key == leftKeyCode || key == -12 || key == -8) {
            keyPressed(-123666321);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {        
        if (command == exitCommand) {
            dict.notifyDestroyed();
        }

        if (command == swapCommand) {
            // Flips direction between 1 and 2 and reloads searchPanel's key table; clearPending is
            // set before any new search is posted.
            dict.direction = dict.direction==1 ? 2 : 1;
            searchPanel.loadKeyTable();
            dict.searcher.clearPending = true;
            if (dict.settings.isLiveSearch()) {
                // When unlicensed, a search runs only for an empty query or one whose first
                // character, after LookupThread.foldChar, sorts before 'f'; otherwise the results
                // are replaced by a single notice line.
                if (licensed || (searchPanel.text.length() > 0 && LookupThread.foldChar(searchPanel.text.charAt(0)) < 'f'
                || searchPanel.text.length() == 0)) {
                    searching = true;
                    dict.searcher.post(1); // search
                } else {
                    lines.removeAllElements();
                    scrollOffset = 0;
                    addLine(Dict.uiTexts[19]);
                    searching = false;
                }                                
            }
        }        
        
        if (command == settingsCommand) {
            dict.settings.buildForm();
            dict.display.setCurrent(dict.settings.form);
        }
        
        if (command == aboutCommand) {
            showMessage(Dict.uiTexts[6], "LIVE Dictionary "+"1.0r3"+" "+dict.config.lang1Name+"-"
                +dict.config.lang2Name+" "+getSizeName(dict.config.dictId.charAt(2))+" ("+dict.config.jarSize+")\n"
                +dict.config.wordCount+" "+Dict.uiTexts[9]+"\n"+"(c) "+ Calendar.getInstance().get(Calendar.YEAR)+" " 
                +"Vendor.example\n"+Dict.uiTexts[10]+readResourceText("/about.txt")+"\n"
                +"benchmark: "+dict.settings.measureResourceReadTime()+"\n"
                +"platform: "+System.getProperty("microedition.platform")+"\n", 
                this);
        }
                
        if (command == helpCommand) {
            showMessage(Dict.uiTexts[31], Dict.uiTexts[32], this);
        }
        
        // backCommand is added only to forms from showMessage, which records previousScreen first.
        if (command == backCommand) {
            dict.display.setCurrent(previousScreen);
        }
        if (command == registerCommand) {
            showRegistration();
        }
        if (command == returnCommand) {
            dict.display.setCurrent(this);
        }
        if (command == enterKeyCommand) {
            TextBox form = new TextBox(Dict.uiTexts[11], "", 13, TextField.ANY);
            form.addCommand(submitKeyCommand);            
            form.setCommandListener(this);
            dict.display.setCurrent(form);
        }
        if (command == submitKeyCommand) {
            // submitKeyCommand is added only to the TextBox opened by enterKeyCommand, so the
            // current displayable is that box.
            TextBox box = (TextBox)dict.display.getCurrent();
            if (LookupThread.isValidCode(box.getString(), dict.config)) {
                dict.settings.savedValue = box.getString();
                dict.settings.saveSettings();
                licensed = true;
                // The header is rebuilt from an empty list so the licensed text replaces the
                // unregistered notice.
                synchronized(lines) {lines.removeAllElements();}
                addHeaderLines();
                showMessage(Dict.uiTexts[12], Dict.uiTexts[13], this);
            } else {
                showMessage(Dict.uiTexts[14], Dict.uiTexts[15], this);
            }
        }                
        if (command == fireCommand) keyPressed(fireKeyCode);
        if (command == okCommand) {
            TextBox box = (TextBox)dict.display.getCurrent();
            // The query is lowercased before the same letter gate used when swapping direction.
            searchPanel.text = box.getString().toLowerCase();
            dict.display.setCurrent(this);
            if (licensed || (searchPanel.text.length() > 0 && LookupThread.foldChar(searchPanel.text.charAt(0)) < 'f')
            || (searchPanel.text.length() == 0)) {
                searching = true;
                dict.searcher.post(1); // search
            } else {
                lines.removeAllElements();
                scrollOffset = 0;
                addLine(Dict.uiTexts[19]);
                searching = false;
            }                                
        }
    }
    
    public final String readResourceText(final String source) {
        StringBuffer fullBuf = new StringBuffer();
        try {
            InputStream in = this.getClass().getResourceAsStream(source);
            DataInputStream data = new DataInputStream(in);        
            int i;
            while ((i = data.read()) != -1) fullBuf.append((char)i);
            data.close();
        } catch (IOException err) { return new String(source+" not found "+err.toString()); }
        return fullBuf.toString();
    }

    private void showRegistration() {
        Form form = new Form(Dict.uiTexts[16]);
        form.append(new StringItem(null, Dict.uiTexts[17]));
        form.addCommand(enterKeyCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        dict.display.setCurrent(form);
    }

    public final void showMessage(String title, String message, Displayable returnTo) {
        // Remembers returnTo so backCommand can go back there; a later showMessage overwrites it.
        previousScreen = returnTo;        
        Form form = new Form(title);
        form.append(new StringItem(null, message));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        dict.display.setCurrent(form);
    }

    public final void addLine(String line) {
        synchronized(lines) {
            Font font = null;
            boolean title = false; // title line: indent wrapped parts
            
            if (line.length() > 0 && line.charAt(0) == ' ') {
                font = plainFont;
            } else {
                font = boldFont;
            }

            if (line.length()>=2 && line.charAt(0)=='\\' && line.charAt(1)=='T') {                
                font = plainFont;
                title = true;
            }

            // A line that fits is stored whole; otherwise it is cut into pieces no wider than
            // width - 6, each ending in '-'.
            if (font.stringWidth(line) < width) {
                lines.addElement(line);
            } else {
                StringBuffer s = new StringBuffer();
                int spcnt = 0;
                boolean readingSpaces = true;
                for (int i = 0; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    // spcnt counts only the leading spaces, which every continuation piece keeps
                    // as its indentation.
                    if (readingSpaces && ch == ' ') { spcnt++; } else { readingSpaces = false; }
                    s.append(ch);
                    if (font.stringWidth(s.toString()) > width - 6) {                                            
                        // The character that overflowed is replaced by '-' and read again on the
                        // next pass, except a space, which is dropped: i++ then i-- leaves i on it
                        // and the loop steps past. With width 100, a piece is emitted as soon as
                        // its text exceeds 94 pixels.
                        lines.addElement(s.toString().substring(0, s.length() - 1) + "-");
                        if (ch == ' ') i++;
                        i--;
                        s.delete(spcnt, s.length());
                        // Title continuations begin with a space so paintLines draws them in the
                        // plain font, even though only the first piece carries \T.
                        if (title) s.append(' ');
                    }
                }
                // The remaining tail is stored without a hyphen.
                if (s.length() > 0) {
                    lines.addElement(s.toString());
                }
            }
        }
    }

    public final String getSizeName(char size) {
        // Case-insensitive: a, b and c map to their own labels, and any other character gives
        // "Extra".
        switch (Character.toLowerCase(size)) {
            case 'a': return "Mini";
            case 'b': return "Normal";
            case 'c': return "Maxi";
            default: return "Extra";
        }
    }
    
}
