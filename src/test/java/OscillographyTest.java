/*
 * Drives TFTPOscillography against TestDevice. Record 4 has HDR, CFG and DAT files, while record 5
 * has no HDR. The tests check the record list, the header shown or cleared on selection, the
 * three-file download followed by the viewer question, painting without images, and the failure
 * message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OscillographyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TFTPOscillography applet;

    @Before
    public void device() throws Exception {
        TestDevice.reset();
        // FLT001.TXT is not a record, so only 4 and 5 are listed.
        TestDevice.put("DIR.TXT", "FLT001.TXT;10\r\nOSC004.HDR;30\r\nOSC004.CFG;20\r\nOSC004.DAT;900\r\nOSC005.CFG;20\r\nOSC005.DAT;9\r\n");
        TestDevice.put("OSC004.HDR", "RECORD 004\r\nTrigger: TRIP\r\n");
        TestDevice.put("OSC004.CFG", "LINE,RELAY,1999\r\n1,1A,0D\r\n");
        TestDevice.files.put("OSC004.DAT", new byte[900]);
        applet = TestDevice.host(new TFTPOscillography(), 1, "DIR.TXT");
    }

    @After
    public void close() {
        TestDevice.closeAll();
    }

    /**
     * Goes through click because a failed header read opens a modal box. It returns the texts of
     * any boxes shown.
     */
    private java.util.List<String> select(int index) throws Exception {
        applet.listFileOsc.select(index);
        return TestDevice.click(() -> applet.listFileOsc_itemStateChanged(null), null, 0);
    }

    @Test
    public void listsTheRecords() {
        assertArrayEquals(new String[] {"Oscillography 4", "Oscillography 5"}, applet.listFileOsc.getItems());
    }

    @Test
    public void showsTheSelectedHeaderOrSaysItCouldNotBeRead() throws Exception {
        assertEquals(Collections.emptyList(), select(0));
        assertEquals("RECORD 004\r\nTrigger: TRIP\r\n", applet.textCabecera.getText());

        // Record 5 has no HDR on the device, so the message appears and the header area is
        // emptied.
        assertEquals(Arrays.asList(Languages.txtOscillography[8][1]), select(1));
        assertEquals("", applet.textCabecera.getText());
    }

    @Test
    public void downloadsTheRecordThenAsksToOpenTheViewer() throws Exception {
        select(0);
        // The ".dat" extension is swapped for each of HDR, CFG and DAT.
        File chosen = new File(folder.getRoot(), "rec.dat");
        // The question is rows 3 and 4 joined into one text.
        String question = Languages.txtOscillography[3][1] + Languages.txtOscillography[4][1];
        // Yes: this is no Windows machine, so the viewer can't be found.
        assertEquals(Arrays.asList(question, Languages.txtOscillography[6][1]),
                TestDevice.click(() -> applet.buttonDownloadOsc_actionPerformed(null), chosen, 0));
        for (String ext : new String[] {"HDR", "CFG", "DAT"})
            assertArrayEquals(TestDevice.files.get("OSC004." + ext), Files.readAllBytes(new File(folder.getRoot(), "rec." + ext).toPath()));

        // Button 1 answers No, so only the question appears and the viewer is not looked for.
        assertEquals(Arrays.asList(question), TestDevice.click(() -> applet.buttonDownloadOsc_actionPerformed(null), chosen, 1));
    }

    @Test(timeout = 10000)
    public void paintsWithoutItsBackgroundImage() {
        TestDevice.paintWithoutImages(new TFTPOscillography());
    }

    @Test
    public void reportsAFailedDownload() throws Exception {
        select(0);
        // The HDR and CFG still exist, but the DAT transfer fails and row 7 is shown.
        TestDevice.files.remove("OSC004.DAT");
        assertEquals(Arrays.asList(Languages.txtOscillography[7][1]),
                TestDevice.click(() -> applet.buttonDownloadOsc_actionPerformed(null), new File(folder.getRoot(), "rec"), 0));
    }
}
