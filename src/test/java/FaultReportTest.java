/*
 * Drives TFTPFaultReport against TestDevice. The device's DIR.TXT mixes report names of several
 * widths with an oscillography file, and only FLT003.TXT has content, built by report(). The tests
 * check the list of reports, the labels filled from a selected report, the event lines fetched
 * from the CGI by event number in Spanish, Russian and Chinese, painting without images, and
 * saving a report or cancelling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaultReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The recloser line as a Russian device sends it, one char per windows-1251 byte. */
    private static final String RECLOSER = "Recloser=" + new String("БЛОКИРОВКА".getBytes(Charset.forName("windows-1251")),
            Charset.forName("ISO-8859-1"));

    /**
     * A report whose n-th non-blank line is "Kn=vn", but for line 5, the event number 12, line 14,
     * the recloser in windows-1251, and line 17, an angle ending in byte 0xBA.
     */
    private static String report() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 37; i++)
            sb.append(i == 5 ? "Event Number=12" : i == 14 ? RECLOSER : i == 17 ? "Vab=132.1 KV 0\u00ba" : "K" + i + "=v" + i)
                    .append(i % 10 == 0 ? "\r\n\r\n" : "\r\n");
        return sb.toString();
    }

    @Before
    public void device() throws Exception {
        TestDevice.reset();
        // The list runs from the lowest to the highest three-digit FLT number, 3 to 5. FLT12 and
        // FLT0020 do not count, OSC001 is not a report, and "Report 4" is listed although no
        // FLT004.TXT exists.
        TestDevice.put("DIR.TXT", "FLT003.TXT;700\r\nFLT12.TXT;700\r\nOSC001.DAT;900\r\nFLT005.TXT;700\r\nFLT0020.TXT;700\r\n");
        TestDevice.put("FLT003.TXT", report());
    }

    @After
    public void close() {
        TestDevice.closeAll();
    }

    /**
     * The handler runs through click because a failed fetch opens a modal box. An empty list of
     * box texts asserts that the selection succeeded.
     */
    private TFTPFaultReport selected(int lang, int index) throws Exception {
        TFTPFaultReport applet = TestDevice.host(new TFTPFaultReport(), lang, "DIR.TXT");
        applet.listFileFlt.select(index);
        assertEquals(Collections.emptyList(), TestDevice.click(() -> applet.listFileFlt_itemStateChanged(null), null, 0));
        return applet;
    }

    @Test
    public void listsTheReportsBetweenTheThreeDigitNumbers() throws Exception {
        TFTPFaultReport applet = TestDevice.host(new TFTPFaultReport(), 1, "DIR.TXT");
        assertArrayEquals(new String[] {"Report 3", "Report 4", "Report 5"}, applet.listFileFlt.getItems());
    }

    @Test
    public void showsTheSelectedReportOrSaysItCouldNotBeFetched() throws Exception {
        TFTPFaultReport applet = selected(1, 0);
        // host clears requests before init, so entry 0 is DIR.TXT and entry 1 is the report the
        // selection fetched.
        assertEquals(Arrays.asList("FLT003.TXT"), TestDevice.requests.subList(1, 2));
        assertEquals("v3 v4", applet.lblDateTime.getText());
        assertEquals("12", applet.lblEventNumber.getText());
        assertEquals("v7", applet.lblZ1.getText());
        // Even in English the recloser value comes out decoded from windows-1251. The angle's 0xBA
        // byte on the next check stays º.
        assertEquals("БЛОКИРОВКА", applet.lblRecloser.getText());
        assertEquals("v15", applet.lblBreaker.getText());
        assertEquals("132.1 KV 0º", applet.lblPreVaValue.getText());
        assertEquals("v37", applet.lblI2Value.getText());
        assertTrue(applet.btnMoreEvents.isEnabled());

        // Index 1 is "Report 4", which the device lacks, so the fetch fails and row 20 is shown.
        applet.listFileFlt.select(1);
        assertEquals(Arrays.asList(Languages.txtFaultReport[20][1]),
                TestDevice.click(() -> applet.listFileFlt_itemStateChanged(null), null, 0));
    }

    @Test
    public void listsTheEventLinesOfTheReportsEvent() throws Exception {
        String[] lines = {"14:02:11 TRIP", "14:02:12 BREAKER OPEN"};
        TestDevice.events.put("12", (lines[0] + "\r\n" + lines[1] + "\r\n").getBytes());
        TFTPFaultReport applet = selected(0, 0);
        applet.btnMoreEvents_actionPerformed(null);
        assertArrayEquals(lines, applet.listEvents.getItems());

        // The last line without its newline ends the reply.
        TestDevice.events.put("12", (lines[0] + "\r\n" + lines[1]).getBytes());
        TestDevice.click(() -> applet.btnMoreEvents_actionPerformed(null), null, 0);
        assertArrayEquals(lines, applet.listEvents.getItems());

        // With no entry, the test CGI answers the English no-events line. The applet shows it in
        // its own language, here Spanish, column 0.
        TestDevice.events.remove("12");
        applet.btnMoreEvents_actionPerformed(null);
        assertArrayEquals(new String[] {Languages.txtFaultReport[23][0]}, applet.listEvents.getItems());
    }

    @Test
    public void convertsTheEventLinesOfLanguages3And4() throws Exception {
        Charset latin1 = Charset.forName("ISO-8859-1");
        // The reply holds a windows-1251 event line followed by the English no-events line. The
        // Russian list is expected to show the translated no-events line first, then the decoded
        // event line.
        TestDevice.events.put("12", ("12 " + new String("Отключение".getBytes("windows-1251"), latin1) + "\r\n"
                + Languages.txtFaultReport[23][1] + "\r\n").getBytes(latin1));
        TFTPFaultReport russian = selected(3, 0);
        russian.btnMoreEvents_actionPerformed(null);
        assertArrayEquals(new String[] {Languages.txtFaultReport[23][3], "12 Отключение"}, russian.listEvents.getItems());

        // GB2312 bytes for language 4 go through the ST7920 conversion.
        TestDevice.events.put("12", ("跳闸 A\r\n").getBytes("GB2312"));
        TFTPFaultReport chinese = selected(4, 0);
        chinese.btnMoreEvents_actionPerformed(null);
        assertArrayEquals(new String[] {"跳闸 A"}, chinese.listEvents.getItems());
        assertEquals(Languages.txtFaultReport[16][4], chinese.btnMoreEvents.getLabel());
    }

    @Test(timeout = 10000)
    public void paintsWithoutItsBackgroundImage() {
        TestDevice.paintWithoutImages(new TFTPFaultReport());
    }

    @Test
    public void savesTheSelectedReportAsTxtUnlessCancelled() throws Exception {
        TFTPFaultReport applet = selected(1, 0);
        // A null saveAs cancels the save dialog, so no box appears and the folder stays empty.
        assertEquals(Collections.emptyList(), TestDevice.click(() -> applet.buttonDownload_actionPerformed(null), null, 0));
        assertEquals(0, folder.getRoot().list().length);

        // The chosen extension ".log" is replaced, and the file lands as fault.TXT with the
        // device's exact bytes.
        File chosen = new File(folder.getRoot(), "fault.log");
        assertEquals(Arrays.asList(Languages.txtFaultReport[22][1]),
                TestDevice.click(() -> applet.buttonDownload_actionPerformed(null), chosen, 0));
        assertArrayEquals(TestDevice.files.get("FLT003.TXT"), Files.readAllBytes(new File(folder.getRoot(), "fault.TXT").toPath()));
    }
}
