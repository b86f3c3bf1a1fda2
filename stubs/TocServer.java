/*
 * TocServer: a small stand-in for the chat server this client was written for. That server can't be
 * had any more, so this one plays its side of the wire, on 127.0.0.1 only, for manual runs and
 * tests. It keeps real state: accounts come from a plain text file (stubs/accounts.txt), and each
 * account's buddy list, marks, client prefs, offline messages, pending notices and SMS log live in
 * memory and are written back to a state file, so a change is still there at the next sign-on.
 *
 * It speaks:
 * - FLAP framing over TCP (FLAPON, SIGNON, DATA, SIGNOFF) carrying TOC text lines;
 * - sign-on (toc2_login checked against the accounts, or the challenge mode the client asks for
 *   with -md5), CONFIG2, STATUS_SENT, presence, IM relay, typing, offline messages, the buddy
 *   list commands and the authorization flow;
 * - the directory relay (toc2_db_relay / DB_ANSWER2 2010): little-endian packets as the client's
 *   PacketWriter writes them: short and full info, searches over the accounts, SMS, stats reports;
 * - the HTTP polling tunnel (/hello, /data, /monitor) on its own port, carrying the same FLAP
 *   stream; a tunnel whose client stops polling for 10 s is ended as a dropped connection.
 *
 * - as the web server of the chat host, with --web DIR: plain GETs on the HTTP port serve the
 *   files of DIR (the applet's page, jar and resources), so the applet's codebase is this host.
 *
 * Start: java stubs/TocServer.java [--accounts FILE] [--state FILE] [--port N] [--http-port N]
 *        [--web DIR] [--log FILE]
 * Port 0 picks a free port; the bound ports are printed as PORT=<n> and HTTP_PORT=<n>.
 * In-process: new TocServer(accountsFile, flapPort, httpPort).start(); getPort(); stop().
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class TocServer
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
	static final java.nio.charset.Charset LATIN1 = StandardCharsets.ISO_8859_1;
	/* The client's password key, copied from TocClient.sendLogin (TocClient.java:267): the login
	 * argument is "0x" + hex(passwordByte[i] XOR key[i % 7]). Change both together. */
	static final int[] PASSWORD_KEY = {0, 0, 0, 0, 0, 0, 0};

	private final File accountsFile;
	private final File stateFile;
	private final int flapPortWanted;
	private final int httpPortWanted;
	/** Where the transcript goes (every line in and out); null = quiet. */
	public volatile PrintStream log = System.err;
	/** Folder whose files plain GETs on the HTTP port serve; null = none. */
	public File webDir;

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Conn> online = new HashMap<>();
	private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
	static final long TUNNEL_TIMEOUT_MS = 10000; // the client polls again within about 0.5 s
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket serverSocket;
	private HttpServer http;
	private ExecutorService httpPool;
	private volatile boolean running;

	public TocServer(File accountsFile, int flapPort, int httpPort)
	{
		this(accountsFile, null, flapPort, httpPort);
	}

	/** stateFile null = next to the accounts file, with the extension ".state". */
	public TocServer(File accountsFile, File stateFile, int flapPort, int httpPort)
	{
		this.accountsFile = accountsFile.getAbsoluteFile();
		if (stateFile == null)
		{
			String name = this.accountsFile.getName().replaceFirst("\\.[^.]*$", "");
			stateFile = new File(this.accountsFile.getParentFile(), name + ".state");
		}
		this.stateFile = stateFile.getAbsoluteFile();
		this.flapPortWanted = flapPort;
		this.httpPortWanted = httpPort;
	}

	public static void main(String[] args) throws Exception
	{
		File accounts = new File("stubs/accounts.txt");
		File state = null;
		int port = 5190, httpPort = 8080;
		PrintStream logTo = System.err;
		File web = null;
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (a.equals("--accounts")) { accounts = new File(v); i++; }
			else if (a.equals("--state")) { state = new File(v); i++; }
			else if (a.equals("--port")) { port = Integer.parseInt(v); i++; }
			else if (a.equals("--http-port")) { httpPort = Integer.parseInt(v); i++; }
			else if (a.equals("--web")) { web = new File(v); i++; }
			else if (a.equals("--log")) { logTo = v.equals("-") ? System.out : new PrintStream(new FileOutputStream(v, true), true, "UTF-8"); i++; }
			else
			{
				System.err.println("usage: java stubs/TocServer.java [--accounts FILE] [--state FILE] [--port N] [--http-port N] [--web DIR] [--log FILE|-]");
				System.exit(2);
			}
		}
		TocServer server = new TocServer(accounts, state, port, httpPort);
		server.log = logTo;
		server.webDir = web;
		server.start();
		System.out.println("PORT=" + server.getPort());
		System.out.println("HTTP_PORT=" + server.getHttpPort());
		System.out.println("STATE=" + server.stateFile);
		System.out.flush();
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ life cycle

	public synchronized void start() throws IOException
	{
		loadAccounts();
		loadState();
		serverSocket = new ServerSocket(flapPortWanted, 50, LOOPBACK);
		running = true;
		Thread acceptor = new Thread(this::acceptLoop, "toc-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		if (httpPortWanted >= 0)
		{
			http = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPortWanted), 50);
			http.createContext("/", this::handleHttp);
			httpPool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "toc-http"); t.setDaemon(true); return t; });
			http.setExecutor(httpPool);
			http.start();
			Thread reaper = new Thread(this::endSilentTunnels, "toc-ahp-reaper");
			reaper.setDaemon(true);
			reaper.start();
		}
		log("*", "listening on 127.0.0.1:" + getPort() + (http != null ? ", tunnel on 127.0.0.1:" + getHttpPort() : "")
				+ ", state " + stateFile);
	}

	public void stop()
	{
		running = false;
		try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
		if (http != null) { http.stop(0); httpPool.shutdownNow(); }
		for (Conn c : conns) c.close();
		for (Tunnel t : tunnels.values()) t.close();
		synchronized (this) { save(); }
	}

	public int getPort() { return serverSocket.getLocalPort(); }

	/** The port of the HTTP tunnel, or -1 when it was not started (httpPort < 0). */
	public int getHttpPort() { return http == null ? -1 : http.getAddress().getPort(); }

	public File getStateFile() { return stateFile; }

	/** Ends a signed-on session the way the server does: a FLAP SIGNOFF, then the socket closes. */
	public void kick(String uin)
	{
		Conn c;
		synchronized (this) { c = online.get(uin); }
		if (c != null) { c.frame(4, new byte[0]); c.close(); }
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				Socket s = serverSocket.accept();
				Conn c = new Conn(s);
				conns.add(c);
				Thread t = new Thread(c, "toc-conn " + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (running) log("*", "accept: " + e);
			}
		}
	}

	void log(String dir, String text)
	{
		PrintStream p = log;
		if (p != null) p.println(String.format("%tT.%<tL %s %s", new Date(), dir, text));
	}

	// ------------------------------------------------------------------ accounts and state

	static class Buddy
	{
		char mark; // 'b' = on the list, 'a' = waiting for authorization
		String uin, alias = "", sms = "", note = "";
	}

	static class Group
	{
		String name;
		List<Buddy> buddies = new ArrayList<>();
		Group(String name) { this.name = name; }
	}

	static class Account
	{
		String uin, password, nick, first, last, email, city;
		int age, gender, language, country;
		java.time.LocalDate birth; // null when not given
		boolean auth;
		List<Group> groups = new ArrayList<>();
		List<String[]> extUsers = new ArrayList<>(); // {account, alias, sms}
		Set<String> permit = new LinkedHashSet<>(), deny = new LinkedHashSet<>(), ignore = new LinkedHashSet<>();
		Map<String, String> prefs = new LinkedHashMap<>();
		List<String> offline = new ArrayList<>(); // "from:millis:T|F auto:hex text"
		List<String> sms = new ArrayList<>();     // "millis:destination:hex text"
		List<String> queue = new ArrayList<>();   // lines to send at the next toc_init_done

		void clearLists()
		{
			groups.clear(); extUsers.clear(); permit.clear(); deny.clear(); ignore.clear(); prefs.clear();
			offline.clear(); sms.clear(); queue.clear();
		}

		Group group(String name, boolean create)
		{
			for (Group g : groups) if (g.name.equals(name)) return g;
			if (!create) return null;
			Group g = new Group(name);
			groups.add(g);
			return g;
		}

		Buddy find(String uin)
		{
			for (Group g : groups) for (Buddy b : g.buddies) if (b.uin.equals(uin)) return b;
			return null;
		}

		Group groupOf(Buddy b)
		{
			for (Group g : groups) if (g.buddies.contains(b)) return g;
			return null;
		}

		/** True when uin is on this list as an authorized buddy, i.e. this account watches uin. */
		boolean watches(String uin)
		{
			Buddy b = find(uin);
			return b != null && b.mark == 'b';
		}

		/** One line of the stored list in CONFIG2 form (also the state file form). */
		void applyLine(String line)
		{
			String[] f = line.split(":", -1);
			switch (f[0])
			{
			case "cpref": if (f.length > 1) prefs.put(f[1], f.length > 2 ? line.substring(line.indexOf(':', 6) + 1) : ""); break;
			case "g": groups.add(new Group(f.length > 1 ? f[1] : "")); break;
			case "b": case "a": case "r":
				if (groups.isEmpty() || f.length < 2) break;
				Buddy b = new Buddy();
				b.mark = f[0].equals("b") ? 'b' : 'a';
				b.uin = f[1];
				if (f.length > 2) b.alias = f[2];
				if (f.length > 3) b.sms = f[3];
				if (f.length > 6) b.note = f[6];
				groups.get(groups.size() - 1).buddies.add(b);
				break;
			case "p": permit.add(f[1]); break;
			case "d": deny.add(f[1]); break;
			case "i": case "14": ignore.add(f[1]); break;
			case "16": extUsers.add(new String[]{f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : ""}); break;
			case "olm": offline.add(line.substring(4)); break;
			case "sms": sms.add(line.substring(4)); break;
			case "q": queue.add(line.substring(2)); break;
			default: break;
			}
		}

		List<String> configLines()
		{
			List<String> out = new ArrayList<>();
			for (Map.Entry<String, String> e : prefs.entrySet()) out.add("cpref:" + e.getKey() + ":" + e.getValue());
			for (Group g : groups)
			{
				out.add("g:" + g.name);
				for (Buddy b : g.buddies) out.add(fields(String.valueOf(b.mark), b.uin, b.alias, b.sms, "", "", b.note));
			}
			for (String[] x : extUsers) out.add(fields("16", x[0], x[1], x[2]));
			for (String u : permit) out.add("p:" + u);
			for (String u : deny) out.add("d:" + u);
			for (String u : ignore) out.add("i:" + u);
			return out;
		}
	}

	/** Joins fields with ':', leaving out trailing empty ones (the client drops a trailing empty field). */
	static String fields(String... f)
	{
		int n = f.length;
		while (n > 1 && (f[n - 1] == null || f[n - 1].isEmpty())) n--;
		StringBuilder sb = new StringBuilder(f[0]);
		for (int i = 1; i < n; i++) sb.append(':').append(f[i] == null ? "" : f[i]);
		return sb.toString();
	}

	/** CONFIG2 values cannot carry ':' or line breaks. */
	static String clean(String s)
	{
		return s == null ? "" : s.replace(":", "").replace("\n", "").replace("\r", "");
	}

	private void loadAccounts() throws IOException
	{
		accounts.clear();
		Account current = null;
		for (String line : java.nio.file.Files.readAllLines(accountsFile.toPath(), UTF8))
		{
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			if (Character.isWhitespace(line.charAt(0)))
			{
				if (current != null) current.applyLine(line.trim());
				continue;
			}
			String[] f = line.split("\\|", -1);
			Account a = new Account();
			a.uin = f[0].trim();
			a.password = f[1];
			a.nick = f[2]; a.first = f[3]; a.last = f[4]; a.email = f[5]; a.city = f[6];
			a.age = Integer.parseInt(f[7].trim());
			a.gender = Integer.parseInt(f[8].trim());
			a.language = Integer.parseInt(f[9].trim());
			a.country = Integer.parseInt(f[10].trim());
			a.auth = f[11].trim().equalsIgnoreCase("yes");
			if (f.length > 12 && !f[12].isBlank()) a.birth = java.time.LocalDate.parse(f[12].trim());
			accounts.put(a.uin, a);
			current = a;
		}
	}

	private void loadState() throws IOException
	{
		if (!stateFile.exists()) return;
		Account current = null;
		for (String line : java.nio.file.Files.readAllLines(stateFile.toPath(), UTF8))
		{
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[") && line.endsWith("]"))
			{
				current = accounts.get(line.substring(1, line.length() - 1));
				if (current != null) current.clearLists();
			}
			else if (current != null)
			{
				current.applyLine(line);
			}
		}
	}

	/** Writes every account's lists to the state file; called after each change. */
	private void save()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("# State of the stand-in chat server (TocServer.java), rewritten on every change.\n");
		sb.append("# Per account: its stored list in CONFIG2 form, then olm: (offline IMs: from:millis:auto:hex text),\n");
		sb.append("# sms: (sent SMS: millis:destination:hex text) and q: (lines waiting for the next sign-on).\n");
		for (Account a : accounts.values())
		{
			sb.append('[').append(a.uin).append("]\n");
			for (String l : a.configLines()) sb.append(l).append('\n');
			for (String l : a.offline) sb.append("olm:").append(l).append('\n');
			for (String l : a.sms) sb.append("sms:").append(l).append('\n');
			for (String l : a.queue) sb.append("q:").append(l).append('\n');
		}
		try
		{
			File tmp = new File(stateFile.getPath() + ".tmp");
			java.nio.file.Files.write(tmp.toPath(), sb.toString().getBytes(UTF8));
			java.nio.file.Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			log("*", "cannot save state: " + e);
		}
	}

	// ------------------------------------------------------------------ one FLAP connection

	class Conn implements Runnable
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		int seq = random.nextInt(0xffff);
		String flapUin;       // from the FLAP SIGNON frame
		Account account;      // set once signed on
		String challengeFor;  // uin waiting for toc2_challenge_response
		boolean initDone;
		int status;
		long signonSec;
		int statsReports;

		Conn(Socket socket) throws IOException
		{
			this.socket = socket;
			this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}

		String who() { return account != null ? account.uin : flapUin != null ? flapUin : "#" + socket.getPort(); }

		synchronized void frame(int type, byte[] payload)
		{
			try
			{
				seq = (seq + 1) & 0xffff;
				out.write(new byte[]{0x2a, (byte) type, (byte) (seq >> 8), (byte) seq,
						(byte) (payload.length >> 8), (byte) payload.length});
				out.write(payload);
				out.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void send(String line)
		{
			send(line.getBytes(UTF8));
		}

		/** A TOC line: one DATA frame, no trailing NUL. */
		void send(byte[] line)
		{
			log(who() + " <-", shorten(new String(line, UTF8)));
			frame(2, line);
		}

		void close()
		{
			try { socket.close(); } catch (IOException ignored) {}
		}

		public void run()
		{
			try
			{
				// FLAPON\r\n\r\n: read up to the blank line
				int state = 0;
				while (state < 4)
				{
					int b = in.read();
					if (b < 0) return;
					state = (b == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (b == '\r' ? 1 : 0);
				}
				log(who() + " ->", "FLAPON");
				frame(1, new byte[]{0, 0, 0, 1});
				while (true)
				{
					if (in.readUnsignedByte() != 0x2a) { log(who(), "bad frame start, closing"); return; }
					int type = in.readUnsignedByte();
					in.readUnsignedShort();
					byte[] payload = new byte[in.readUnsignedShort()];
					in.readFully(payload);
					if (type == 1)
					{
						if (payload.length >= 8) flapUin = new String(payload, 8, Math.min(payload.length - 8,
								((payload[6] & 0xff) << 8) | (payload[7] & 0xff)), LATIN1);
						log(who() + " ->", "SIGNON " + flapUin);
					}
					else if (type == 2)
					{
						int n = payload.length;
						while (n > 0 && payload[n - 1] == 0) n--;
						handleLine(this, Arrays.copyOf(payload, n));
					}
					else if (type == 4)
					{
						log(who() + " ->", "SIGNOFF");
						return;
					}
				}
			}
			catch (IOException e)
			{
				// EOF or reset: the session ends
			}
			finally
			{
				close();
				conns.remove(this);
				signedOff(this);
			}
		}
	}

	static String shorten(String s)
	{
		return s.length() > 300 ? s.substring(0, 300) + "..." : s;
	}

	// ------------------------------------------------------------------ TOC lines

	/** Splits a client line on spaces outside "..."; inside quotes a backslash escapes the next byte. */
	static List<byte[]> tokenize(byte[] b)
	{
		List<byte[]> out = new ArrayList<>();
		int n = b.length, i = 0;
		while (n > 0 && (b[n - 1] == 0 || b[n - 1] == ' ')) n--;
		while (i < n)
		{
			if (b[i] == ' ') { i++; continue; }
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			if (b[i] == '"')
			{
				i++;
				while (i < n && b[i] != '"')
				{
					if (b[i] == '\\' && i + 1 < n) i++;
					t.write(b[i++]);
				}
				i++;
			}
			else
			{
				while (i < n && b[i] != ' ') t.write(b[i++]);
			}
			out.add(t.toByteArray());
		}
		return out;
	}

	static boolean validUtf8(byte[] b)
	{
		try
		{
			UTF8.newDecoder().decode(ByteBuffer.wrap(b));
			return true;
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
	}

	private void handleLine(Conn c, byte[] line)
	{
		List<byte[]> tok = tokenize(line);
		if (tok.isEmpty()) return;
		String cmd = new String(tok.get(0), LATIN1);
		List<String> a = new ArrayList<>();
		for (int i = 1; i < tok.size(); i++) a.add(new String(tok.get(i), UTF8));
		log(c.who() + " ->", cmd.equals("toc2_login") ? "toc2_login " + (a.size() > 2 ? a.get(2) : "") + " ..." : shorten(new String(line, UTF8)));

		synchronized (this)
		{
			try
			{
				command(c, cmd, a, tok);
			}
			catch (RuntimeException e)
			{
				log(c.who(), "cannot handle " + cmd + ": " + e);
			}
		}
	}

	private void command(Conn c, String cmd, List<String> a, List<byte[]> tok)
	{
		if (c.account == null)
		{
			if (cmd.equals("toc2_login")) login(c, a);
			else if (cmd.equals("toc2_challenge_response")) challengeResponse(c, a);
			else log(c.who(), "not signed on, ignored: " + cmd);
			return;
		}
		Account me = c.account;
		boolean changed = true;
		switch (cmd)
		{
		case "toc2_set_sp":
			c.status = (int) Long.parseLong(a.get(0));
			c.send("STATUS_SENT");
			if (c.initDone) announce(c, true);
			changed = false;
			break;
		case "toc_init_done":
			initDone(c);
			break;
		case "toc_get_status":
		{
			Conn t = online.get(a.get(0));
			if (t != null && t.initDone && !t.account.deny.contains(me.uin)) c.send(presence(t, true));
			else c.send("ERROR:901:" + a.get(0));
			changed = false;
			break;
		}
		case "toc2_send_im":
			sendIm(c, a.get(0), tok.get(2), false, false);
			break;
		case "toc2_send_im_enc":
			sendIm(c, a.get(0), tok.get(5), true, a.subList(5, a.size()).contains("auto"));
			break;
		case "toc2_client_event":
		{
			Conn t = online.get(a.get(0));
			if (t != null && t.initDone) t.send("CLIENT_EVENT2:" + me.uin + ":" + a.get(1));
			changed = false;
			break;
		}
		case "toc2_get_offline_msgs":
			sendOfflineMessages(c);
			changed = false;
			break;
		case "toc2_del_offline_msg":
			me.offline.clear();
			break;
		case "toc2_db_relay":
			dbRelay(c, a.get(1), Base64.getDecoder().decode(a.get(2)));
			break;
		case "toc2_new_buddy":
			newBuddy(c, a.get(0), a.size() > 1 ? a.get(1) : "");
			break;
		case "toc2_new_buddy_reason":
			newBuddyReason(c, a.get(0), a.size() > 1 ? a.get(1) : "", a.size() > 2 ? a.get(2) : "", a.size() > 3 ? a.get(3) : "");
			break;
		case "toc2_accept_new_buddy":
			acceptNewBuddy(c, a.get(0), a.size() > 1 && a.get(1).equals("T"), a.size() > 2 ? a.get(2) : "");
			break;
		case "toc2_remove_buddy":
		{
			Group g = me.group(clean(a.size() > 1 ? a.get(1) : ""), false);
			Buddy b = me.find(a.get(0));
			if (g != null) for (Buddy x : g.buddies) if (x.uin.equals(a.get(0))) b = x;
			if (b != null) me.groupOf(b).buddies.remove(b);
			break;
		}
		case "toc2_move_buddy":
		{
			Buddy b = me.find(a.get(0));
			if (b != null)
			{
				me.groupOf(b).buddies.remove(b);
				me.group(clean(a.get(2)), true).buddies.add(b);
			}
			break;
		}
		case "toc2_change_buddy_attrs":
		{
			Buddy b = me.find(a.get(0));
			for (int i = 2; b != null && i + 1 < a.size(); i += 2)
			{
				String v = clean(a.get(i + 1));
				if (a.get(i).equals("alias")) b.alias = v;
				else if (a.get(i).equals("note")) b.note = v;
				else if (a.get(i).equals("sms")) b.sms = v;
			}
			break;
		}
		case "toc2_add_ext_user":
			me.extUsers.removeIf(x -> x[0].equals(clean(a.get(0))));
			me.extUsers.add(new String[]{clean(a.get(0)), clean(a.size() > 1 ? a.get(1) : ""), clean(a.size() > 2 ? a.get(2) : "")});
			break;
		case "toc2_change_ext_user_attrs":
			for (String[] x : me.extUsers)
				if (x[0].equals(a.get(0)))
					for (int i = 1; i + 1 < a.size(); i += 2)
					{
						if (a.get(i).equals("alias")) x[1] = clean(a.get(i + 1));
						else if (a.get(i).equals("sms")) x[2] = clean(a.get(i + 1));
					}
			break;
		case "toc2_remove_ext_user":
			me.extUsers.removeIf(x -> x[0].equals(a.get(0)));
			break;
		case "toc2_new_group":
			me.group(clean(a.get(0)), true);
			break;
		case "toc2_del_group":
			me.groups.removeIf(g -> g.name.equals(clean(a.get(0))));
			break;
		case "toc2_ren_group":
		{
			Group g = me.group(clean(a.get(0)), false);
			if (g != null) g.name = clean(a.get(1));
			break;
		}
		case "toc2_order_group":
		{
			Group g = me.group(clean(a.get(0)), false);
			if (g != null)
			{
				me.groups.remove(g);
				me.groups.add(Math.max(0, Math.min(me.groups.size(), Integer.parseInt(a.get(1)))), g);
			}
			break;
		}
		case "toc2_add_deny": me.deny.add(a.get(0)); showTo(c, a.get(0), false); break;
		case "toc2_remove_deny": me.deny.remove(a.get(0)); showTo(c, a.get(0), true); break;
		case "toc2_add_ignore": me.ignore.add(a.get(0)); break;
		case "toc2_remove_ignore": me.ignore.remove(a.get(0)); break;
		case "toc2_set_client_pref":
			me.prefs.put(clean(a.get(0)), clean(a.size() > 1 ? a.get(1) : ""));
			break;
		default: // toc_set_caps, toc2_add_temp_permit, toc_rvous_cancel, ...: logged only
			changed = false;
			break;
		}
		if (changed) save();
	}

	// ------------------------------------------------------------------ sign-on

	private void login(Conn c, List<String> a)
	{
		String uin = a.size() > 2 ? a.get(2) : "";
		Account acc = accounts.get(uin);
		if (a.contains("-md5"))
		{
			if (acc == null) { refuse(c, "unknown account " + uin); return; }
			c.challengeFor = uin;
			c.send("TOC_CHALLENGE2:T:" + (100000000 + random.nextInt(900000000)));
			return;
		}
		String roasted = a.size() > 3 ? a.get(3) : "";
		if (acc == null || !roasted.startsWith("0x") || roasted.length() % 2 != 0)
		{
			refuse(c, acc == null ? "unknown account " + uin : "bad password form");
			return;
		}
		byte[] pw = new byte[(roasted.length() - 2) / 2];
		try
		{
			for (int i = 0; i < pw.length; i++)
				pw[i] = (byte) (Integer.parseInt(roasted.substring(2 + 2 * i, 4 + 2 * i), 16) ^ PASSWORD_KEY[i % PASSWORD_KEY.length]);
		}
		catch (NumberFormatException e)
		{
			refuse(c, "bad password form");
			return;
		}
		if (!Arrays.equals(pw, acc.password.getBytes(UTF8))) { refuse(c, "wrong password for " + uin); return; }
		signOn(c, acc);
	}

	/** Challenge mode: a plain sign-in stand-in; any well-formed answer (32 lowercase hex digits) passes. */
	private void challengeResponse(Conn c, List<String> a)
	{
		if (c.challengeFor == null) { refuse(c, "no challenge was sent"); return; }
		if (a.isEmpty() || !a.get(0).matches("[0-9a-f]{32}")) { refuse(c, "malformed challenge response"); return; }
		signOn(c, accounts.get(c.challengeFor));
	}

	private void refuse(Conn c, String why)
	{
		log(c.who(), "login refused: " + why);
		c.send("ERROR:980");
		Thread t = new Thread(() -> { try { Thread.sleep(1000); } catch (InterruptedException ignored) {} c.close(); });
		t.setDaemon(true);
		t.start();
	}

	private void signOn(Conn c, Account acc)
	{
		Conn old = online.put(acc.uin, c);
		if (old != null && old != c)
		{
			log(acc.uin, "signed on again; the old session is closed");
			old.frame(4, new byte[0]);
			old.close();
		}
		c.account = acc;
		c.signonSec = System.currentTimeMillis() / 1000;
		c.send("SIGN_ON:TOC2.0");
		StringBuilder sb = new StringBuilder("CONFIG2:");
		for (String l : acc.configLines()) sb.append(l).append('\n');
		sb.append("done:\n");
		c.send(sb.toString());
	}

	private void initDone(Conn c)
	{
		Account me = c.account;
		c.initDone = true;
		for (Group g : me.groups)
			for (Buddy b : g.buddies)
			{
				Conn t = online.get(b.uin);
				if (b.mark == 'b' && t != null && t.initDone && !t.account.deny.contains(me.uin)) { c.send(presence(t, true)); c.send(caps(t)); }
			}
		for (String q : me.queue) c.send(q);
		me.queue.clear();
		announce(c, true);
	}

	/** UPDATE_BUDDY2 for c to every signed-on account that has c's owner as a buddy. */
	private void announce(Conn c, boolean on)
	{
		String line = presence(c, on);
		for (Conn w : online.values())
			if (w != c && w.initDone && w.account.watches(c.account.uin) && !c.account.deny.contains(w.account.uin))
			{
				w.send(line);
				if (on) w.send(caps(c));
			}
	}

	/** c's presence to the account uin, whom c has just denied (on false) or let see it again. */
	private void showTo(Conn c, String uin, boolean on)
	{
		Conn w = online.get(uin);
		if (w == null || !w.initDone || !c.initDone || !w.account.watches(c.account.uin)) return;
		w.send(presence(c, on));
		if (on) w.send(caps(c));
	}

	/** BUDDY_CAPS2 with bit 0x40: every account here takes typing events (CLIENT_EVENT2 is relayed). */
	static String caps(Conn c)
	{
		return "BUDDY_CAPS2:" + c.account.uin + ":64";
	}

	static String presence(Conn c, boolean on)
	{
		return on ? "UPDATE_BUDDY2:" + c.account.uin + ":T:0:" + c.signonSec + ":0:O:" + c.status
				: "UPDATE_BUDDY2:" + c.account.uin + ":F:0:0:0:O:0";
	}

	private synchronized void signedOff(Conn c)
	{
		if (c.account == null || online.get(c.account.uin) != c) return;
		online.remove(c.account.uin);
		log(c.account.uin, "signed off");
		if (c.initDone) announce(c, false);
	}

	/** Sends to the account now when it is signed on, else keeps the line for its next sign-on. */
	private void deliver(String uin, String line)
	{
		Conn t = online.get(uin);
		if (t != null && t.initDone) t.send(line);
		else accounts.get(uin).queue.add(line);
	}

	// ------------------------------------------------------------------ messages

	private void sendIm(Conn c, String to, byte[] text, boolean enc, boolean auto)
	{
		Account target = accounts.get(to);
		if (target == null) { c.send("ERROR:901:" + to); return; }
		if (target.deny.contains(c.account.uin)) { log(c.who(), "IM to " + to + " dropped: sender is denied"); return; }
		Conn t = online.get(to);
		if (t != null && t.initDone)
		{
			String head = "IM_IN_ENC2:" + c.account.uin + ":" + (enc && auto ? "T" : "F") + ":F:F:F:T:"
					+ (validUtf8(text) ? "U" : "L") + ":F:";
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(head.getBytes(LATIN1));
			b.writeBytes(text);
			t.send(b.toByteArray());
		}
		else
		{
			target.offline.add(c.account.uin + ":" + System.currentTimeMillis() + ":" + (auto ? "T" : "F") + ":" + hex(text));
		}
	}

	private void sendOfflineMessages(Conn c)
	{
		int i = 0;
		for (String m : c.account.offline)
		{
			String[] f = m.split(":", 4);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(f[1]));
			byte[] text = unhex(f[3]);
			Packet p = new Packet();
			p.le32(Integer.parseInt(f[0]));
			p.le16(cal.get(Calendar.YEAR));
			p.u8(cal.get(Calendar.MONTH) + 1);
			p.u8(cal.get(Calendar.DAY_OF_MONTH));
			p.u8(cal.get(Calendar.HOUR_OF_DAY));
			p.u8(cal.get(Calendar.MINUTE));
			p.le16(f[2].equals("T") ? 0x8001 : 1);
			p.le16(text.length + 1);
			p.bytes(text);
			p.u8(0);
			c.send("DB_ANSWER2:65:" + (i++) + ":" + Base64.getEncoder().encodeToString(p.toByteArray()));
		}
		c.send("DB_ANSWER2:66:" + i + ":AA==");
	}

	// ------------------------------------------------------------------ authorization

	private void newBuddy(Conn c, String uin, String group)
	{
		Account me = c.account, target = accounts.get(uin);
		if (target == null) { c.send("NEW_BUDDY_REPLY2:" + uin + ":notfound"); return; }
		if (target.auth && !me.watches(uin)) { c.send("NEW_BUDDY_REPLY2:" + uin + ":auth"); return; }
		putBuddy(me, uin, group, 'b', null);
		c.send("NEW_BUDDY_REPLY2:" + uin + ":added");
		deliver(uin, "YOU_WERE_ADDED2:" + me.uin);
		Conn t = online.get(uin);
		if (t != null && t.initDone && !target.deny.contains(me.uin)) c.send(presence(t, true));
	}

	private void putBuddy(Account owner, String uin, String group, char mark, String alias)
	{
		Buddy b = owner.find(uin);
		if (b == null)
		{
			b = new Buddy();
			b.uin = uin;
			owner.group(clean(group), true).buddies.add(b);
		}
		b.mark = mark;
		if (alias != null && !alias.isEmpty()) b.alias = clean(alias);
	}

	private void newBuddyReason(Conn c, String uin, String group, String reason, String nick)
	{
		if (accounts.get(uin) == null) { c.send("NEW_BUDDY_REPLY2:" + uin + ":notfound"); return; }
		putBuddy(c.account, uin, group, 'a', nick);
		deliver(uin, "NEW_BUDDY_REQUEST2:" + c.account.uin + ":" + clean(reason));
	}

	private void acceptNewBuddy(Conn c, String adderUin, boolean grant, String reason)
	{
		Account me = c.account, adder = accounts.get(adderUin);
		if (adder == null) return;
		Buddy b = adder.find(me.uin);
		if (grant)
		{
			if (b != null) b.mark = 'b';
			deliver(adderUin, "NEW_BUDDY_REPLY2:" + me.uin + ":added");
			Conn t = online.get(adderUin);
			if (t != null && t.initDone && c.initDone && !me.deny.contains(adderUin)) t.send(presence(c, true));
		}
		else
		{
			// The refused buddy stays on the adder's list, awaiting authorization, so the adder
			// can ask again (the client keeps it and offers that).
			deliver(adderUin, "NEW_BUDDY_REPLY2:" + me.uin + ":refuse" + (clean(reason).isEmpty() ? "" : ":" + clean(reason)));
		}
	}

	// ------------------------------------------------------------------ directory relay

	/** Little-endian packet writer, the mirror of the client's PacketWriter. */
	static class Packet extends ByteArrayOutputStream
	{
		Packet u8(int v) { write(v); return this; }
		Packet le16(int v) { write(v); write(v >> 8); return this; }
		Packet be16(int v) { write(v >> 8); write(v); return this; }
		Packet le32(int v) { le16(v); le16(v >> 16); return this; }
		Packet bytes(byte[] b) { write(b, 0, b.length); return this; }
		/** LE16 length counting the NUL, the bytes, NUL (PacketWriter.writeString). */
		Packet str(String s) { byte[] b = (s == null ? "" : s).getBytes(UTF8); le16(b.length + 1); bytes(b); return u8(0); }
	}

	private void dbRelay(Conn c, String trans, byte[] req)
	{
		ByteBuffer r = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
		int subtype = r.getShort() & 0xffff;
		switch (subtype)
		{
		case 1210: // short info
		{
			Account a = accounts.get(Integer.toUnsignedString(r.getInt()));
			Packet p = new Packet().le16(260);
			if (a == null) p.u8(50);
			else p.u8(10).str(a.nick).str(a.first).str(a.last).str(a.email).u8(0).u8(2);
			dbAnswer(c, trans, p);
			break;
		}
		case 1202: // full info: 200 contact fields, 220 more, 250 end
		{
			Account a = accounts.get(Integer.toUnsignedString(r.getInt()));
			if (a == null) { dbAnswer(c, trans, new Packet().le16(250).u8(50)); break; }
			Packet p = new Packet().le16(200).u8(10).str(a.nick).str(a.first).str(a.last).str(a.email);
			for (int i = 0; i < 5; i++) p.str("");
			p.str("").str("").le16(a.country); // mobile, one more string, country code
			dbAnswer(c, trans, p);
			java.time.LocalDate b = a.birth;
			dbAnswer(c, trans, new Packet().le16(220).u8(10).le16(a.age).u8(0).str("").le16(b == null ? 0 : b.getYear())
					.u8(b == null ? 0 : b.getMonthValue()).u8(b == null ? 0 : b.getDayOfMonth()).u8(a.language).u8(0).u8(0));
			dbAnswer(c, trans, new Packet().le16(250).u8(10));
			break;
		}
		case 1385: case 1395: case 1375:
			search(c, trans, subtype, r);
			break;
		case 5250:
			sms(c, trans, req);
			break;
		default:
		{
			// Anything else is taken as a statistics report: logged and confirmed, 799 for the
			// first report of a session (after sign-on), 798 for later ones (at sign-off).
			c.statsReports++;
			int reply = subtype == 798 || subtype == 799 ? subtype : c.statsReports == 1 ? 799 : 798;
			log(c.who(), "stats report, sub-type " + subtype + ": " + Base64.getEncoder().encodeToString(req));
			dbAnswer(c, trans, new Packet().le16(reply).u8(10));
			break;
		}
		}
	}

	private void dbAnswer(Conn c, String trans, Packet p)
	{
		c.send("DB_ANSWER2:2010:" + trans + ":" + Base64.getEncoder().encodeToString(p.toByteArray()));
	}

	/** A string TLV value: LE16 n+1, n bytes, NUL. */
	static String tlvString(byte[] v)
	{
		int n = v.length >= 2 ? ((v[0] & 0xff) | (v[1] & 0xff) << 8) - 1 : 0;
		return new String(v, 2, Math.max(0, Math.min(n, v.length - 2)), UTF8);
	}

	static boolean prefix(String value, String wanted)
	{
		return value != null && value.toLowerCase(Locale.ROOT).startsWith(wanted.toLowerCase(Locale.ROOT));
	}

	private void search(Conn c, String trans, int subtype, ByteBuffer r)
	{
		Map<Integer, byte[]> tlv = new HashMap<>();
		while (r.remaining() >= 4)
		{
			int type = r.getShort() & 0xffff;
			byte[] v = new byte[Math.min(r.getShort() & 0xffff, r.remaining())];
			r.get(v);
			tlv.put(type, v);
		}
		List<Account> found = new ArrayList<>();
		for (Account a : accounts.values())
		{
			boolean ok = true;
			for (Map.Entry<Integer, byte[]> e : tlv.entrySet())
			{
				byte[] v = e.getValue();
				ByteBuffer vb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
				switch (e.getKey())
				{
				case 310: ok &= v.length == 4 && a.uin.equals(Integer.toUnsignedString(vb.getInt())); break;
				case 350: ok &= a.email.equalsIgnoreCase(tlvString(v)); break;
				case 320: ok &= prefix(a.nick, tlvString(v)); break;
				case 330: ok &= prefix(a.first, tlvString(v)); break;
				case 340: ok &= prefix(a.last, tlvString(v)); break;
				case 410: ok &= prefix(a.city, tlvString(v)); break;
				case 380: ok &= v.length == 1 && a.gender == v[0]; break;
				case 390: ok &= v.length == 2 && a.country == vb.getShort(); break;
				case 420: ok &= v.length == 2 && a.language == vb.getShort(); break;
				case 560: ok &= v.length == 1 && (v[0] == 0 || online.containsKey(a.uin)); break;
				case 360:
					if (v.length == 4)
					{
						int from = vb.getShort(), to = vb.getShort();
						ok &= (from <= 0 || a.age >= from) && (to <= 0 || a.age <= to);
					}
					break;
				default: break; // state, company, ...: not kept for the accounts
				}
			}
			if (ok) found.add(a);
		}
		if (found.isEmpty()) { dbAnswer(c, trans, new Packet().le16(430).u8(50)); return; }
		for (int i = 0; i < found.size(); i++)
		{
			Account a = found.get(i);
			boolean last = i == found.size() - 1;
			Packet rec = new Packet().le32(Integer.parseUnsignedInt(a.uin)).str(a.nick).str(a.first).str(a.last).str(a.email)
					.u8(a.auth ? 0 : 1).u8(online.containsKey(a.uin) ? 1 : 0).u8(0).u8(a.gender).le32(a.age);
			Packet p = new Packet().le16(last ? 430 : 420).u8(10).le16(rec.size()).bytes(rec.toByteArray());
			if (last) p.le32(0);
			dbAnswer(c, trans, p);
		}
	}

	static String xmlTag(String xml, String tag)
	{
		int s = xml.indexOf("<" + tag + ">"), e = xml.indexOf("</" + tag + ">");
		if (s < 0 || e < s) return "";
		return xml.substring(s + tag.length() + 2, e).replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** SMS request (SmsHelper.buildSmsRequest): BE16 XML length at 24, the XML at 26. */
	private void sms(Conn c, String trans, byte[] req)
	{
		int len = req.length >= 26 ? ((req[24] & 0xff) << 8 | (req[25] & 0xff)) - 1 : 0;
		String xml = new String(req, 26, Math.max(0, Math.min(len, req.length - 26)), UTF8);
		String dest = xmlTag(xml, "destination"), text = xmlTag(xml, "text");
		c.account.sms.add(System.currentTimeMillis() + ":" + clean(dest) + ":" + hex(text.getBytes(UTF8)));
		log(c.who(), "SMS to " + dest + ": " + text);
		// Delivery report 150: 6 bytes, 16-bit URL length 0, 16-bit XML length, XML. The XML is
		// padded with spaces to 257 bytes (0x0101) so the length reads the same in either byte order.
		StringBuilder report = new StringBuilder("<sms_delivery_report><destination>" + dest.replace("&", "&amp;").replace("<", "&lt;")
				+ "</destination><deliverable>Yes</deliverable></sms_delivery_report>");
		while (report.length() < 257) report.append(' ');
		byte[] x = report.toString().getBytes(UTF8);
		dbAnswer(c, trans, new Packet().le16(150).u8(10).bytes(new byte[6]).be16(0).be16(x.length).bytes(x));
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static byte[] unhex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	// ------------------------------------------------------------------ HTTP tunnel

	/**
	 * One tunnel session: a loopback socket to this server's own FLAP port. Bytes posted as DATA
	 * go into it; bytes coming out of it wait in a queue for the next /monitor poll. Records are
	 * BE16 length + a 12-byte big-endian header (food group, type, flags, int id, request id) + payload.
	 */
	class Tunnel
	{
		final String sid;
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		Socket socket;
		volatile long lastPoll = System.currentTimeMillis(); // start or end of the last /monitor poll

		Tunnel(String sid) { this.sid = sid; }

		void record(int type, byte[] payload)
		{
			Packet p = new Packet().be16(12 + payload.length).be16(0).be16(type).be16(0).be16(0).be16(0).be16(0);
			queue.add(p.bytes(payload).toByteArray());
		}

		void connect(String host, int port)
		{
			log("ahp " + sid, "CONNECT " + host + ":" + port + " (served by this server's own FLAP port)");
			try
			{
				socket = new Socket(LOOPBACK, getPort());
				Thread t = new Thread(this::pump, "toc-ahp " + sid);
				t.setDaemon(true);
				t.start();
				record(4, new byte[]{0});
			}
			catch (IOException e)
			{
				record(4, new byte[]{1});
			}
		}

		void pump()
		{
			byte[] buf = new byte[8192];
			try
			{
				InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0) record(5, Arrays.copyOf(buf, n));
			}
			catch (IOException ignored) {}
			record(7, new byte[]{0});
		}

		void close()
		{
			tunnels.remove(sid);
			try { if (socket != null) socket.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * A tunnel client that stopped polling /monitor (a closed applet, a dead process) can't say so;
	 * after TUNNEL_TIMEOUT_MS without a poll its FLAP connection is closed, as a dropped one is.
	 */
	private void endSilentTunnels()
	{
		while (running)
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			for (Tunnel t : tunnels.values())
				if (System.currentTimeMillis() - t.lastPoll > TUNNEL_TIMEOUT_MS)
				{
					log("ahp " + t.sid, "no poll for " + TUNNEL_TIMEOUT_MS / 1000 + " s: connection dropped");
					t.close();
				}
		}
	}

	private void handleHttp(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String sid = null;
			if (query != null) for (String kv : query.split("&")) if (kv.startsWith("sid=")) sid = kv.substring(4);
			byte[] body = ex.getRequestBody().readAllBytes();
			Tunnel t = sid == null ? null : tunnels.get(sid);
			byte[] reply;
			if (path.equals("/hello"))
			{
				byte[] id = new byte[16];
				random.nextBytes(id);
				Tunnel nt = new Tunnel(hex(id));
				tunnels.put(nt.sid, nt);
				log("ahp " + nt.sid, "HELLO");
				// HELLO_REPLY: food group, type, flags, int request id, 16-byte session id, empty host, port 0
				reply = new Packet().be16(30).bytes(new byte[10]).bytes(id).be16(0).be16(0).toByteArray();
			}
			else if (path.equals("/data") && t != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				in.readUnsignedShort();
				in.readUnsignedShort(); // food group
				int type = in.readUnsignedShort();
				in.readFully(new byte[8]);
				byte[] payload = in.readAllBytes();
				if (type == 3)
				{
					DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
					byte[] host = new byte[p.readUnsignedShort()];
					p.readFully(host);
					t.connect(new String(host, LATIN1), p.readUnsignedShort());
				}
				else if (type == 5 && t.socket != null)
				{
					OutputStream o = t.socket.getOutputStream();
					o.write(payload);
					o.flush();
				}
				else if (type == 6)
				{
					log("ahp " + sid, "DISCONNECT");
					t.close();
				}
				reply = new byte[0];
			}
			else if (path.equals("/monitor") && t != null)
			{
				// hold the poll up to 2 s, then answer everything queued in one body
				t.lastPoll = System.currentTimeMillis();
				Packet p = new Packet();
				byte[] first = t.queue.poll(2, TimeUnit.SECONDS);
				t.lastPoll = System.currentTimeMillis();
				if (first != null)
				{
					p.bytes(first);
					for (byte[] more; (more = t.queue.poll()) != null; ) p.bytes(more);
				}
				reply = p.toByteArray();
			}
			else if (webDir != null && new File(webDir, path).getCanonicalPath().startsWith(webDir.getCanonicalPath())
					&& new File(webDir, path).isFile())
				reply = java.nio.file.Files.readAllBytes(new File(webDir, path).toPath());
			else
			{
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) ex.getResponseBody().write(reply);
		}
		catch (InterruptedException e)
		{
			ex.sendResponseHeaders(503, -1);
		}
		finally
		{
			ex.close();
		}
	}
}
