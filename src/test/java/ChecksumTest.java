/*
 * Copies the built classes and data into a temporary folder, corrupts one data file there, and
 * starts the MIDlet on that copy through Phone. One test edits a value in the config text and the
 * other flips one bit of the index. Both then run the same check: the third header line must be
 * the notice, and typing must leave the text and the lines unchanged. The files under
 * target/classes are only read, so other tests still see intact data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A dictionary whose data fails its checksums starts with the notice and looks nothing up. */
public class ChecksumTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so each test corrupts
     * its own copy.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A copy of the built MIDlet, its app class path. */
    private Path copy() throws IOException {
        Path to = folder.getRoot().toPath();
        try (Stream<Path> files = Files.list(Paths.get("target/classes"))) {
            // Only the top level of target/classes is copied; for a directory, Files.copy creates
            // it empty, so the files changed here must sit at that level.
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, to.resolve(file.getFileName()));
        }
        return to;
    }

    private void assertNoticeAndNoLookup(Path classes) {
        Phone phone = new Phone(classes.toString());
        List<String> header = phone.lines();
        // An intact copy shows the header's trial line at index 2; the whole list is the failure
        // message, so a mismatch shows every line.
        assertTrue(header.toString(), header.get(2).startsWith("Development of this"));
        phone.type("au");
        // The pause gives the lookup thread time to act on "au"; an empty text and unchanged lines
        // then show that the keys were ignored.
        Phone.pause(500);
        assertEquals("", phone.text());
        assertEquals(header, phone.lines());
    }

    @Test
    public void aChangedConfigValueFailsTheConfigChecksum() throws IOException {
        Path classes = copy();
        Path config = classes.resolve("config.cfg");
        String text = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so only the edited value differs from
        // the original bytes.
        Files.write(config, text.replace("jarsize=30kB", "jarsize=31kB").getBytes(StandardCharsets.ISO_8859_1));
        assertNoticeAndNoLookup(classes);
    }

    @Test
    public void aChangedIndexFailsTheIndexChecksum() throws IOException {
        Path classes = copy();
        Path index = classes.resolve("index1.bin");
        byte[] data = Files.readAllBytes(index);
        // Flipping the lowest bit of the first byte keeps the file's size but changes its content,
        // and the test expects the index checksum to fail on that.
        data[0] ^= 1;
        Files.write(index, data);
        assertNoticeAndNoLookup(classes);
    }
}
