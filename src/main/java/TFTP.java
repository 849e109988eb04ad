/*
 * Implements a read-only TFTP client over UDP that fetches a remote file into a local file or into
 * a String. TFTP_Get opens a socket and sends a read request. It then calls TFTP_Read repeatedly,
 * and each call receives one DATA block through TFTP_ReadBlock and acknowledges it. The calls
 * share state across the transfer: the socket, the server address and the reply port learned from
 * the server, the expected block number, the eof and error flags, and the last datagram sent,
 * which is resent on retries. The required order is StartSession, StartReading, then Read until it
 * returns 0 or less, then CloseSession.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TFTP {

    /**
     * Only the read request goes to this port; ACKs go to ServerPort, the port the server actually
     * replies from.
     */
    private static final int TFTP_PORT = 69 ;
    private static final int TFTP_TIMEOUT = 5000 ;	//	Timeout ms
    /**
     * Bounds how many received datagrams TFTP_ReadBlock examines for one block before giving up.
     */
    private static final int TFTP_NUM_RETRY = 3 ;		// Reintentos

    public static final String TFTP_OCTET_MODE = "octet" ;
    public static final String TFTP_NETASCII_MODE = "netascii" ;

    // TFTP Transfer OP Codes
    private static final byte  TFTP_READ = 0x01;
    private static final byte  TFTP_WRITE = 0x02;
    private static final byte  TFTP_DATA = 0x03;
    private static final byte  TFTP_ACK = 0x04;
    private static final byte  TFTP_ERROR = 0x05;


    private DatagramSocket socket;
    private InetAddress ServerAdd;
    /**
     * Holds the last packet sent, either the read request or the latest ACK; TFTP_ReadBlock
     * resends it when a reply is unusable, so every send must replace it.
     */
    private DatagramPacket TFTPDatagram;
    /**
     * Learned from the first reply, since the server answers from a transfer port other than 69.
     */
    private int ServerPort;
    private boolean TFTP_eof = false;
    private boolean TFTP_error = false;

    /**
     * Together with lowRcvBlock, forms the 16-bit number of the next expected DATA block, high
     * byte first.
     */
    private byte highRcvBlock;
    private byte lowRcvBlock;

    /**
     * Resolves the host and opens a socket on an ephemeral local port; a failure in either step is
     * reported as false rather than thrown.
     */
    private boolean TFTP_StartSession(String sHost) {
        try {
            // Get the server name
            ServerAdd = InetAddress.getByName(sHost);
            socket = new DatagramSocket();
            socket.setSoTimeout(TFTP_TIMEOUT);
        }
        catch (UnknownHostException e) {
            return false;
        }
        catch (SocketException e) {
            return false;
        }
        return true;
    }


    private void TFTP_CloseSession() {
        socket.close();
    }

    /**
     * Returns false when the session can't start, an IOException is thrown, or a TFTP error or a
     * time-out inside TFTP_ReadBlock ends the loop, which leaves a partial file.
     */
    public boolean TFTP_Get(String sHost, String sOrgFileName,
            String sDstFileName, String sTFTPMode) {
        // Start the session with the remote TFTP server
        if(!TFTP_StartSession(sHost))
            return false;

        try (FileOutputStream fos = new FileOutputStream(sDstFileName)) {
            byte[] buffer = new byte[512];
            int i = 0;

            // Start to read the file
            TFTP_StartReading(sOrgFileName, sTFTPMode);
            // The loop stops on -1 (eof already reached), -2 (error flag set) or 0 (error, or an
            // empty final block).
            while ((i = TFTP_Read(buffer)) > 0) {
                fos.write(buffer, 0, i);
                fos.flush();
            }   // while
        } catch (java.io.IOException e) {
            TFTP_CloseSession();
            return false;
        }

        // The transfer is finished or has an error
        TFTP_CloseSession();

        return !TFTP_error;
    }

    /**
     * Follows the same flow as the file variant, but decodes each block as ISO-8859-1, one char per
     * device byte whatever the platform, and returns an empty string on any failure.
     */
    public String TFTP_Get(String sHost, String sOrgFileName, String sTFTPMode) {
        String sResp = "";

        // Start the session with the remote TFTP server
        if(!TFTP_StartSession(sHost))
            return "";

        try {
            byte[] buffer = new byte[512];

            int i = 0;

            // Start to read the file
            TFTP_StartReading(sOrgFileName, sTFTPMode);
            while ((i = TFTP_Read(buffer)) > 0) {
                // Append only the bytes actually received
                sResp += new String(buffer, 0, i, "ISO-8859-1");
                // First initialize the buffer array
                buffer = new byte[512];
            } // while
        } catch (java.io.IOException e) {
            // Network error
            TFTP_CloseSession();
            return "";
        }

        // The transfer is finished or has an error
        TFTP_CloseSession();
        return sResp;
    }

    private void TFTP_StartReading(String  sFileName, String sMode) throws java.io.IOException {

        // Build the ReadRequest: opcode (2) + filename + 0 + mode + 0
        byte[] bufferTmp = sFileName.getBytes(); // Defined charset of the host
        byte[] buffer = new byte[4 + bufferTmp.length + sMode.length()];

        buffer[0] = 0;
        buffer[1] = TFTP_READ;
        // Copy the filename
        int j = 2;
        for (int i = 0; i < bufferTmp.length; i++)
            buffer[j++] = bufferTmp[i];

        // Add a cero byte
        buffer[j++] = 0;

        bufferTmp = sMode.getBytes(); // Defined charset of the host
        for (int i = 0; i < bufferTmp.length; i++)
            buffer[j++] = bufferTmp[i];

        //	Escribe un cero
        buffer[j] = 0;

        // Mark reading
        TFTP_error = false;
        TFTP_eof = false;

        // Reset Block Number
        highRcvBlock = 0;
        // The expected block starts at 1, and TFTP_ReadBlock also treats 0/1 as the sign that no
        // DATA block has been accepted yet.
        lowRcvBlock = 1;

        // Create the datagram
        TFTPDatagram = new DatagramPacket(buffer, buffer.length, ServerAdd,
                TFTP_PORT);
        // socket is already instantiated at TFTP Session

        // Send the Read packet
        socket.send(TFTPDatagram);
    }

    /**
     * Copies one block's payload into DstBuffer, which must hold at least 512 bytes, and returns
     * its length; a payload under 512 bytes marks the final block, so the next call returns -1.
     */
    private int TFTP_Read(byte[] DstBuffer) throws java.io.IOException {
        if (TFTP_eof)
            return -1; //	Transfer is done
        else if (TFTP_error)
            return -2; //	There is an error
        else {
            byte[] AuxBuffer = TFTP_ReadBlock();
            if (AuxBuffer.length < 512)
                TFTP_eof = true;
            System.arraycopy(AuxBuffer, 0, DstBuffer, 0, AuxBuffer.length);
            return AuxBuffer.length;
        }
    }	// TFTP_Read

    /**
     * Read buffer and ACK
     */
    private byte[] TFTP_ReadBlock() throws java.io.IOException {
        // 516 is the 4-byte header plus the 512-byte maximum payload.
        byte[] BufferAux = new byte[516]; //	Buffer de recepción

        // Try to read. We'll allow a few retries
        for (int i = 0; i < TFTP_NUM_RETRY; ++i) {
                try {
                    DatagramPacket rcvDatagram = new DatagramPacket(BufferAux, 516);
                    socket.receive(rcvDatagram);

                    // Once the transfer has started, only the server's transfer port is accepted
                    boolean firstBlock = (highRcvBlock == 0) && (lowRcvBlock == 1);
                    if (!firstBlock && rcvDatagram.getPort() != ServerPort)
                        continue;

                    // Remember the server's transfer port
                    ServerPort = rcvDatagram.getPort();

                    byte[] rcvBuffer = rcvDatagram.getData();

                    if (rcvDatagram.getLength() > 2) {
                        // Byte 1 is the low byte of the opcode; byte 0 is not checked.
                        switch (rcvBuffer[1]) {
                            case TFTP_DATA: {
                                if ((rcvDatagram.getLength() >= 4) && (rcvBuffer[2] == highRcvBlock) && (rcvBuffer[3] == lowRcvBlock)) {
                                    byte[] retData;
                                    // Received packet is in sequence
                                    // (byte)-1 is 0xFF, so this carries into the high byte: block
                                    // 0x00FF advances to 0x0100, and 0xFFFF wraps to 0x0000.
                                    if(lowRcvBlock == (byte)-1) {
                                        lowRcvBlock = 0;
                                        if(highRcvBlock == (byte)-1)
                                            highRcvBlock = 0;
                                        else
                                           ++highRcvBlock;
                                    }
                                    else
                                        ++lowRcvBlock;

                                    // Return packet data without the 4-byte header (opcode + block number)
                                    retData = new byte[rcvDatagram.getLength() - 4];
                                    System.arraycopy(rcvBuffer, 4, retData, 0, retData.length);

                                    // Send Ack for the received packet
                                    TFTP_SendAck(rcvBuffer[2], rcvBuffer[3]);
                                    return retData;
                                } else
                                    break;
                            }	//	TFTP_DATA
                            // Any opcode other than DATA, including ERROR, ends the transfer with
                            // the error flag set.
                            default: {
                                // Reading received an ERROR
                                TFTP_error = true;
                                return new byte[0];
                            }	//	default
                        }	// switch
                    }	// if
                    // Resends the last packet, the read request or the previous ACK, so the server
                    // can retransmit; a wrong-port datagram skips this through continue.
                    socket.send(TFTPDatagram);	//	sending again the packet
                } catch (InterruptedIOException e) {
                    //	SocketTimeOut
                    TFTP_error = true;
                    return new byte[0];
                } // try
        }	// for
        // All retries used without a valid block
        TFTP_error = true;
        return new byte[0];
    }

    /**
     * Builds the 4-byte ACK (opcode 4 plus block number) and stores it in TFTPDatagram, so a later
     * retry resends this ACK.
     */
    private void TFTP_SendAck(byte highSndBlock, byte lowSndBlock) throws java.io.IOException {

        // Build the ACK
        byte[] buffer = new byte[4];
        buffer[0] = 0;
        buffer[1] = TFTP_ACK;
        buffer[2] = highSndBlock;
        buffer[3] = lowSndBlock;

        // Create the datagram
        TFTPDatagram = new DatagramPacket(buffer, buffer.length, ServerAdd,
                ServerPort);
        // socket is already instantiated at TFTP Session

        // Send the packet
        socket.send(TFTPDatagram);
    }

}
