/*
 * Speaks a colon-delimited, line-based text protocol over a FlapConnection for one signed-in
 * session. Inbound, handleTocLine takes each raw server line, reads the keyword before the first
 * colon and hands the line to a handler that updates users, the buddy list, dialogs, DbRelay or
 * Statistics. Outbound, every command method builds an argument list and passes it to
 * sendCommandWithCharset, or to sendFields when arguments need different encodings; that method
 * joins, encodes, logs and sends the line. Sign-on runs sendLogin, then handleChallenge, then the
 * CONFIG2 dump, whose permit, deny and ignore records are held back until its "done" line. Message
 * forwarding adds "[From:...]" headers and "bKw@9:" prefixes on the way out, and handleIncomingIm
 * removes them on the way in.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static state such as instance, forwardTarget, the key seeds and the log flags is shared across
 * the process and is reset in part by each new client's constructor.
 */
public class TocClient extends BaseContact
{

	/**
	 * Set by the constructor; addExtUser sends through this reference rather than through this
	 * object.
	 */
	public static TocClient instance = null;
	private FlapConnection connection = null; 
	public Session session = null;
	/**
	 * Taken from BuddyList.instance only when a CONFIG2 line arrives, so handlers that read this
	 * field rely on the config dump having come first.
	 */
	private BuddyList buddyList = null;
	private MessageDialog alertDialog = null;

	/**
	 * Seed pair multiplied into the login serial; setKeySeeds replaces both values, and
	 * advanceKeySeedA and advanceKeySeedB step them by +7 and -5.
	 */
	private static int keySeedA = -7;
	private static int keySeedB = 5;
	public static String clientTag = "*" + AppSettings.versionBuild;
	/**
	 * User that incoming messages are relayed to, or null when forwarding is off. Callers compare
	 * it by reference, not by account.
	 */
	public static User forwardTarget = null;
	/**
	 * Cleared by fetchOfflineMessages and set again at the end of handleTocLine. The raw-byte
	 * branches (IM_IN2, IM_IN_ENC2, CONFIG2) return before that point and leave it unchanged.
	 */
	public static boolean offlineFetched;
	
	public static int receivedCount;
	/**
	 * Cleared for every received line. While it stays false, the line is written to the log once
	 * more after dispatch.
	 */
	public static boolean lineLogged;
	
	/**
	 * One-shot switch: the next send skips its log line and then clears the switch, whether or not
	 * it had been set.
	 */
	public static boolean suppressSendLog = false;
	public static String lastSentLine = null;
	public static String lastReceivedLine = null; 
	/**
	 * Kept only in md5 login mode, from sendLogin until handleChallenge uses it and clears it.
	 */
	private String password;

	/**
	 * Set by a PAUSE line, so that the next SIGN_ON received while online is answered with
	 * toc_init_done and not counted as an error.
	 */
	private boolean signOnPending = false;
	/**
	 * Group most recently opened by a 'g' config record. Buddy records that follow are attached to
	 * it, and handleBuddyStatus ignores buddies while it is null.
	 */
	public ContactGroup currentGroup = null;
	/**
	 * Permit, deny and ignore records from the config dump, applied in processPendingEvents after
	 * every buddy exists. The list is set to null afterwards.
	 */
	private Vector pendingEvents = new Vector();
	/**
	 * Account and time of the last toc_get_status request. handleUpdateBuddy uses them to tell an
	 * answer to our own query apart from a real invisible status.
	 */
	public String lastStatusRequest = "";
	public long lastStatusRequestTime = 0;


	/**
	 * Handles text that arrived with a "bKw@9:" prefix. The text is delivered to the named contact
	 * only if it came from the current forward target. Any other case sends a notice back to the
	 * sender, prefixed with the same "[From:...]" header format.
	 */
	public final void forwardMessage(User fromUser, String fromName, String incoming)
	{
		String problem = null;
		
		// Reference comparison: a User object for the same account that is not the stored target
		// is treated as a cancelled forward.
		if (fromUser != null && fromUser == forwardTarget)
		{
			User toUser = BuddyList.instance.findUser(fromName);
			if (toUser != null)
			{
				toUser.deliverMessage(new Message(incoming, (short) 1, true));
				return;
			}
			problem = "The message cannot be sent";
		}
		else
		{	
			problem = "Forward was cancelled. Your msg was not sent.";
		}

		// problem is always set by this point, so the only check that matters is fromUser; with an
		// unknown sender nothing is sent back.
		if (problem != null && fromUser != null)
		{
			sendEncryptedIm(fromUser, "[From:" + fromName + "/icq#" + fromName + "] " + problem, true, true);
		}
	}

	/**
	 * Lowercases the name and strips spaces unless it is empty or starts with a digit. For example
	 * "John Doe" becomes "johndoe", while "123 45" is returned unchanged.
	 */
	public static final String normalizeName(String text)
	{
		if (text.length() == 0 || 
				Character.isDigit(text.charAt(0))) return text;
		StringBuffer result = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char chr = Character.toLowerCase(text.charAt(i));
			if (chr != ' ')
			{
				result.append(chr);
			}
		}

		return result.toString();
	}
	/**
	 * Entry point for every line the connection receives. The bytes are decoded with the platform
	 * charset only to read the keyword; handlers that need exact bytes also get txtBytes.
	 */
	public final void handleTocLine(byte[] txtBytes)
	{
		receivedCount ++;
		String input = new String(txtBytes);
		lineLogged = false;
		lastReceivedLine = input;

		int index = input.indexOf(":");
		// A line with no colon uses the whole line as its key, so bare keywords such as PAUSE
		// still match.
		if (index < 0) index = input.length();
		String key = input.substring(0, index);

		// These four kinds arrive in large numbers and are not logged before dispatch.
		if (!key.equals("DB_ANSWER2") && 
				!key.equals("ICQ_EVENT2") && 
				!key.equals("STATUS_SENT") && 
				!key.equals("UPDATE_BUDDY2")) {
			DebugLog.logMessage("<-- TOC: <" + input + ">");
		}

		// Message and config payloads may hold non-platform text and colons, so they are handed
		// over with their raw bytes and not split here.
		if (key.equals("IM_IN2"))
		{
			handleObsoleteIm(input, txtBytes);
			return;
		}
		else
		if (key.equals("IM_IN_ENC2"))
		{
			handleEncryptedIm(input, txtBytes);
			return;
		}
		else
		if (key.equals("CONFIG2"))
		{
			handleConfig(txtBytes);
			return;
		}
		else
		{
			// fields[0] is the keyword and the remaining fields are the colon-separated arguments.
			// Handlers index into this array directly, so a short line throws from inside the
			// handler.
			String[] fields = Resources.splitChar(input, ':');
			if (fields[0].equals("UPDATE_BUDDY2"))
			{
				handleUpdateBuddy(fields);
			}
			else
			if (fields[0].equals("BUDDY_CAPS2"))
			{
				handleBuddyCaps(fields);
			}
			else 
			if (fields[0].equals("DB_ANSWER2"))
			{
				handleDbAnswer(fields);
			}
			else
			if (fields[0].equals("ICQ_EVENT2"))
			{
				DbRelay.instance.handleServerLine(fields);
			}
			else
			if (fields[0].equals("CLIENT_EVENT2"))
			{
				handleClientEvent(fields);
			}
			else
				if (fields[0].equals("SIGN_ON"))
				{
					handleSignOn(fields);
				}
				else
					if (fields[0].equals("TOC_CHALLENGE2"))
					{
						handleChallenge(fields);
					}
					else
						if (fields[0].equals("PAUSE"))
						{
							handlePause(fields);
						}
						else
							if (fields[0].equals("ERROR"))
							{
								handleError(fields, input);
							}
							else
								if (fields[0].equals("YOU_WERE_ADDED2"))
								{
									handleAddedNotice(fields);
								}
								else
									if (fields[0].equals("NEW_BUDDY_REPLY2"))
									{
										handleBuddyReply(fields);
									}
									else
										if (fields[0].equals("NEW_BUDDY_REQUEST2"))
										{
											handleBuddyRequest(fields, txtBytes); 
										}
										else
											if (fields[0].equals("STATUS_SENT"))
											{
												handleStatusSent(fields);
											}
											else
												if (fields[0].equals("RVOUS_PROPOSE"))
												{
													handleRendezvous(fields);
												}
												else 
													if (fields[0].equals("NICK"))
													{
														handleNickChange(fields);
													}
													else
														if (fields[0].equals("DELETED2") ||
																fields[0].equals("UPDATED2") ||
																fields[0].equals("BUDDY_STATUS_STR2") ||
																fields[0].equals("BART2"))
														{
															/* ignore */
														}
														else
														{
															DebugLog.logLine("Unknown TOC command: " + input);
															DebugLog.logQa("TOC error", "Unknown TOC command: \n" + fields[0]);
															// 3002 marks an unrecognised command in the
															// statistics record.
															Statistics.instance.lastErrorCode = 3002;
														}
		}

		if (!lineLogged)
		{
			DebugLog.logMessage("<-- TOC: <" + input + ">");
		}

		offlineFetched = true;
	}
	/**
	 * Applies the queued config records by presence letter. 'd' and 'p' only mark users already in
	 * the list. 'i' marks the user hidden, saves the queued object when the user is missing, and
	 * counts it.
	 */
	public final void processPendingEvents()
	{
		try
		{
			for (int i = 0; i < pendingEvents.size(); i++)
			{
				User event = (User)pendingEvents.elementAt(i);
				User user = buddyList.findUser(event.account);
				switch (event.presence)
				{
				case 'd':
					if (user != null)
					{
						user.denied = true;
					}
					break;
				case 'i':
					if (user == null) user = event;
					user.hidden = true;
					BuddyList.instance.saveUser(user);
					Statistics.instance.pdiCount ++;
					break;
				case 'p':
					if (user != null)
					{
						user.permitted = true;
					}
					break;
				default:
					break;
				}
			}
		}
		catch (RuntimeException rtex)
		{
			DebugLog.logException("PDI", rtex);
		}

		pendingEvents = null;
	}

	/**
	 * Builds and sends toc2_login. When flagValues[39] is off, the password is XOR-ed byte by byte
	 * with a cycling key and hex-encoded after "0x", and a numeric serial is derived. When it is
	 * on, both fields are empty quoted strings, the password is kept for handleChallenge, and
	 * "-md5" is added.
	 */
	public final void sendLogin(String userName, String password, String serverName, int port) 
	{
		String request;
		
		String serial = null;
		
		if (!AppSettings.flagValues[39])
		{
			request = "0x";
			// placeholder roasting key
			int[] roastingKey = {0, 0, 0, 0, 0, 0, 0};

			// Cycles through roastingKey so that password byte i uses key entry i modulo the key
			// length.
			int keyIndex = 0;
			byte[] bytes = password.getBytes();

			byte firstByte = 0;
			for (int i = 0; i < bytes.length; i++)
			{
				int passwordByte = unsignedByte(bytes[i]);
				if (i == 0)
				{
					firstByte = bytes[i];
				}
				int key = roastingKey[keyIndex];
				keyIndex = (keyIndex + 1) % roastingKey.length;
				int j = passwordByte ^ key;

				// Each byte always gives two hex digits; for example a result of 0x0a gives "0"
				// plus "a", so "0a".
				String hex = "";
				if (j < 0x10) hex = hex + "0";
				hex = hex + Integer.toHexString(j);
				request = request + hex;
			}
			// firstByte keeps the signed value of the first password byte, so bytes above 0x7f
			// count as negative. The int product wraps on overflow. An empty password leaves the
			// serial "0", and an empty userName makes charAt(0) throw.
			int x = keySeedA * keySeedB * firstByte * userName.charAt(0);
			serial = "" + x;
		}
		else
		{
			serial = request = quoteArgument("");
			this.password = password;
		}

		String info = ("ICQTIC:" + AppSettings.getVersion() + 
				"$Revision: 1.0$");
		
		// Any country code that is not two letters, such as an empty one, is sent as "??".
		String locale = Locale.getDefault().getCountry();
		if (locale.length() != 2) locale = "??";

		// keep the roasted password out of the log
		suppressSendLog = true;
		// Null entries, such as flags that are off, are dropped by sendCommandWithCharset. The
		// command goes out in the platform encoding and is not shown to the user on failure.
		sendCommandWithCharset("toc2_login", new String[]{serverName, "" + port, 
				userName, request,
				quoteArgument(AppSettings.language), 
				quoteArgument(info), "135", quoteArgument(locale), 
				"\"\" \"\"",
				AppSettings.versionMajor + "", AppSettings.versionMinor + "",
				AppSettings.versionBuild + "", "-utf8",					
				AppSettings.preakness ? "-preakness" : null,
				Resources.containsAt(userName) ? "-icqemail" : null,
				AppSettings.flagValues[39] ? "-md5" : null,
				serial 				
		}, false, null);

	}


	/**
	 * Answers the server challenge in md5 mode with the hex MD5 of the challenge, the stored
	 * password and a fixed suffix string. The password is cleared before hashing, so it is used
	 * once only. Any failure is logged and no response is sent.
	 */
	public final void handleChallenge(String[] fields)
	{
		try
		{
			String challenge = fields[2];
			String meta = challenge + password + "AOL Instant Messenger (SM)";
			password = null;

			String signature = "";

			signature = DbRelay.toHex(MessageDigest.getInstance("MD5").digest(meta.getBytes()));
			sendCommand("toc2_challenge_response", new String[]{signature});
		}
		catch (Exception ex)
		{
			DebugLog.logException(ex);
		}
	}

	/**
	 * Opens an authorisation dialog for an incoming buddy request. The comment is cut from the raw
	 * bytes (third colon-separated token) so that Resources.decodeBytes decodes it, not the
	 * platform charset.
	 */
	public final void handleBuddyRequest(String[] fields, byte[] raw)
	{
		String account = normalizeName(fields[1]);
		// The same gate appears in several handlers: only all-digit names of 5 to 10 characters
		// are accepted, unless preakness mode is on.
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		String comment = "";
		if (fields.length >= 3)
		{
			Vector tokens = Resources.splitBytes(raw, 0, (byte) ':');
			byte[] commentRaw = (byte[])tokens.elementAt(2);
			comment = Resources.decodeBytes(commentRaw);
		}

		User sender = buddyList.findUser(account);
		if (sender == null)
		{
			// An unknown requester is added under the name as the server sent it, not the
			// normalised form.
			sender = new User(fields[1], true);
			BuddyList.instance.addUser(sender);
		}

		AuthDialog.create(sender, comment);
		Statistics.instance.requestCount ++;
	}

	/**
	 * fields[1] is the numeric error code, and 903 plays a different sound. During login,
	 * fields[2] is passed on as text and also parsed as a number. If parsing fails, extra stays 0.
	 * Outside login, only 904, 991 and 901 are handled specially; other codes open a server-error
	 * dialog.
	 */
	private final void handleError(String[]fields, String input)
	{
		int errorCode = Integer.parseInt(fields[1]);

		Start.playSound(errorCode == 903 ? "af13" : "af11");

		if (Session.loggingIn)
		{
			/* save additional info */
			String text = "";
			int extra = 0;
			try
			{
				int size = fields.length;
				if (size >= 2)
				{
					text = fields[2];
					extra = Integer.parseInt(text);
				}
			}
			catch (Exception ex)
			{
			}

			// When the login name contains '@', error 980 is reported as 979.
			if (errorCode == 980 && Resources.containsAt(Session.uin))
			{
				errorCode = 979;
			}
			Session.reportErrorMessage(errorCode, text, extra);
		}
		else
		if (errorCode == 904)
		{
			Session.reportError(904, 0);
		}
		else
		if (errorCode == 991)
		{
			/* ignored */
		}
		else
		if (errorCode == 901)
		{
			DebugLog.logMessage("Err 901 - Not logged on");
		}
		else
		{
			ErrorDialog.showServerError(errorCode, input);
		}
	}
	/**
	 * Records the account and the time before asking, so handleUpdateBuddy can recognise the
	 * reply.
	 */
	public final void requestStatus(String account)
	{
		lastStatusRequest = account;
		lastStatusRequestTime = System.currentTimeMillis();
		sendCommand("toc_get_status", new String[]{account}, false);
	}
	public final void addGroup(String name)
	{
		sendCommandUtf8("toc2_new_group", new String[]{quoteArgument(name)}, true);
	}
	public final void renameGroup(String currentName, String newName)
	{
		sendCommandUtf8("toc2_ren_group", new String[]{quoteArgument(currentName), quoteArgument(newName)}, true);
	}
	public final void sendInitDone()
	{
		signOnPending = false;
		sendCommand("toc_init_done", null);
	}
	public final void deleteGroup(String name)
	{
		sendCommandUtf8("toc2_del_group", new String[]{quoteArgument(name)}, true);
	}
	/**
	 * Sends with UTF8 encoding so that group names and aliases keep non-platform characters.
	 */
	private final void sendCommandUtf8(String command, String[] args, boolean quoted)
	{
		sendCommandWithCharset(command, args, quoted, "UTF8");
	}
	/**
	 * The account goes unquoted and every free-text value is quoted. All four attributes are sent
	 * together, so a null alias or note is sent as an empty quoted string.
	 */
	public final void updateBuddyAttributes(User buddy, String groupName)
	{
		sendCommandUtf8("toc2_change_buddy_attrs", new String[]{
				buddy.account,
				quoteArgument(groupName),
				"alias",
				quoteArgument(buddy.displayName),
				"note",
				quoteArgument(buddy.note),
				"sms",
				quoteArgument(buddy.getFormattedPhone())}, true);
	}
	public final void sendDbRelay(int senderHandle, int recipientHandle, String flap, boolean priority)
	{
		sendCommand("toc2_db_relay", new String[]{senderHandle + "",
				recipientHandle + "", flap}, priority);
	}
	/**
	 * Handles a 'g' config record. When the UTF-8 decode was not valid, sendRawGroupName renames
	 * the group on the server, and the name it returns (null if it failed) becomes the group's
	 * name. The new group becomes currentGroup for the records that follow.
	 */
	private final void handleGroupRecord(String[] fields, byte[] rawBytes)
	{
		String name = fields[1];
		if (!Resources.utf8Valid)
		{
			name = sendRawGroupName(rawBytes);
		}
		currentGroup = new ContactGroup(name);
		buddyList.addGroup(currentGroup);
		Statistics.instance.groupCount ++;
	}

	/**
	 * Adds a buddy record from the config dump to currentGroup. A user already placed in a group
	 * is treated as a duplicate: it is removed from the current group on the server and not added.
	 * 'b' marks the buddy authorised; 'a' and 'r' mark it awaiting authorisation with access level
	 * 0.
	 */
	public final void handleBuddyStatus(User user, char presence, String[] fields)
	{
		if (currentGroup == null) return;
		if (user.isExternal() && !AppSettings.preakness) return;

		if (user.group != null)
		{
			DebugLog.logLine(user.getLabel() + " repeats in: " + 
					user.group.name + " , " + currentGroup.name);
			removeBuddy(user, currentGroup);
			return;
		}

		if (presence == 'b')
		{
			user.authorized = true;
			Statistics.instance.onlineCount ++;
		}
		else
		{
			user.awaitingAuth = true;
			user.accessLevel = 0;
			Statistics.instance.offlineCount ++;
		}

		// Optional fields: index 2 is the alias, 3 the SMS number, 6 the note, and 4 the quiet
		// level in jaco mode. A blank or missing field leaves the current value.
		if (fields.length > 2 && !StringUtil.isBlank(fields[2])) 
		{
			user.displayName = fields[2];
		}
		if (fields.length > 3 && !StringUtil.isBlank(fields[3])) 
		{
			user.phone = parseSmsNumber(fields[3], false);
		}
		if (fields.length > 6) 
		{
			user.setNote(fields[6]);
		}
		if (AppSettings.jacoMode && fields.length > 4) 
		{
			try
			{
				// Parse failures are ignored, so jaco settings change only when field 4 is a valid
				// integer.
				user.quietLevel = Integer.parseInt(fields[4]);
				user.userType = 100;
				AppSettings.jacoActive = false;
			}
			catch (Exception any) {}
		}
		buddyList.addBuddyToGroup(this.currentGroup, user);
	}

	/**
	 * The first character of the event code selects the typing indicator: '2' shows it and '0'
	 * hides it. Other codes and unknown accounts are ignored.
	 */
	public final void handleClientEvent(String[] fields)
	{
		String account = fields[1];
		User user = BuddyList.instance.findUser(account);
		if (user != null)
		{
			char eventCode = fields[2].charAt(0);
			if (eventCode == '2')
			{
				user.showTyping(true);
			}
			else
			if (eventCode == '0')
			{
				user.showTyping(false);
			}
		}
	}
	public final void acceptNewBuddy(String account, boolean denyBit, String guid)
	{
		sendCommand("toc2_accept_new_buddy", 
				new String[]{normalizeName(account), 
				(denyBit ? "T" : "F"), 
				quoteArgument(guid)}, true);
	}

	/**
	 * Interprets one CONFIG2 line and returns true only for the "done" terminator. For example
	 * "b:12345:Bob" gives presence 'b': the user is looked up or created and passed to
	 * handleBuddyStatus with "Bob" as alias. Keywords longer than one character, other than the
	 * remapped ones, become '-' and fall through to the switch, which ignores them.
	 */
	private final boolean handleConfigLine(String line, byte[] raw)
	{
		String[] fields = Resources.splitChar(line, ':');
		if (fields[0].equals("cpref"))
		{
			// Client preference records: only the ICQTIC record, and ICQJACO in jaco mode, are
			// loaded.
			if (fields[1].equals("ICQTIC"))
			{
				AppSettings.loadPrefs(fields[2]);
			}
			else
			if (AppSettings.jacoMode && fields[1].equals("ICQJACO"))
			{
				AppSettings.setJacoPref(fields[2]);
			}
			return false;
		}

		if (fields[0].equals("done"))
		{
			return true;
		}

		// Record "14" is handled as an ignore entry ('i'), and record "16" is an address-book
		// contact added straight to the default group.
		if (fields[0].equals("14"))
		{
			fields[0] = "i";
		}
		else
			if (fields[0].equals("16"))
			{
				addConfigBuddy(fields);
				return false;
			}

		char presence = fields[0].length() == 1 ? fields[0].charAt(0) : '-';

		boolean isBuddyStatus = "bar".indexOf(presence) < 0 ? false: true;

		int pdiIndex = "pdi".indexOf(presence);

		if (isBuddyStatus || pdiIndex >= 0)
		{
			String account = normalizeName(fields[1]);

			// pdiIndex can only be 0 to 2 here, so every 'p', 'd' and 'i' record is queued rather
			// than applied.
			if (pdiIndex >= 0 && pdiIndex <= 2) 
			{
				User pending = new User(account);
				pending.presence = presence;
				pendingEvents.addElement(pending);
				return false;
			}
			else
				if (isBuddyStatus)
				{
					User user = buddyList.findUser(account);
					if (user == null) user = new User(account);
					handleBuddyStatus(user, presence, fields);
				}
		}
		else
			switch (presence)
			{
			case 'M':
				AppSettings.lastMCode = Integer.parseInt(fields[1]);
				break;
			case 'g':
				handleGroupRecord(fields, raw);
				break;
			default:
				break;
			}
		return false;
	}

	public final void removeIgnore(String account)
	{
		sendCommand("toc2_remove_ignore", new String[]{account});
	}
	/**
	 * Sends via toc2_send_im_enc in UTF8 with the fixed "T U en" flags. Text for external users,
	 * or in an alpha session, is HTML-escaped first. "auto" is appended for automatic replies and
	 * "offline" when the receiver is not online.
	 */
	public final void sendEncryptedIm(User receiver, String message, boolean onLine, boolean auto)
	{
		if (receiver.isExternal() || Session.alphaSession)
		{
			message = HtmlEntities.escape(message);
		}
		sendCommandWithCharset("toc2_send_im_enc", new String[]{receiver.account, 
				"T U en", quoteArgument(message), auto ? "auto" : null,
				onLine ? null : "offline"
		}, true, "UTF8");

		Statistics.instance.sentFlag = true;
	}
	/**
	 * Uses the named encoding, falling back to the platform default when the name is null or
	 * unsupported.
	 */
	public final byte[] encodeString(String source, String encoding)
	{
		if (encoding != null)
		{
			try
			{
				return source.getBytes(encoding);
			}
			catch (UnsupportedEncodingException unsupported) {}
		}
		return source.getBytes();
	}

	public final void sendClientInfo()
	{
		if (AppSettings.noClientInfo) return;
		setClientPref("ICQTIC", AppSettings.savePrefs());
	}

	/**
	 * During login, SIGN_ON moves the session to login step 4, the step handleConfig requires.
	 * While online, it is expected only after PAUSE; otherwise 3001 is recorded.
	 */
	public final void handleSignOn(String[] fields)
	{
		if (Session.loggingIn)
		{
			session.runLoginStep(4);
		}
		else
		if (Session.online)
		{
			if (signOnPending)
			{
				signOnPending = false;
				sendInitDone();
				return;
			}
			Statistics.instance.lastErrorCode = 3001;
		}
	}

	/**
	 * Takes the seeds from password characters 1 and 4, with defaults 222 and 123. For example
	 * "ab" gives 98 ('b') and 123. A null password leaves both unchanged.
	 */
	public static final void setKeySeeds(String password)
	{
		if (password != null)
		{
			if (password.length() > 1)
			{
				keySeedA = password.charAt(1);
			}
			else
			{
				keySeedA = 222;
			}
			if (password.length() > 4)
			{
				keySeedB = password.charAt(4);
			}
			else
			{
				keySeedB = 123;
			}
		}
	}

	/**
	 * Sends one command whose parts each have their own encoding. fields holds pairs of encoding
	 * then value, so its length must be even. Null or empty values are skipped, and each written
	 * value is followed by a space.
	 */
	public final void sendFields(String[] fields, boolean log)
	{
		if (!connection.isConnected())
		{
			if (log)
			{
				new ErrorDialog(900, 843);
			}
			else
			{
				DebugLog.log('2', "Was not sent: " + fields[0]);
			}
			return;
		}
		int i = 0;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		while (i < fields.length)
		{
			String encoding = fields[i++];
			String value = fields[i++];
			if (value != null && value.length() > 0)
			{
				byte[] raw = encodeString(value, encoding);
				try
				{
					stream.write(raw);
					stream.write(0x20);
				}
				catch (IOException io) {}
			}
		}

		byte[] data = stream.toByteArray();

		connection.sendData(data);
		// The logged form is the sent bytes decoded with the platform charset, so UTF8 parts may
		// show garbled in the log.
		lastSentLine = stream.toString();

		if (!suppressSendLog)
		{
			String prefix;
			if (log) 
			{
				prefix = "--> TOC: [U]<";
			}
			else
			{
				prefix = "--> TOC: <";
			}

			DebugLog.logForced(prefix + lastSentLine + ">");
		}
		suppressSendLog = false;
	}

	public final void addIgnore(String account)
	{
		sendCommand("toc2_add_ignore", new String[]{account});
	}
	public final void updateBuddySmsNumber(User buddy, String groupName)
	{
		sendCommandUtf8("toc2_change_buddy_attrs", new String[]{
				buddy.account,
				quoteArgument(groupName),
				"sms",
				quoteArgument(buddy.getFormattedPhone())}, true);
	}


	/**
	 * Widens a signed byte to 0..255, for example (byte)0xF0, which is -16, becomes 240.
	 */
	public static final int unsignedByte(byte value)
	{
		return value & 0xFF;
	}


	/**
	 * Processes the CONFIG2 dump line by line. Splitting starts at offset 8, which skips the
	 * 8-character "CONFIG2:" prefix. Lines are split at byte 10 (LF). A runtime error on one line
	 * is logged and the loop goes on with the next line.
	 */
	private final void handleConfig(byte[] data)
	{
		int lineNo = 0;
		buddyList = BuddyList.instance;

		boolean done = false;
		if (AppSettings.jacoMode)
		{
			AppSettings.jacoActive = true;
		}

		Vector lines = Resources.splitBytes(data, 8, (byte) 10);

		String line = "";
		for (int i = 0; i < lines.size(); i++)
		{
			// Stops at once if login has left step 4. In that case pending events and the step 5
			// advance never happen.
			if (Session.loginStep != 4) return;
			lineNo ++;
			byte[] lineBytes = (byte[])lines.elementAt(i);
			if (lineBytes.length == 0)
			{
				DebugLog.logLine("Empty line: " + lineNo);
			}
			else
			{
				line = Resources.decodeUtf8(lineBytes);
				try
				{
					done = handleConfigLine(line, lineBytes);
					if (done) break;
				}
				catch (RuntimeException rtex)
				{
					DebugLog.logException("OOPS!!! CONFIG2: line#=" + lineNo + " line=" + line, rtex);
				}
			}
		}

		// Only a dump that reached its "done" line applies the queued p/d/i records and moves
		// login on to step 5.
		if (done)
		{
			processPendingEvents();
			session.runLoginStep(5);
			currentGroup = null;
		}
	}

	/**
	 * Handles a rendezvous proposal whose payload sits in the value after property "10001". Names
	 * sit at odd indices from 9, each followed by its value. The payload must start with length
	 * 0x1B and a protocol version of 5 to 15. After 0x29 more bytes the request type is read: its
	 * top bit asks for an ack and its low 12 bits give the type. For example 0x8001 gives ack true
	 * and type 1.
	 */
	public final void handleRendezvous(String[] fields)
	{
		String sender = fields[1];
		if (!isValidScreenName(sender) && !AppSettings.preakness) return;

		try
		{
			byte[] typeBytes = null;
			int propIndex;
			for (propIndex = 10; propIndex < fields.length; propIndex += 2)
			{
				if (fields[propIndex-1].equals("10001"))
				{
					typeBytes = Base64Codec.decodeWithAlphabet(fields[propIndex].toCharArray());
					break;
				}
			}

			PacketReader reader = new PacketReader(typeBytes);
			short messageLength = reader.readShort();
			short protocolVersion = reader.readShort();
			if (messageLength != 0x001B || protocolVersion > 15 || protocolVersion < 5 || typeBytes == null)
			{
				String plain = new String(typeBytes);
				DebugLog.logQa("RVOUS", "RVOUS - bad format\nFrom: " + 
						BuddyList.nameOf(sender) + "\nProtocol: " + protocolVersion + "\nMsg Len: " + 
						messageLength + "\narg 10: " + plain);
				Statistics.instance.badRvousFlag = true;
				return;
			}

			reader.skip(0x29);
			short requestType = reader.readShort();
			reader.skip(1);
			boolean requestAck = (requestType & 0x8000) != 0;
			reader.readShort();

			DbRelay.instance.dispatchEvent(reader, sender, requestType & 0x0FFF, null, requestAck, false, 3);
			Statistics.instance.rvousFlag = true;

			// With flagValues[43] on, bytes 47 to 50 of the payload are zeroed and the payload is
			// sent back in toc_rvous_cancel with the same request id, protocol and property.
			if (AppSettings.flagValues[43])
			{
				String requestId = quoteArgument(fields[2]);
				String protocol = quoteArgument(fields[3]);
				String command = fields[propIndex-1];
				typeBytes[50] = 0;
				typeBytes[49] = 0;
				typeBytes[48] = 0;
				typeBytes[47] = 0;
				String encoded = Base64Codec.encode(typeBytes);
				sendCommand("toc_rvous_cancel", new String[]{sender, protocol, requestId, command, encoded, "10", fields[4]});
			}
		}
		catch (RuntimeException rtex)
		{
			String from = BuddyList.nameOf(sender);
			DebugLog.logQa("RVOUS", "RVOUS - bad format\nFrom: " + from);
			Statistics.instance.badRvousFlag = true;
			return;
		}
	}

	/**
	 * Main send path. It joins the command and every non-null, non-empty field with single spaces,
	 * then encodes the result (the platform default when encoding is null). When logging, it adds
	 * "/encoding" and, for user commands, "/U". If not connected, nothing is sent: user commands
	 * show error dialog 900/843 and others are only logged.
	 */
	public final void sendCommandWithCharset(String command, String[] fields, 
			boolean log, String encoding)
	{
		if (!connection.isConnected())
		{
			if (log)
			{
				new ErrorDialog(900, 843);
			}
			else
			{
				DebugLog.log('2', "Was not sent: " + command);
			}
			return;
		}

		StringBuffer text = new StringBuffer(command);

		if (fields != null)
			for (int i = 0; i < fields.length; i++)
			{
				if (fields[i] != null && fields[i].length() > 0)
				{
					text.append(" ");
					text.append(fields[i]);
				}
			}

		String commandText = text.toString();
		byte[] cmdBytes = encodeString(commandText, encoding);

		if (!suppressSendLog)
		{
			commandText = "--> TOC: <" + commandText + ">";
			if (encoding != null) commandText = commandText + " /" + encoding;
			if (log) commandText = commandText + " /U";
			DebugLog.logForced(commandText);
		}

		// lastSentLine holds the decorated log text when logging ran, and the plain command text
		// when it was suppressed.
		lastSentLine = commandText;
		connection.sendData(cmdBytes);
		suppressSendLog = false;
	}
	/**
	 * Replaces each "\n" with "\r\n"; for example "a\nb" becomes "a\r\nb".
	 */
	public static final String toCrLf(String original)
	{
		StringTokenizer tokenizer = new StringTokenizer(original, "\n", true);
		String converted = "";
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			if (token.equals("\n"))
			{
				token = "\r\n";
			}
			converted = converted + token;
		}
		return converted;
	}
	/**
	 * NICK renames the session's own account. The old account is kept as displayName when none was
	 * set and the name really changes.
	 */
	public final void handleNickChange(String[] fields)
	{
		User user = Session.selfBuddy;
		if (user.displayName == null && 
				!user.account.equals(fields[1])) 
		{
			user.displayName = user.account;
		}
		user.account = fields[1];
	}
	/**
	 * Flags and status are written into the command string itself, so no arguments are passed.
	 */
	private final void setServerPrefs(int flags, int status)
	{
		sendCommand("toc2_set_sp " + flags + ' ' + status, null);
	}
	public final void removeDeny(String account)
	{
		sendCommand("toc2_remove_deny", new String[]{account});
	}
	/**
	 * Only offline messages keep the given timestamp; live messages are stamped with the current
	 * time.
	 */
	public final void receiveIm(String senderName, String text, Date timeStamp, boolean offline)
	{
		User user = BuddyList.instance.findUser(senderName);
		Date date;
		if (offline)
		{
			date = timeStamp;
		}
		else
		{
			date = new Date();
		}
		storeMessage(user, senderName, text, date, offline);
	}
	/**
	 * Final store for incoming text. From unknown or standard contacts, the message is dropped
	 * when flagValues[2] is on or when its text contains a link marker (case-insensitive). Unknown
	 * senders are added to the list, and task 5 runs for new or offline senders. Messages from
	 * hidden users are dropped only after that step.
	 */
	private final void storeMessage(User user, String senderName, String text, Date date,
			boolean offline)
	{
		// drop links from unknown or standard contacts
		if (user == null || user.isStandardContact()) 
		{
			if (AppSettings.flagValues[2]) return;
			String lowerCase = text.toLowerCase();
			if (lowerCase.indexOf("http:") >= 0) return;
			if (lowerCase.indexOf("https:") >= 0) return;
			if (lowerCase.indexOf("www.") >= 0) return;
		}

		if (user == null)
		{
			user = new User(senderName, true);
			buddyList.addUser(user);
			TaskRegistry.runTask(5);
		}
		else 
		if (!user.online)
		{
			TaskRegistry.runTask(5);
		}
		
		if (user.hidden) return;
		Message message = new Message(text, (short) 1, false, date);
		message.offline = offline;
		
		user.onIncomingMessage(message);
	}

	public final void sendClientEvent(User buddy, int eventType)
	{
		sendCommand("toc2_client_event " + buddy.account + ' ' + eventType, null);
	}
	/**
	 * Updates capability bits from a comma list whose first entry is a numeric mask. External
	 * contacts get their bits rebuilt from the other entries by setCapabilities. Others keep the
	 * mask: 0x10 sets awaySent and 0x80 sets needsRefresh, so for example "144" (0x90) sets both.
	 * Any extra entries add bit 0x1000000.
	 */
	public final void handleBuddyCaps(String[] fields)
	{
		String account = normalizeName(fields[1]);
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		User contact = buddyList.findUser(account);
		if (contact != null) 
		{
			String[] caps = Resources.splitChar(fields[2], ',');
			int value = Integer.parseInt(caps[0]);
			if (contact.isExternal())
			{
				setCapabilities(contact, caps, value);
			}
			else
			{
				contact.awaySent = (value & 0x10) != 0;
				contact.needsRefresh = (value & 0x80) != 0;
				contact.capabilities = value;
				if (AppSettings.flagValues[23])
				{
					contact.updateCaps();
				}
				if (caps.length > 1)
				{
					contact.capabilities |= 0x1000000;
				}
			}
		}
	}

	public final void addTempPermit(String uin)
	{
		sendCommand("toc2_add_temp_permit", new String[]{uin});
	}
	/**
	 * Chooses an encoding by round-tripping the text. Text that survives the platform charset is
	 * sent with it; text that survives LATIN1 exactly is sent as LATIN1. Otherwise error 878/879
	 * is shown and the text is still sent in the platform encoding.
	 */
	private final void sendIm(User user, String text, boolean onLine)
	{
		String encoding = null;

		String latin = null;
		String original = new String(text.getBytes());
		if (!text.equals(original))
		{
			try
			{
				latin = new String(text.getBytes("LATIN1"), "LATIN1");
			}
			catch (UnsupportedEncodingException unsupported) {}

			if (text.equals(latin))
			{
				encoding = "LATIN1";
			}
			else
			{
				new ErrorDialog(878, 879);
			}
		}

		String quotedMessage = quoteArgument(text);
		sendCommandWithCharset("toc2_send_im", 
				new String[]{user.account, quotedMessage, 
				onLine ? null : "offline"}, true, encoding);
	}
	/**
	 * Accepts only all-digit names of 5 to 10 characters: "12345" passes and "1234" fails.
	 */
	public static final boolean isValidScreenName(String account)
	{
		return Resources.isDigits(account) && account.length() >= 5 && account.length() <= 10;
	}
	public static final void advanceKeySeedA()
	{
		keySeedA = keySeedA + 7;
	}

	public final void fetchOfflineMessages()
	{
		offlineFetched = false;
		sendCommand("toc2_get_offline_msgs", null);
	}
	/**
	 * DB_ANSWER2 fields are type, result and data. A non-numeric type or result throws out of the
	 * handler.
	 */
	public final void handleDbAnswer(String[] fields)
	{
		int type = Integer.parseInt(fields[1]);
		int result = Integer.parseInt(fields[2]);
		String data = fields[3];
		DbRelay.instance.onServerMessage(type, result, data);
	}
	public final void removeExtUser(User user)
	{
		sendCommand("toc2_remove_ext_user", new String[]{user.account});
	}

	/**
	 * Forwards a received message to forwardTarget with a "[From:name/icq#account]" header. It
	 * goes as an automatic encrypted IM when the target is online, and as a plain offline IM
	 * otherwise. forwardTarget must be non-null.
	 */
	public final void displayMessage(User from, Message message)
	{
		String fromName = from.getDisplayName();
		String text = "[From:" + fromName + "/icq#" + from.account + "] " + message.text; 


		if (forwardTarget.isOnline())
		{
			sendEncryptedIm(forwardTarget, text, true, true);
		}
		else
		{
			sendIm(forwardTarget, text, false);
		}
	}
	/**
	 * Sends a user's message, with newlines turned into CRLF. A recipient with userType 3 is a
	 * forward pseudo-user whose account has the form "uin>account". The message goes to the
	 * contact after '>' with a "bKw@9:uin:" prefix, which the other end passes to forwardMessage
	 * to reach uin. Contacts that are external or have awaySent set get the encrypted form.
	 */
	public final void sendMessage(User recipient, String message)
	{
		boolean onLine = recipient.online && recipient.authorized || recipient.isExternal();
		message = toCrLf(message);
		if (recipient.userType == 3)
		{
			String[] fields = Resources.splitChar(recipient.account, '>');
			recipient = BuddyList.instance.findUser(fields[1]);
			if (recipient == null || !recipient.isOnline())
			{
				ErrorDialog.showError("Forward was cancelled. The message cannot be sent.");
				return;
			}
			onLine = recipient.online && recipient.authorized || recipient.isExternal();

			String uin = fields[0];
			message = "bKw@9:" + uin + ":" + message;
		}

		if (!recipient.awaySent && !recipient.isExternal())
		{
			sendIm(recipient, message, onLine);
		}
		else
		{
			sendEncryptedIm(recipient, message, onLine, false);
		}

		if (!Resources.isAscii(message))
		{
			Statistics.instance.nonAsciiFlag = true;
		}
	}
	public static final byte[] encodeBytes(String input, boolean utf8)
	{
		if (utf8)
		{
			try
			{
				return input.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException utfex)
			{
				DebugLog.logLine("utf-8: " + utfex);
			}
		}
		return input.getBytes();
	}
	public final void handlePause(String[] fields)
	{
		signOnPending = true;
	}

	/**
	 * IM_IN2 lines look like key:account:flag:auto:message. The message starts at account length +
	 * 12, which is "IM_IN2:" (7), plus one colon, plus two 2-character flag fields. For example
	 * account "12345" gives offset 17. When UTF-8 was not valid, the tokenizer's remaining text
	 * minus its leading colon is used instead.
	 */
	public final void handleObsoleteIm(String input, byte[] data)
	{
		ErrorDialog.showError("Incoming message has obsolete format");

		StringTokenizer tokens = new StringTokenizer(input, ":", false);
		tokens.nextToken();
		String account = normalizeName(tokens.nextToken());
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		tokens.nextToken();
		boolean auto = tokens.nextToken().equals("T");
		User sender = BuddyList.instance.findUser(account);
		String message = null;

		int prefixLength = account.length() + 12;
		message = Resources.decodeRange(data, prefixLength, data.length - prefixLength);
		if (!Resources.utf8Valid)
		{
			message = tokens.nextToken("").substring(1);
		}
		if (auto)
		{
			message = Resources.getString(242, message); 
		}
		storeMessage(sender, account, message, null, false);
	}
	/**
	 * During login, STATUS_SENT moves the session to step 6.
	 */
	public final void handleStatusSent(String[] fields)
	{
		DebugLog.logMessage("<-- TOC: <STATUS_SENT>");
		if (Session.loggingIn)
		{
			session.runLoginStep(6);
		}
	}
	/**
	 * Sends the comment and the SMS group in UTF8 and the other parts in the platform encoding,
	 * using sendFields. A null guid, or a blank SMS group, is sent as an empty quoted string.
	 */
	public final void sendNewBuddyReason(String uin, String comment, String guid, String smsGroupName)
	{
		if (guid == null) guid = "";
		if (smsGroupName != null && 
				StringUtil.isBlank(smsGroupName)) smsGroupName = null;

		// pairs of encoding and value
		sendFields(new String[]{null,
				"toc2_new_buddy_reason", null, uin, 
				"UTF8",
				quoteArgument(comment), 
				null,
				quoteArgument(guid), 
				"UTF8",
				quoteArgument(smsGroupName), 
		}, true);
	}
	/**
	 * Gets the group name from the bytes after the 2-character "g:" prefix and decodes them with
	 * the platform charset. It sends toc2_ren_group from the raw name to that decoded name
	 * (quoted, in UTF8) and returns the decoded name. Any exception returns null without sending.
	 */
	public final String sendRawGroupName(byte[] source)
	{
		try 
		{
			int nameLength = source.length - 2; 
			String utf8 = new String(source, 2, nameLength);
			byte[] prefix = "toc2_ren_group \"".getBytes();
			String middle = "\" " + quoteArgument(utf8);
			byte[] infix = middle.getBytes("UTF8");
			int totalLength = prefix.length + nameLength + infix.length;
			byte[] flapCommand = new byte[totalLength];
			System.arraycopy(prefix, 0, flapCommand, 0, prefix.length);
			System.arraycopy(source, 2, flapCommand, prefix.length, nameLength);
			System.arraycopy(infix, 0, flapCommand, prefix.length + nameLength, infix.length);
			connection.sendData(flapCommand);
			return utf8;
		}
		catch (Exception ex)
		{
		}
		return null;
	}
	/**
	 * SMS contacts are saved through ext-user attributes, and others through their group's SMS
	 * attribute. Runtime failures, such as a missing group, are logged.
	 */
	public final void saveBuddy(User user)
	{
		try
		{
			if (user.isSms())
			{
				changeExtUserAttrs(user);
			}
			else
			{
				updateBuddySmsNumber(user, user.group.name);
			}
		}
		catch (RuntimeException rtex)
		{
			DebugLog.logException(rtex);
		}
	}


	private final void sendCommand(String command, String[] fields)
	{
		sendCommand(command, fields, false);
	}
	private final void sendCommand(String command, String[] fields, boolean log)
	{
		sendCommandWithCharset(command, fields, log, null);
	}

	/**
	 * Registers itself as the shared instance and as the connection's handler, and resets the
	 * receive counter and the forward target.
	 */
	public TocClient(Session session, FlapConnection connection)
	{
		instance = this;
		this.connection = connection; 
		this.session = session;
		connection.tocClient = this;
		receivedCount = 0;
		forwardTarget = null;
	}

	/**
	 * Receiving end of forwarding: shows a relayed message under a pseudo-user keyed
	 * "receiver>senderAccount", for example "11111>22222". The pseudo-user is created on first use
	 * with display name "F:"+receiverName and userType 3, and the message is delivered as type 8.
	 * Messages relayed by unknown or standard contacts are dropped.
	 */
	private final void queueForwardNote(User sender, String receiver, String receiverName,
			String message)
	{
		if (sender == null || sender.isStandardContact())
		{
			/* message from this contact is not forwarded */
			return;
		}
		
		String masterAccount = receiver + '>' + sender.account;
		User masterUser = BuddyList.instance.findUser(masterAccount);

		if (masterUser == null)
		{
			masterUser = new User(masterAccount);
			masterUser.displayName = "F:" + receiverName;
			masterUser.userType = 3;
			BuddyList.instance.addUser(masterUser);
		}

		Message incoming = new Message(message, (short) 8, false);
		masterUser.onIncomingMessage(incoming);
	}

	/**
	 * fields[2] is the reply: "added" confirms the buddy, "auth" opens a reason dialog, and
	 * "refuse" shows a notice with the optional reason from fields[3]. Any other code opens an
	 * error dialog.
	 */
	public final void handleBuddyReply(String[] fields)
	{
		String account = fields[1];
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		String replyCode = fields[2];

		if (replyCode.equals("added"))
		{
			buddyList.confirmAdded(account); 
			Statistics.instance.newBuddyCount ++;
		}
		else
			if (replyCode.equals("auth"))
			{
				new ReasonDialog(account);
			}
			else
				if (replyCode.equals("refuse"))
				{
					String reason;
					if (fields.length > 3 && !StringUtil.isBlank(fields[3]))
					{
						reason = Resources.getString(706) + fields[3];
					}
					else
					{
						reason = Resources.getString(705);
					}
					String name = BuddyList.nameOf(account);
					String text = Resources.getString(704, name) 
					+ reason;
					String title = Resources.getString(703);
					new MessageDialog(title, text, "af11", "g13");
				}
				else
				{
					new ErrorDialog(816, 819, replyCode);
				}
	}

	/**
	 * Wraps text in double quotes and puts a backslash before each \ " { } ( ) [ ] $. For example
	 * a"b becomes "a\"b", and null becomes "".
	 */
	public static final String quoteArgument(String source)
	{
		if (source == null) return "\"\"";

		int length = source.length();
		StringBuffer buffer = new StringBuffer(length + 10);

		buffer.append('"');
		for (int i = 0; i < length; i++)
		{
			char chr = source.charAt(i);
			if (chr == '\\' || chr == '"' ||
					chr == '{' || chr == '}' ||
					chr == '(' || chr == ')' ||
					chr == '[' || chr == ']' ||
					chr == '$'
			)
			{
				buffer.append('\\');
			}
			buffer.append(chr);
		}
		buffer.append('"');

		return buffer.toString();
	}
	public final void resendState()
	{
		applyStatus(Session.statusCode);
	}
	/**
	 * Tells the server about a status change. If the session should not go online, invisible flags
	 * with status 2 are sent. Codes at or above statusGoOffline, and any above statusInvisible,
	 * send nothing. The bit mask adds 0x10000 when reconnecting, 0x10000000 when flagValues[33] is
	 * off, and 0x80000 on a birthday with flagValues[41].
	 */
	public final void applyStatus(int statusCode)
	{
		if (!Session.current.shouldGoOnline)
		{
			setServerPrefs(StatusIcons.codeInvisible, 2);
			return;
		}
		if (statusCode >= StatusIcons.statusGoOffline)
		{
			return;
		}

		int sb = StatusIcons.codes[statusCode];
		if (Session.reconnecting) sb |= 0x10000;
		if (!AppSettings.flagValues[33]) sb |= 0x10000000;
		if (Session.birthdayToday && AppSettings.flagValues[41]) sb |= 0x80000;

		if (statusCode > StatusIcons.statusInvisible) return;

		int xStatus;
		// The second value is taken from Session.statusCode, not the argument: 3 when it is
		// invisible, 5 when flagValues[2] is on, otherwise 4.
		if (Session.statusCode == StatusIcons.statusInvisible)
		{
			xStatus = 3;
		}
		else
		if (AppSettings.flagValues[2])
		{
			xStatus = 5;
		}
		else
		{
			xStatus = 4;
		}

		setServerPrefs(sb, xStatus);

		Session.current.currentStatus = xStatus;
		Statistics.recordStatus(statusCode);
	}

	/**
	 * IM_IN_ENC2 tokens are keyword, account, online flag, auto flag, two skipped fields, unicode
	 * flag, language code and one skipped field, followed by the message body.
	 */
	public final void handleEncryptedIm(String line, byte[] data)
	{
		ByteTokenizer tokens = new ByteTokenizer(data, ':');
		tokens.nextToken();
		String account = normalizeName(tokens.nextToken());
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		boolean onLine = tokens.nextToken().equals("T");
		boolean auto = tokens.nextToken().equals("T");
		tokens.nextToken();
		tokens.nextToken();

		boolean unicode = tokens.nextToken().equals("T");
		String languageCode = tokens.nextToken();
		tokens.nextToken();

		handleIncomingIm(account, tokens, languageCode, onLine, auto, unicode);
	}
	public final void denyUser(String account)
	{
		sendCommand("toc2_add_deny", new String[]{account});
		Statistics.instance.denyCount ++;
	}
	public static final void advanceKeySeedB()
	{
		keySeedB = keySeedB - 5;
	}

	/**
	 * Removes the forwarding wrappers, decodes the text and routes it. Online text may start with
	 * a "[From:name/icq#uin] " header, which sends it to queueForwardNote. A "bKw@9:uin:" prefix
	 * sends it to forwardMessage. Anything else is wrapped with strings 243 (online) and 242
	 * (auto) and stored.
	 */
	public final void handleIncomingIm(String sender, ByteTokenizer message, String languageCode, 
			boolean onLine, boolean auto, boolean unicode)
	{
		String receiver = null;
		String receiverName = null;

		if (onLine && message.matchesAt("[From:"))
		{
			message.readUntil('A', ':');
			receiverName = message.readUntil('U', '/');
			message.readUntil('A', '#');
			receiver = message.readUntil('A', ']');
			message.readUntil('A', ' ');
		}

		String forwardFrom = null;
		if (message.matchesAt("bKw@9:"))
		{
			message.nextToken();
			forwardFrom = message.nextToken();
		}
		
		User user = BuddyList.instance.findUser(sender);
		// External senders always use the unicode decoding paths, whatever their flag says.
		if (user != null && user.isExternal()) unicode = true;

		boolean large = languageCode.equals("L") && unicode;
		boolean unicodeShort = languageCode.equals("U") && unicode;
		String text = null;
		if (large)
		 text = message.readRest('L');
		else
		if (unicodeShort)
			text = message.readRest('U');
		else
			text = message.readRest('A');

		if (isAlphaNumericName(sender) || Session.alphaSession)
		{
			text = HtmlEntities.unescape(text);
		}

		if (receiver != null)
		{
			queueForwardNote(user, receiver, receiverName, text);
			return;
		}

		if (forwardFrom != null)
		{
			forwardMessage(user, forwardFrom, text);
			return;
		}

		if (onLine && receiver == null)
		{
			text = Resources.getString(243, text);
		}

		if (auto)
		{
			text = Resources.getString(242, text);
		}
		storeMessage(user, sender, text, null, false);

		// When we are away, an offline message from an authorised external contact is answered
		// with a ping.
		if (User.isAwayStatus(Session.statusCode) &&
				user != null && user.authorized && 
				user.isExternal() && !onLine)
		{
			user.sendPing();
		}
	}

	/**
	 * UPDATE_BUDDY2 fields used here are account (1), online flag (2), idle minutes (5), class
	 * string (6) and status number (7). For alphanumeric accounts the status is 1 only if the
	 * third class character is 'U'. The low 16 bits pick the status index.
	 */
	public final void handleUpdateBuddy(String[] fields)
	{
		String account = normalizeName(fields[1]);
		if (!isValidScreenName(account) && !AppSettings.preakness) return;
		User user = buddyList.findUser(account);

		int extraType = Integer.parseInt(fields[7]);
		if (isAlphaNumericName(account))
		{
			extraType = fields[6].length() > 2 && fields[6].charAt(2) == 'U' ? 
					1 : 0;
		}

		int statusCodeIndex = StatusIcons.codeIndex(extraType & 0xFFFF);
		boolean hasStatusText = fields[2].charAt(0) == 'T';  
		// An invisible status for the account we queried within the last 6000 ms is shown as no
		// status, index 0.
		if (statusCodeIndex == StatusIcons.statusInvisible &&
				lastStatusRequest.equals(account) &&
				System.currentTimeMillis() - lastStatusRequestTime < 6000)
		{
			hasStatusText = false;
			statusCodeIndex = 0;
		}

		String responseText = hasStatusText ? StatusIcons.codeNames[statusCodeIndex] : 
			Resources.getString(187);

		if (user != null)
		{
			int secondsOnline = Integer.parseInt(fields[5]);
			// Zero means not idle. Otherwise the value is subtracted from the current time in
			// whole minutes, so 5 means idle since five minutes ago.
			user.idleSince = secondsOnline == 0 ? 0 : (System.currentTimeMillis()/(1000*60) - secondsOnline);
			user.updatePresence(hasStatusText, statusCodeIndex, extraType);
		}
	}

	/**
	 * Rebuilds the capability mask from entries 1 onward. A hex value from 0x1340 to 0x135F sets
	 * bit (value - 0x1340), so "1345" sets 0x20. Longer or out-of-range entries set 0x1000000.
	 * Entries that fail to parse are logged and skipped.
	 */
	public final void setCapabilities(User user, String[] fields, int index)
	{
		int value = 0;
		for (int i = 1; i < fields.length; i++)
		{
			try
			{
				if (fields[i].length() > 4)
				{
					value |= 0x1000000;
				}
				else
				{
					int cap = Integer.parseInt(fields[i], 16);
					if ((cap -= 0x1340) >= 0 && cap <= 31)
					{
						value |= 1 << cap;
					}
					else
					{
						value |= 0x1000000;
					}
				}
			}
			catch (NumberFormatException nfex)
			{
				DebugLog.logLine("" + nfex);
			}
		}
		user.capabilities = value;
	}

	/**
	 * Config record "16": fields[1] is the account, fields[2] the comment (the account when
	 * missing), and fields[3] the SMS number. The buddy goes to the default group, already
	 * authorised.
	 */
	private final void addConfigBuddy(String[] fields)
	{
		String smsNumber = null;
		if (fields.length > 3) 
		{
			smsNumber = parseSmsNumber(fields[3], false);
		}

		String comment = fields.length > 2 ? fields[2] : fields[1];

		User buddy = User.createUser(fields[1], comment, smsNumber);
		buddy.authorized = true;
		buddyList.addBuddyToGroup(this.buddyList.defaultGroup, buddy);
	}
	public final void addExtUser(User user)
	{
		String[] fields = new String[]{
				quoteArgument(user.account),
				quoteArgument(user.displayName),
				quoteArgument(user.getFormattedPhone())
		};
		instance.sendCommandWithCharset("toc2_add_ext_user", fields, true, "UTF8");
	}
	public final void orderGroup(ContactGroup group, int slot)
	{
		sendCommandUtf8("toc2_order_group", new String[]{quoteArgument(group.name), 
				slot + ""}, true);
	}
	public final void changeExtUserAttrs(User user)
	{
		sendCommandUtf8("toc2_change_ext_user_attrs", new String[]{
				user.account,
				"alias", quoteArgument(user.displayName),
				"sms", quoteArgument(user.getFormattedPhone())}, true);
	}
	public final void moveBuddy(String account, String oldGroup, String newGroup)
	{
		sendCommandUtf8("toc2_move_buddy", new String[]{account, 
				quoteArgument(oldGroup), quoteArgument(newGroup)}, true);
	}
	public final void handleAddedNotice(String[] fields)
	{
		if (!isValidScreenName(fields[1]) && !AppSettings.preakness) return;
		new MessageViewDialog(fields[1]);
	}
	public final void removeBuddy(User user, ContactGroup group)
	{
		sendCommandUtf8("toc2_remove_buddy", new String[]{user.account,
				quoteArgument(group.name)}, true);
	}
	/**
	 * A null or blank SMS group becomes a null field, so that argument is left out of the command
	 * entirely.
	 */
	public final void addBuddy(String account, String groupName, String smsGroupName)
	{
		String smsGroupNameEscaped = null;
		if (smsGroupName != null && !StringUtil.isBlank(smsGroupName)) 
		{
			smsGroupNameEscaped = quoteArgument(smsGroupName);
		}

		sendCommandUtf8("toc2_new_buddy", new String[]{quoteArgument(account),
				quoteArgument(groupName), smsGroupNameEscaped}, true);
		Statistics.instance.newBuddyRequests ++;
	}

	public final void setClientPref(String pref, String value)
	{
		sendCommandUtf8("toc2_set_client_pref", new String[]{pref,
				quoteArgument(value)}, false);
	}

	public final void deleteOfflineMessage()
	{
		sendCommand("toc2_del_offline_msg", null);
	}
	/**
	 * Normalises a phone number to "a-b-c" or "a--b". With source true, text without "SMS" returns
	 * null. Text that already has two dashes and only digits is returned unchanged. Otherwise
	 * non-digits split it into groups, so "(555) 123 4567" gives "555-123-4567" and "+1 5551234"
	 * gives "1--5551234". Any other group count is logged and returns null.
	 */
	public static final String parseSmsNumber(String phone, boolean source)
	{
		if (source && phone.indexOf("SMS") < 0) return null;
		int dashCount = Resources.countChar(phone, '-');
		if (dashCount == 2)
		{
			if (Resources.isDigits(phone.replace('-', '0')))
			{
				return phone;
			}
		}

		StringBuffer result = new StringBuffer(phone.length());
		for (int i = 0; i < phone.length(); i++)
		{
			char chr = phone.charAt(i);
			result.append(Character.isDigit(chr) ? chr : ' ');
		}
		StringTokenizer tokenizer = new StringTokenizer(result.toString().trim(), " ", false);
		Vector tokens = new Vector();

		while (tokenizer.hasMoreTokens())
		{
			tokens.addElement(tokenizer.nextToken());
		}

		if (tokens.size() == 3)
		{
			return tokens.elementAt(0) + "-" + tokens.elementAt(1) + "-" +
					tokens.elementAt(2);
		}

		if (tokens.size() == 2)
		{
			return tokens.elementAt(0) + "--" + tokens.elementAt(1);
		}

		DebugLog.logQa("Bad SMS", "Bad SMS format:\n" + phone);
		return null;
	}


	/**
	 * Choosing the same target does nothing; null cancels forwarding with a notice, and an offline
	 * user is refused. Otherwise, unless we are invisible, our own status is set to the target's
	 * presence value. Task 5 runs after any change.
	 */
	public static final void setForwardTarget(User user)
	{
		if (user == forwardTarget) return;

		if (user == null)
		{
			new MessageDialog("Forwarding Messages", "Forwarding cancelled!!", null, "info");
		}
		else
		{
			if (!user.isOnline())
			{
				ErrorDialog.showError("Cannot forward to an offline user");
				return;
			}

			if (Session.statusCode != StatusIcons.statusInvisible)
			{
				Session.current.setStatus(user.presence);
			}
		}

		forwardTarget = user;
		TaskRegistry.runTask(5);
	}
	/**
	 * True only for a non-blank name that starts with a non-digit and holds only letters and
	 * digits: "bob7" passes, while "7bob" and "bob smith" fail.
	 */
	public static final boolean isAlphaNumericName(String name)
	{
		if (StringUtil.isNullOrBlank(name)) return false;
		char first = name.charAt(0);
		if (Character.isDigit(first)) return false;

		for (int i = 0; i < name.length(); i++)
		{
			char chr = name.charAt(i);
			if (!Character.isLetterOrDigit(chr))
			{
				return false;
			}
		}
		return true;
	}
}
