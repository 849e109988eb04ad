/*
 * Exercises the TFTP client directly against TestDevice's responder. The tests cover a transfer of
 * several 512-byte blocks into a file and into a string, a file of exactly two blocks, a missing
 * file, and a host with no responder, where the client must give up within the expected time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFTPTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void device() throws Exception {
        TestDevice.reset();
    }

    @Test
    public void getsAFileOfSeveralBlocksIntoAFileAndIntoAString() throws Exception {
        StringBuilder text = new StringBuilder();
        // 150 lines make well over two 512-byte blocks.
        for (int i = 0; i < 150; i++) text.append("line ").append(i).append("\r\n");
        TestDevice.put("BIG.TXT", text.toString());
        TestDevice.put("EXACT.TXT", text.substring(0, 1024));
        File local = new File(folder.getRoot(), "big.txt");

        assertTrue(new TFTP().TFTP_Get(TestDevice.HOST, "BIG.TXT", local.getPath(), TFTP.TFTP_OCTET_MODE));
        assertArrayEquals(TestDevice.files.get("BIG.TXT"), Files.readAllBytes(local.toPath()));
        assertEquals(text.toString(), new TFTP().TFTP_Get(TestDevice.HOST, "BIG.TXT", TFTP.TFTP_OCTET_MODE));
        // Two full blocks end with an empty third one.
        assertEquals(text.substring(0, 1024), new TFTP().TFTP_Get(TestDevice.HOST, "EXACT.TXT", TFTP.TFTP_OCTET_MODE));
    }

    @Test
    public void failsOnAMissingFile() throws Exception {
        // A missing file gives an empty string from the string form and false from the file form.
        assertEquals("", new TFTP().TFTP_Get(TestDevice.HOST, "NONE.TXT", TFTP.TFTP_OCTET_MODE));
        assertFalse(new TFTP().TFTP_Get(TestDevice.HOST, "NONE.TXT", new File(folder.getRoot(), "n").getPath(), TFTP.TFTP_OCTET_MODE));
    }

    @Test(timeout = 30000)
    public void givesUpOnASilentServerAfterTheTimeout() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals("", new TFTP().TFTP_Get("127.0.0.3", "DIR.TXT", TFTP.TFTP_OCTET_MODE));
        assertFalse(new TFTP().TFTP_Get("127.0.0.3", "DIR.TXT", new File(folder.getRoot(), "d").getPath(), TFTP.TFTP_OCTET_MODE));
        long elapsed = System.currentTimeMillis() - start;
        // The two calls together must take 9 to 15 seconds.
        assertTrue(elapsed + " ms", elapsed >= 9000 && elapsed < 15000);
    }
}
