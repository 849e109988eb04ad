/*
 * Drives TFTPDataLogger against TestDevice. Setup puts a header and a binary record file on the
 * device, then hosts the applet in English and waits until it has fetched the header. The tests
 * check the date labels, the COMTRADE files written after a download, painting with empty
 * background images, and the messages shown when conversion or transfer fails. The @After step
 * ends the start threads and closes the windows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataLoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // No Frequency, and channel 2 has no Measure Scale: both take their defaults.
    private static final String HDR = "[INFO]\r\nNumber Of Channels=2\r\nTime Between Value Retrievals=10 seconds\r\n"
            + "First Value Retrieval Date=2026/12/17,09:00:00\r\nLast Value Retrieval Date=2026/12/17,09:00:40\r\n"
            + "[CHANNEL 1]\r\nMeasure Name=Va\r\nMeasure Unit=kV\r\nMeasure Scale=0.01\r\n"
            + "[CHANNEL 2]\r\nMeasure Name=Ia\r\nMeasure Unit=kA\r\n";
    private TFTPDataLogger applet;

    @Before
    public void device() throws Exception {
        TestDevice.reset();
        TestDevice.put("DLG001.HDR", HDR);
        // Five records 10 s apart in a circular buffer whose two newest overwrote its start.
        ByteBuffer dat = ByteBuffer.allocate(5 * 12);
        // Each record is 12 bytes in ByteBuffer's default big-endian order: an 8-byte timestamp
        // whose step of 10000000 matches the header's 10 seconds, then two shorts, 100+i and -1-i.
        // Records 3 and 4 are written first.
        for (int i : new int[] {3, 4, 0, 1, 2})
            dat.putLong(1797498000000000L + i * 10000000L).putShort((short) (100 + i)).putShort((short) (-1 - i));
        // The file goes straight into the map as binary data, because put takes text.
        TestDevice.files.put("DLG001.DAT", dat.array());
        // Language 1 selects the English column of every table.
        applet = TestDevice.host(new TFTPDataLogger(), 1, "DLG001.HDR");
    }

    @After
    public void close() {
        TestDevice.closeAll();
    }

    @Test
    public void showsTheHeadersDatesAtStart() {
        assertEquals(HDR, applet.textCabecera.getText());
        assertEquals("2026/12/17,09:00:00", applet.lblFirstDate.getText());
        assertEquals("2026/12/17,09:00:40", applet.lblLastDate.getText());
    }

    @Test
    public void convertsTheDownloadToComtrade() throws Exception {
        // The name has no extension: the applet writes dlg.HDR, dlg.DAT and dlg.CFG beside it.
        File chosen = new File(folder.getRoot(), "dlg");
        assertEquals(Arrays.asList(Languages.txtDataLogger[6][1]),
                TestDevice.click(() -> applet.buttonDownload_actionPerformed(null), chosen, 0));
        assertArrayEquals(HDR.getBytes(), Files.readAllBytes(new File(folder.getRoot(), "dlg.HDR").toPath()));

        ByteBuffer dat = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "dlg.DAT").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The output record i is expected to be sample number i+1, time i*10000, then the two
        // values, all little-endian. This shows the records back in order, oldest first.
        assertEquals(5 * 12, dat.capacity());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, dat.getInt());
            assertEquals(i * 10000, dat.getInt());
            assertEquals(100 + i, dat.getShort());
            assertEquals(-1 - i, dat.getShort());
        }
        // Channel 2 gets a scale of 0.008 and the frequency line is 50, both defaults. The
        // header's date comes out as day/month/year.
        assertEquals(Arrays.asList(",,1997", "2,2A,0D",
                "1,Va,,,kV,0.01,0,0,-32767,32767,1.0,1.0,S", "2,Ia,,,kA,0.008,0,0,-32767,32767,1.0,1.0,S",
                "50", "0", "0,5", "17/12/2026,09:00:00.000", "17/12/2026,09:00:00.000", "BINARY", "1000000.0"),
                Files.readAllLines(new File(folder.getRoot(), "dlg.CFG").toPath()));
    }

    @Test(timeout = 10000)
    public void paintsWithoutItsBackgroundImage() {
        // The ten-second timeout fails the test if painting waits for an image that never decodes.
        TestDevice.paintWithoutImages(new TFTPDataLogger());
    }

    @Test
    public void reportsADatWithNoRecordsAndAFailedDownload() throws Exception {
        File chosen = new File(folder.getRoot(), "dlg");
        // A DAT of zero bytes transfers correctly but holds no records, so conversion fails and no
        // CFG is written.
        TestDevice.files.put("DLG001.DAT", new byte[0]);
        assertEquals(Arrays.asList(Languages.txtDataLogger[7][1]),
                TestDevice.click(() -> applet.buttonDownload_actionPerformed(null), chosen, 0));
        assertTrue(!new File(folder.getRoot(), "dlg.CFG").exists());

        // With the file gone the TFTP transfer itself fails, which brings row 5 instead of row 7.
        TestDevice.files.remove("DLG001.DAT");
        assertEquals(Arrays.asList(Languages.txtDataLogger[5][1]),
                TestDevice.click(() -> applet.buttonDownload_actionPerformed(null), chosen, 0));
    }
}
