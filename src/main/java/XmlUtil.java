/*
 * Escapes and unescapes the four XML entities, and reads a flat tag string into a PropertyRecord.
 * The root name is the first opening tag, and each later tag name maps to the first non-blank text
 * that follows it.
 */
import java.util.StringTokenizer;

public class XmlUtil {




    /**
     * Index n here must match index n of "<>&\"" in both escapeXml and unescapeXml.
     */
    private static final String[] entities = {"lt;", "gt;", "amp;", "quot;"};


   /**
    * Only those four chars are escaped, so "a<b" becomes "a&lt;b". The apostrophe is left alone.
    */
   public final static String escapeXml(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i < s.length(); ++i) {
            char c = s.charAt(i);
            int entityIndex = "<>&\"".indexOf(c);
            if (entityIndex >= 0) {
                buffer.append("&"+entities[entityIndex]);
            }
            else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Null gives "". It runs in a single pass, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    public final static String unescapeXml(String s) {
		  if (s == null) {
				return "";
			}
        StringBuffer buffer = new StringBuffer(s.length()+10);
        // Since \r becomes \n at the end, "\r\n" in the input comes out as "\n\n".
        for(int i=0; i < s.length();) {
            char c = s.charAt(i++);
            if (c == '&') {
                for (int n=0; n < XmlUtil.entities.length; ++n) {
                    // An unknown entity leaves the '&' in place and scanning goes on, so "&#39;"
                    // stays as it is.
                    if (s.substring(i).startsWith(XmlUtil.entities[n])) {
                        c = "<>&\"".charAt(n);
                        i += entities[n].length();
                        break;
                    }
                }
            }
            buffer.append(c);
        }
        // Convert \r in the input to \n
        return buffer.toString().replace('\r', '\n');
    }


    ///////////////////// FUNCTION ////////////////////
    public final static PropertyRecord parseTags (String xml) {

        // Delimiters come back as tokens: after each '<' the tag name is read up to '>', and then
        // the '>' itself is consumed. E.g. "<a><b>x</b></a>" gives name "a" and property b=x. An
        // attribute stays part of the name, so "<b id='1'>" uses the key "b id='1'".
        StringTokenizer tk = new StringTokenizer(xml, "<>", true);
        String name = null;
        PropertyRecord root = new PropertyRecord();

        try {
            while(tk.hasMoreTokens()) {
                String str = tk.nextToken("<>");
                if (str.equals("<")) {
                    name = tk.nextToken(">");
                    if (name.startsWith("/")) {
                        // A closing tag clears name, so text after it is not stored.
                        name = null;
                    }

                    if (root.name == null) {
                        root.name = name;
                    }

                    tk.nextToken();
                }

                else {

                    if (name != null) {
                        // Blank text such as the newline between tags is skipped without clearing
                        // name, so the tag's real text is still captured.
                        if (!StringUtil.isBlank(str)) {
                          root.properties.put(name, str);
                          name = null;
                        }
                    }
                }

           }

        }
        catch(RuntimeException e) {
            // A runtime failure, such as a NoSuchElementException on an unterminated tag, is
            // logged, and the record built so far is returned.
            DebugLog.logLine("simpleParse:"+e);
        }
        return root;
    }





}
