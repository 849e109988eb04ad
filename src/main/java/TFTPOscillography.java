/*
 * Lists the oscillography records stored on the host the applet was loaded from, shows a selected
 * record's header, and downloads the record's HDR, CFG and DAT files over TFTP to a local path. A
 * background thread started in start() fetches DIR.TXT, reduces it to the lowest and highest OSC
 * file numbers, and fills the list. From then on, every request gets its file number as the list
 * index plus the lowest number. Selecting an entry fetches that header into the text area. The
 * download button needs both a selection and a non-empty header, then may launch an external
 * program whose folder is read from WIN.INI.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class TFTPOscillography extends Applet implements Runnable
{
	private String sCRLF = "\r\n";		
	private Languages Idiomas = new Languages();
	private int iIdioma = 1;

	/**
	 * Prefix of every record file name, both when parsing the listing and when building request
	 * names, e.g. record 7 becomes "OSC007".
	 */
	private final String FILEOSCTXT = "OSC"; 
	/**
	 * Pads record numbers to three digits (7 gives "007"); it is also used to reject listing
	 * entries whose digits are not exactly in this form.
	 */
	DecimalFormat myFormatter = new DecimalFormat("000");

	private ReadWriteAPI ReadWrite = new ReadWriteAPI();
	private String winPath = "";
	private String ge_nesisPath = "";

	/**
	 * Set by Get_Init_and_Final_Indexes; list entry i stands for record iInitOscFileNumber + i, so
	 * the numbers are taken to be contiguous.
	 */
	private int iInitOscFileNumber;
	private int iFinalOscFileNumber;
	private String sF650_IP_Address = "";

	private TFTP miTFTP;					/* Communication class	*/
	private MyCursor MouseCursor;

	Image bgImage = null;

  	Button buttonDownloadOsc = new Button();
  	List listFileOsc = new List(4, false);
  	TextArea textCabecera = new TextArea();

	private volatile Thread Thread_TFTP_Init = null;     

	public void destroy()
	{
		// The field is cleared before interrupting so that the loop condition in run() fails and
		// the thread ends.
		if (Thread_TFTP_Init != null)
		{
			Thread t = Thread_TFTP_Init;
			Thread_TFTP_Init = null;
			t.interrupt();
		}

		if (miTFTP != null)
			miTFTP = null;
		
		super.destroy();
	}

	public void start()
	{
		if (Thread_TFTP_Init == null)
		{
			Thread_TFTP_Init = new Thread(this);
			Thread_TFTP_Init.start();
		}

		super.start();
	}

	public void stop()
	{
		super.stop();
	}

	public void run()
	{
		boolean flag = true;

		/* Init TFTP. */
		boolean TFTP_Initialized = false;

		// Only the first pass does work; later passes find TFTP_Initialized true and do nothing
		// until destroy() clears the field.
		while (Thread_TFTP_Init != null)
		{
			if (TFTP_Initialized == false)
			{
				MouseCursor.WaitCursor();
				TFTP_Initialized = true;

				// The device address is the host of the applet's code base, so all TFTP requests
				// go back to that host.
				sF650_IP_Address = getCodeBase().getHost();

				miTFTP = new TFTP();


				/* Build oscillo list. */
				if (ListarOscilos())
				{
					// The range is inclusive, and labels use the unpadded number, e.g. text plus
					// "12".
					for (int i=iInitOscFileNumber;i<=iFinalOscFileNumber;i++)
	    			    {
	    			      	listFileOsc.add(Languages.txtOscillography[1][iIdioma] + String.valueOf(i));
		    		}

				}

				/* allow layout */
				if (flag)
				{
					flag = false;
					doLayout();
				}

				repaint();
				MouseCursor.DefaultCursor();
			}
	}
}

	public void init()
	{
		try
		{
			MouseCursor = new MyCursor(getParent());

			MediaTracker mt = new MediaTracker(this);
			// Load background image
			bgImage = getImage(new URL(getDocumentBase(), "Images/rightImage.jpg"));
			mt.addImage(bgImage, 0);
			// Blocks until the image is loaded, so paint() can tile it using its real width and
			// height.
			mt.waitForAll();

			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

  private void jbInit() throws Exception
  {

    // LANG selects the column read from the Languages text tables; it stays 1 when the parameter
    // is absent.
    iIdioma = getIntParam ("LANG", iIdioma);

    buttonDownloadOsc.setActionCommand("buttonDownload");
    buttonDownloadOsc.setFont(new Font("Monospaced", Font.PLAIN, 11));
    buttonDownloadOsc.setLabel(Languages.txtOscillography[0][iIdioma]);
    buttonDownloadOsc.setBounds(new Rectangle(69, 270, 222, 27));
    buttonDownloadOsc.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        buttonDownloadOsc_actionPerformed(e);
      }
    });

    setBackground(SystemColor.textHighlight);
    // With no layout manager, the setBounds rectangles below are absolute pixel positions.
    setLayout(null);
    listFileOsc.setBackground(SystemColor.windowBorder);
    listFileOsc.setFont(new Font("Monospaced", Font.PLAIN, 11));
    listFileOsc.setForeground(Color.orange);
    listFileOsc.setBounds(new Rectangle(68, 41, 222, 225));
    listFileOsc.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        listFileOsc_itemStateChanged(e);
      }
    });

    textCabecera.setBackground(SystemColor.info);

    textCabecera.setEditable(false);
    textCabecera.setFont(new Font("Monospaced", Font.BOLD, 12));
    textCabecera.setForeground(SystemColor.activeCaption);
    textCabecera.setBounds(new Rectangle(295, 41, 185, 225));
    add(listFileOsc, null);
    add(textCabecera, null);
    add(buttonDownloadOsc, null);

  }


	/**
	 * Skips the default clear because paint() covers the whole area itself.
	 */
	public void update(Graphics g)
	{
   		paint(g);	
  	}

	public void paint(Graphics g)
	{
		if (bgImage != null && bgImage.getWidth(null) > 0 && bgImage.getHeight(null) > 0)
		{
			// Tiles the image across the applet in rows and columns, stepping by its height and
			// width.
			for (int y = 0; y < getSize().height; y += bgImage.getHeight(null))
			{
				for (int x = 0; x < getSize().width; x += bgImage.getWidth(null))
				{
					// Draw a background image
					g.drawImage(bgImage, x, y, this);
				}
			}
		}
		else
			g.clearRect(0, 0, getSize().width, getSize().height);

	}

  void buttonDownloadOsc_actionPerformed(ActionEvent e)
  {
    String sFichero = "";
    String sDir = "";
    int inumoscilo = 0;

    // With no selection this is iInitOscFileNumber - 1, but it is only used after the check below.
    inumoscilo = listFileOsc.getSelectedIndex()+iInitOscFileNumber;

    // A non-empty header shows that the record was read from the device.
    if (listFileOsc.getSelectedIndex() >= 0 && textCabecera.getText().length() != 0)
    {
      // Ask where to save the oscillography files
      FileDialog loader = new FileDialog(new Frame(), Languages.txtOscillography[2][iIdioma], FileDialog.SAVE);
      // Suggests a name such as OSC012.DAT for record 12.
      loader.setFile(new StringBuffer(FILEOSCTXT).append(myFormatter.format(inumoscilo)).append(".DAT").toString());
      loader.show ();
      sFichero = loader.getFile();
      if (sFichero == null)
      {
        loader.getOwner().dispose ();
        return;
      }
      sDir = loader.getDirectory();
      loader.getOwner().dispose ();
    
      // Drops the extension because BajarOscilo appends .HDR, .CFG and .DAT itself, e.g. "rec.dat"
      // becomes "rec"; a name starting with a dot is kept whole.
      if (sFichero.indexOf(".") > 0)
  	  	sFichero = sFichero.substring(0, sFichero.indexOf("."));
      if (BajarOscilo(inumoscilo, sDir + sFichero))
      {
        MsgBox message2 = new MsgBox(new Frame("650"), Languages.txtOscillography[3][iIdioma] + Languages.txtOscillography[4][iIdioma], true, iIdioma);
        if (message2.id == true)
        {
          	winPath = "";
          	Properties sysProps = System.getProperties();
          	// This property gives the Windows directory; when it is null or empty, the else branch
          	// shows a message instead.
          	winPath = sysProps.getProperty("com.ms.windir");

		if (winPath != null && !winPath.equals(""))
		{
          		try
          		{
			  	ge_nesisPath = "";
            		  	// Reads the "path" key of the GE_NESIS section, with " " as the default; a blank path
            		  	// counts as none, and so does a program that can't be started.
            		  	ge_nesisPath = ReadWriteAPI.getPrivateProfileString("GE_NESIS", "path", " ", winPath+"\\WIN.INI");

            		  	// Runs the program with three quoted arguments: the executable, the saved
            		  	// DAT file and a configuration template, all under the path read above.
            		  	if (!ge_nesisPath.trim().equals(""))
            			  	Runtime.getRuntime().exec('"'+ ge_nesisPath + "Ge_osc\\exe\\ge_osc.exe"+'"' + " "+ '"' + sDir + sFichero + ".DAT" + '"' + " "+ '"' + ge_nesisPath + "Ge_osc\\templ\\F650.CNF"+'"');
			  	else
			    		new MsgBox(new Frame("650"), Languages.txtOscillography[5][iIdioma], false, iIdioma);
        		}
        		catch (Exception E)
           		 {
			    		new MsgBox(new Frame("650"), Languages.txtOscillography[5][iIdioma], false, iIdioma);
           		 }

			}
       			else
	      			new MsgBox(new Frame("650"), Languages.txtOscillography[6][iIdioma], false, iIdioma);
		}
     	}
    	else
      		new MsgBox(new Frame("650"), Languages.txtOscillography[7][iIdioma], false, iIdioma);
   		}
  	}

	
  	void listFileOsc_itemStateChanged(ItemEvent e)
	  {
    		if (listFileOsc.getSelectedIndex() >= 0)
    		{
      			/* Select oscillo */
      			MouseCursor.WaitCursor();

	      		// Turns the list index into the record number used in file names.
	      		int iOscNumber = listFileOsc.getSelectedIndex() + iInitOscFileNumber;

      			// On failure the header is cleared, which also keeps the download button from
      			// acting on this record.
      			if (!BajarCabeceraOscilo(iOscNumber))
        		{
          		textCabecera.setText("");
          		new MsgBox(new Frame("650"), Languages.txtOscillography[8][iIdioma], false, iIdioma);
        		}
    			MouseCursor.DefaultCursor();
    		}
  	}

	  //Get Integer parameter value
  	private int getIntParam (String name, int defaultValue)
  	{
	    String sValue = getParameter(name);
    	// A non-numeric value makes parseInt throw NumberFormatException.
    	if (sValue != null) defaultValue = Integer.parseInt(sValue);
    		return defaultValue;
  	}

/* Baja la cabecera del oscilo */
	private boolean BajarCabeceraOscilo(int iOscIndex)
 	{
	    String scabecera = "";
		
	   // Clears the old header so it is not shown while the transfer runs.
	   textCabecera.setText(scabecera);

	   scabecera = miTFTP.TFTP_Get(sF650_IP_Address, FILEOSCTXT + myFormatter.format(iOscIndex) + ".HDR", "octet");

	    textCabecera.setText(scabecera);

	    // An empty reply counts as failure.
	    return (!scabecera.equals(""));
  	}

  //Baja el oscilo
  	private boolean BajarOscilo(int NumeroOscilo, String sDestino)
  	{
    		boolean boRes = true;

    	try
    	{
      		String ficherito="";
      		ficherito = FILEOSCTXT + myFormatter.format(NumeroOscilo);

      		// Using &= still runs all three transfers after one fails; the result is true only if
      		// every transfer succeeds.
      		boRes &= miTFTP.TFTP_Get(sF650_IP_Address, ficherito + ".HDR",
      			sDestino + ".HDR", "octet");
      		boRes &= miTFTP.TFTP_Get(sF650_IP_Address, ficherito + ".CFG",
      			sDestino + ".CFG", "octet");
      		boRes &= miTFTP.TFTP_Get(sF650_IP_Address, ficherito + ".DAT",
      			sDestino + ".DAT", "octet");

      		return boRes;
    	}
    	catch (Exception e)
    	{
      		return false;
    	}
  	}

	  //List Oscillo
  	private boolean ListarOscilos()
  	{
    		String sDirList = "";
    		String sreplyList = "";

    		// Fetches the device's directory listing as text.
    		sDirList = miTFTP.TFTP_Get(sF650_IP_Address, "DIR.TXT", "octet");

    		sreplyList = ParseDirList(sDirList);

    		// When no OSC lines are found, the range fields keep their previous values and the
    		// list stays empty.
    		if (!sreplyList.equals(""))
    		{
      			Get_Init_and_Final_Indexes(sreplyList);
      			return true;
    		}
			return false;
  	}

  //Parsea la llamada a DIR.TXT
  	private String ParseDirList(String sDirList)
  	{
    		// The delimiter set splits on either CR or LF, so empty lines between them produce no
    		// tokens.
    		StringTokenizer st = new StringTokenizer(sDirList,sCRLF);
    		String sAux = "";
    		int imaxFiles = st.countTokens();
    		String sAuxOscFiles = "";
    		int ibeginindex;

    		for (int i=0; i < imaxFiles; i++)
    		{
      			sAux = st.nextToken();
      			ibeginindex = sAux.indexOf(FILEOSCTXT);
      			// Keeps the text before the first ';' of each line containing the prefix, one line
      			// per entry.
      			if (ibeginindex != -1) sAuxOscFiles += sAux.substring(0,sAux.indexOf(';'))+sCRLF;
    		}
    		return sAuxOscFiles;
  	}

  	//Busca el indice inicial y final de los ficheros de oscillos
  	private boolean Get_Init_and_Final_Indexes(String sList)
  	{
    		StringTokenizer st = new StringTokenizer(sList,sCRLF);
    		String sAux = "";
    		int imaxFiles = st.countTokens();
    		int iAux;
    		int ibeginindex;

    		// Start values for a running minimum and maximum, so the first valid number replaces
    		// both.
    		iInitOscFileNumber = 999;
    		iFinalOscFileNumber = 0;

    		for (int i=0; i < imaxFiles; i++)
    		{
      			sAux = st.nextToken();
     			ibeginindex = sAux.indexOf(FILEOSCTXT);
      			if (ibeginindex != -1)
      			{
        			// Removes the three-letter prefix and the last four characters, e.g.
        			// "OSC012.DAT" gives "012".
        			sAux = sAux.substring(ibeginindex+3, sAux.length()-4);

        			try {iAux = Integer.parseInt(sAux);}
        			catch(NumberFormatException NFE) {continue;}

        			// "12" parses but formats as "012", so only exact three-digit entries update
        			// the range.
        			if (sAux.equals(myFormatter.format(iAux)))
        			{
          				iInitOscFileNumber = iInitOscFileNumber > iAux ? iAux : iInitOscFileNumber;
          				iFinalOscFileNumber = iFinalOscFileNumber > iAux ? iFinalOscFileNumber : iAux;
        			}
      			}
      			sAux = "";
    		}
    		// Always returns true; ListarOscilos ignores the result.
    		return true;
  	}
}
