/**
 * Handles SMS traffic carried as small XML strings. processSmsEvent parses the XML into a flat
 * PropertyRecord and passes it to the incoming-message or receipt handler by extension id. Those
 * handlers and deliverReport turn the properties into resource-based dialog text and, when a
 * contact is known, a status note in its history. buildSmsRequest goes the other way, writing a
 * fixed binary header and an XML message into a PacketWriter, with extractDigits and hexToString
 * preparing its fields.
 */
public class SmsHelper {

    ///////////////////// FUNCTION ////////////////////
    public final static void processSmsEvent(String xml, short extId) {

        // parse the received xml
        PropertyRecord par = XmlUtil.parseTags(xml);

        // Id 0 is an incoming message and ids 2 and 3 are receipts; any other id is only logged.
        switch(extId) {
            case 0 :
                processIncomingSms(par);
                break;

            case 2 :
            case 3 :
                processSmsReceipt(par);
                break;

            default :
                DebugLog.logLine("processSmsEvent: unexpected extensionID " + extId);
        }

    }

    ///////////////////// FUNCTION ////////////////////
    /**
     * Delegates to real method, keeping leading zeros
     */
    public final static String extractDigits (String phone) {
        // E.g. "+1 (555) 0123" gives "15550123".
        return extractDigits(phone, false);
    }


    ///////////////////// FUNCTION ////////////////////
    /**
     * Given a phone number, extract maximal sequence of digits, ignoring all other chars
     * @param phone - phone number.
     * @param skipLeadingZeros - if true, zeros before the first kept digit are skipped
     * @return digits-only number
     */
    public final static String extractDigits (String phone, boolean skipLeadingZeros) {
        // Null gives null; a string with no digits gives "".
        if (phone == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        int digitCount = 0;
        for (int i=0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c)) {

                // ignore a leading zero
                if (skipLeadingZeros && c=='0' && digitCount==0) {
                    continue;
                }

                buf.append(c);
                digitCount++;
            }
        }

        return buf.toString();
    }

    /**
     * Maps a few error codes to resource keys and returns "" for any unmapped code. Code 20
     * prefers errorParam when it is given, e.g. getErrorText(20, "x") returns "x".
     */
    public final static String getErrorText(int errorCode, String errorParam) {
        int errorKey = 0;
        switch (errorCode) {
            case 11:
                errorKey = 330;
                break;
            case 12:
                errorKey = 331;
                break;
            case 13:
                errorKey = 332;
                break;
            case 14:
                errorKey = 333;
                break;
            case 15:
                errorKey = 334;
                break;
            case 20:
                if (errorParam != null) {
                    return errorParam;
                }
                errorKey = 338;
                break;
            case 21:
                errorKey = 339;
                break;
            case 99 :
                errorKey = 335;
                break;
            default :
                break;

        }
        if (errorKey == 0) {
            return "";
        }
        return Resources.getString(errorKey);
    }

    ///////////////////// FUNCTION ////////////////////
    // shows the delivery status reported for a sent message
    public final static void deliverReport(PropertyRecord current, PropertyRecord report, User user) {
        
                String deliverable = report.getProperty("deliverable");
                String statusStr = null;
                // Values are compared exactly, so only "Yes", "SMTP" and "No" take their branches;
                // anything else shows ErrorDialog(900, 873).
                if (deliverable.equals("Yes")) {

                    // a "Yes" that follows an earlier "No" report
                    if (current!=null && current.getProperty("deliverable").equals("No")) {
                        String delFailedPrefix = Resources.getString(336, describeContact(user));
                        new MessageDialog(Resources.getString(310), delFailedPrefix, null, "smsevent");
                    } 
                    else if (!AppSettings.smsOnly) {
                        String delServerPrefix = Resources.getString(306, describeContact(user));
                        User buddy = BuddyList.instance.findBuddy(user.phone, user);
                        String buddyStatus = null;
                        if (buddy != null) {
                            // Added only when findBuddy returns a contact.
                            buddyStatus = Resources.getFormatted(435, new String[]{buddy.getDisplayName(), user.getDisplayName(), user.phone});
                        }
                        if (buddyStatus != null) {
                            delServerPrefix += "\n\n" + buddyStatus;
                        }
                        String extraStatus = report.getProperty("source");
                        if (!StringUtil.isNullOrBlank(extraStatus)) {
                            String fromSource =  Resources.getFormatted(307,new String[]{extraStatus});

                                // The source and network texts are appended directly, with no
                                // separator beyond what the resource strings contain.
                                delServerPrefix += fromSource;
                        }
                        String statusParam = report.getProperty("network");
                        if (!StringUtil.isNullOrBlank(statusParam)) {
                            String onNetwork = Resources.getString(308,statusParam);
                            delServerPrefix += onNetwork;
                        }
                        new MessageDialog(Resources.getString(310), delServerPrefix, null, "smsevent");
                    }

                } //if scfs = yes
                else if (deliverable.equals("SMTP")) {
                    String prefix = Resources.getString(321, describeContact(user));
                    String to = Resources.getString(323, report.getProperty("to"));
                    new MessageDialog(Resources.getString(310), prefix + to, null, "error");
                    statusStr = prefix;

                }
                else if (deliverable.equals("No")) {
                    String id = report.getProperty("id");
                    String param = report.getProperty("param");
                    // A missing or non-numeric id maps to no text. A null param is handled by getErrorText.
                    int code = 0;
                    try { code = Integer.parseInt(id); } catch (NumberFormatException noCode) { }
                    String errText = getErrorText(code, param);
                    String delFailedPrefix = Resources.getString(321, AppSettings.smsOnly ? user.phone : describeContact(user));
                    // When no text is mapped, the raw id and param follow instead: id "77" with a
                    // null param gives prefix + "^^" + resource 328 with 77.
                    String failedDescr = delFailedPrefix + '^' + errText + '^';
                    if (StringUtil.isNullOrBlank(errText)) {
                        if (id != null) {
                            failedDescr = failedDescr + Resources.getString(328, id);
                        }
                        if (param != null) {
                            failedDescr = failedDescr + Resources.getString(329, param);
                        }
                     }
                    new MessageDialog(Resources.getString(310), failedDescr, null, "error");
                    statusStr = delFailedPrefix;
                    if (AppSettings.smsOnly) {
                        // in SMS-only mode, run the failure report task
                        TaskRegistry.runTask(28);

                    }
                } // if SCFS == no
                else {
                    new ErrorDialog(900, 873);
                }
                // keep the status as a note in the user's history
                if (statusStr != null) {
                    user.addMessage(new Message(statusStr, (short) 5, false));
                }
    }


    ///////////////////// FUNCTION ////////////////////
    public final static String describeContact(User user) {
	// Formats a contact as "name (phone)", using getDisplayName and the stored phone.
	return user.getDisplayName()+" ("+user.phone+")";
    }

    ///////////////////// FUNCTION ////////////////////
    public final static void processSmsReceipt(PropertyRecord par)
    {
	String dest = par.getProperty("destination");
	String destStringUser = dest;
	// Falls back to the raw destination text when no contact matches.
	User user = BuddyList.instance.findBuddy(dest, null);
	if (user != null) {
	    destStringUser = describeContact(user);
	}

	String statusStr = null;
	// In SMS-only mode a successful receipt runs task 27 and returns before any dialog or history
	// note.
	if (par.getProperty("delivered").equals("Yes")) {
            if (AppSettings.smsOnly) {
                // in SMS-only mode, run the delivery report task instead of showing a dialog
                TaskRegistry.runTask(27);
                return;
            }
	    statusStr = Resources.getString(315, destStringUser);
	    new MessageDialog(Resources.getString(314), statusStr, null, "smsevent");
	} else {
            String errCode = par.getProperty("error_code");
            String id = par.getProperty("id");
            String param = par.getProperty("param");

	    statusStr = Resources.getString(326, destStringUser);
	    // Each of error_code, id and param adds its own resource line only when present.
	    String failedDescr = statusStr + '^';
            // show all error related info
            if (errCode != null) {
                failedDescr += Resources.getString(327, errCode);
             }
            if (id != null) {
                failedDescr += Resources.getString(328, id);
             }

            if (param != null) {
                failedDescr += Resources.getString(329, param);
             }


            new MessageDialog(Resources.getString(310), failedDescr, null, "error");
            if (AppSettings.smsOnly) {
                // in SMS-only mode, run the failure report task
                TaskRegistry.runTask(28);

            }
	}
                // keep the status as a note in the user's history
                if (statusStr != null && user != null) {
                    user.addMessage(new Message(statusStr, (short) 5, false));
                }
    }


    // char for hex digits. used by hexToString() function
    public static String HEX_DIGITS = "0123456789abcdef";

    ///////////////////// FUNCTION ////////////////////
    // Translates a given string of Hex-values (2 digits for each byte) to a corresp. ISO-latin string
    // assumption: each 2 digits represent a byte value
    public final static String hexToString (String encHex) {
        // Each pair of hex digits gives one char: "4142" gives 16*4+1 = 65 and 16*4+2 = 66, i.e.
        // "AB". An odd trailing digit is ignored.
        char []  chars = new char[encHex.length() /2];
        String lwr = encHex.toLowerCase();
        for (int i=0; i < chars.length; i++) {
            int val = 16*HEX_DIGITS.indexOf(lwr.charAt(i*2)) + HEX_DIGITS.indexOf(lwr.charAt(i*2+1));
            chars[i] = (char)(val);
        }
        return new String(chars);
    }

    ///////////////////// FUNCTION ////////////////////
    public final static void processIncomingSms(PropertyRecord par) {

        // A missing text property becomes "" through unescapeXml.
        String text = XmlUtil.unescapeXml(par.getProperty("text"));
        String sender = par.getProperty("sender");

        // A known sender gets the message in its history with the resource 317 prefix; an unknown
        // sender gets a dialog showing the number.
        User user = BuddyList.instance.findBuddy(sender, null);
        if (user != null) {
            String senderPrefix = Resources.getString(317);
            text = senderPrefix + " " + text;
            user.onIncomingMessage(new Message(text, (short) 4, false));
        }
        else {
            String str = Resources.getString(313) + " " + sender + ".^^" + text;
            new MessageDialog(Resources.getString(312), str, null, "smsevent");
        }
    }


    ///////////////////// FUNCTION ////////////////////
    public final static PacketWriter buildSmsRequest(String text, String destination, String senderUin, int encodingMode) {

        PacketWriter pw = new PacketWriter();

        // Fixed header values in the byte order each call names, then three zero short/int pairs,
        // 18 zero bytes in all.
        pw.writeShortLittleEndian((short) 5250);
        pw.writeShortBigEndian((short) 1);
        pw.writeShortBigEndian((short) 22);

        pw.writeShortBigEndian((short) 0);
        pw.writeIntBigEndian(0);
        pw.writeShortBigEndian((short) 0);
        pw.writeIntBigEndian(0);
        pw.writeShortBigEndian((short) 0);
        pw.writeIntBigEndian(0);

        // Mode 0 escapes the text, mode 1 adds the vcard tags, mode 2 adds the vcardt type, and
        // mode 7 hex-decodes, escapes and adds the vcard tags; other modes insert the text
        // unescaped.
        boolean addVcard = (encodingMode == 1 || encodingMode == 7);
        boolean hexMessage = (encodingMode == 7);
        boolean vcardt = encodingMode == 2;
        boolean escapedText = (encodingMode == 0);

        String encText = escapedText ? XmlUtil.escapeXml(text) : text;

        // Mode 7 escapes the text once it is hex-decoded.
        if (hexMessage) {
            encText = XmlUtil.escapeXml(hexToString(encText));
        }
        // The destination becomes '+' plus its digits with leading zeros kept, e.g. "+1 555-0123"
        // becomes "<destination>+15550123</destination>".
        String smsStr = "<icq_sms_message>"
                + "<destination>+" + extractDigits(destination) + "</destination>"
                + "<senders_UIN>" + senderUin + "</senders_UIN>"
                + "<delivery_receipt>Yes</delivery_receipt>"
                + "<text>" + encText + "</text>"
                + "<correlation>JAVA</correlation>";
        if (addVcard) {
            smsStr += "<type>vcard</type><vcard>true</vcard>";
        }
        if (vcardt) {
            smsStr += "<type>vcardt</type>";
        }
        smsStr += "</icq_sms_message>";


        // The flag passed is true only in mode 0.
        pw.writeEncodedString(smsStr, (encodingMode == 0));

        return pw;
    }


}
