/*
 * Loads key=value settings from the config.cfg resource into public fields and reports whether a
 * "sections" line matches a checksum of the lines before it. Each line is split at its first '='
 * and ends at '\n'. Every completed line goes to applySetting, and every line other than
 * "sections" is also added into a running checksum.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConfigReader {
    public int lang1End = 0;
    public int lang2End = 0;
    public String lang1Name = new String();
    public String lang2Name = new String();
    public boolean lang1Notes = false;
    public boolean lang2Notes = false;
    public long indexChecksum;
    public String dictId;
    public String jarSize = "0";
    public int dataFileSize;
    public int wordCount = 0;

    public final boolean loadConfig() {
        InputStream in = this.getClass().getResourceAsStream("config.cfg");
        StringBuffer keyBuf = new StringBuffer(), valueBuf = new StringBuffer();
        int i = 0;
        int j = 0;        
        // Stage 1 collects the key up to the first '='; stage 2 collects the value, including any
        // later '=', up to '\n'. Characters after the last '\n' are never applied.
        int stage = 1;
        int checksum = 0;
        boolean success = false;
        for (;;) {                        
            try {if ((i=in.read())==-1) break;} catch (IOException err) {break;}
            char c = (char)i;                  
            if (stage == 1 && c == '=') {stage=2; continue;} else if (stage == 1) keyBuf.append(c);
            if (stage == 2 && c=='\n') {
                stage = 1;
                String key = keyBuf.toString();
                String value = valueBuf.toString();
                if (key.equals("sections")) {
                    // Only lines read before this one count toward the checksum, and a later
                    // sections line that does not match leaves success true.
                    if (checksum==Long.parseLong(value)) success=true;
                } else {
                    for (j=0; j<key.length(); j++) {
                        // Each character is weighted by its index, so the first counts zero: key
                        // "ab" adds 0*97 + 1*98 = 98.
                        checksum +=j*key.charAt(j);
                    }
                    for (j=0; j<value.length(); j++) {
                        checksum +=j*value.charAt(j);
                    }
                }
                applySetting(keyBuf.toString(), valueBuf.toString());
                keyBuf.delete(0, keyBuf.length());
                valueBuf.delete(0, valueBuf.length());
            } else if (stage == 2) valueBuf.append(c);
        }
        return success;
    }
    
    /**
     * Names that match no branch, including "sections", are ignored; a numeric value that fails to
     * parse throws NumberFormatException out of loadConfig, which catches only IOException.
     */
    private void applySetting(String name, String value) {
        if (name.equals("lang1end")) lang1End = Integer.parseInt(value);
        if (name.equals("lang2end")) lang2End = Integer.parseInt(value);
        if (name.equals("words")) wordCount = Integer.parseInt(value);
        if (name.equals("lang1")) lang1Name = value;
        if (name.equals("lang2")) lang2Name = value;
        if (name.equals("lang1notes")) lang1Notes = value.equals("true");
        if (name.equals("lang2notes")) lang2Notes = value.equals("true");
        if (name.equals("indexcc")) indexChecksum = Long.parseLong(value);
        if (name.equals("dictid")) dictId = value;
        if (name.equals("jarsize")) jarSize = value;
        if (name.equals("datafilesize")) dataFileSize = Integer.parseInt(value);
    }    
}
