import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.*;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Test rig: the stand-in server (stubs/TocServer.java) in-process on free ports with a temp copy of
 * the accounts, and the program started as the applet start starts it: Start in a page, with
 * web/ (the tests' working directory) as its codebase and the params pointing at the stand-in. Each test class runs in a JVM of
 * its own (the program keeps its session in statics).
 */
public class ClientRig {
    public final TocServer server;
    public final Start applet = new Start();
    public final Map<String, String> params = new HashMap<String, String>();
    public final Frame page = new Frame("page");
    /** Page addresses handed to the applet context (Start.openUrl). */
    public final BlockingQueue<String> shownPages = new LinkedBlockingQueue<String>();

    public ClientRig() throws Exception {
        this(s -> s);
    }

    /** A rig whose copy of the accounts file is first changed by the edit. */
    public ClientRig(java.util.function.UnaryOperator<String> edit) throws Exception {
        File dir = Files.createTempDirectory("rig").toFile();
        File accounts = new File(dir, "accounts.txt");
        Files.write(accounts.toPath(), edit.apply(new String(Files.readAllBytes(new File("../stubs/accounts.txt").toPath()), "UTF-8")).getBytes("UTF-8"));
        server = new TocServer(accounts, 0, 0);
        server.log = null;
        server.start();
        params.put("host", "127.0.0.1");
        params.put("port", "s" + server.getPort());
        params.put("authhost", "127.0.0.1");
        params.put("authport", "" + server.getPort());
        params.put("ahphost", "127.0.0.1");
        params.put("ahpport", "" + server.getHttpPort());
        params.put("ahptochost", "127.0.0.1");
        params.put("ahptocport", "" + server.getPort());
    }

    /** Starts the applet in its page, as a browser's plug-in does: stub, init, start. */
    public ClientRig startApplet() throws Exception {
        final URL codeBase = new File(".").getAbsoluteFile().toURI().toURL();
        final AppletContext context = (AppletContext) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { AppletContext.class }, (proxy, m, args) -> {
                if (m.getName().equals("showDocument")) shownPages.add(String.valueOf(args[0]));
                return null;
            });
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int w, int h) {}
        });
        page.add(applet);
        page.setSize(200, 640);
        page.setVisible(true);
        applet.init();
        applet.start();
        page.validate();
        return this;
    }

    /** Signs on through the login panel's auto-login, then accepts the first-run disclaimer. */
    public void signOn(String uin, String password) throws Exception {
        LoginPanel.setSavedUser(uin);
        LoginPanel.setAutoLogin(password);
        waitFor("the disclaimer", () -> DisclaimerDialog.instance != null && DisclaimerDialog.instance.isShowing(), 20000);
        press(DisclaimerDialog.instance, Resources.getString(102));
        waitFor("the contact list", () -> Session.state == 2 && BuddyListPanel.instance != null
            && BuddyListPanel.instance.isShowing(), 20000);
        // The login's own info request ends in task 2, which an info dialog opened meanwhile would take.
        waitFor("the own details", () -> Session.selfBuddy.email != null, 10000);
    }

    /** Clicks the button with this label somewhere in the container, as a user does: on the event thread. */
    public static void press(java.awt.Container c, String label) {
        // a window may show before it adds its buttons
        final java.awt.Button[] found = new java.awt.Button[1];
        try {
            waitFor("the button " + label + " in " + c, () -> (found[0] = find(c, java.awt.Button.class, x -> label.equals(x.getLabel()))) != null, 5000);
        } catch (InterruptedException e) { throw new RuntimeException(e); }
        final java.awt.Button b = found[0];
        onEventThread(() -> {
            for (java.awt.event.ActionListener l : b.getActionListeners())
                l.actionPerformed(new java.awt.event.ActionEvent(b, java.awt.event.ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
        });
    }

    /**
     * Waits until no info request is in flight. Every info answer runs task 2, which the open info
     * card takes whoever it is for (a fault of the program, left as it is), so a card is opened only then.
     */
    public static void infoAnswered() throws Exception {
        java.lang.reflect.Field pending = DbRelay.class.getDeclaredField("pending");
        pending.setAccessible(true);
        waitFor("the info answers", () -> {
            try {
                for (Object q : ((java.util.Map) pending.get(DbRelay.instance)).values().toArray())
                    if (((QueuedMessage) q).contact != null) return false;
                return true;
            } catch (IllegalAccessException e) { return false; }
        }, 10000);
    }

    /** Sets a field's text on the event thread, as typing does: from another thread it can deadlock with its peer. */
    public static void type(java.awt.TextComponent field, String text) {
        onEventThread(() -> field.setText(text));
    }

    /** Runs the code on the event thread and waits for it; a failure in it is thrown here. */
    public static void onEventThread(Runnable r) {
        if (java.awt.EventQueue.isDispatchThread()) { r.run(); return; }
        try {
            java.awt.EventQueue.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new RuntimeException(t);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The account's section of the stand-in's state file: what its next sign-on gets. */
    public String stored(String uin) {
        String all;
        try {
            all = new String(Files.readAllBytes(server.getStateFile().toPath()), "UTF-8");
        } catch (IOException notYetWritten) {
            return "";
        }
        int from = all.indexOf("[" + uin + "]");
        int to = all.indexOf("\n[", from + 1);
        return from < 0 ? "" : all.substring(from, to < 0 ? all.length() : to);
    }

    /** The first showing window of the type, waited for. */
    public static <T extends java.awt.Window> T window(Class<T> type) throws InterruptedException {
        final java.awt.Window[] found = new java.awt.Window[1];
        waitFor("a " + type.getName(), () -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) { found[0] = w; return true; }
            return false;
        }, 10000);
        return type.cast(found[0]);
    }

    /** The showing frame with this title, or null. */
    public static Frame shown(String title) {
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && title.equals(f.getTitle())) return f;
        return null;
    }

    /** The item with the label in the menu or its submenus. */
    public static java.awt.MenuItem item(java.awt.Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            java.awt.MenuItem m = menu.getItem(i);
            if (label.equals(m.getLabel())) return m;
            if (m instanceof java.awt.Menu) {
                try { return item((java.awt.Menu) m, label); } catch (AssertionError notThere) { }
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Picks the menu item, as a user does: on the event thread. */
    public static void choose(java.awt.MenuItem item) {
        onEventThread(() -> {
            for (java.awt.event.ActionListener l : item.getActionListeners())
                l.actionPerformed(new java.awt.event.ActionEvent(item, java.awt.event.ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        });
    }

    /** The first component of the type in the container's tree that passes the test. */
    public static <T> T find(java.awt.Container c, Class<T> type, java.util.function.Predicate<T> test) {
        for (java.awt.Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k))) return type.cast(k);
            if (k instanceof java.awt.Container) {
                T t = find((java.awt.Container) k, type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public Peer peer(String uin, String password) throws Exception {
        return new Peer(server.getPort(), uin, password);
    }

    /** A second account on the wire: the bare frames and lines any client sends and reads. */
    public static class Peer {
        final Socket socket;
        final DataOutputStream out;
        public final java.util.List<String> lines = new java.util.Vector<String>();
        int seq = 1;

        Peer(int port, String uin, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write("FLAPON\r\n\r\n".getBytes());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        in.readByte();
                        int type = in.readByte();
                        in.readShort();
                        byte[] data = new byte[in.readUnsignedShort()];
                        in.readFully(data);
                        if (type == 2) lines.add(new String(data, "UTF-8"));
                    }
                } catch (IOException closed) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            ByteArrayOutputStream signon = new ByteArrayOutputStream();
            signon.write(new byte[] { 0, 0, 0, 1, 0, 1, 0, (byte) uin.length() });
            signon.write(uin.getBytes());
            frame(1, signon.toByteArray());
            StringBuilder hex = new StringBuilder("0x");
            for (byte b : password.getBytes()) hex.append(String.format("%02x", b));
            send("toc2_login 127.0.0.1 " + port + " " + uin + " " + hex + " \"en\" \"peer\" 135 \"??\" -utf8 1");
            expect("SIGN_ON");
            send("toc2_set_sp 0 2");
            send("toc_init_done");
        }

        void frame(int type, byte[] data) throws IOException {
            out.writeByte('*');
            out.writeByte(type);
            out.writeShort(seq++);
            out.writeShort(data.length);
            out.write(data);
            out.flush();
        }

        public void send(String line) throws IOException {
            byte[] b = line.getBytes("UTF-8");
            frame(2, java.util.Arrays.copyOf(b, b.length + 1));
        }

        /** The first line received that starts with the prefix; it is taken out of the list. */
        public String expect(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            do {
                synchronized (lines) {
                    for (String l : lines)
                        if (l.startsWith(prefix)) { lines.remove(l); return l; }
                }
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
            throw new AssertionError("peer got no " + prefix + " in " + lines);
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
