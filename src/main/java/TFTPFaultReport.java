/*
 * Lists the fault report files held on the device that served the applet, downloads a chosen
 * report over TFTP and spreads its lines over a grid of labels. It can also save the raw report
 * text locally and fetch more event lines through a CGI request. On start a background thread
 * fetches DIR.TXT, keeps the entries containing FLT and turns their three-digit numbers into a
 * contiguous range shown in listFileFlt. Selecting an entry maps its list index back to a report
 * number, downloads FLT###.TXT into sReportData and parses it by line position. sReportData is
 * shared by the selection handler, the parser and the save button, so saving only works after a
 * successful selection. Every caption comes from Languages.txtFaultReport through the LANG index,
 * which is why LANG must be read before the widgets are built.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Runs as both applet and Runnable; the Runnable side does the one-time TFTP listing in run, away
 * from the event thread.
 */
public class TFTPFaultReport extends Applet implements Runnable {
    /**
     * Instance used only for text conversions (DameStringUnicode and the ST7920 variant); captions
     * come from the static table instead.
     */
    private Languages Idiomas = new Languages();
    // Idioma al que se presenta la aplicacion
    private int iIdioma = 1;
    // Constantes de texto
    private final String FILEFLTTXT = "FLT";
    private final String FILEEXTENSION = ".TXT";
    /**
     * StringTokenizer treats this as a set of delimiters, so either character splits a line and
     * empty lines between them are skipped; it also ends each name that ParseDirList returns.
     */
    private final String sCRLF = "\r\n";
    // Para el CGI para mas eventos
    private final String sCGIPATHURL = "cgi-bin/";
    private final String sREPORTCGI = "faultreport.cgi";
    /**
     * Pads report numbers to three digits: 7 becomes 007, while 1234 stays 1234.
     * Get_Init_and_Final_Indexes also uses it to reject names not in this exact form.
     */
    DecimalFormat myFormatter = new DecimalFormat("000");

    private String urladdress="";
    Button buttonDownload = new Button();
    /**
     * Single selection with four visible rows; its selected index plus iInitReportFileNumber is
     * the report number used for download and saving.
     */
    List listFileFlt = new List(4,false);
    private String winPath="";
    private String ge_nesisPath="";
    /**
     * Lowest and highest report numbers found in DIR.TXT; list index i shows report
     * iInitReportFileNumber + i, and every number between them is listed whether or not a file
     * exists for it.
     */
    private int iInitReportFileNumber;
    private int iFinalReportFileNumber;
    /**
     * Created in init from the parent container; run and the handlers switch it to the wait cursor
     * and back around each slow network step.
     */
    private MyCursor MouseCursor;
    /**
     * Raw text of the last downloaded report; emptied before each download, so the save button
     * does nothing until a download has succeeded.
     */
    private String sReportData = "";
    /**
     * Stream of the current CGI request, kept in a field so CloseInputStream can close it from
     * both the normal and the exception path.
     */
    private InputStream is;
    /**
     * Listing thread; destroy sets it to null to end the loop in run, and start only creates a new
     * one while it is null.
     */
    private volatile Thread Thread_TFTP_Init = null;
    /**
     * Host of the applet's code base, used as the TFTP server address.
     */
    private String sF650_IP_Address = "";
    /**
     * Created in run and used for both the DIR.TXT listing and every report download.
     */
    private TFTP miTFTP;
    Label lblGenInfotxt = new Label();
    Label lblDateTimetxt = new Label();
    Label lblDateTime = new Label();
    Label lblEventNumbertxt = new Label();
    Label lblEventNumber = new Label();
    Button btnMoreEvents = new Button();
    Label lblLineSettxt = new Label();
    Label lblZ1txt = new Label();
    Label lblZ1 = new Label();
    Label lblZ0txt = new Label();
    Label lblZ0 = new Label();
    Label lblLineLengthtxt = new Label();
    Label lblLineLength = new Label();
    Label lblFaultLoctxt = new Label();
    Label lblFaultTypetxt = new Label();
    Label lblFaultType = new Label();
    Label lblDistancetxt = new Label();
    Label lblDistance = new Label();
    Label lblRecloBreatxt = new Label();
    Label lblReclosertxt = new Label();
    Label lblRecloser = new Label();
    Label lblBreakertxt = new Label();
    Label lblBreaker = new Label();

    Label lblPreMeastxt = new Label();
    Label lbl_Pre_Va = new Label();
    Label lbl_Pre_Vb = new Label();
    Label lbl_Pre_Vc = new Label();
    Label lbl_Pre_Ia = new Label();
    Label lbl_Pre_Ib = new Label();
    Label lbl_Pre_Ic = new Label();
    Label lbl_Pre_Ig = new Label();
    Label lbl_Pre_I0 = new Label();
    Label lbl_Pre_I2 = new Label();
    Label lbl_Pre_I1 = new Label();
    Label lblPreVaValue = new Label();
    Label lblPreVbValue = new Label();
    Label lblPreVcValue = new Label();
    Label lblPreIaValue = new Label();
    Label lblPreIbValue = new Label();
    Label lblPreIcValue = new Label();
    Label lblPreIgValue = new Label();
    Label lblPreI0Value = new Label();
    Label lblPreI1Value = new Label();
    Label lblPreI2Value = new Label();

    Label lblFaultMeastxt = new Label();
    Label lblVa = new Label();
    Label lblVb = new Label();
    Label lblVc = new Label();
    Label lblIa = new Label();
    Label lblIb = new Label();
    Label lblIc = new Label();
    Label lblIg = new Label();
    Label lblI0 = new Label();
    Label lblI1 = new Label();
    Label lblI2 = new Label();
    Label lblVaValue = new Label();
    Label lblVbValue = new Label();
    Label lblVcValue = new Label();
    Label lblIaValue = new Label();
    Label lblIbValue = new Label();
    Label lblIcValue = new Label();
    Label lblIgValue = new Label();
    Label lblI0Value = new Label();
    Label lblI1Value = new Label();
    Label lblI2Value = new Label();
    /**
     * Receives the event lines from the CGI request; cleared on every new report selection.
     */
    List listEvents = new List();

    //Construct the applet
    public TFTPFaultReport() {
    }

    //Destroy the applet
    public void destroy() {
        // The field is cleared before interrupting so run sees null in its loop test and leaves.
        if (Thread_TFTP_Init != null){
            Thread thread = Thread_TFTP_Init;
            Thread_TFTP_Init = null;
            thread.interrupt();
        }
        if (miTFTP != null){
            miTFTP = null;
        }
        super.destroy();
    }

    public void start(){
        // This guard keeps a repeated start from launching a second listing thread while one is
        // recorded.
        if (Thread_TFTP_Init == null){
            Thread_TFTP_Init = new Thread(this);
            Thread_TFTP_Init.start();
        }
        super.start();
    }

    public void stop(){
        // The listing thread keeps running across stop; only destroy ends it.
        super.stop();
    }

    /**
     * Does the device listing once on the first pass, then keeps looping without further work
     * until destroy sets Thread_TFTP_Init to null.
     */
    public void run(){
        boolean flag = true;
        boolean TFTP_Initialized = false;

        // Conecta con el equipo y lista los ficheros de informes de falta
        while (Thread_TFTP_Init != null) {
            // TFTP_Initialized is set at once, so this body runs only on the first pass.
            if (TFTP_Initialized == false) {
                MouseCursor.WaitCursor();
                TFTP_Initialized = true;
                // The code base is the only address source, so the device must be the host the
                // applet was loaded from.
                sF650_IP_Address = getCodeBase().getHost();
                miTFTP = new TFTP();
                MouseCursor.WaitCursor();
                // On a failed or empty listing the thread returns without filling the list;
                // Thread_TFTP_Init stays set, so a later start does not retry.
                if (!ListarReportesFalta()){
                    MouseCursor.DefaultCursor();
                    return;
                }
                // One entry per number in the range: with 3 to 5 the list shows caption 17
                // followed by 3, 4 and 5, and list index 0 maps to report 3. With the empty range
                // 999 to 0 nothing is added.
                for (int i=iInitReportFileNumber; i<=iFinalReportFileNumber; i++)
                    listFileFlt.add(Languages.txtFaultReport[17][iIdioma]+String.valueOf(i));

                MouseCursor.DefaultCursor();
                // flag makes the relayout happen only once, after the list has been filled.
                if (flag){
                    flag = false;
                    this.doLayout();
                }
                repaint();
                MouseCursor.DefaultCursor();
            }
        }
    }

    //Imagenes
    Image bgImage=null;

    //Initialize the applet
    public void init() {
        // Any exception here, including a non-numeric LANG value, is only printed, leaving the
        // applet partly built.
        try  {
            MouseCursor = new MyCursor(this.getParent());
            // Waiting for the image before jbInit means its width and height are known when paint
            // first tiles it.
            MediaTracker mediatracker = new MediaTracker(this);
            bgImage = getImage(new URL(getDocumentBase(), "Images/rightImageBlack.jpg"));
            mediatracker.addImage(bgImage,0);
            mediatracker.waitForAll();
            jbInit();
            // Must follow jbInit so the placeholders replace the empty label texts and
            // btnMoreEvents starts disabled.
            VaciarLabels();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception {
        // Must come first: every setLabel and setText below reads iIdioma.
        iIdioma = this.getIntParam("LANG", iIdioma);
        buttonDownload.setActionCommand("buttonDownload");
        buttonDownload.setFont(new Font("Monospaced", Font.BOLD | Font.ITALIC, 14));
        buttonDownload.setForeground(SystemColor.activeCaption);
        buttonDownload.setLabel(Languages.txtFaultReport[0][iIdioma]);
        buttonDownload.setBounds(new Rectangle(162, 23, 107, 21));
        buttonDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttonDownload_actionPerformed(e);
            }
        });
        this.setBackground(new Color(35, 41, 55));
        this.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // With the layout manager removed, each setBounds below gives an absolute position in
        // pixels.
        this.setLayout(null);
        listFileFlt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        listFileFlt.setBounds(new Rectangle(15, 23, 146, 180));
        listFileFlt.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                listFileFlt_itemStateChanged(e);
            }
        });

        lblPreMeastxt.setFont(new Font("Monospaced", Font.BOLD, 12));
        lblPreMeastxt.setForeground(Color.green);
        lblPreMeastxt.setText(Languages.txtFaultReport[1][iIdioma]);
        lblPreMeastxt.setBounds(new Rectangle(19, 207, 195, 22));

        lblGenInfotxt.setFont(new Font("Monospaced", Font.BOLD, 12));
        lblGenInfotxt.setForeground(Color.orange);
        lblGenInfotxt.setText(Languages.txtFaultReport[2][iIdioma]);
        lblGenInfotxt.setBounds(new Rectangle(166, 44, 167, 22));

        lblLineSettxt.setBounds(new Rectangle(167, 113, 161, 23));
        lblLineSettxt.setText(Languages.txtFaultReport[3][iIdioma]);
        lblLineSettxt.setForeground(Color.orange);
        lblLineSettxt.setFont(new Font("Monospaced", Font.BOLD, 12));
        lblFaultMeastxt.setBounds(new Rectangle(311, 208, 192, 23));
        lblFaultMeastxt.setText(Languages.txtFaultReport[4][iIdioma]);
        lblFaultMeastxt.setForeground(Color.green);
        lblFaultMeastxt.setFont(new Font("Monospaced", Font.BOLD, 12));

        lblFaultLoctxt.setFont(new Font("Monospaced", Font.BOLD, 12));
        lblFaultLoctxt.setForeground(Color.red);
        lblFaultLoctxt.setText(Languages.txtFaultReport[5][iIdioma]);
        lblFaultLoctxt.setBounds(new Rectangle(393, 41, 188, 22));
        lblRecloBreatxt.setBounds(new Rectangle(392, 116, 196, 21));
        lblRecloBreatxt.setText(Languages.txtFaultReport[6][iIdioma]);
        lblRecloBreatxt.setForeground(Color.red);
        lblRecloBreatxt.setFont(new Font("Monospaced", Font.BOLD, 12));
        lblDateTimetxt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblDateTimetxt.setForeground(Color.white);
        lblDateTimetxt.setText(Languages.txtFaultReport[7][iIdioma]);
        lblDateTimetxt.setBounds(new Rectangle(170, 67, 76, 19));
        lblDateTime.setFont(new Font("Monospaced", Font.PLAIN, 10));
        lblDateTime.setForeground(Color.green);
        lblDateTime.setBounds(new Rectangle(247, 66, 140, 19));
        lblEventNumbertxt.setText(Languages.txtFaultReport[8][iIdioma]);
        lblEventNumbertxt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblEventNumbertxt.setForeground(Color.white);
        lblEventNumbertxt.setBounds(new Rectangle(170, 89, 150, 20));
        lblEventNumber.setBounds(new Rectangle(296, 88, 36, 22));
        lblEventNumber.setForeground(Color.green);
        // Kept invisible, but its text is still read by btnMoreEvents_actionPerformed as the CGI
        // query.
        lblEventNumber.setVisible(false);
        lblEventNumber.setFont(new Font("Monospaced", Font.PLAIN, 11));
        btnMoreEvents.setFont(new Font("Monospaced", Font.ITALIC, 10));
        btnMoreEvents.setForeground(SystemColor.activeCaption);
        btnMoreEvents.setLabel(Languages.txtFaultReport[16][iIdioma]);
        btnMoreEvents.setBounds(new Rectangle(325, 88, 56, 20));
        btnMoreEvents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnMoreEvents_actionPerformed(e);
            }
        });
        lblZ1txt.setBounds(new Rectangle(169, 139, 123, 21));
        lblZ1txt.setText(Languages.txtFaultReport[9][iIdioma]);
        lblZ1txt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblZ1txt.setForeground(Color.white);
        lblZ1.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblZ1.setForeground(Color.red);
        lblZ1.setBounds(new Rectangle(297, 139, 97, 21));
        lblZ0txt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblZ0txt.setForeground(Color.white);
        lblZ0txt.setText(Languages.txtFaultReport[10][iIdioma]);
        lblZ0txt.setBounds(new Rectangle(169, 162, 128, 21));
        lblZ0.setBounds(new Rectangle(297, 162, 93, 21));
        lblZ0.setForeground(Color.red);
        lblZ0.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblLineLengthtxt.setForeground(Color.white);
        lblLineLengthtxt.setText(Languages.txtFaultReport[11][iIdioma]);
        lblLineLengthtxt.setBounds(new Rectangle(169, 184, 116, 21));
        lblLineLength.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblLineLength.setForeground(Color.red);
        lblLineLength.setBounds(new Rectangle(298, 181, 93, 20));
        lblFaultTypetxt.setBounds(new Rectangle(397, 64, 84, 21));
        lblFaultTypetxt.setText(Languages.txtFaultReport[12][iIdioma]);
        lblFaultTypetxt.setForeground(Color.white);
        lblFaultType.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblFaultType.setForeground(Color.yellow);
        lblFaultType.setBounds(new Rectangle(487, 64, 96, 23));
        lblDistancetxt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblDistancetxt.setForeground(Color.white);
        lblDistancetxt.setText(Languages.txtFaultReport[13][iIdioma]);
        lblDistancetxt.setBounds(new Rectangle(396, 90, 86, 21));
        lblDistance.setBounds(new Rectangle(487, 90, 95, 23));
        lblDistance.setForeground(Color.yellow);
        lblDistance.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblReclosertxt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblReclosertxt.setForeground(Color.white);
        lblReclosertxt.setText(Languages.txtFaultReport[14][iIdioma]);
        lblReclosertxt.setBounds(new Rectangle(397, 138, 91, 21));
        lblRecloser.setFont(new Font("Monospaced", Font.PLAIN, 10));
        lblRecloser.setForeground(Color.yellow);
        lblRecloser.setBounds(new Rectangle(489, 138, 100, 23));
        lblBreakertxt.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblBreakertxt.setForeground(Color.white);
        lblBreakertxt.setText(Languages.txtFaultReport[15][iIdioma]);
        lblBreakertxt.setBounds(new Rectangle(397, 162, 91, 21));
        lblBreaker.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lblBreaker.setForeground(Color.yellow);
        lblBreaker.setBounds(new Rectangle(489, 162, 100, 23));

        lbl_Pre_Va.setForeground(Color.white);
        // The phase captions are fixed strings, not taken from the language table.
        lbl_Pre_Va.setText("Vab:");
        lbl_Pre_Va.setBounds(new Rectangle(21, 232, 27, 21));
        lbl_Pre_Vb.setBounds(new Rectangle(21, 250, 27, 21));
        lbl_Pre_Vb.setText("Vbc:");
        lbl_Pre_Vb.setForeground(Color.white);
        lbl_Pre_Vc.setBounds(new Rectangle(21, 268, 27, 21));
        lbl_Pre_Vc.setText("Vca:");
        lbl_Pre_Vc.setForeground(Color.white);
        lbl_Pre_Ia.setForeground(Color.white);
        lbl_Pre_Ia.setText("Ia:");
        lbl_Pre_Ia.setBounds(new Rectangle(21, 286, 19, 21));
        lbl_Pre_Ib.setBounds(new Rectangle(21, 304, 19, 21));
        lbl_Pre_Ib.setText("Ib:");
        lbl_Pre_Ib.setForeground(Color.white);
        lbl_Pre_Ic.setBounds(new Rectangle(152, 232, 19, 21));
        lbl_Pre_Ic.setText("Ic:");
        lbl_Pre_Ic.setForeground(Color.white);
        lbl_Pre_Ig.setForeground(Color.white);
        lbl_Pre_Ig.setText("Ig:");
        lbl_Pre_Ig.setBounds(new Rectangle(152, 250, 19, 21));
        lbl_Pre_I0.setForeground(Color.white);
        lbl_Pre_I0.setText("I0:");
        lbl_Pre_I0.setBounds(new Rectangle(152, 268, 19, 21));
        lbl_Pre_I1.setForeground(Color.white);
        lbl_Pre_I1.setText("I1:");
        lbl_Pre_I1.setBounds(new Rectangle(152, 286, 19, 21));
        lbl_Pre_I2.setForeground(Color.white);
        lbl_Pre_I2.setText("I2:");
        lbl_Pre_I2.setBounds(new Rectangle(152, 304, 19, 21));

        lblPreVaValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreVaValue.setForeground(Color.yellow);
        lblPreVaValue.setBounds(new Rectangle(48, 232, 86, 22));
        lblPreVbValue.setBounds(new Rectangle(48, 250, 92, 22));
        lblPreVbValue.setForeground(Color.yellow);
        lblPreVbValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreVcValue.setBounds(new Rectangle(48, 268, 88, 22));
        lblPreVcValue.setForeground(Color.yellow);
        lblPreVcValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreIaValue.setBounds(new Rectangle(48, 286, 89, 22));
        lblPreIaValue.setForeground(Color.yellow);
        lblPreIaValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreIbValue.setBounds(new Rectangle(48, 304, 92, 22));
        lblPreIbValue.setForeground(Color.yellow);
        lblPreIbValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreIcValue.setBounds(new Rectangle(178, 232, 89, 22));
        lblPreIcValue.setForeground(Color.yellow);
        lblPreIcValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreIgValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreIgValue.setForeground(Color.yellow);
        lblPreIgValue.setBounds(new Rectangle(178, 250, 92, 22));
        lblPreI0Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreI0Value.setForeground(Color.yellow);
        lblPreI0Value.setBounds(new Rectangle(178, 268, 91, 22));
        lblPreI1Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreI1Value.setForeground(Color.yellow);
        lblPreI1Value.setBounds(new Rectangle(178, 286, 94, 22));
        lblPreI2Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblPreI2Value.setForeground(Color.yellow);
        lblPreI2Value.setBounds(new Rectangle(178, 304, 94, 22));

        lblVa.setForeground(Color.white);
        lblVa.setText("Vab:");
        lblVa.setBounds(new Rectangle(313, 232, 24, 21));
        lblVb.setBounds(new Rectangle(313, 250, 28, 21));
        lblVb.setText("Vbc:");
        lblVb.setForeground(Color.white);
        lblVc.setBounds(new Rectangle(313, 268, 24, 21));
        lblVc.setText("Vca:");
        lblVc.setForeground(Color.white);
        lblIa.setBounds(new Rectangle(313, 286, 19, 21));
        lblIa.setText("Ia:");
        lblIa.setForeground(Color.white);
        lblIb.setForeground(Color.white);
        lblIb.setText("Ib:");
        lblIb.setBounds(new Rectangle(313, 304, 19, 21));
        lblIc.setBounds(new Rectangle(448, 232, 19, 21));
        lblIc.setText("Ic:");
        lblIc.setForeground(Color.white);
        lblIg.setForeground(Color.white);
        lblIg.setText("Ig:");
        lblIg.setBounds(new Rectangle(448, 250, 19, 21));
        lblI0.setForeground(Color.white);
        lblI0.setText("I0:");
        lblI0.setBounds(new Rectangle(448, 268, 19, 21));
        lblI1.setBounds(new Rectangle(448, 286, 19, 21));
        lblI1.setText("I1:");
        lblI1.setForeground(Color.white);
        lblI2.setForeground(Color.white);
        lblI2.setText("I2:");
        lblI2.setBounds(new Rectangle(448, 304, 19, 21));
        lblVaValue.setBounds(new Rectangle(343, 232, 86, 22));
        lblVaValue.setForeground(Color.yellow);
        lblVaValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblVbValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblVbValue.setForeground(Color.yellow);
        lblVbValue.setBounds(new Rectangle(343, 250, 92, 22));
        lblVcValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblVcValue.setForeground(Color.yellow);
        lblVcValue.setBounds(new Rectangle(343, 268, 88, 22));
        lblIaValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblIaValue.setForeground(Color.yellow);
        lblIaValue.setBounds(new Rectangle(343, 286, 89, 22));
        lblIbValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblIbValue.setForeground(Color.yellow);
        lblIbValue.setBounds(new Rectangle(343, 304, 89, 22));
        lblIcValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblIcValue.setForeground(Color.yellow);
        lblIcValue.setBounds(new Rectangle(475, 232, 89, 22));
        lblIgValue.setBounds(new Rectangle(475, 250, 92, 22));
        lblIgValue.setForeground(Color.yellow);
        lblIgValue.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblI0Value.setBounds(new Rectangle(475, 268, 91, 22));
        lblI0Value.setForeground(Color.yellow);
        lblI0Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblI1Value.setBounds(new Rectangle(475, 286, 94, 22));
        lblI1Value.setForeground(Color.yellow);
        lblI1Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblI2Value.setFont(new Font("Dialog", Font.PLAIN, 9));
        lblI2Value.setForeground(Color.yellow);
        lblI2Value.setBounds(new Rectangle(475, 304, 91, 22));

        listEvents.setBackground(Color.black);
        listEvents.setFont(new Font("Monospaced", Font.PLAIN, 11));
        listEvents.setForeground(Color.white);
        listEvents.setBounds(new Rectangle(11, 362, 579, 93));

        // Many components are added more than once; AWT removes a component from its container
        // before adding it again, so each appears once and its stacking order follows its last add
        // call.
        add(listFileFlt, null);
        add(lblGenInfotxt, null);
        add(lblDateTimetxt, null);
        add(lblLineSettxt, null);
        add(lblZ1txt, null);
        add(lblZ0txt, null);
        add(lblLineLengthtxt, null);
        add(lblPreMeastxt, null);
        add(lbl_Pre_Va, null);
        add(lbl_Pre_Vb, null);
        add(lbl_Pre_Vc, null);
        add(lbl_Pre_Ia, null);
        add(lbl_Pre_Ib, null);
        add(lblFaultMeastxt, null);
        add(lblVa, null);
        add(lblVb, null);
        add(lblVc, null);
        add(lblIa, null);
        add(lblIb, null);
        add(lblEventNumbertxt, null);
        add(lblEventNumber, null);
        add(lblZ1, null);
        add(lblRecloBreatxt, null);
        add(lblReclosertxt, null);
        add(lblRecloser, null);
        add(lblBreakertxt, null);
        add(lblBreaker, null);
        add(lblPreIcValue, null);
        add(lblPreIgValue, null);
        add(lblPreI0Value, null);
        add(lblPreI1Value, null);
        add(lblPreI2Value, null);
        add(lblIcValue, null);
        add(lblIgValue, null);
        add(lblI0Value, null);
        add(lblI1Value, null);
        add(lblI2Value, null);
        add(lbl_Pre_Ic, null);
        add(lbl_Pre_Ig, null);
        add(lbl_Pre_I0, null);
        add(lbl_Pre_I2, null);
        add(lbl_Pre_I1, null);
        add(lblPreVaValue, null);
        add(lblPreVbValue, null);
        add(lblPreVcValue, null);
        add(lblPreIaValue, null);
        add(lblPreIbValue, null);
        add(lblPreIgValue, null);
        add(lblPreI0Value, null);
        add(lblPreI1Value, null);
        add(lblPreI2Value, null);
        add(lblIc, null);
        add(lblIg, null);
        add(lblI0, null);
        add(lblI1, null);
        add(lblI2, null);
        add(lblVaValue, null);
        add(lblVbValue, null);
        add(lblVcValue, null);
        add(lblIaValue, null);
        add(lblIbValue, null);
        add(lblI0Value, null);
        add(lblFaultTypetxt, null);
        add(lblDistancetxt, null);
        add(lblDistance, null);
        add(lblFaultType, null);
        add(lblPreIcValue, null);
        add(lblPreIgValue, null);
        add(lblPreI2Value, null);
        add(lblPreI0Value, null);
        add(listEvents, null);
        add(lblPreIcValue, null);
        add(lblPreI2Value, null);
        add(lblPreMeastxt, null);
        add(lbl_Pre_Ic, null);
        add(lbl_Pre_Ig, null);
        add(lblPreI1Value, null);
        add(lblFaultTypetxt, null);
        add(lblFaultLoctxt, null);
        add(lblDistancetxt, null);
        add(lblFaultType, null);
        add(lblDistance, null);
        add(lblRecloBreatxt, null);
        add(buttonDownload, null);
        add(lblDateTime, null);
        add(lblZ0, null);
        add(lblFaultLoctxt, null);
        add(btnMoreEvents, null);
        add(lblLineLength, null);
        add(lblGenInfotxt, null);
        add(lblEventNumbertxt, null);
        add(lblDateTimetxt, null);
        add(lblDateTime, null);
        add(lblEventNumber, null);
        add(btnMoreEvents, null);
        add(lblLineSettxt, null);
        add(lblZ1txt, null);
        add(lblZ0txt, null);
        add(lblLineLengthtxt, null);
        add(lblLineLength, null);
        add(lblZ0, null);
        add(lblZ1, null);
        add(lblReclosertxt, null);
        add(lblBreakertxt, null);
        add(lblBreaker, null);
        add(lblRecloser, null);
        add(lblRecloBreatxt, null);
        add(lblBreakertxt, null);
        add(lblReclosertxt, null);
        add(lblPreMeastxt, null);
        add(lbl_Pre_Va, null);
        add(lbl_Pre_Vb, null);
        add(lbl_Pre_Vc, null);
        add(lbl_Pre_Ia, null);
        add(lbl_Pre_Ib, null);
        add(lblPreIcValue, null);
        add(lblPreIgValue, null);
        add(lblPreI0Value, null);
        add(lblPreI1Value, null);
        add(lblPreI2Value, null);
        add(lbl_Pre_Ic, null);
        add(lbl_Pre_Ig, null);
        add(lbl_Pre_I0, null);
        add(lbl_Pre_I2, null);
        add(lbl_Pre_I1, null);
        add(lblPreVaValue, null);
        add(lblPreVbValue, null);
        add(lblPreVcValue, null);
        add(lblPreIaValue, null);
        add(lblPreIbValue, null);
        add(lblFaultMeastxt, null);
        add(lblVa, null);
        add(lblVb, null);
        add(lblVc, null);
        add(lblIa, null);
        add(lblIb, null);
        add(lblIcValue, null);
        add(lblIgValue, null);
        add(lblI0Value, null);
        add(lblI1Value, null);
        add(lblI2Value, null);
        add(lblIc, null);
        add(lblIg, null);
        add(lblI0, null);
        add(lblI1, null);
        add(lblI2, null);
        add(lblVaValue, null);
        add(lblVbValue, null);
        add(lblVcValue, null);
        add(lblIaValue, null);
        add(lblIbValue, null);
        add(listEvents, null);


    }

    /**
     * Skips the default background clear, so the tiles are drawn straight over the previous frame.
     */
    public void update(Graphics g) { paint(g); }

    public void paint(Graphics g) {
        if (bgImage!=null && bgImage.getWidth(null)>0 && bgImage.getHeight(null)>0) {
            // Tiles start at the origin and step by the image size until the whole area is
            // covered: a 100x50 image on a 600x460 applet draws 6 columns and 10 rows.
            for(int y=0; y < getSize().height; y += bgImage.getHeight(null))
                for(int x=0; x < getSize().width; x += bgImage.getWidth(null))
                    g.drawImage(bgImage,x,y,this);
        }
        else g.clearRect(0,0,getSize().width,getSize().height);
    }

    /**
     * Saves the text of the currently loaded report to a file the user picks, suggesting the
     * device file name, and reports the outcome in a message box.
     */
    void buttonDownload_actionPerformed(ActionEvent e) {
        String sFichero = "";
        String sDir = "";
        FileDialog loader;
        int inumfault = 0;

        // List index 2 with a range starting at 5 gives report 7, suggested as FLT007.TXT.
        inumfault = listFileFlt.getSelectedIndex() + iInitReportFileNumber;
        // There is nothing to save without a selection or without report text from a successful
        // download.
        if (listFileFlt.getSelectedIndex() < 0 || sReportData.length() == 0) return;
        loader = new FileDialog(new Frame(), Languages.txtFaultReport[18][iIdioma], FileDialog.SAVE);
        loader.setFile(FILEFLTTXT+myFormatter.format(inumfault)+FILEEXTENSION);
        loader.show();
        sFichero = loader.getFile();
        // A null file name means the dialog was cancelled.
        if (sFichero == null) {
            loader.getOwner().dispose();
            return;
        }
        sDir = loader.getDirectory();
        loader.getOwner().dispose();
        // Everything from the first dot on is dropped because SalvarFaultReport always appends
        // .TXT, so report.log is written as report.TXT. A name starting with a dot is kept whole,
        // since the test needs an index above 0.
        if (sFichero.indexOf(".")>0)
            sFichero = sFichero.substring(0,sFichero.indexOf("."));
        if (!SalvarFaultReport(sDir+sFichero))
            new MsgBox(new Frame("650"), Languages.txtFaultReport[21][iIdioma], false, iIdioma);
        else
            new MsgBox(new Frame("650"), Languages.txtFaultReport[22][iIdioma], false, iIdioma);
    }

    /**
     * Downloads and shows the report for the selected entry. The event list and previous report
     * text are cleared first, so neither the event lines nor a save can refer to the earlier
     * report.
     */
    void listFileFlt_itemStateChanged(ItemEvent e) {
        int iReportNumber = 0;

        if (listFileFlt.getSelectedIndex() < 0) return;
        iReportNumber = listFileFlt.getSelectedIndex() + iInitReportFileNumber;
        listEvents.removeAll();
        sReportData = "";
        MouseCursor.WaitCursor();
        // Text 20 is shown on a failed download; on success PresentaDatos parses the new
        // sReportData.
        if (!BajarFaultReport(iReportNumber))
            new MsgBox(new Frame("650"), Languages.txtFaultReport[20][iIdioma], false, iIdioma);
        else
            PresentaDatos();
        MouseCursor.DefaultCursor();
    }

    /**
     * Asks the CGI for the event lines belonging to the event number of the current report and
     * fills listEvents with one entry per line.
     */
    void btnMoreEvents_actionPerformed(ActionEvent e) {
        String s = "";
        MouseCursor.WaitCursor();
        try {
             // The query string is the trimmed event number after ? with no parameter name; the
             // button is only enabled once a report has set that number.
             URL url = new URL(getDocumentBase(),sCGIPATHURL+sREPORTCGI+"?"+lblEventNumber.getText().trim());
             URLConnection urlconnection = url.openConnection();
             is = urlconnection.getInputStream();
             listEvents.removeAll();
             int inChar;
             // Reads byte by byte; each byte is cast straight to one char, so bytes 0 to 255 map
             // to the same code points.
             while ((inChar = is.read()) != -1) {
               s = "";
               // The byte already read starts the line, and the loop appends until a newline,
               // which is not kept, or the end of the reply.
               for (s = s+(char)inChar; (inChar = is.read()) != '\n' && inChar != -1;)
                     s = s+(char)inChar;
               // Quita el '\r' final de la linea
               if (s.endsWith("\r")) s = s.substring(0, s.length()-1);
               // A line equal to entry 23 in language 1 is replaced by the same entry in the
               // current language.
               if (s.equals(Languages.txtFaultReport[23][1])) s = Languages.txtFaultReport[23][iIdioma];
               // Languages 3 and 4 get their own conversion, and each line is inserted at the top,
               // so those lists show lines in reverse order of arrival; other languages append in
               // order.
               if (iIdioma == 3) listEvents.add(Idiomas.DameStringUnicode(s), 0);
               else if (iIdioma == 4) listEvents.add(Idiomas.DameStringUnicodeFromST7920(s), 0);
               else listEvents.add(s);
             }

             MouseCursor.DefaultCursor();
             CloseInputStream();
        } catch (Exception excp) {
              // Any failure still restores the cursor and closes the stream; lines already added
              // stay in the list.
              MouseCursor.DefaultCursor();
              CloseInputStream();
        }
    }

    /**
     * Returns the named applet parameter as an int, or the given default when it is absent; a
     * non-numeric value throws NumberFormatException to the caller.
     */
    private int getIntParam(String name, int defaultValue)
    {
        String sValue = this.getParameter(name);
        if(sValue != null)
            defaultValue = Integer.parseInt(sValue);
        return defaultValue;
    }
    /**
     * Resets every value label to a placeholder pattern and disables btnMoreEvents. PresentaDatos
     * calls it first, so fields missing from a new report show placeholders rather than values
     * from the previous report.
     */
    private void VaciarLabels(){
        lblDateTime.setText("**:**:**   ****/**/**");
        lblZ1.setText("*.* OHM  ***º");
        lblEventNumber.setText("****");
        lblZ0.setText("*.* OHM  ***º");
        lblLineLength.setText("***.***");
        lblFaultType.setText("***");
        lblDistance.setText("*.***");
        btnMoreEvents.setEnabled(false);
        lblRecloser.setText("*************");
        lblBreaker.setText("**");
        lblPreVaValue.setText("*.*** KV ***º");
        lblPreVbValue.setText("*.*** KV ***º");
        lblPreVcValue.setText("*.*** KV ***º");
        lblPreIaValue.setText("*.*** KA ***º");
        lblPreIbValue.setText("*.*** KA ***º");
        lblPreIcValue.setText("*.*** KA ***º");
        lblPreIgValue.setText("*.*** KA ***º");
        lblPreI0Value.setText("*.*** KA ***º");
        lblPreI1Value.setText("*.*** KA ***º");
        lblPreI2Value.setText("*.*** KA ***º");
        lblVaValue.setText("*.*** KV ***º");
        lblVbValue.setText("*.*** KV ***º");
        lblVcValue.setText("*.*** KV ***º");
        lblIaValue.setText("*.*** KA ***º");
        lblIbValue.setText("*.*** KA ***º");
        lblIcValue.setText("*.*** KA ***º");
        lblIgValue.setText("*.*** KA ***º");
        lblI0Value.setText("*.*** KA ***º");
        lblI1Value.setText("*.*** KA ***º");
        lblI2Value.setText("*.*** KA ***º");
    }
    /**
     * Maps the report text onto the labels purely by line position: lines are split out, blank
     * ones skipped, the part after '=' kept, and the running count of non-blank lines picks the
     * target label.
     */
    private void PresentaDatos(){
        int iSections=0;
        int i;
        char chCaracter;
        String sAux="", sAux2="";
        String[] asData = new String[50];
        int i2 = 0;
        int iIgual=0;

        // Splits on '\n' and drops every '\r'; text after the last '\n' is not stored, and asData
        // has room for 50 lines.
        for (i=0;i<this.sReportData.length();i++){
            if ((chCaracter=this.sReportData.charAt(i))=='\r') continue;
            if (chCaracter=='\n'){
                asData[iSections] = sAux;
System.out.println(sAux);
                sAux="";
                iSections++;
                continue;
            }
            sAux += sReportData.charAt(i);
        }
        VaciarLabels();
        for (i=0;i<iSections;i++){
            sAux = asData[i];
            // Blank lines are skipped and do not advance i2, so field positions count only
            // non-blank lines.
            if ((sAux.length() == 0)||(sAux.trim().equals(""))) continue;
            iIgual = sAux.indexOf("=");
            // When '=' appears past position 0 only the text after it is shown, so Z1=3.1 becomes
            // 3.1; a line with no '=', or starting with one, is used whole.
            if (iIgual>0) sAux = sAux.substring(iIgual+1);
            // i2 is the position among non-blank lines; positions without a case, such as 1, 2, 6,
            // 10, 13, 16 and 27, are read and ignored.
            switch (++i2){
                // Positions 3 and 4 form one label: the third value is converted by
                // DameStringUnicode, a space is appended, and the fourth value completes it, so A
                // and B show as A B.
                case 3:
                    sAux2 = Idiomas.DameStringUnicode(sAux);
                    sAux2 += " ";
                break;
                case 4:
                    sAux2 += sAux;
                    lblDateTime.setText(sAux2);
                break;
                case 5:
                    // The event request becomes available only when the report has a fifth
                    // non-blank line.
                    btnMoreEvents.setEnabled(true);
                    lblEventNumber.setText(sAux);
                break;
                case 7:
                    lblZ1.setText(sAux);
                break;
                case 8:
                    lblZ0.setText(sAux);
                break;
                case 9:
                    lblLineLength.setText(sAux);
                break;
                case 11:
                    lblFaultType.setText(sAux);
                break;
                case 12:
                    lblDistance.setText(sAux);
                break;
                case 14:
                    lblRecloser.setText(Idiomas.DameStringUnicode(sAux));
                break;
                case 15:
                    lblBreaker.setText(sAux);
                break;
                case 17:
                    lblPreVaValue.setText(sAux);
                break;
                case 18:
                    lblPreVbValue.setText(sAux);
                break;
                case 19:
                    lblPreVcValue.setText(sAux);
                break;
                case 20:
                    lblPreIaValue.setText(sAux);
                break;
                case 21:
                    lblPreIbValue.setText(sAux);
                break;
                case 22:
                    lblPreIcValue.setText(sAux);
                break;
                case 23:
                    lblPreIgValue.setText(sAux);
                break;
                case 24:
                    lblPreI0Value.setText(sAux);
                break;
                case 25:
                    lblPreI1Value.setText(sAux);
                break;
                case 26:
                    lblPreI2Value.setText(sAux);
                break;
                case 28:
                    lblVaValue.setText(sAux);
                break;
                case 29:
                    lblVbValue.setText(sAux);
                break;
                case 30:
                    lblVcValue.setText(sAux);
                break;
                case 31:
                    lblIaValue.setText(sAux);
                break;
                case 32:
                    lblIbValue.setText(sAux);
                break;
                case 33:
                    lblIcValue.setText(sAux);
                break;
                case 34:
                    lblIgValue.setText(sAux);
                break;
                case 35:
                    lblI0Value.setText(sAux);
                break;
                case 36:
                    lblI1Value.setText(sAux);
                break;
                case 37:
                    lblI2Value.setText(sAux);
                break;
            }
        }
    }

    /**
     * Fetches FLT plus the three-digit number plus .TXT in TFTP octet mode into sReportData; an
     * empty result, from a failed transfer or an empty file, counts as failure.
     */
    private boolean BajarFaultReport(int iReportIndex){
        sReportData = "";
        sReportData = miTFTP.TFTP_Get(sF650_IP_Address, FILEFLTTXT+myFormatter.format(iReportIndex)+FILEEXTENSION, "octet");
        if (sReportData.equals("")) return false;
        else return true;
    }

    /**
     * Writes sReportData to the given path with .TXT appended; any exception gives false, which
     * the caller reports with text 21.
     */
    private boolean SalvarFaultReport(String sDestino){
        try {
            FileWriter output = new FileWriter(new File(sDestino+FILEEXTENSION), Charset.forName("ISO-8859-1"));
            output.write(sReportData);
            output.flush();
            output.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Fetches DIR.TXT from the device, keeps the report entries and sets the number range; returns
     * false when no line mentions FLT, which makes run stop before filling the list.
     */
    private boolean ListarReportesFalta(){
        String sDirList="";
        String sreplyList="";
        sDirList = miTFTP.TFTP_Get(sF650_IP_Address, "DIR.TXT", "octet");
        sreplyList = ParseDirList(sDirList);
        if (!sreplyList.equals("")){
            // Its result is always true, so only the filtered list decides success.
            Get_Init_and_Final_Indexes(sreplyList);
            return true;
        }   
        return false;
    }
    /**
     * Keeps each non-empty line containing FLT, cut at the first ';', and ends every kept name
     * with CRLF, so FLT004.TXT;x becomes FLT004.TXT.
     */
    private String ParseDirList(String sDirList){
        StringTokenizer st = new StringTokenizer(sDirList,sCRLF);
        String sAux = "";
        // The token count is taken up front, so the loop runs exactly once per line.
        int imaxFiles = st.countTokens();
        String sAuxFltFiles = "";

        for (int i=0;i<imaxFiles;i++){
            sAux = st.nextToken();
            int ibeginindex = sAux.indexOf(FILEFLTTXT);
            if (ibeginindex != -1)
                sAuxFltFiles += sAux.substring(0, sAux.indexOf(';')) + sCRLF;
        }
        return sAuxFltFiles;
    }

    /**
     * Scans the filtered names for the lowest and highest well-formed report number; the minimum
     * starts at 999 and the maximum at 0, so the first valid number sets both.
     */
    private boolean Get_Init_and_Final_Indexes(String sList){
         StringTokenizer st = new StringTokenizer(sList,sCRLF);
        String sAux = "";
        int imaxFiles = st.countTokens();
        int iAux;
        iInitReportFileNumber = 999;
        iFinalReportFileNumber = 0;

        for (int i=0;i<imaxFiles;i++){
            sAux = st.nextToken();
            int ibeginindex = sAux.indexOf(FILEFLTTXT);
            if (ibeginindex != -1){
                // Drops the three letters of FLT and the last four characters, the extension, so
                // FLT012.TXT gives 012.
                sAux = sAux.substring(ibeginindex+3, sAux.length()-4);
                try {
                    iAux = Integer.parseInt(sAux);
                } catch (NumberFormatException NFE) {
                    continue;
                }
                // Accepts only numbers that round-trip through the three-digit format: 012 passes,
                // while 12 or 0012 fail; non-numeric text was already skipped above.
                if (sAux.equals(myFormatter.format(iAux))) {
                    // With FLT003.TXT and FLT010.TXT the range becomes 3 to 10; with no valid name
                    // it stays 999 to 0 and run lists nothing.
                    iInitReportFileNumber = iInitReportFileNumber > iAux ? iAux : iInitReportFileNumber;
                    iFinalReportFileNumber = iFinalReportFileNumber > iAux ? iFinalReportFileNumber : iAux;
                }
            }
            sAux = "";
        }
        return true;
    }

    /**
     * The null check covers a request that failed before the stream was assigned; a failing close
     * is ignored.
     */
    private void CloseInputStream(){
        try
        {
          if(is != null)
            is.close();
        } catch (Exception exception) {}
    }
}
