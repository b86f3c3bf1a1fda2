/*
 * Connects to serverHost over a TCP socket or, for port 11111, through an AHP tunnel, and writes
 * and parses FLAP frames. connectAll starts up to seven connection threads on successive ports
 * from nextPort. Each run connects, sends FLAPON, starts a ReceiverThread and waits for a SIGNON
 * frame, and the first connection to get one claims the static active slot. Static fields such as
 * active, connected, failReason, lastError and all carry the outcome between those threads and the
 * caller, and killAll then stops every connection but the active one. Threads signal each other
 * through per-connection statusFlags slots, which waitForAck polls, and incoming frames go from
 * readPacket to handlePacket, which hands DATA payloads to tocClient.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class FlapConnection extends WorkerThread implements DataListener {

    /**
     * Set under the class lock in handlePacket by the first connection to receive a SIGNON frame;
     * SIGNON frames on other connections leave it unchanged.
     */
    public static FlapConnection active = null;	/* active flap connection */
    private Socket socket;
    private boolean flapOn = false;
    /**
     * Set together with active; onProgress stage 7 clears it only for the active connection.
     */
    public static boolean connected = false;
    public static int activePort = 0;
    /**
     * Last failure seen by any connection; failReason holds an errorCode value (type * 10 +
     * stage), a readPacket or handlePacket reason, or a progress stage, and connectAll reports it
     * when no connection succeeds.
     */
    private static Exception lastError;
    private static int failReason = 0;
    /**
     * 0 while pending or after success, a positive failure code, or -1 when connectAhp finishes
     * after login has ended; connectAll treats 0 as still running.
     */
    private int status = 0;
    private DataInputStream inStream;
    private DataOutputStream outStream;
    protected TocClient tocClient = null;
    private int pendingCount = 0;
    public static String serverHost;

    private ReceiverThread receiver;
    public static AhpMonitorThread ahpSender;

    /**
     * nextPort skips entries at or below zero and any later entry equal to entry 0; port 11111
     * makes the constructor choose the AHP transport.
     */
    public static int[] ports = {
        -1,
        80, 8080, 11111, 443,
        5190, 110, 999, 23,
        389, 11111, 21, 25,
        143, 13, 9999, 123,
        1080
    };
    /**
     * Seconds connectAll waits per attempt, indexed by portIndex; any index past the end uses the
     * last entry, 6.
     */
    public static int[] waitSeconds = {
        3, 3, 3,
        10, 6, 6, 6, 6, 6
    };
    public static int portIndex = 0;
    public static int attempt;

    private AhpMonitorThread ahpWriter = null;
    public boolean useAhp;
    private PipedOutputStream ahpPipeOut;
    /**
     * Handshake slots polled by waitForAck, with 0 pending, 1 success and -1 failure; slot 1
     * tracks the AHP link (onDone, onProgress), slot 2 the SIGNON reply (handlePacket, run and
     * failure paths).
     */
    private int[] statusFlags = new int[5];

    private int sequence = (int) Math.floor(Math.random() * 0xffff);
    private int port;
    private Thread creator;

    public long[] timestamps = new long[8];

    public static FlapConnection[] all = null;

    /**
     * 0 until the first KEEP_ALIVE, then its arrival time, then -1 once the interval to the second
     * has been logged.
     */
    public long keepAliveTime = 0;

    /**
     * Stops this thread, its receiver and its transport; a RuntimeException is swallowed so
     * killAll can go on to the next entry.
     */
    private final void shutdownThreads() {
        try {
            this.stop ();
            if (receiver != null) receiver.safeStop();
            closeSocket();
        } catch (RuntimeException e) { }
    }

    /**
     * Subclasses are tested before their supertypes: NoRouteToHostException and ConnectException
     * before SocketException, and all of them before IOException; null matches no instanceof and
     * gives 17. Example: a ConnectException at stage 4 gives 12 * 10 + 4 = 124.
     */
    private static final int errorCode(Exception ex, int stage) {
        int code;
        if (ex instanceof NoRouteToHostException) {
            code = 11;
        } else if (ex instanceof ConnectException) {
            code = 12;
        } else if (ex instanceof UnknownHostException) {
            code = 13;
        } else if (ex instanceof EOFException) {
            code = 14;
        } else if (ex instanceof SocketException) {
            code = 15;
        } else if (ex instanceof IOException) {
            code = 16;
        } else if (ex == null) {
            code = 17;
        } else {
            code = 18;
        }
        return code * 10 + stage;
    }

    public final void closeSocket() {
        try {
            if (socket != null) {
                socket.close ();
            }
            if (useAhp) {
                if (ahpWriter != null) {
                    ahpWriter.disconnect(true);
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Clears the shared outcome and starts one connection on the configured port, with no creator
     * thread to interrupt.
     */
    public static final void reset() {
        active = null;
        connected = false;
        lastError = null;
        failReason = 0;
        activePort = 0;
        new FlapConnection(AppSettings.port, null).start();
    }

    private FlapConnection (int port, Thread creator) {
        super("FLAP " + port);
        DebugLog.log('2', port + " new FLAP");
        this.port = port;
        // On the AHP path inStream is fed from a pipe rather than a socket; creator is interrupted
        // at the end of run to cut short its waitForAck sleep.
        useAhp = (port == 11111);
        this.creator = creator;
        // Without port probing, all holds just this connection, so cleanup and killAll still find
        // it.
        if (!AppSettings.probePorts)
            all = new FlapConnection[] { this };
    }

    /**
     * Returns false only when the TCP write fails; it then reports stage 2, fails slot 2 so
     * waiters stop, and drops socket and inStream, which ends the receiver loop.
     */
    public final boolean sendFlapOn () {
        String flapOnText = "FLAPON\r\n\r\n";
        if (useAhp) {
            DebugLog.log('2', "--> <FLAPON> via AHP");
            ahpWriter.sendData (flapOnText.getBytes ());
        }
        else {
            try {
                DebugLog.log('2', port + " --> <FLAPON> to:" + socket.getInetAddress() + ":" + socket.getPort());
                outStream.writeBytes (flapOnText);
                outStream.flush ();
                Thread.yield ();
            }
            catch (Exception e) {
                this.onException (e, 2, null);
                statusFlags [2] = -1;
                DebugLog.logException (e);
                socket = null;
                inStream = null;
                return false;
            }
        }
        return true;
    }

    public final boolean isConnected () {
        return connected;
    }

    /**
     * Requires all to be set; stops and clears every entry except the active connection, which
     * keeps running.
     */
    public static final void killAll() {
        for (int i = 0; i < all.length; i++) {
            if (all [i] != null) {
                if (all [i] != active) {
                    DebugLog.log('2', "kill: " + all [i].port);
                    all [i].shutdownThreads ();
                    all [i] = null;
                }
            }
        }
    }

    /**
     * Reads frames until readPacket returns a nonzero reason or inStream is gone. A
     * RuntimeException on one frame yields stage 6; an IOException ends the loop with stage 5, so
     * an EOFException gives 14 * 10 + 5 = 145.
     */
    public final void runReceiver() {
        DebugLog.log('2', port + " *** ReceiverThread starts ***");
        int reason = 0;
        try {
            while (reason == 0 && inStream != null) {
                try {
                    reason = this.readPacket (inStream);
                }
                catch (RuntimeException ex) {
                    lastError = ex;
                    reason = errorCode (ex, 6);
                }
            }
            // A requested stop ends the thread without recording or reporting a reason.
            if (super.ownerSession.stopRequested) {
                return;
            }
            failReason = reason;
            this.status = reason;
        }
        catch (Exception e) {
            lastError = e;
            this.status = failReason = errorCode (e, 5);
        }
        DebugLog.log('8', port + " *** ReceiverThread terminates. port=" + port + ", reason=" + failReason + ", exception: " + lastError);
        // While probing ports during login, only slot 2 is failed so connectAll moves on;
        // otherwise error 830 is reported with the reason.
        if (AppSettings.probePorts && Session.loggingIn) {
            statusFlags [2] = -1;
        }
        else {
            Session.reportError (830, failReason);
        }
        DebugLog.logLine (port + " ... end-of-thread: ReceiverThread. reason=" + this.status);
    }

    /**
     * Returns 0 once a SIGNON frame sets flapOn within 10 s, 30 when none arrives, and 31 when
     * setup throws, with failReason = errorCode(ex, 4); every nonzero path closes and drops the
     * socket and streams.
     */
    private final int connectTcp() {
        int code;
        try {
            DebugLog.logLine (port + " -->> trying to connect to " + serverHost + ":" + port);
            socket = new Socket (serverHost, port);
            DebugLog.logLine (port + " <<-- connected to: " + serverHost + ":" + port);
            inStream = new DataInputStream (new BufferedInputStream (socket.getInputStream ()));
            outStream = new DataOutputStream (new BufferedOutputStream (socket.getOutputStream ()));
            timestamps [1] = System.currentTimeMillis ();

            // Flag 34 decides whether FLAPON goes out before the receiver starts and login step 2
            // runs, or after them.
            if (AppSettings.flagValues [34]) {
                this.sendFlapOn();
            }
            // start separate thread to read incoming packets
            receiver = new ReceiverThread(this);
            receiver.start ();

            Session.current.runLoginStep (2);
            if (!AppSettings.flagValues [34]) {
                this.sendFlapOn ();
            }
            // 10000 ms at 250 ms per tick gives up to 40 polls of slot 2.
            waitForAck (2, 10 * 1000);
            if (flapOn) {
                return 0;
            }
            DebugLog.logLine (port + " FLAPON not recived.");
            code = 30;
        }
        catch (Exception ex) {
            lastError = ex;
            failReason = errorCode (ex, 4);
            code = 31;
            DebugLog.logLine (port + " failed to connect to port " + port + ": " + ex);
        }
        closeSocket();
        socket = null;
        inStream = null;
        outStream = null;
        return code;
    }

    private final int connectAhp() {
        // The pipe joins the AHP tunnel to the parser: onData writes tunnel bytes into ahpPipeOut,
        // and readPacket reads them back through inStream.
        PipedInputStream ahpPipeIn = new PipedInputStream();
        try {
            ahpPipeOut = new PipedOutputStream(ahpPipeIn);
            inStream = new DataInputStream (ahpPipeIn);
        } catch (IOException ex) {
            DebugLog.logException(ex);
        }
        ahpWriter = new AhpMonitorThread(this);
        ahpWriter.start ();
        // Slot 1 is set by onDone (1) or onProgress (-1); anything but 1 within 18 s gives 61.
        if (this.waitForAck(1, 18 * 1000) != 1) {
            return 61;
        }
        timestamps [1] = System.currentTimeMillis();

        // start separate thread to handle incoming packets
        receiver = new ReceiverThread(this);
        receiver.start();

        Session.current.runLoginStep(2);
        this.sendFlapOn();

        this.waitForAck(2, 20 * 1000);

        // 0 with activePort 11111 when connected while still logging in; -1, which run does not
        // report, when login has ended; otherwise 60.
        if (connected)
            if (Session.loggingIn) {
                activePort = 11111;
                return 0;
            }
            else {
                connected = false;
                return -1;
            }
        else {
            DebugLog.logLine("AHP: FLAPON not received.");
            return 60;
        }
    }

    /**
     * The payload is a 4-byte version 1, a 2-byte tag 1, a 2-byte length, then the name, with
     * writeBytes keeping the low byte of each char. For "bob" this is 00000001 0001 0003 plus 3
     * bytes, 11 in all, sent as frame type 1.
     */
    public final void sendSignon(String user) { // aka sign-on packet
        ByteArrayOutputStream bout;
        try {
            bout = new ByteArrayOutputStream ();
            DataOutputStream dout = new DataOutputStream(bout);

            dout.writeInt(0x00000001);	/* version 1 */

            dout.writeShort(0x0001);	/* TLV 1 */

            dout.writeShort(user.length());
            dout.writeBytes(user);
            String debugMsg = "(SIGNON) version=1, TLV=1 , user-len=" + user.length() + ", user=" + user;
            this.sendFlapPacket(1, bout.toByteArray(), debugMsg);
        } catch (IOException ex) {
            DebugLog.logException(ex);
        } catch (RuntimeException ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Holds the class lock that handlePacket uses to claim active; it kills the non-active
     * connections first, then signs off the active one and disconnects the static AHP sender.
     */
    public static final synchronized void cleanup () {
        DebugLog.log('2', "FLAP.cleanup()");
        if (all != null) {
            FlapConnection.killAll ();
            all = null;
        }
        if (active != null) {
            active.signOffAndClose ();
            active = null;
        }
        connected = false;
        if (ahpSender != null) {
            ahpSender.disconnect(true);
            ahpSender = null;
        }
    }

    /**
     * Sends SIGNOFF (frame type 4) and sleeps 200 ms so it can leave before the transport closes.
     * Teardown of receiver, writer and thread runs after the catch, even when a close throws.
     */
    private final void signOffAndClose() {
        // send FLAP/SIGNOFF
        try {
            if (this.isConnected()) {
                this.sendFlapPacket (4, null, "(SIGNOFF)");
                try {
                    Thread.sleep (200);
                }
                catch (InterruptedException e) { }
                DebugLog.logLine ("FLAP: closing tcp socket (or AHP)");

                if (useAhp) {
                    Thread.sleep (200);
                    ahpWriter.disconnect(false);
                    ahpWriter = null;
                    ahpPipeOut.close();
                    ahpPipeOut = null;
                }
                else {
                    socket.close();
                    socket = null;
                }
                if (inStream != null) {
                    inStream.close(); // this should cause receiver thread to terminate
                    inStream = null;
                }
            }
        }
        catch (Exception e) {
            DebugLog.logLine ("closeFLAP: " + e);
        }
        if (receiver != null) {
            receiver.safeStop();
            receiver = null;
            DebugLog.log('2', "...... receiverThread was killed");
        }
        if (ahpWriter != null) {
            ahpWriter.disconnect(true);
            ahpWriter = null;
        }
        if (this.isAlive()) {
            this.stop();
        }
    }

    /**
     * DataListener callback for tunnel bytes; they reach readPacket only once connectAhp has made
     * the pipe, and otherwise they are logged and dropped.
     */
    public final void onData(byte[] data) {
        try {
            if (ahpPipeOut != null) {
                ahpPipeOut.write(data);
            } else {
                DebugLog.logLine("onAhpData: ahpPipeOut==null." + DebugLog.dumpBytes(data, 0, data.length));
            }
        } catch (Exception ex) {
            DebugLog.logException("onAhpData", ex);
        }

    }

    /**
     * Appends one zero byte and sends the result as frame type 2, so 5 data bytes make a 6-byte
     * payload.
     */
    public final void sendData(byte[] data) { // aka data packet
        ByteArrayOutputStream bout;
        try {
            bout = new ByteArrayOutputStream ();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.write(data);
            dout.write(0);
            this.sendFlapPacket(2, bout.toByteArray(), null);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * When probing ports, the failure is only recorded for connectAll; otherwise it is reported at
     * once with the port as text.
     */
    public final void onException (Exception e, int stage, String line) {
        DebugLog.logLine("onException: " + stage + "," + e);
        int code = errorCode(e, stage);
        if (AppSettings.probePorts) {
            lastError = e;
            failReason = code;
        } else {
            Session.reportErrorMessage(-1, "" + port, code);
        }
    }

    /**
     * Starts up to seven connections one after another, each on the next port, until one sets
     * connected.
     */
    public static final void connectAll() {
        FlapConnection.active = null;
        FlapConnection.connected = false;
        FlapConnection.lastError = null;
        FlapConnection.failReason = 0;
        FlapConnection.activePort = 0;
        FlapConnection.all = new FlapConnection [7];
        attempt = 0;
        int port;
        while (attempt < 7 && !FlapConnection.connected) {
            try {
                Statistics.instance.connectAttempt = (short) (attempt + 1);
                TaskRegistry.runTask(4);
                // The first attempt keeps the current port unless it is non-positive; later
                // attempts always advance.
                port = FlapConnection.nextPort(attempt != 0);
                FlapConnection.all [attempt] = new FlapConnection(port, Thread.currentThread());
                FlapConnection.all [attempt].start ();
                int wait = FlapConnection.portIndex < FlapConnection.waitSeconds.length?
                           FlapConnection.waitSeconds[FlapConnection.portIndex]
                           :FlapConnection.waitSeconds[FlapConnection.waitSeconds.length - 1];
                DebugLog.log('2', port + " wait=" + wait);

                // Returns 1 or -1 when that connection's run sets slot 2, and run's interrupt
                // wakes this sleep early; it returns 0 on timeout. A timed-out connection keeps
                // running and may still claim active while later ports are tried.
                int ack = FlapConnection.all [attempt].waitForAck(2, wait * 1000);
                if (ack != 0) {
                    DebugLog.logLine (FlapConnection.all [attempt].port + (ack == 1?" succeeded.":(" failed. reason=" + FlapConnection.all [attempt].status)));
                }
            }
            catch (RuntimeException e) {
                DebugLog.logException (e);
            }
            attempt++;
        }
        // Gives pending connections (status 0) up to 30 more seconds, stopping early once one
        // connects or none is still pending.
        for (int i = 0; i < 30; i++) {
            if (FlapConnection.connected) {
                break;
            }
            int idx;
            for (idx = 0; idx < 7; idx++) {
                if (FlapConnection.all [idx] != null && FlapConnection.all [idx].status == 0) {
                    break;
                }
            }
            if (idx >= 7) {
                break;
            }
            try {
                Thread.sleep (1000);
            }
            catch (InterruptedException e) { }
        }
        killAll();

        all = null;

        if (!connected) {
            try {
                DebugLog.logLine ("couldn't connect. reason=" + failReason + " ex=" + lastError);
                Session.reportError(823, failReason);
                Session.current.logout (false);
            }
            catch (RuntimeException e) {
                DebugLog.logException (e);
            }
        }
    }

    /**
     * The header is 0x2A, a type byte, a 16-bit sequence and a 16-bit payload length, so SIGNOFF
     * with sequence 0xFFFF is 2A 04 FF FF 00 00 and the next sequence is 0. The method is
     * synchronized so frames from several threads neither interleave nor share a sequence number.
     * Over AHP the frame is built in memory and handed over as one chunk.
     */
    private final synchronized void sendFlapPacket(int type, byte [] payload, String descriptor) {
        // Send a message to the server
        DataOutputStream out;
        ByteArrayOutputStream bout = null;
        if (useAhp) {
            bout = new ByteArrayOutputStream();
            out = new DataOutputStream (bout);
        } else {
            // Without a socket, or later without a stream, the frame is skipped with no error
            // reported.
            if (socket == null)
                return;
            out = outStream;
        }

        if (out == null) {
            return;
        }

        // data packets are not logged
        if (type != 2) {
            String flapName = "typ=" + type;
            if (descriptor != null)
                flapName += descriptor;
            DebugLog.log('2', "--> FLAP: " + flapName);
        }
        try {
            int payloadLength = (payload == null) ? 0 : payload.length;

            out.writeByte (0x2A); // message starting byte
            out.writeByte (type); // message type
            out.writeShort (this.sequence); // message sequence number
            this.sequence = (this.sequence + 1) & 0xFFFF;
            out.writeShort (payloadLength);
            if (payload != null) {
                out.write (payload);
            }
            if (useAhp) {
                ahpWriter.sendData(bout.toByteArray());
            }
            else {
                out.flush (); // send the packet
            }
        }
        catch (Exception ex) {
            this.onException (ex, 3, descriptor);
        }
    }

    /**
     * AHP progress callback; while logging in, any stage becomes failReason and fails slots 1 and
     * 2, which ends the waits in connectAhp early.
     */
    public final void onProgress(int stage, int status) {

        switch (stage) {
        case 4:
            DebugLog.logLine("AHP: Cannot connect to the TOC server. Status = " + status);
            break;

        case 7: /* connection closed if this connection is current */
            if (active == this) {
                connected = false;
            }
            break;
        }

        if (Session.loggingIn) {
            failReason = stage;
            statusFlags [1] = -1;
            statusFlags [2] = -1;
        }

        if (AppSettings.isHttpTunnel() && Session.online)
            Session.reportError(861, stage);
    }

    /**
     * A status the receiver already set outranks the connect result. Status 0 runs login step 3, a
     * positive code is recorded when probing or reported otherwise, and -1 stays silent. Slot 2
     * then gives connectAll the outcome.
     */
    public final void run () {
        timestamps [0] = System.currentTimeMillis();

        int result = useAhp ? this.connectAhp() : this.connectTcp();

        if (this.status == 0) {
            this.status = result;
        }

        if (this.status == 0) {
            Session.current.runLoginStep(3);
        } else {
            if (this.status > 0) {
                if (AppSettings.probePorts) {
                    failReason = this.status;
                } else {
                    Session.reportErrorMessage(-1, "" + port, this.status);
                }
            }
        }

        statusFlags [2] = this.status == 0 ? 1 : -1;
        DebugLog.log('2', port + " ... end-of-thread: FLAP. reason=" + this.status);

        if (creator != null) {
            creator.interrupt();
        }
    }

    /**
     * Returns 0 to keep reading; a nonzero value ends runReceiver with that reason, 71 for SIGNOFF
     * and 72 for an unknown type.
     */
    private final int handlePacket(int type, byte [] payload) {

        switch (type) {
        case 1: // SIGNON
            synchronized (FlapConnection.class) {
                // A connection that loses the race returns here before flapOn is set, so its
                // connectTcp wait times out with 30.
                if (active != null) {
                    return 0;
                }
                active = this;
                activePort = port;
                connected = true;
            }
            flapOn = true;
            statusFlags [2] = 1;
            return 0;

        case 2: // DATA
        {
            try {
                tocClient.handleTocLine(payload);

            } catch (RuntimeException e) {
                DebugLog.logException("rcvPacket", e);
            }
            return 0;
        }

        case 4: // SIGNOFF
            return 71;

        // Only the interval between the first two KEEP_ALIVE frames is measured; later ones are
        // ignored.
        case 5: // KEEP_ALIVE
            if (this.keepAliveTime == 0) {
                this.keepAliveTime = System.currentTimeMillis();
                DebugLog.logLine("))))))))))))) FLAP KEEP_ALIVE #1 (type=5) (((((((((((((");
            } else {
                if (this.keepAliveTime > 0) {
                    long dt = System.currentTimeMillis() - this.keepAliveTime;
                    this.keepAliveTime = -1;
                    DebugLog.logLine("))))))))))))) FLAP KEEP_ALIVE #2. interval=" + (dt / 1E3f) + " (((((((((((((");
                }
            }
            return 0;

        default:
            return 72;
        }
    }

    /**
     * Returns 70 when the start byte is not 0x2A, and IOExceptions go up to runReceiver. A zero
     * length leaves payload null, and lastReceiveMillis is updated only for frames with a payload.
     */
    private final int readPacket (DataInputStream inStream) throws IOException {
        int payloadLength;

        try {
            if (inStream.readByte () != 0x2A) {
                return 70;
            }
        }
        catch (IOException e) {
            DebugLog.logLine ("readByte: " + e);
            throw e;
        }

        int type = TocClient.unsignedByte (inStream.readByte ());
        int messageSequence = inStream.readUnsignedShort ();
        payloadLength = inStream.readUnsignedShort ();

        byte[] payload = null;
        if (payloadLength > 0) {
            payload = new byte [payloadLength];
            inStream.readFully (payload); // read payloadLength bytes
            Session.lastReceiveMillis = System.currentTimeMillis();
        }

        String logItem = null;
        switch (type) {
        case	1:		// SIGNON
            logItem = port + " <-- FLAP: typ=" + type + "(SIGNON)" + " sq=" + messageSequence + " len=" + payloadLength;
            break;

        case	2:		// DATA
        case	5:		// KEEP ALIVE
            break;

        case	4:		// SIGNOFF
            logItem = "<-- FLAP: typ=" + type + "(SIGNOFF)";
            break;

        default:
            logItem = "<-- FLAP: typ=" + type;
            break;
        }
        if (logItem != null) {
            DebugLog.logMessage(logItem);
        }

        return this.handlePacket(type, payload);
    }

    /**
     * Clears the slot, then polls it every 250 ms for timeoutMillis / 250 ticks and returns 1, -1,
     * or 0 on timeout. An interrupt only ends the current sleep. A timeout under 250 ms gives no
     * ticks and returns 0 at once.
     */
    private final int waitForAck(int slot, int timeoutMillis) {
        int ticks = timeoutMillis / 250;
        statusFlags [slot] = 0;
        for (int tick = 0; tick < ticks; tick++) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            if (statusFlags [slot] != 0) {
                break;
            }
        }
        return statusFlags [slot];
    }

    /**
     * At index 0 (value -1) it moves to index 1, port 80, even without forceChange. Forced from
     * index 17 (1080), it wraps to 0, skips that entry and returns 80.
     */
    public static final int nextPort(boolean forceChange) {
        if (forceChange || ports [portIndex] <= 0) {
            do {
                portIndex = (portIndex + 1) % ports.length;
            } while (ports [portIndex] <= 0 || ports [portIndex] == ports [0] && portIndex != 0);
        }
        return ports [portIndex];
    }

    /**
     * AHP link callback; during login it marks slot 1 successful so connectAhp goes on, and
     * afterwards it disconnects the writer and marks failure.
     */
    public final void onDone() {
        if (Session.loggingIn) {
            statusFlags [1] = 1;
        } else {
            ahpWriter.disconnect(true);
            statusFlags [1] = -1;
        }
    }
}
