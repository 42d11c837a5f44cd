/*
 * Presents a chain of numbered resources ("1", "2", ...) of blockSize bytes each as one seekable
 * byte stream. seek opens the resource that holds an absolute position. read carries on into the
 * next resource at each end until a block numbered lang1EndBlock or lang2EndBlock runs out. A
 * recording buffer lets a caller read ahead and then replay the same bytes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ChunkedReader {
    
    public int blockSize, lang1EndBlock, lang2EndBlock;
    public InputStream stream = null;
    public int position = 0, blockIndex = 0, blockOffset = 0;
    private Vector pushback = new Vector();
    public boolean recording = false;
    
    public ChunkedReader(Dict dict) {
        this.blockSize = dict.config.dataFileSize;
        this.lang1EndBlock = dict.config.lang1End;
        this.lang2EndBlock = dict.config.lang2End;                
    }    
    
    public final void seek(int position) {
        try {
            // Example with blockSize 1000: position 2500 gives offset 500 and blockIndex 1 +
            // 2000/1000 = 3, because resources are numbered from 1.
            int offset = position % blockSize;
            int blockIndex = 1 + (position - offset) / blockSize;
            // Only a forward move inside the open block skips within the existing stream; a
            // backward move, or the same offset, closes it and reopens the resource from its
            // start.
            if (blockIndex == this.blockIndex && offset > blockOffset) {
                new DataInputStream(stream).skipBytes(offset - blockOffset);
                blockOffset = offset;
                this.position = position;
            } else {
                this.blockIndex = blockIndex;
                blockOffset = offset;
                this.position = position;
                if (stream!=null) stream.close();
                stream = this.getClass().getResourceAsStream(Integer.toString(this.blockIndex));
                new DataInputStream(stream).skipBytes(blockOffset);                
            }
        } catch (Exception err) { err.printStackTrace(); }
    }
    
    public final void skip(int bytes) {
        seek(position + bytes);
    }
    
    public final int read() {
        try {
            // Replayed bytes come out first-in first-out and leave position and blockOffset
            // unchanged; while recording is set, the buffer is only filled.
            if (!recording && pushback.size()>0) {
                int i = ((IntBox)pushback.elementAt(0)).value;
                pushback.removeElementAt(0);
                return i;
            }
            if (stream == null) return -1;
            int i;
            if ((i=stream.read())==-1) {
                // Running out of an end block ends the stream; any other block end opens the
                // next-numbered resource and returns its first byte.
                if (lang1EndBlock==blockIndex || lang2EndBlock==blockIndex) {
                    return -1;
                } else {
                    this.blockIndex++;
                    blockOffset = 0;
                    if (stream!=null) stream.close();
                    stream = this.getClass().getResourceAsStream(Integer.toString(blockIndex));    
                    i = stream.read();
                }                
            }
            position++;
            blockOffset++;
            if (recording) pushback.addElement(new IntBox(i));
            return i;
        } catch (Exception err) { err.printStackTrace(); }
        return -1;
    }

    public final void clearPushback() {
        pushback.removeAllElements();        
    }    
    
    public final void reset() {
        try {
            clearPushback();
            if (stream!=null) {stream.close(); stream = null;}
            position = 0;
            // Zero never equals a block number computed by seek, which is at least 1, so the next
            // seek always reopens a resource.
            blockIndex = 0;
            blockOffset = 0;
        } catch (Exception err) { err.printStackTrace(); }
    }
    
}
