/*
 * Downloads a datalogger's header and data files from the device that served the applet over TFTP,
 * and converts the data into COMTRADE BINARY .DAT and .CFG files. On start a worker thread fetches
 * the header text, parses its INFO and CHANNEL sections into the channel and sample fields, and
 * shows it. The download button then saves the raw .DAT and .HDR under a chosen path. It rewrites
 * the circular-buffer .DAT in chronological order with sample numbers and accumulated time
 * offsets, then writes a .CFG. The .CFG uses the header fields and the sample count found during
 * conversion, so conversion must run first.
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
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 *<p>Description: Generación de ficheros Comtrade desde la descarga de DataLogger</p>
 */

public class TFTPDataLogger extends Applet implements Runnable {

  /**
   * Used only for DameStringUnicode on channel names; button and label texts come from the static
   * Languages.txtDataLogger table, indexed [message][iIdioma].
   */
  private Languages Idiomas = new Languages();
  /**
   * Column into Languages.txtDataLogger; replaced by the LANG applet parameter when one is given.
   */
  private int iIdioma = 1;

  /**
   * Base name of the files on the device (with .HDR and .DAT) and the default file name in the
   * save dialog.
   */
  private final String FILEDATALOGGERTXT = "DLG001";
  /**
   * Sizes the per-channel arrays, so a header whose channel count exceeds this cannot be stored in
   * them.
   */
  private final byte MAX_NUM_CHANELS=16;
  private String urladdress = "";
  Button buttonDownload = new Button();
  private TFTP miTFTP;
  private volatile Thread Thread_TFTP_Init;
  private String sF650_IP_Address="";
  Image bgImage = null;
  private MyCursor MouseCursor;
// Variables de cabecera del datalogger:
  private String[] asChanelTxt = new String[MAX_NUM_CHANELS];
  private String[] asChanelUnit =  new String[MAX_NUM_CHANELS];
  private final String DATALOGGER_SCALEFACTOR="0.008";
  private final String DEFAULT_TIMESTAMP_MULTIPLIER = "1000000.0";
  private final String DEFAULT_FREQUENCY = "50";

  private String sFrequency;
  private String[] asChanelScale =  new String[MAX_NUM_CHANELS];
  private byte byNumChanels=0;
  private int iSampleSeconds=0; //muestras cada XX de segundo
  private int iNumSamples=0;
  /**
   * Bytes per raw record: an 8-byte timestamp followed by 2 bytes per channel, e.g. 16 channels
   * give 8+32 = 40 bytes.
   */
  private int iSampleSize=0;
  /**
   * Expected as "Y/M/D,time"; DameFechaEurope and GenerarDLG_CFGFile split it on the slashes and
   * the first comma.
   */
  private String sFechaFirstSample="";
  private String sFechaLastSample="";

  private ReadWriteAPI ReadWrite = new ReadWriteAPI();
  private FileOutputStream fosOutTmpFile;
  TextArea textCabecera = new TextArea();
  Label lblFirst = new Label();
  Label lblLast = new Label();
  Label lblFirstDate = new Label();
  Label lblLastDate = new Label();


  public TFTPDataLogger() {
    Thread_TFTP_Init = null;
  }

  public void destroy(){
    if (Thread_TFTP_Init != null){
      // The reference is copied and cleared before the interrupt because run loops only while
      // Thread_TFTP_Init is non-null, so clearing it is what ends that loop.
      Thread T = Thread_TFTP_Init;
      Thread_TFTP_Init = null;
      T.interrupt();
    }

    if (miTFTP != null)miTFTP = null;
    super.destroy();
  }

  public void start(){
  // A thread is created only when none exists, so repeated start calls do not launch a second
  // download.
  if (Thread_TFTP_Init == null){
    Thread_TFTP_Init = new Thread(this);
    Thread_TFTP_Init.start();
    }
    super.start();
  }


  public void stop(){
    super.stop();
  }


  public void run() {

    boolean flag = true;
    boolean TFTP_Initialized = false;

    while (Thread_TFTP_Init != null) {

      // The guard makes the header download and layout happen once; after that the loop keeps
      // running until destroy clears the thread reference.
      if(!TFTP_Initialized){
        MouseCursor.WaitCursor();

        TFTP_Initialized = true;
        // The device address is the host the applet was loaded from.
        sF650_IP_Address = getCodeBase().getHost();

        miTFTP = new TFTP();
        BajarCabeceraDatalogger();
        if( flag ) {
          flag = false;
          doLayout();
        }
        repaint();
        MouseCursor.DefaultCursor();
      }
    }

  }

  //Initialize the applet
  public void init() {
    try {
		MouseCursor = new MyCursor(getParent());
                // Waiting on the tracker ensures the background image has its real size before
                // paint tiles it.
                MediaTracker tracker = new MediaTracker(this);
                bgImage = getImage( new URL(getDocumentBase (), "Images/rightImage.jpg" ));
                tracker.addImage(bgImage, 0);
                tracker.waitForAll();
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception  {
    // A non-numeric LANG value throws, and init's catch then skips the rest of the component
    // setup.
    iIdioma = getIntParam("LANG", iIdioma );
    buttonDownload.setActionCommand("buttonDownload");
    buttonDownload.setFont(new Font("Monospaced", Font.PLAIN, 11));
    buttonDownload.setLabel(Languages.txtDataLogger[0][iIdioma]);
    buttonDownload.setBounds(new Rectangle(49, 94, 120, 27));
    buttonDownload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        buttonDownload_actionPerformed(e);
      }
    });
    this.setBackground(SystemColor.textHighlight);
    this.setLayout(null);
    textCabecera.setBackground(SystemColor.info);
    textCabecera.setEditable(false);
    textCabecera.setFont(new Font("Dialog", Font.BOLD, 12));
    textCabecera.setForeground(SystemColor.activeCaption);
    textCabecera.setVisible(false);
    textCabecera.setBounds(new Rectangle(49, 94, 247, 65));
    lblFirst.setBackground(SystemColor.info);
    lblFirst.setFont(new Font("Monospaced", Font.PLAIN, 11));
    lblFirst.setForeground(Color.black);
    lblFirst.setText(Languages.txtDataLogger[1][iIdioma]);
    lblFirst.setBounds(new Rectangle(50, 35, 196, 25));
    lblLast.setBackground(SystemColor.info);
    lblLast.setFont(new Font("Monospaced", Font.PLAIN, 11));
    lblLast.setText(Languages.txtDataLogger[2][iIdioma]);
    lblLast.setBounds(new Rectangle(50, 60, 196, 25));
    lblFirstDate.setBackground(SystemColor.info);
    lblFirstDate.setFont(new Font("Monospaced", Font.PLAIN, 11));
    lblFirstDate.setForeground(Color.blue);
    lblFirstDate.setText("**************");
    lblFirstDate.setBounds(new Rectangle(248, 35, 150, 25));
    lblLastDate.setBackground(SystemColor.info);
    lblLastDate.setFont(new Font("Monospaced", Font.PLAIN, 11));
    lblLastDate.setForeground(Color.blue);
    lblLastDate.setText("**************");
    lblLastDate.setBounds(new Rectangle(248, 60, 150, 25));
    this.add(lblFirst, null);
    this.add(textCabecera, null);
    this.add(lblLast, null);
    this.add(buttonDownload, null);
    this.add(lblFirstDate, null);
    this.add(lblLastDate, null);


  }

  /**
   * Calling paint directly skips the default clear of the background before each repaint, since
   * paint already covers the whole area.
   */
  public void update (Graphics g){
    paint(g);
  }

  public void paint (Graphics g){
    if (bgImage != null && bgImage.getWidth(null) > 0 && bgImage.getHeight(null) > 0) {
			// Tiles the image in steps of its own width and height until the applet's size is
			// covered.
			for (int y = 0; y < this.getSize().height; y += bgImage.getHeight(null))
			 for (int x = 0; x < this.getSize().width; x += bgImage.getWidth(null))
			   g.drawImage(bgImage, x, y, this);
    }
    else
         g.clearRect (0, 0, getSize().width, getSize().height );
  }




  void buttonDownload_actionPerformed( ActionEvent e ) {
    String sFichero="";
    String sDir="";

    // Empty header text means the startup header download returned nothing, so there is nothing to
    // export.
    if(textCabecera.getText().length()==0){
                  return;
    }

    FileDialog loader = new FileDialog( new Frame(),Languages.txtDataLogger[4][iIdioma],FileDialog.SAVE);
    loader.setFile(FILEDATALOGGERTXT);

    loader.show();
    sFichero=loader.getFile();
    if(sFichero==null){
      loader.getOwner().dispose();
      return;
    }
    sDir=loader.getDirectory();
    loader.getOwner().dispose();

    // Both device files are saved next to the chosen name with .DAT and .HDR added; conversion
    // runs only if both transfers succeed.
    if (!BajarDataloggerFiles(sDir+sFichero))
    { // error en la descarga...
          new MsgBox(new Frame("650"),Languages.txtDataLogger[5][iIdioma],false,iIdioma);
    }
    else  // convertir fichero a comtrade ...
    {
           if (!ConvierteFileAComtrade(sDir+sFichero+".DAT"))
           { // error en fichero de datalogger -> comtrade
             new MsgBox(new Frame("650"),Languages.txtDataLogger[7][iIdioma],false,iIdioma);
           }
           else
           { // todo ok
             sFichero = sFichero + ".CFG";
             // Must come after the conversion, because DameCabeza inside it sets iNumSamples; the
             // other values come from the header read at startup, not from the newly saved .HDR.
             if (GenerarDLG_CFGFile(sDir+sFichero,sFechaFirstSample,iNumSamples,byNumChanels))
               new MsgBox(new Frame("650"),Languages.txtDataLogger[6][iIdioma],false,iIdioma);
             else
               new MsgBox(new Frame("650"),Languages.txtDataLogger[7][iIdioma],false,iIdioma);
           }
    }
  }

  private int getIntParam( String name, int defVal ){
  String paramStr = getParameter( name );
    // A non-numeric value throws NumberFormatException to the caller instead of falling back to
    // defVal.
    if ( paramStr != null  )
    defVal = Integer.parseInt ( paramStr );
    return defVal;
  }

//-----------------------------------------------------

private boolean BajarCabeceraDatalogger()
{
  // Clears the text area first, so a failed transfer leaves it empty and disables the download
  // button's action.
  String scabecera="";
  textCabecera.setText(scabecera);

  // Fetches the header into memory as text, not to a file.
  scabecera=miTFTP.TFTP_Get(sF650_IP_Address,FILEDATALOGGERTXT+".HDR","octet");
  if(!scabecera.equals("")){
    textCabecera.append(scabecera);
    RecogeDatosHDR(scabecera);
  }
  return !scabecera.equals("");
}
//-----------------------------------------------------
private void RecogeDatosHDR(String sCabeceraTxt)
{
    // Each header key is read in its own try so that one missing or malformed entry only resets
    // that field to its fallback.
    try{
      byNumChanels = Byte.parseByte(ReadWriteAPI.getPrivateProfileString("INFO", "Number Of Channels",sCabeceraTxt));
      // The record size is updated only when the channel count parses.
      iSampleSize= 8+2*byNumChanels;
    }
    catch (Exception Excp){
      byNumChanels=0;
    }

    try{
      String sAux = ReadWriteAPI.getPrivateProfileString("INFO", "Time Between Value Retrievals",sCabeceraTxt);
      iSampleSeconds = DameSegundos(sAux);
    }
    catch (Exception Excp){
      iSampleSeconds=0;
    }

    try{
      sFechaFirstSample= ReadWriteAPI.getPrivateProfileString("INFO", "First Value Retrieval Date",sCabeceraTxt);
    }
    catch (Exception Excp){
      sFechaFirstSample="";
    }
    lblFirstDate.setText(sFechaFirstSample);

    try{
      sFechaLastSample= ReadWriteAPI.getPrivateProfileString("INFO", "Last Value Retrieval Date",sCabeceraTxt);
    }
    catch (Exception Excp){
      sFechaLastSample="";
    }
    lblLastDate.setText(sFechaLastSample);

    try{
      sFrequency= ReadWriteAPI.getPrivateProfileString("INFO", "Frequency",sCabeceraTxt);
    }
    catch (Exception Excp){
      sFrequency=DEFAULT_FREQUENCY;
    }

    // Channel sections are numbered from 1 ("CHANNEL 1", ...), while the arrays are indexed from
    // 0.
    for(byte byIndex=0; byIndex<byNumChanels;byIndex++){
      try{
        asChanelTxt[byIndex]= Idiomas.DameStringUnicode(ReadWriteAPI.getPrivateProfileString("CHANNEL " + (byIndex+1), "Measure Name",sCabeceraTxt));
      }
      catch (Exception Excp){
        asChanelTxt[byIndex]="";
      }
      try{
        asChanelUnit[byIndex]= ReadWriteAPI.getPrivateProfileString("CHANNEL " + (byIndex+1), "Measure Unit", sCabeceraTxt);
      }
      catch (Exception Excp){
        asChanelUnit[byIndex]="";
      }

      try{
       asChanelScale[byIndex]= ReadWriteAPI.getPrivateProfileString("CHANNEL " + (byIndex+1), "Measure Scale",sCabeceraTxt);
      }
      catch (Exception Excp){
        asChanelScale[byIndex]=DATALOGGER_SCALEFACTOR;
      }
    }
}
//------------------------------------------------------------
private int DameSegundos(String sAuxString){
// Reads the number before the first space and converts minutes to seconds, e.g. "5 minutes" gives
// 300 and "10 seconds" gives 10.
int iAux=0, iret=0;
        // With no space indexOf gives -1 and substring throws an exception that is not caught
        // here; RecogeDatosHDR's catch then sets iSampleSeconds to 0.
        iAux = sAuxString.indexOf(" ");
        try{
          iret = Integer.parseInt(sAuxString.substring(0, iAux).trim());
        }
        catch( NumberFormatException numEx ) {
          return 0;
        }

        if (sAuxString.indexOf("minutes")!=-1)
           return iret*60;
        else
          return iret;
}
//-----------------------------------------------------
private boolean BajarDataloggerFiles(String sDestino)
{
boolean boRes=true;

        // The &= keeps both transfers running even if the first fails, and the result is true only
        // if both succeed.
        boRes &= miTFTP.TFTP_Get(sF650_IP_Address,FILEDATALOGGERTXT+".DAT",sDestino+".DAT","octet");
        boRes &= miTFTP.TFTP_Get(sF650_IP_Address,FILEDATALOGGERTXT+".HDR",sDestino+".HDR","octet");
        return boRes;
}

//------------------------------------------------------------------
private boolean GenerarDLG_CFGFile(String sFileName, String sFecha, int iNumMuestras, byte byNumCanales)
{
   // Writes the configuration lines in order: station line, channel counts, one line per channel,
   // frequency, sampling-rate count, sample range, two start timestamps, file type and time
   // multiplier.
   byte i=0;

   try {
      FileWriter fw = new FileWriter(sFileName);
      BufferedWriter bw = new BufferedWriter( fw );
      PrintWriter salida = new PrintWriter( bw );

      salida.println(",,1997");
      // Declares byNumCanales analog channels and zero digital ones, e.g. "4,4A,0D".
      salida.println(byNumCanales+","+byNumCanales+"A,0D");
      for(i=0; i < byNumCanales; i++){     // numero canales
        salida.println((i+1)+","+asChanelTxt[i]+",,,"+asChanelUnit[i]+","+asChanelScale[i]+",0,0,-32767,32767,1.0,1.0,S");
      }
      salida.println(sFrequency);//frecuencia
      salida.println("0");//numero de frecuencias de muestreo
      salida.println("0,"+iNumMuestras);//num muestras

      String sDate = DameFechaEurope(sFecha);
      // Keeps everything from the first comma onward, comma included, so "Y/M/D,hh:mm:ss" yields
      // date "D/M/Y" plus ",hh:mm:ss" and the line "D/M/Y,hh:mm:ss.000".
      String sTime = sFecha.substring(sFecha.indexOf(","), sFecha.length());
      salida.println(sDate+sTime+".000");//hora del trigger
      salida.println(sDate+sTime+".000");//hora del first data
      salida.println("BINARY");//formato
      salida.println(DEFAULT_TIMESTAMP_MULTIPLIER);

      salida.close();
      bw.close();
      fw.close();
      // PrintWriter keeps its write errors to itself: checkError tells them.
      return !salida.checkError();
    }catch( IOException ioex ) {
      System.out.println( ioex.toString() );
      return false;
    }
}
//-----------------------------------------------------------------------
private String DameFechaEurope(String sFecha){
// Requires two slashes and a comma after the second one; if a separator is missing, substring
// throws on the negative index.
int iIndex = sFecha.indexOf("/");
int iIndex2 = sFecha.indexOf("/", iIndex+1);
int iIndex3 = sFecha.indexOf(",", iIndex2+1);
String sYear = sFecha.substring(0, iIndex);
String sMonth = sFecha.substring(iIndex+1, iIndex2);
String sDay = sFecha.substring(iIndex2+1, iIndex3);

return sDay+"/"+sMonth+"/"+sYear;
}
//-----------------------------------------------------------------------
private boolean ConvierteFileAComtrade(String sDestino)
{
  // One raw record at a time is read into this buffer; iSampleSize must already match the channel
  // count from the header.
  byte[] abyData = new byte[iSampleSize];

  int iCola=0;
  int iCabeza=0;
  int iLocalNumMuestras=0;
  byte[] abyAux = new byte[2*byNumChanels];
  byte[] abyCuarteto = new byte[4];
  int incremento_tiempo=0;
  int tiempo_muestra_new=0;
  int tiempo_muestra_old=0;

  try{

         FileInputStream fis = new FileInputStream(sDestino);
         BufferedInputStream bis = new BufferedInputStream(fis, iSampleSize);
         DataInputStream dis = new DataInputStream(bis);

         File FileOrg = new File(sDestino);
         File FileDst = new File(sDestino+"tmp");

         // This first pass only finds the oldest record and counts samples, then closes the
         // stream; the copy is done through a RandomAccessFile.
         iCabeza = DameCabeza(dis, iSampleSize);
         dis.close();
         bis.close();
         fis.close();
         if (iCabeza==-1){
           return false;
         }
         else
         {
           FileOutputStream fos = new FileOutputStream(sDestino +"tmp", true);
           BufferedOutputStream bos = new BufferedOutputStream(fos, iSampleSize);
           DataOutputStream dos = new DataOutputStream(bos);
           RandomAccessFile miRAFile = new RandomAccessFile(sDestino,"r");

           // iCabeza is a 0-based record index, so the byte offset is index times record size.
           miRAFile.seek(iCabeza*iSampleSize); // cabeza es la posicion en base a 0

           // First copies from the oldest record to the end of the file, at most iNumSamples
           // records.
           for(iLocalNumMuestras=0;(miRAFile.read(abyData, 0, iSampleSize)!=-1)&&(iLocalNumMuestras<iNumSamples);iLocalNumMuestras++){
           {
             //obtenemos el tiempo de la muestra
              tiempo_muestra_new = DameTiempoMuestra(abyData);
              // A previous time of 0 marks the first record written, whose offset is 0; after that
              // each record's offset is the running sum of time differences, so times 10,20,30
              // give offsets 0,10,20.
              if (tiempo_muestra_old==0){
                incremento_tiempo = 0;
              }
              else{
                incremento_tiempo = incremento_tiempo + tiempo_muestra_new - tiempo_muestra_old;
              }
              tiempo_muestra_old = tiempo_muestra_new;
              // The offset goes in as 4 little-endian bytes.
              abyCuarteto = toByte(incremento_tiempo,true);
              // Builds the output record: byte-swapped channel values after an 8-byte prefix whose
              // sample-number half is filled in later.
              abyAux = DameMedidasDAT(abyData);
              // Puts the time offset in bytes 4 to 7; bytes 0 to 3 stay zero until the numbering
              // pass.
              abyAux = CopyBytes(abyAux, abyCuarteto, 4);
             //generamos los datos en el dos
             // y guardo los datos ...
             dos.write(abyAux);
             dos.flush();

            }
          }
          // When the oldest record is not at the start, the buffer wrapped; records 0 to iCabeza-1
          // are the newest and are appended after the tail. E.g. times 50,60,10,20,30 give iCabeza
          // 2, so the output order is 10,20,30,50,60 with offsets 0,10,20,40,50.
          if (iCabeza!=0)
          {
            iCola=0;
            miRAFile.seek(0);
            // The running offset continues from the first loop, so time stays increasing across
            // the wrap.
            while((miRAFile.read(abyData, 0, iSampleSize)!=-1)&&(iCola<iCabeza))
            {
               tiempo_muestra_new = DameTiempoMuestra(abyData);
               if (tiempo_muestra_old==0){
                 incremento_tiempo = 0;
               }
               else{
                 incremento_tiempo = incremento_tiempo + tiempo_muestra_new - tiempo_muestra_old;
               }
               tiempo_muestra_old = tiempo_muestra_new;
               abyCuarteto = toByte(incremento_tiempo,true);
               abyAux = DameMedidasDAT(abyData);
               abyAux = CopyBytes(abyAux, abyCuarteto, 4);
              //generamos los datos en el dos
             // y guardo los datos ...
              dos.write(abyAux);
              dos.flush();

              iCola++;
            }
          }

          dos.close();
          bos.close();
          fos.close();
          miRAFile.close();
          // ahora meto los numeros de muestra en el dat
          // tengo iNumSamples muestras empezando por iCabeza.. mas el final

          miRAFile = new RandomAccessFile(sDestino+"tmp","rw");
          // Second pass over the temporary file writes 1-based little-endian sample numbers into
          // the first 4 bytes of each record.
          byte[] abyAuxData = new byte[4];

          for(int i=0;i<iNumSamples;i++)
          {
             abyAuxData = toByte(i+1,true);
             // Output records are also iSampleSize bytes (8 + 2 per channel), so record i starts
             // at i*iSampleSize.
             miRAFile.seek(i*iSampleSize);
             miRAFile.write(abyAuxData);
          }
          miRAFile.close();
          // The converted data replaces the downloaded .DAT in place, and the temporary file is
          // removed.
          copyFile(FileDst, FileOrg);
          FileDst.delete();
          return true;
         }
       }catch (Exception Exc){
        System.out.println(Exc);
        return false;
       }
}
//------------------------------------------------------------------------------
private byte[] CopyBytes(byte[] abyAux, byte[] abyCuarteto, int bypos){

  // Changes abyAux in place and returns the same array; the caller relies on at least bypos+4
  // bytes.
  for(int i=0;i<4;i++){
    abyAux[i+bypos] = abyCuarteto[i];
  }
  return abyAux;
}
//---------------------------------------------------------------------
private int DameCabeza(DataInputStream dis, int iSampleSize)
{
 // Also resets and recounts iNumSamples as a side effect, which the conversion and the .CFG use.
 byte[] abyData = new byte[iSampleSize];
 int icabeza=0;
 int iTimePrev=0;
 int iTimeNext=0;
 iNumSamples=0;

 try {
        // An empty or unreadable file gives -1, which makes the conversion fail.
        if(dis.read(abyData , 0, iSampleSize) != -1) {
           icabeza=0;
           iTimePrev=DameTiempoMuestra(abyData);
           iNumSamples ++;
           while(dis.read(abyData,0, iSampleSize) != -1){
             iTimeNext = DameTiempoMuestra(abyData);
             // A zero timestamp marks unused space after the last written record, so the scan
             // stops there.
             if (iTimeNext==0){ // hemos llegado al final...
                 return icabeza;
             }
             else {
               if (iTimeNext > iTimePrev){ // sigo por donde voy...
                  iTimePrev=iTimeNext;
                  iNumSamples ++;
               }
               else if (iTimeNext < iTimePrev){ // he encontrado la cabeza
                    // A time lower than the previous one is where the circular buffer wrapped, so
                    // that record is the oldest; e.g. 50,60,10 sets the head to 2.
                    iTimePrev=iTimeNext;
                    icabeza = iNumSamples;
                    iNumSamples ++;
               }
             }
           }
         }
         else return -1; // error en lectura
     }
     catch (Exception Exc){
       return -1;
     }
  // Reached at end of file; returns 0 when the times only ever increased.
  return icabeza;
}
//------------------------------------------------------------------------------
private void copyFile( File in, File out ) throws Exception {
  // Truncates the destination and copies the source in 1 KB chunks.
  FileInputStream fis  = new FileInputStream( in );
  FileOutputStream fos = new FileOutputStream( out );
  byte[] buf = new byte[ 1024 ];
  int i = 0;
  while((i=fis.read(buf))!=-1) {
     fos.write(buf, 0, i);
  }
  fis.close();
  fos.close();
}
//----------------------------------------------------------------------------
private int DameTiempoMuestra(byte[] bySample)
{
  // Reads the first 8 record bytes as a big-endian unsigned long and divides it by 1000 before
  // narrowing to int.
  return (int)(toLong(bySample)/1000);
}
//----------------------------------------------------------------------------
private byte[] DameMedidasDAT(byte[] abyData)
{
  // A new array, so the first 8 bytes are zero and the raw timestamp is not copied.
  byte[] abyAux = new byte[8+(2*byNumChanels)];

  for(int iIndex=0; iIndex<byNumChanels; iIndex++)
  {
          // Swaps the two bytes of each channel value, turning big-endian into little-endian
          // order.
          abyAux[8+2*iIndex]=abyData[8+2*iIndex+1];
          abyAux[8+2*iIndex+1]=abyData[8+2*iIndex];
  }
  return abyAux;
}

/**
 * Packs 8 bytes into a long, most significant first, treating each byte as unsigned: a negative
 * byte has its top bit cleared and then 0x80 added back, so 0x90 counts as 144 and bytes
 * ...0x01,0x90 give 400. Without reverse it clears that bit in the caller's array, but only in
 * bytes 0 to 7, so the channel bytes read later by DameMedidasDAT are unchanged.
 */
private static final long toLong(byte[] bytes, boolean reverse) {
                long result = 0;
                byte index;
                long part;

                // The reversed copy is a new array, so with reverse the caller's bytes are not
                // modified.
                if (reverse)
                        bytes = reverse_order(bytes, 8);

                for (index = 0; index <= 7; index++) {
                        if (bytes[index] < 0) {
                           bytes[index] &= 0x7F;
                           part = bytes[index];
                           part |= 0x80;
                        } else
                             part = bytes[index];

                        result |= part;

                        if (index < 7) result <<= 8;
                }

                return result;
        }
//------------------------------------------------------------------------------
public static final long toLong(byte[] bytes) {
                return toLong(bytes, false);
        }
//------------------------------------------------------------------------------

private static final byte[] reverse_order(byte[] bytes, int length) {
                byte[] reversed = new byte[length];
                // A byte index limits this to lengths up to 127; it is used only with 4 and 8.
                for (byte index = 0; index <= length - 1; index++)
                        reversed[index] = bytes[length-1-index];
                return reversed;
        }
//------------------------------------------------------------------------------
public static final byte[] toByte(int value, boolean reverse) {
                byte[] bytes = new byte[4];

                // Fills the bytes most significant first; the unsigned shift keeps negative values
                // from sign-extending.
                for (byte index = 0; index <= 3; index++)
                        bytes[index] = (byte)(value >>> ((3 - index) * 8));

                // With reverse the order becomes little-endian, e.g. 1 becomes {1,0,0,0}, which is
                // the form written to the .DAT.
                if (reverse) bytes = reverse_order(bytes, 4);

                return bytes;
        }
//------------------------------------------------------------------------------
public static final byte[] toByte(int value) {
                return toByte(value, false);
        }
//------------------------------------------------------------------------------


}
