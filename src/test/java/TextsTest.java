/*
 * Tests that ReadWriteAPI reads INI values from inline text and from files, and that Languages
 * turns byte-per-char device text back into Unicode. Inline lookups must match section and key
 * regardless of case and throw when absent, while file lookups return the given default instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Mixing \n with \r\n, a lowercase section and the trailing space after 4 checks both line
     * endings, case folding and trimming.
     */
    private static final String INI = "[info]\nNumber Of Channels = 4 \n[CHANNEL 1]\r\nMeasure Name=Va\r\n";

    /**
     * Any exception counts as a pass.
     */
    private static void assertMissing(String section, String key) {
        try {
            ReadWriteAPI.getPrivateProfileString(section, key, INI);
            fail("[" + section + "] " + key + " was found");
        } catch (Exception expected) {
        }
    }

    @Test
    public void readsIniTextAndThrowsWhatIsMissing() throws Exception {
        assertEquals("4", ReadWriteAPI.getPrivateProfileString("INFO", "number of channels", INI));
        assertEquals("Va", ReadWriteAPI.getPrivateProfileString("CHANNEL 1", "Measure Name", INI));
        assertMissing("INFO", "Frequency");
        assertMissing("CHANNEL 2", "Measure Name");
        // The key exists only under CHANNEL 1, so lookups must stay within the named section.
        assertMissing("INFO", "Measure Name");
    }

    @Test
    public void readsAnIniFileOrGivesTheDefault() throws Exception {
        File ini = folder.newFile("WIN.INI");
        Files.write(ini.toPath(), "[windows]\r\nload=\r\n[GE_NESIS]\r\npath=C:\\viewer\\\r\n".getBytes());
        assertEquals("C:\\viewer\\", ReadWriteAPI.getPrivateProfileString("GE_NESIS", "path", " ", ini.getPath()));
        // load sits in [windows], not GE_NESIS, so the default comes back.
        assertEquals(" ", ReadWriteAPI.getPrivateProfileString("GE_NESIS", "load", " ", ini.getPath()));
        // A missing file gives the default rather than an exception.
        assertEquals(" ", ReadWriteAPI.getPrivateProfileString("GE_NESIS", "path", " ", ini.getPath() + ".none"));
    }

    @Test
    public void convertsDeviceBytesToUnicode() throws Exception {
        // Each windows-1251 byte becomes one ISO-8859-1 char, mimicking raw device text.
        String cyrillic = new String("Сброс".getBytes("windows-1251"), "ISO-8859-1");
        assertEquals("AB Сброс Ж", new Languages().DameStringUnicode("AB " + cyrillic + " Ж"));
        String chinese = new String("重合闸".getBytes("GB2312"), "ISO-8859-1");
        assertEquals("79: 重合闸 Ж", new Languages().DameStringUnicodeFromST7920("79: " + chinese + " Ж"));
    }
}
