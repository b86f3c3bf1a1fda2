/*
 * Relays database requests and answers for the messaging client and turns the answers into contact
 * details, search results and delivered messages. Outgoing requests are built with PacketWriter,
 * Base64-encoded and handed to the TocClient through sendPacket. sendPacket files each request in
 * the pending table under its transaction number. Answers enter through onServerMessage, go to
 * onDbAnswer by subtype, and are matched back to their pending entry, which holds the target
 * contact or result list. Offline and server-line events are decoded separately and routed through
 * dispatchEvent to the per-type delivery methods.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class DbRelay extends BaseContact {

  /**
   * Set by the constructor and cleared by destroy only while it still points at that same object,
   * so other code reaches the live relay through it.
   */
  public static DbRelay instance = null;

  private Session session = null;
  private TocClient messenger;
  /**
   * Next transaction number; sendPacket uses it as the pending key and the send id, then
   * increments it inside the synchronized block.
   */
  private int transactionId = 1;
  /**
   * Maps Integer transaction numbers to QueuedMessage entries. Single-answer requests remove their
   * entry on the first reply, while multi-part answers keep it until their closing subtype
   * arrives.
   */
  private Hashtable pending = new Hashtable();

  /**
   * Looked up by the reason byte in readAccountFlags, which only uses indexes from 1 up to length
   * minus one.
   */
  private String[] categoryNames = Resources.splitTokens("444", ",");

  /**
   * Compared with the 32-character lowercase hex form of the 16-byte action code in onSmsExt, so
   * it must stay lowercase to ever match.
   */
  private static String smsAppId = "0e28f60011e7d311bcf30004ac969dc2";

  /**
   * The answer comes back through onDbAnswer with a search subtype and ends up in the MessageList
   * passed as postpone.
   */
  public final void searchByUin(int uin, Object postpone) {
    DebugLog.logForced("--> DB#" + transactionId + ": SEARCH_BY_UIN {uin=" + uin + "}");
    PacketWriter p = new PacketWriter();
    p.writeShortLittleEndian((short)1385);
    p.writeIntField((short)310, uin);
    sendPacket(p, (short)1385, postpone, null);
  }

  /**
   * Called once per found user. Each call adds one entry, and only subtypes 410 and 430 close the
   * search and rebuild the list. A result other than 10 prints a message into the list and drops
   * the pending entry; 50 gets its own text.
   */
  public final void onSearchResults(PacketReader r, int transactionId, short subtype, byte result) {
    Integer key = new Integer(transactionId);
    QueuedMessage qm = (QueuedMessage)pending.get(key);
    if (qm == null) {
      DebugLog.logLine("DB_RELAY error!!! Unexpected incoming SEARCH_RESULTS. Transaction=" + transactionId);
      return;
    }
    // The search request stored the MessageList as the queued message's data, so a non-list
    // postpone would fail this cast.
    MessageList messageList = (MessageList)qm.data;
    if (result != 10) {
      if (result == 50) {
        messageList.addLine(Resources.getString(230));
      } else {
        messageList.addLine(Resources.getString(231));
      }
      pending.remove(key);
      return;
    }

    // The left operand reads the record length first, so getPosition is taken after that field.
    // For example, a length of 40 read at position 10 ends at position 12 and gives an end mark of
    // 52.
    short eolPosition = (short)(r.readShort() + r.getPosition());
    String uin = "" + r.readInt();
    String nick = r.readString();
    String fname = r.readString();
    String lname = r.readString();
    String email = r.readString();
    byte authLevel = r.readByte();
    byte onlineFlag = r.readByte();
    r.readByte();
    byte sex = r.readByte();
    int age = r.readInt();

    // A known user is updated in place and keeps its own online state. Only a user created here
    // takes the online flag from the search record.
    User u = BuddyList.instance.findUser(uin);
    if (u == null) {
      u = new User(uin);
      u.online = (onlineFlag == 1);
    }
    u.searchOnlineFlag = onlineFlag;
    u.setDetails(nick, fname, lname, email, authLevel);

    DebugLog.logMessage("<-- DB#" + transactionId + ": SERRCH_ANSWER {" + u + "}");

    messageList.addEntry(u, sex, age);
    // On the last record, the reader jumps past any unread fields to the end mark, where a count
    // of still-unreturned matches follows. A positive count tells rebuild that more results exist.
    if (subtype == 410 || subtype == 430) {
      try {
        pending.remove(key);
        r.skipTo(eolPosition);
        int remaining = r.readInt();
        DebugLog.logLine("S-DONE. " + remaining + " left !!!");
        messageList.rebuild(remaining > 0);
      } catch (RuntimeException ex) {
        DebugLog.logException(ex);
      }
    }
  }

  /**
   * Handles subtype 200 of a full-info answer. The string reads must follow the wire order
   * exactly, including the unnamed strings that are read and dropped, or every later field shifts.
   */
  public final void readContactFields(PacketReader r, User u) {
    String nick = r.readString();
    String fname = r.readString();
    String lname = r.readString();
    String email = r.readString();
    String privateGsm = r.readString();
    String siteGsm = r.readString();
    r.readString();
    r.readString();
    r.readString();
    String mobile = r.readString();
    r.readString();
    short language = r.readShort();

    // criteriaChoices must already be filled; requestFullInfo calls SearchDialog.initChoices
    // before sending the request for this reason.
    String homeLang = SearchDialog.criteriaChoices[3].labelForCode(language);
    // Each present value is prefixed with a comma and the first one is cut off below. With only a
    // language label L and a private number P, tmp becomes ",L,P" and then "L,P".
    String tmp = "";
    if (!StringUtil.isNullOrBlank(homeLang)) {
      tmp += "," + homeLang;
    }
    if (!StringUtil.isNullOrBlank(siteGsm)) {
      tmp += "," + siteGsm;
    }
    if (!StringUtil.isNullOrBlank(privateGsm)) {
      tmp += "," + privateGsm;
    }
    if (!StringUtil.isBlank(tmp)) {
      tmp = tmp.substring(1);
      u.extraLines.addElement(Resources.getString(471, tmp));
    }
    // A phone number from the database is only taken when flag 27 is set and the user has none
    // yet, so an existing number is never overwritten.
    if (AppSettings.flagValues[27] && !StringUtil.isBlank(mobile) && u.phone == null) {
      u.phone = TocClient.parseSmsNumber(mobile, true);
      DebugLog.logLine("Rcvd SMS from DB: " + mobile + " -> " + u.phone);
      if (u.phone != null) {
        TaskRegistry.runTask(20);
        TaskRegistry.runTask(5);
        if (!u.isStandardContact()) {
          TocClient.instance.saveBuddy(u);
        }
      }
    }

    // Empty strings are stored as null, so the fields read back as null rather than blank.
    if (nick.length() > 0) {
      u.alias = nick;
    } else {
      u.alias = null;
    }
    if (fname.length() > 0) {
      u.firstName = fname;
    } else {
      u.firstName = null;
    }

    if (lname.length() > 0) {
      u.lastName = lname;
    } else {
      u.lastName = null;
    }

    if (email.length() > 0) {
      u.email = email;
    } else {
      u.email = null;
    }
  }

  /**
   * The count byte gives the number of (short code, text) pairs that follow. Any runtime error is
   * logged, and nothing is added, because the line is appended only after the loop.
   */
  public final void readInterests(PacketReader r, User u) {
    try {
      byte iCount = r.readByte();
      String allInterests = "";
      for (int i = 0; i < iCount; i++) {
        r.readShort();
        String iString = r.readString();
        if (!StringUtil.isNullOrBlank(iString)) {
          allInterests += "\n" + iString;
        }
      }
      if (!StringUtil.isBlank(allInterests)) {
        u.extraLines.addElement("\nInterests: " + allInterests);
      }
    } catch (RuntimeException ex) {
      DebugLog.logException(ex);
    }
  }

  /**
   * Reads two fields ended by byte -2, description then URL. The auto flag picks text 245 over
   * 246, and the description line is added only when not blank.
   */
  private final void deliverUrl(PacketReader r, String uin, Date date, boolean isAuto, boolean isOffline) {
    String description = r.readDelimited((byte)-2, 'A');
    String url = r.readDelimited((byte)-2, 'A');
    int textId = isAuto ? 245 : 246;
    String m = Resources.getString(textId) + "\nURL: " + url;
    if (!StringUtil.isBlank(description)) {
      m += '\n' + Resources.getString(247) + '\n' + description;
    }
    messenger.receiveIm(uin, m, date, isOffline);
    // Only offline URL messages are counted, unlike IMs, which are counted on every delivery.
    if (isOffline) {
      Statistics.instance.urlCount++;
    }
    DebugLog.logMessage("<-- BIN (URL): {" + url + "}");
  }

  /**
   * Subtype 1210 asks for the short info set; requestFullInfo uses 1202 instead.
   */
  public final void requestInfoFor(User u) {
    requestInfo(u, (short)1210);
  }

  /**
   * Source 3 reads the text with a different delimiter character than the other sources. Auto
   * replies are wrapped with text 242, and offline texts with 244.
   */
  private final void deliverImMessage(PacketReader r, String uin, Date date, boolean isAuto, boolean isOffline, int source) {
    String message = r.readDelimited((byte)0, (source == 3) ? '*' : 'A');
    if (isAuto) {
      message = Resources.getString(242, message);
    }
    if (isOffline) {
      // An offline text starting with "[From:" is a forwarded message. It is split on ':' and
      // passed to the normal incoming-IM path instead of being shown here, so it skips the offline
      // wrapping and the IM counter.
      if (message.startsWith("[From:")) {
        ByteTokenizer tkz = new ByteTokenizer(message.getBytes(), ':');
        TocClient.instance.handleIncomingIm(uin, tkz, "A", true, false, false);
        DebugLog.logMessage("<-- OLM forward: {uin=" + uin + ", " + message + "}");
        return;
      }
      message = Resources.getString(244, message);
    }
    messenger.receiveIm(uin, message, date, isOffline);
    Statistics.instance.imCount++;
    DebugLog.logMessage("<-- BIN (IM): {uin=" + uin + ", " + message + "}");
  }

  /**
   * eventType has already been masked to its low 12 bits by the callers. Types without a handler
   * go to reportUnsupported with no message text.
   */
  public final void dispatchEvent(PacketReader r, String senderUin, int eventType, Date date, boolean isAuto, boolean isOffline, int source) {
    try {
      switch (eventType) {
      case 1:
        deliverImMessage(r, senderUin, date, isAuto, isOffline, source);
        return;
      case 4:
        deliverUrl(r, senderUin, date, isAuto, isOffline);
        return;
      case 9:
        deliverSystemMessage(r, senderUin, date, isAuto, isOffline);
        return;
      case 19:
        deliverContacts(r, senderUin, date, isAuto, isOffline);
        return;
      case 26:
        onSmsExt(r, senderUin, isOffline);
        return;
      default:
        reportUnsupported(null, eventType, senderUin, source);
        return;
      } // switch
    } catch (Throwable ex) {
      String descrTxt = BuddyList.nameOf(senderUin);
      ErrorDialog.showError(Resources.getFormatted(880, new String[] {
                descrTxt, "" + eventType, ex.toString()
      }));
      Statistics.instance.lastErrorCode = 3004;
      ex.printStackTrace(System.out);
    }
  }

  /**
   * Subtype 100 keeps the pending entry and stores its parsed record in qm.data. Subtype 150 then
   * removes the entry and passes that stored record along with the new one to SmsHelper. This
   * means 100 must arrive before 150 for the same transaction.
   */
  private final void onMinInfo(PacketReader r, int transactionId, short subtype, int status) {
    Integer key = new Integer(transactionId);
    QueuedMessage qm = (QueuedMessage)pending.get(key);
    if (qm == null) {
      DebugLog.logLine("DB_RELAY error!!! Unexpected incoming MIN_INFO. Transaction=" + transactionId);
      return;
    }
    if (subtype == 150) {
      pending.remove(key);
    }

    // For a 150 answer the entry is already removed, so a failed status ends the exchange here
    // without a report.
    if (status != 10) {
      return;
    }

    // Six leading bytes and a length-prefixed string are consumed and dropped only to reach the
    // length-prefixed XML that follows.
    r.readBytes(6);

    short urlLength = r.readShortLength();
    new String(r.readBytes(urlLength));

    short xmlLen = r.readShortLength();
    String tagString = new String(r.readBytes(xmlLen), 0, xmlLen);

    User u = qm.contact;
    PropertyRecord pr = XmlUtil.parseTags(tagString);
    DebugLog.logMessage("<-- DB#" + transactionId + "(" + subtype + "): " + pr);

    switch (subtype) {
    case 100:
      qm.data = pr;
      break;
    case 150:
      SmsHelper.deliverReport((PropertyRecord)qm.data, pr, u);
      break;
    }
  }

  /**
   * Handles subtype 260. The entry is removed before the result is checked, so a failed answer
   * also ends the transaction. The three tasks at the end run only after a successful read.
   */
  private final void onPersonalInfo(PacketReader r, int transactionId, int result) {
    Integer key = new Integer(transactionId);
    QueuedMessage qm = (QueuedMessage)pending.get(key);
    if (qm == null) {
      DebugLog.logLine("DB_RELAY error!!! Unexpected incoming MIN_INFO. Transaction=" + transactionId);
      return;
    }
    pending.remove(key);

    if (result != 10) {
      return;
    }
    String nick = r.readString();
    String fname = r.readString();
    String lname = r.readString();
    String email = r.readString();
    r.readByte();
    byte status = r.readByte();

    User u = qm.contact;
    DebugLog.logMessage("<-- DB#" + transactionId + ": MIN_INFO {" + u + " nick=" + nick + ", fname=" + fname + ", lname=" + lname + "}");

    if (u != null) {
      // For the client's own entry, the status byte decides the reconnecting flag. Only status
      // 0x02 clears it, and the state is resent afterwards.
      if (u == Session.selfBuddy) {
        Session.reconnecting = (status != 0x02);
        messenger.resendState();
      }

      if (nick.length() > 0) {
        u.alias = nick;
      } else {
        u.alias = null;
      }
      if (fname.length() > 0) {
        u.firstName = fname;
      } else {
        u.firstName = null;
      }

      if (lname.length() > 0) {
        u.lastName = lname;
      } else {
        u.lastName = null;
      }

      if (email.length() > 0) {
        u.email = email;
      } else {
        u.email = null;
      }
    }
    TaskRegistry.runTask(5);
    TaskRegistry.runTask(2);
    TaskRegistry.runTask(12);
  }

  /**
   * Only criteria that are non-blank or non-zero become fields, so an all-empty call sends just
   * the subtype. The answer follows the same path as searchByUin.
   */
  public final void searchByWhite(String nickNamePrefix, String first, String last, short fromAge, short toAge, byte gender, short country, short language, String city,
            String state, String company, boolean onlineOnly, Object postpone) {
    PacketWriter pw = new PacketWriter();
    pw.writeShortLittleEndian((short)1375);

    if (!StringUtil.isBlank(nickNamePrefix)) {
      pw.writeStringField((short)320, nickNamePrefix);
    }
    if (!StringUtil.isBlank(first)) {
      pw.writeStringField((short)330, first);
    }
    if (!StringUtil.isBlank(last)) {
      pw.writeStringField((short)340, last);
    }
    if (!StringUtil.isBlank(city)) {
      pw.writeStringField((short)410, city);
    }
    if (!StringUtil.isBlank(state)) {
      pw.writeStringField((short)400, state);
    }
    if (!StringUtil.isBlank(company)) {
      pw.writeStringField((short)550, company);
    }
    if (gender != 0) {
      pw.writeByteField((short)380, gender);
    }
    if (country != 0) {
      pw.writeShortField((short)390, country);
    }
    if (language != 0) {
      pw.writeShortField((short)420, language);
    }
    if (onlineOnly) {
      pw.writeByteField((short)560, (byte)1);
    }
    // The range is sent when either bound is positive, so a missing bound goes out as 0.
    if (fromAge > 0 || toAge > 0) {
      // age range: type, length 4, lower and upper bound
      pw.writeShortLittleEndian((short)360);
      pw.writeShortLittleEndian((short)4);
      pw.writeShortLittleEndian(fromAge);
      pw.writeShortLittleEndian(toAge);
    }
    DebugLog.logForced("--> DB#" + transactionId + ": sub-type=CS_TLV_SEARCH_BY_WHITE");

    sendPacket(pw, (short)1375, postpone, null);
  }

  /**
   * Shifting the signed byte and masking with 0x0F drops sign extension. Byte 0xA3 (-93) shifts to
   * -6, masks to 10, and gives "a3".
   */
  public static final String toHex(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int ib = bytes[i];
      int hi = (bytes[i] >> 4) & 0x0F;
      int lo = ib & 0x0F;
      sb.append("0123456789abcdef".charAt(hi));
      sb.append("0123456789abcdef".charAt(lo));
    }
    return sb.toString();
  }

  /**
   * Each element is written by its runtime type: String via writeString, Integer as 4
   * little-endian bytes, Short as 2, Byte and Boolean as one byte. Strings starting with "<<<" and
   * other types are logged but not written.
   */
  public final void sendSubtype(short subtype, Object[] data, Object postpone) {
    PacketWriter pw = new PacketWriter();
    pw.writeShortLittleEndian(subtype);
    Object o;
    String u = "";
    for (int i = 0; i < data.length; i++) {
      o = data[i];
      if (o instanceof String) {
        String s = (String)o;
        if (!s.startsWith("<<<")) {
          pw.writeString(s);
        }
      } else if (o instanceof Integer) {
        pw.writeIntLittleEndian(((Integer)o).intValue());
      } else if (o instanceof Short) {
        pw.writeShortLittleEndian(((Short)o).shortValue());
      } else if (o instanceof Byte) {
        pw.writeByte(((Byte)o).byteValue());
      } else if (o instanceof Boolean) {
        pw.writeByte(((Boolean)o).booleanValue() ? (byte)1 : (byte)0);
      }
      u += o + ",";
    } // for
    DebugLog.logForced("--> DB#" + transactionId + ": sub-type=" + subtype + " {" + u + "}");
    sendPacket(pw, subtype, postpone, null);
  }

  /**
   * When flag 37 is off, the note string is not consumed from the reader at all.
   */
  public final void readNote(PacketReader r, User u) {
    if (AppSettings.flagValues[37]) {
      String note = r.readString();
      if (!StringUtil.isBlank(note)) {
        u.extraLines.addElement("\n" + note);
      }
    }
  }

  /**
   * The request packet comes fully built from SmsHelper and is queued with the contact u, so the
   * answer can be matched to that contact. Flag 47 adds a hex dump of the packet to the QA log.
   */
  public final void sendSms(String senderUin, String mobile, String message, User u) {
    PacketWriter pw = SmsHelper.buildSmsRequest(message, mobile, senderUin, 0);
    DebugLog.logForced("--> DB#" + transactionId + ": SEND_SMS {mobile=" + mobile + ", msg=" + message.replace('\n', '^') + "}");
    if (AppSettings.flagValues[47]) {
      DebugLog.logQa("XML", DebugLog.dumpBytes(pw.pktBuffer.toByteArray(), 0, pw.pktBuffer.size()));
    }
    sendPacket(pw, (short)5250, null, u);
  }

  /**
   * The extra-lines vector is replaced before the request, so the subtype 200–240 readers append
   * to a fresh list instead of stacking onto an older result.
   */
  public final void requestFullInfo(User u) {
    SearchDialog.initChoices();
    u.extraLines = new Vector();
    requestInfo(u, (short)1202);
  }

  /* ********************* SYSTEM MESSAGES AND CONTACTS ********************** */

  private final void deliverSystemMessage(PacketReader r, String senderUin, Date date, boolean isAuto, boolean isOffline) {
    // The five fields before the text are ended by byte -2 and are not used; the text itself is
    // ended by a zero byte.
    r.readDelimited((byte)-2, 'A');
    r.readDelimited((byte)-2, 'A');
    r.readDelimited((byte)-2, 'A');
    r.readDelimited((byte)-2, 'A');
    r.readDelimited((byte)-2, 'A');
    String text = r.readDelimited((byte)0, 'A');
    DebugLog.logMessage("<-- BIN (sys msg) size=" + text.length());
    new MessageDialog(Resources.getString(447), text, null, "g13");
  }

  /**
   * Expects at least five parts: index 1 is the sender, index 3 is "T" for auto, and index 4 is
   * the numeric type. Index 5 holds Base64 content and counts as empty when absent. Events reach
   * dispatchEvent with source 2 and no date.
   */
  public final void handleServerLine(String[] parts) {
    String senderId = parts[1];
    boolean isAuto = parts[3].equals("T");
    int type = Integer.parseInt(parts[4]);
    String b64content = parts.length > 5 ? parts[5] : "";

    byte[] content = Base64Codec.decodeWithAlphabet(b64content.toCharArray());
    PacketReader r = new PacketReader(content);
    dispatchEvent(r, senderId, type & 0xFFF, null, isAuto, false, 2);
  }

  // SMS PARSING
  public final void onSmsExt(PacketReader r, String senderUin, boolean isOffline) {
    User senderContact = BuddyList.instance.findUser(senderUin);
    String senderName = senderContact == null ? senderUin : senderContact.getLabel();

    r.readByte();
    short extension = r.readShort();
    String actionCode = toHex(r.readBytes(16));

    short cookie = r.readShort();
    int extTlvLength = r.readInt();
    String extTlvs = null;
    if (extTlvLength > 0) {
      extTlvs = r.readFixedString(extTlvLength, false);
    }
    if (actionCode.equals(smsAppId)) {
      r.readShort();
      r.readByte();
      r.readShort();
      r.readShort();
      // the message data starts no earlier than right after the extension block
      if (r.position < 1 + extension + 2) {
        r.position = 1 + extension + 2;
      }
      // The int read first is the byte length of the message that follows.
      String message = Resources.decodeBytes(r.readBytes(r.readInt()));
      DebugLog.logMessage("<-- BIN (sms): {user=" + senderName + ", ext-id=" + cookie + ", xml=" + message + "}");

      SmsHelper.processSmsEvent(message, cookie);
    } else {
      reportUnsupported(extTlvs, 26, senderUin, 4);
    }
  }

  /**
   * Handles subtype 220. The three language bytes are turned into labels through criteria choice 2
   * and joined with the same leading-comma trim as readContactFields.
   */
  public final void readAccountFlags(PacketReader r, User u) {
    short age = r.readShort();
    byte reason = r.readByte();
    r.readString();

    short year = r.readShort();
    byte month = r.readByte();
    byte day = r.readByte();

    byte[] langs = new byte[]{
              r.readByte(), r.readByte(), r.readByte()
    };

    String tmp = "";
    for (int i = 0; i <= 2; i++) {
      String label = SearchDialog.criteriaChoices[2].labelForCode(langs[i]);
      if (!StringUtil.isNullOrBlank(label)) {
        tmp += "," + label;
      }
    }
    if (!StringUtil.isBlank(tmp)) {
      u.extraLines.addElement(Resources.getString(472, tmp.substring(1)));
    }

    if (year > 0) {
      // Calendar months are zero-based, hence month - 1.
      Calendar cbirth = new GregorianCalendar(year, month - 1, day);
      long birth = cbirth.getTime().getTime();
      long now = System.currentTimeMillis();
      // 31557600000 ms is 365.25 days, so the age is whole years of average length. The value from
      // the date replaces the age field read from the packet.
      age = (short)((now - birth) / 31557600000d);

      if (u == Session.selfBuddy && AppSettings.flagValues[41]) {

        Calendar tnow = new GregorianCalendar();
        // Moving the birth date into the current year and checking that now falls within the first
        // 24 hours of that day marks the birthday. This happens only for the own contact with flag
        // 41 set.
        cbirth.set(Calendar.YEAR, tnow.get(Calendar.YEAR));
        final long ONEDAY = 86400000L;
        long birthdayThisYear = cbirth.getTime().getTime();
        long nowMillis = tnow.getTime().getTime();
        if (nowMillis > birthdayThisYear && nowMillis < (birthdayThisYear + ONEDAY)) {
          Session.birthdayToday = true;
          TocClient.instance.resendState();
        }
      }
    }

    // Index 0 and out-of-range reason bytes add no line.
    if (reason > 0 && reason < categoryNames.length) {
      u.extraLines.addElement(Resources.getString(473, categoryNames[reason]));
    }
    if (age > 0) {
      u.extraLines.addElement(Resources.getString(474, age + ""));
    }
    if (year > 0) {
      u.extraLines.addElement(Resources.getString(475, (month + "/" + day + "/" + year)));
    }
  }

  /**
   * Every payload is Base64-decoded before the switch, whatever the type. Type 65 carries one
   * offline message, 66 marks the end of them, and 2010 is a database answer.
   */
  public final void onServerMessage(int type, int transactionId, String message) {
    byte[] req = Base64Codec.decodeWithAlphabet(message.toCharArray());
    switch (type) {
    case 65:
      onOfflineMessage(req);
      break;
    case 66:
      DebugLog.logMessage("<-- DB OFFLINE: End of OFFLINE messages");
      Session.current.clistKept = true;
      // Offline messages are deleted on the server only when flag 17 is set and TocClient reports
      // that they were fetched.
      if (AppSettings.flagValues[17] && TocClient.offlineFetched) {
        TocClient.instance.deleteOfflineMessage();
      }
      break;
    case 2010:
      try {
        onDbAnswer(transactionId, req);
      } catch (ArrayIndexOutOfBoundsException ex) {
        DebugLog.logLine("process_DB_ANSWER: " + ex);
        new ErrorDialog(900, 838);
      }
      break;
    default:
      Statistics.instance.lastErrorCode = 3003;
      new ErrorDialog(816, 832, "" + type);
    }
    if (!TocClient.lineLogged) {
      DebugLog.logMessage("<-- DB#" + transactionId + ": " + type + " <" + message + ">");
    }
  }

  /**
   * A result other than 10 is logged, but the subtype handlers still run and check the result
   * themselves. For result 70, the explain text is read off first, so the handlers start after it.
   */
  public final void onDbAnswer(int transactionId, byte[] request) {
    PacketReader r = new PacketReader(request);
    short subtype = r.readShort();
    byte result = r.readByte();

    if (result != 10) {
      String resultName = "OTHER";
      if (result == 70) {
        resultName = "EXPLAIN";
        String explain = r.readDelimited((byte)0, 'A');
        ErrorDialog.showError(explain);
      } else if (result == 50) {
        resultName = "EMPTY";
      }
      DebugLog.logMessage("<-- DB#" + transactionId + ": DB error " + result + "," + resultName + " (subtype=" + subtype + ")!");

      if (AppSettings.smsOnly && subtype == 1) {
        TaskRegistry.runTask(28);
      }
    }

    // Subtype 1 does nothing further here; its only effect is the task started above when smsOnly
    // is set and the result failed.
    switch (subtype) {
    case 1:
      break;
    case 100:
    case 150:
      onMinInfo(r, transactionId, subtype, result);
      break;
    case 200:
    case 210:
    case 220:
    case 230:
    case 235:
    case 240:
    case 250:
    case 270:
      onAllInfo(r, transactionId, result, subtype);
      break;
    case 260:
      onPersonalInfo(r, transactionId, result);
      break;
    case 400:
    case 410:
    case 420:
    case 430:
      onSearchResults(r, transactionId, subtype, result);
      break;
    case 798:
      DebugLog.logMessage("<-- DB#" + transactionId + ": Logout stats confirm");
      break;
    case 799:
      DebugLog.logMessage("<-- DB#" + transactionId + ": Login stats confirm");
      break;
    default:
      DebugLog.logMessage("<-- DB#" + transactionId + ": DB_ANSWER unknown subtype " + subtype);
    }
  }

  /**
   * Clearing the static reference only when it is this object keeps a newer relay registered if an
   * older one is destroyed later.
   */
  public final void destroy() {
    if (instance == this) {
      instance = null;
    }
    if (pending != null) {
      pending.clear();
    }
    pending = null;
    session = null;
    messenger = null;
  }

  public DbRelay(Session session, TocClient messenger) {
    instance = this;
    this.session = session;
    this.messenger = messenger;
  }

  public final void searchByEmail(String email, Object postpone) {
    DebugLog.logForced("--> DB#" + transactionId + ": SEARCH_BY_EMAIL {email=" + email + "}");
    PacketWriter p = new PacketWriter();
    p.writeShortLittleEndian((short)1395);
    p.writeStringField((short)350, email);
    sendPacket(p, (short)1395, postpone, null);
  }

  /**
   * Same as sendSubtype but with no postponed data.
   */
  public final void sendSubtypeArgs(short subtype, Object[] data) {
    sendSubtype(subtype, data, null);
  }

  /**
   * The first field is the contact count as decimal text, so a non-number throws and is handled by
   * dispatchEvent. Each contact then takes two fields, the account number and the name.
   */
  public final void deliverContacts(PacketReader r, String senderUin, Date date, boolean isAuto, boolean isOffline) {
    int total = Integer.parseInt(r.readDelimited((byte)-2, 'A'));
    String contacts = Resources.getString(227).replace('^', '\n');
    for (int i = 0; i < total; i++) {
      String uin = r.readDelimited((byte)-2, 'A');
      String name = r.readDelimited((byte)-2, 'A');
      contacts += ("icq#" + uin + " " + name + "\n");
    }
    messenger.receiveIm(senderUin, contacts, date, isOffline);
    if (isOffline) {
      Statistics.instance.contactsCount++;
    }
    DebugLog.logMessage("<-- BIN (Contacts): {uin=" + senderUin + ", " + total + " contacts.}");
  }

  /**
   * The pending entry stays through subtypes 200 to 240 and is removed only on 250 or on a failed
   * result, both of which also run task 2. The other routed subtypes (210, 235, 270) are only
   * logged.
   */
  private final void onAllInfo(PacketReader r, int transactionId, int result, short subtype) {
    Integer key = new Integer(transactionId);
    QueuedMessage qm = (QueuedMessage)pending.get(key);
    if (qm == null) {
      DebugLog.logLine("DB_RELAY error!!! Unexpected incoming MIN_INFO. Transaction=" + transactionId);
      return;
    }

    if (result != 10) {
      pending.remove(key);
      TaskRegistry.runTask(2);
      return;
    }

    User u = qm.contact;

    switch (subtype) {
    case 200:
      readContactFields(r, u);
      break;
    case 220:
      readAccountFlags(r, u);
      break;
    case 230:
      readNote(r, u);
      break;
    case 240:
      readInterests(r, u);
      break;
    case 250:
      pending.remove(key);
      TaskRegistry.runTask(2);
      break;
    default:
    }
    DebugLog.logMessage("<-- DB#" + transactionId + ": ALL_INFO (" + subtype + ")");
  }

  /**
   * The layout is sender account int, then year short, then month, day, hour and minute bytes,
   * then the type short and a skipped short. The date is built in the local calendar.
   */
  public final void onOfflineMessage(byte[] msg) {
    PacketReader r = new PacketReader(msg);
    String senderUin = "" + r.readInt();
    short year = r.readShort();
    byte month = r.readByte();
    byte day = r.readByte();
    byte hour = r.readByte();
    byte min = r.readByte();
    Date date = new GregorianCalendar(year, month - 1, day, hour, min).getTime();
    short type = r.readShort();
    // The top bit of the type marks an auto message and the low 12 bits are the event type. For
    // example, 0x8001 is an auto IM of type 1.
    boolean isAuto = (type & 0x8000) != 0;
    r.readShort();
    dispatchEvent(r, senderUin, type & 0xFFF, date, isAuto, true, 1);
  }

  private final void reportUnsupported(String message, int eventType, String uin, int source) {
    DebugLog.logQa("Event Not Supported", "Not Supported\n" + (message == null ? "" : message) + "\ntype: " + eventType + "\nuin: " + uin + "\nSource: " + source);
    DebugLog.logLine(TocClient.lastReceivedLine);
    // The code packs the event type and source as eventType*10+source. For example, type 26 from
    // source 4 gives 264.
    Statistics.instance.unsupportedCode = (short)(eventType * 10 + source);
    boolean worthToShow = true;
    // With no message text, types 13 and 14 get a name but are not shown; all other types keep a
    // null message and are recorded below.
    if (message == null) {
      switch (eventType) {
      case 13:
        message = "WWPager Message";
        worthToShow = false;
        break;
      case 14:
        message = "Email Express";
        worthToShow = false;
        break;
      }
    }

    DebugLog.logMessage("<-- Unsupported {user=" + uin + ", source=" + source + ", event-type=" + eventType + ", event-name=" + message + "}");
    // A blank or null name stores the same code in the alternative statistics field and stops
    // without showing a dialog.
    if (StringUtil.isNullOrBlank(message)) {
      Statistics.instance.unsupportedCodeAlt = (short)(eventType * 10 + source);
      return;
    }
    message = "a " + message;
    if (!worthToShow) {
      return;
    }
    String u;
    // Senders with account strings shorter than five characters get the generic text 411 instead
    // of a user label.
    if (uin.length() >= 5) {
      User acontact = BuddyList.instance.findUser(uin);
      u = "User " + (acontact == null ? uin : acontact.getLabel());
    } else {
      u = Resources.getString(411);
    }

    String[] pars = new String[] {
              u, message
    };
    String m = Resources.getFormatted(868, pars);

    new MessageDialog(Resources.getString(867), m, null, "info");
  }

  /**
   * Non-regular users and accounts that are not numeric are skipped, so no pending entry is
   * created for them.
   */
  public final void requestInfo(User u, short subtype) {
    if (!u.isRegularUser()) {
      return;
    }
    try {
      int uin = Integer.parseInt(u.account);
      PacketWriter pw = new PacketWriter();
      pw.writeShortLittleEndian(subtype);
      pw.writeIntLittleEndian(uin);
      DebugLog.logForced("--> DB#" + transactionId + ": GET INFO " + subtype + " {uin=" + u.account + "}");
      sendPacket(pw, subtype, null, u);
    } catch (NumberFormatException ex) {
      DebugLog.logLine("Warning: Received non numeric UIN: " + u.account);
    }
  }

  /**
   * In an alpha session nothing is sent or queued. Searches are flagged to the messenger by their
   * three subtypes.
   */
  public final void sendPacket(PacketWriter pw, short subtype, Object postpone, User destContact) {
    if (Session.alphaSession) {
      return;
    }
    boolean isSearch = subtype == 1385 || subtype == 1395 || subtype == 1375;
    String data = Base64Codec.encode(pw.toByteArray());
    QueuedMessage qm = new QueuedMessage(this, postpone, destContact, new Date(), (short)1210);
    synchronized (this) {
      // Kept before sending: a quick answer looks its transaction up as soon as it arrives.
      pending.put(new Integer(transactionId), qm);
      messenger.sendDbRelay(2000, transactionId++, data, isSearch);
    }
  }
}
