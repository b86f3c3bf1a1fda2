/*
 * Runs a session with an AHP server over plain HTTP on its own worker thread and hands received
 * data to a DataListener. run fetches the /hello path from ahpHost; the reply gives the session id
 * and host that form the data URL. It then posts a CONNECT SNAC naming tocHost and tocPort, and on
 * success sets running and polls the /monitor path until running is cleared. Outgoing SNACs share
 * a 12-byte header and are posted with a 2-byte length prefix, and monitor replies hold
 * length-prefixed SNACs that are dispatched by type. Other threads can call disconnect and
 * sendData, so the connecting and running flags are volatile, and failures reach the listener as
 * numeric codes through onProgress.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AhpMonitorThread extends WorkerThread { // AHP Monitor connection listener

    /**
     * Food group read from the HELLO reply and echoed in every outgoing SNAC header.
     */
    private int foodGroup;
    /**
     * Written into every SNAC header; handleHelloReply reads the reply's request id into a local,
     * so this field stays 0.
     */
    private int requestId = 0;
    /**
     * Thirty-two lowercase hex digits built from the 16-byte session id; it is the sid parameter
     * of both data and monitor URLs.
     */
    private String sessionId;
    /**
     * Set by handleHelloReply and needed by postPacket, so nothing can be posted before a
     * successful HELLO.
     */
    private URL dataUrl;
    /**
     * Cleared by disconnect, by a DISCONNECT_STATUS SNAC, and by any failed post or poll; the
     * monitor loop runs while it is true.
     */
    public volatile boolean running = false;

    /**
     * run checks this after the hello and after the connect step, so a disconnect during setup
     * ends the thread without reporting an error.
     */
    public volatile boolean connecting = false; // Attempting a connection

    public DataListener listener; 
    
    /**
     * Counts monitor polls that failed in a row; it is reset by any poll that completes, and the
     * third failure in a row ends the session with 4440.
     */
    private int failCount = 0;
    public String host = null;
    public int port = 0;

    // If true, the session host and port from the hello reply are replaced by ahpHost/ahpPort
    public static boolean overrideAhpHost = true;
    public static String ahpHost = "?";
    public static int ahpPort = 443;
    
    // AHP->TOC connection.
    public static String tocHost = "login.webbie.icq.com";
    public static int tocPort = 9999;

    /**
     * Incremented before each poll, so the first monitor request ends in f=1, the next in f=2, and
     * so on.
     */
    private int monitorSequence = 0;
    /**
     * Set in runMonitorLoop, which must happen before pollMonitor appends the sequence number to
     * it.
     */
    private String monitorPath;
    /**
     * Stream of the poll in progress, kept so an urgent disconnect from another thread can close
     * it and end a blocked read.
     */
    private InputStream monitorInStream = null;
    
    
    public AhpMonitorThread(DataListener listener) {
        super("AHP monitor");
        this.listener = listener;
    }


    // Indicate to the monitor loop that we want to disconnect.
    public final void disconnect(boolean urgent) {
    	// The DISCONNECT SNAC goes out before the flags are cleared, because sendDisconnect
    	// returns at once unless running is still true.
    	if (running || connecting) {
    		sendDisconnect ();
    	}
	    running = false;
        connecting = false;
    	
		if (urgent) {
            // FIXME should be doing this with a Thread Interrupt.
			try {
				// Closing the stream makes a poll's pending read fail; if the close fails,
				// including when no poll has opened a stream yet, that is only logged.
				monitorInStream.close();
			} catch (Exception e) {
				DebugLog.logLine("AHP: monitorInStream.close() failed");
			}
		}
    }


    private void sendDisconnect() {
        if (! running)
            return;

        try {
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            // A DISCONNECT is just the 12-byte header with type 6 and no body.
            writeSnacHeader(new DataOutputStream(outBuffer), 6);
            byte[] snacBodyBuffer = outBuffer.toByteArray();
            DebugLog.logLine("AHP --> data/DISCONNECT/6");
            postPacket (snacBodyBuffer, null, 6);
        }
        catch (Exception ex) {
            DebugLog.logException("AHP data/DISCONNECT.", ex);
        }
    }
    
    
    public final int sendHello ()
    // Send HELLO and get HTTP URI (path) to get and post data and monitor.
    // Return ahp error code.
    {
        try {
        	var url = new URL("http", ahpHost, ahpPort, "/hello");
            DebugLog.log ('2', "AHP --> Hello {url="+url+"}");
            InputStream isIn = url.openStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(isIn));
            byte[] buf;
            try {
                // The reply starts with an unsigned 16-bit length (0 to 65535) followed by that
                // many bytes; a shorter body makes readFully throw, which gives 4441.
                int len = in.readUnsignedShort();
                buf = new byte[len];
                in.readFully(buf);
            } finally {
                isIn.close();
            }
	        return handleHelloReply(buf);
	    } catch(Exception ex) {
            DebugLog.logQa ("AHP failure", "AHP err=4441. Cannot get HELLO_REPLY\n"+ex);
	        return 4441;
	    }
    }


    // Pass data back to caller
    public final void forwardData (DataInputStream s) throws IOException {
        // On a stream over a byte array, available() is what is left after the 12-byte header, so
        // a 20-byte SNAC forwards its last 8 bytes.
        byte [] buf = new byte [s.available()];
        s.readFully(buf);
        listener.onData(buf);
    }


    private int dispatchSnac(byte[] snacBuf) {
        int msgType = 0;
        try {
            var in = new DataInputStream(new ByteArrayInputStream(snacBuf, 0, snacBuf.length));
            in.readUnsignedShort(); // food group
            msgType = in.readUnsignedShort();
            in.readUnsignedShort(); // flags
            in.readInt(); // SnacCmdId
            in.readUnsignedShort(); // request id

            switch (msgType) {
            // DISCONNECT_STATUS: The server is about to disconnect us.
            case 7:
                handleDisconnectStatus(in);
                break;

            // CONNECT_STATUS: Result of the connect request.
            case 4:
                // Only CONNECT_STATUS returns its status; other types and any parse exception
                // yield 0, so only a non-zero connect status makes pollMonitor stop with 4449.
                return handleConnectStatus(in);

            case 5: // The data we've been waiting for.
                forwardData (in);
                break;

            default:
                DebugLog.logLine("AHP <-- INVALID SNAC TYPE");
                break;
            }
        } catch (Exception ex) {
            DebugLog.logException("AHP snacType="+msgType, ex);
        }
        
        return 0;
    }
    
    

	public final int handleDisconnectStatus(DataInputStream dinstream) throws IOException {
        // readByte is signed, so a status byte above 127 arrives as a negative value.
        int status = dinstream.readByte();
        DebugLog.logLine("AHP <<-- DISCONNECT_STATUS. status=" + status);
		running = false; // FIXME possibly not the best way to drop the running monitor thread
		listener.onProgress (7, status);
		return status;
	}

    public final int handleConnectStatus (DataInputStream s) throws IOException {
        // Handle TOC response to AHP_CONNECT request.
        int status = s.readByte();
        DebugLog.log ('2', "AHP <-- Monitor (CONNECT_STATUS) status=" + status);
        // Status 0 goes to onDone; any other value goes to onProgress tagged with type 4.
        if (status == 0)
            listener.onDone();
        else
            listener.onProgress (4, status);
            
        return status;
    }


    /**
     * Writes 12 big-endian bytes: food group, SNAC type, zero flags, command id 1 and the request
     * id.
     */
    public final void writeSnacHeader(DataOutputStream stream, int snacType) throws IOException {
		stream.writeShort(this.foodGroup);
		stream.writeShort(snacType);
		stream.writeShort(0);
		stream.writeInt(1); // SnacCmdId
		stream.writeShort(this.requestId);
	}
	
	
    // Handle the response to sendHello.
	public final int handleHelloReply (byte[] helloBuf  ) {
        DebugLog.log ('2', "AHP <-- HELLO_REPLY");
        var r = new PacketReader (helloBuf, true);
        try {
            foodGroup = r.readShort();
            short snacType = r.readShort();
            short flags = r.readShort();
            int requestId = r.readInt();

            // Session ID as hex
            byte[] sessionBuf = r.readBytes (16);
            sessionId = "";
            for (int i = 0; i < 16; i++) {
                // Masking with 0xff maps negative bytes to 0-255; a byte 0x0a gives "a", which is
                // padded to "0a".
                String num = Integer.toHexString((sessionBuf[i] & 0xff));
                if (num.length() == 1)
                    sessionId += "0"; // two hex digits per byte
                sessionId += num;
            }

            int len = r.readShort();
            host = r.readFixedString (len, false);
            port = r.readShort();
            DebugLog.log ('2', "Food Group=" + foodGroup + ", SNAC Type:" + snacType + ", flags:" + flags +
                ", request ID:" + requestId + " \n Session ID:" + sessionId + " \n Session Hostname:"+ host + " \n Session Port:"+port);

            // With the override on, which is the default, the host and port from the reply are
            // only logged.
            if (overrideAhpHost) {
                host = ahpHost;
                port = ahpPort;
                DebugLog.log ('2', "Sending thru ahpHost/ahpPort !! " + ahpHost + ":" + ahpPort);
            }
            
            String dataPath = "/data?addDataToBody=12&sid=" + sessionId;
            dataUrl = new URL("http", host, port, dataPath);
            DebugLog.log ('2', "[data URL] " + dataUrl);
            return 0;
        }
        catch (Exception ex) {
            DebugLog.logException("AHP hello. err=4442", ex);
            return 4442;
        }   
    }

	
	
    private void runMonitorLoop() {
        DebugLog.log ('2', "*** Starting AHP MONITOR loop ***");

        try {
            // The URL built here is only logged; pollMonitor builds its own URL from monitorPath
            // plus the sequence number.
            monitorPath = "/monitor?sid=" + sessionId + "&f=";
            var url = new URL("http", host, port, monitorPath);
            DebugLog.log ('2', "[Monitor URL] "+url);

            // Poll until the session stops running.
            while (running){
                pollMonitor ();
            }
        } catch (Exception ex) {
            DebugLog.logException("AHP monitor loop", ex);
        }
    }


	private void pollMonitor() {
	    int errorCode = 0;
        
	    try {
	        var url = new URL("http", host, port, monitorPath + (++monitorSequence));
            monitorInStream = url.openStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(monitorInStream));
            // Waits 200 ms once when no bytes are ready yet, because the loop below reads only
            // while available() reports data.
            if (in.available() == 0) {
                Thread.sleep(200);
            }
            // Read as many messages as available in a single iteration
            int snacCount = 0;
            while (in.available() > 0 && errorCode == 0) {
                snacCount++;
                // Each SNAC is preceded by its unsigned 16-bit length; a zero length is logged and
                // the next length is read.
                int snacLen = in.readUnsignedShort();
                if (snacLen > 0) {
                    byte[] snacBuf = new byte[snacLen];
                    in.readFully(snacBuf);
                    var status = dispatchSnac (snacBuf);
                    // A non-zero status comes only from a CONNECT_STATUS; it stops reading the
                    // rest of this response and ends the session with 4449.
                    if (status != 0) {
                        DebugLog.logLine ("AHP monitor. err=4449");
                        errorCode = 4449;
                    }   
                } else {
                    DebugLog.logLine("AHP: NO data to read from monitor.");
                }
            }
            if (snacCount > 1)
                DebugLog.logLine("AHP: " + snacCount + " snacs in same monitor");
            // Any poll that completes without an exception resets the count, so only three
            // failures in a row give up.
            failCount = 0;
        } catch (Exception ex) {
            DebugLog.log ('2', "AHP monitor. Fail count="+ (++failCount) + " "+ex);
            if (failCount >= 3) {
                DebugLog.logException("AHP monitor. err=4440", ex);
                errorCode = 4440;
            }
        } finally {
            try {
                if (monitorInStream != null) monitorInStream.close();
            } catch (IOException e) { }
        } // Iterate again regardless
        
        // A poll error stops the loop and reaches the listener with 0 as the second argument.
        if (errorCode != 0) {
            running = false;
            listener.onProgress (errorCode, 0);
        }
    }


    public final void run() {
        // AHP task.
        DebugLog.log ('2',
            "*** AHP: Starting AHP thread. " +
            "\n\t AHP server = " + ahpHost +":"+ahpPort +
            "\n\t TOC server = " + tocHost +":"+tocPort);   
       
        try {
            int errorCode;
            // disconnect may run on another thread during setup; if it clears connecting, the
            // checks below return without starting the monitor.
            connecting = true;
            errorCode = sendHello();
            if (! connecting)
                return; // disconnect was called
            if (errorCode == 0 && connecting)
                errorCode = sendConnect();
            if (! connecting)
                return;
            
            if (errorCode == 0) {
                // running is set before connecting is cleared, so one of the two flags is set at
                // every moment while the session is live.
                running = true;
                connecting = false;
                runMonitorLoop();
                DebugLog.logLine("*** AHP: End of AHP (monitor) thread.");
            }
            else {
                // The hello or connect failure code goes to the listener.
                listener.onProgress (errorCode, 0);
                DebugLog.logLine ("*** AHP Can't connect. End of AHP thread.");
            }
        } catch (Exception ex) {
            DebugLog.logLine ("*** AHP failure. End of AHP thread.");
            DebugLog.logException(ex);
        }   
    }


    public final int sendConnect() {
        DataOutputStream out;
        try {
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(outBuffer);
            writeSnacHeader(out, 3);
                
            // payload.
            out.writeShort (tocHost.length());
            out.writeBytes (tocHost);
            out.writeShort (tocPort);
                
            byte[] snacBodyBuffer = outBuffer.toByteArray();
            DebugLog.log ('2', "AHP --> data/CONNECT/3 {host="+host+":"+port+
            ", TOC Server="+tocHost+":"+tocPort+"}");
            // Returns postPacket's status, 0 or 4445; a failure while building the buffer gives
            // 4443.
            return postPacket (snacBodyBuffer, null, 3);
        }
        catch (Exception ex) {
            DebugLog.logException("AHP data/CONNECT. err=4443", ex);
            return 4443;
        }
    }


	public final void sendData(byte[] snacBody) {
        // Send some data (SNACs) thru.
        if (! running)
            return;
            
	    DataOutputStream out;
	    int errorCode = 0;
	    try {
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(outBuffer);
            writeSnacHeader(out, 5);
            out.write(snacBody);
            byte[] snacBodyBuffer = outBuffer.toByteArray();
            errorCode = postPacket (snacBodyBuffer, null, 5);
	    }
	    catch (Exception ex) {
            DebugLog.logException("AHP data/DATA. err=4444", ex);
            errorCode = 4444;
	    }
	    // Any failure stops the session and notifies the listener.
	    if (errorCode != 0) {
            running = false;
            listener.onProgress (errorCode, 0);
	    }
	}

	
	private int postPacket(byte[] buf, String part, int snacType) {
        InputStream isIn = null;
	    DataOutputStream out = null;
	    int status = 0;
	    try {
            // Open a URLConnection to the host
            URLConnection urlConnection = dataUrl.openConnection();
            // Prevent URL caching
            urlConnection.setUseCaches(false); 
            // Indicate that we want a response
            urlConnection.setDoInput(true); 
            // Sending data (i.e., POST)
            urlConnection.setDoOutput(true); 
            // Say what type data we are sending
            urlConnection.setRequestProperty("Content-Type","AIM/HTTP");
            // Open the output stream
            OutputStream osOut = urlConnection.getOutputStream();
            out = new DataOutputStream(new BufferedOutputStream(osOut));
            // Same framing the monitor responses use: a 2-byte length, then the SNAC bytes.
            out.writeShort(buf.length);
            out.write(buf, 0, buf.length);
            // Closing the output completes the request body before the response is requested.
            out.close();
            
            isIn = urlConnection.getInputStream();
            // Waits 200 ms once if no response bytes are ready, then discards whatever is
            // available without looking at it.
            if (isIn.available() == 0) {
                // We assume the data from the server will arrive
                // during this wait
                Thread.sleep(200);
            }
            // Read the sever response and ignore it
            while (isIn.available() > 0 && isIn.read() != -1) {
            }
            isIn.close();
        }
        catch (Exception ex) {
            DebugLog.logException("AHP post. err=4445", ex);
            status = 4445;
        }
        finally {
            try {
                if (out != null) out.close();
                if (isIn != null) isIn.close();
            } catch (IOException e) { }
        }
        // A failed post clears running, which also ends the monitor loop at its next check.
        if (status != 0)
            running = false;
        return status;
    }
}
