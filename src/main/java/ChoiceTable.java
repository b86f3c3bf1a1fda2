/*
 * Builds an AWT Choice whose items are text labels paired with integer codes, kept in the parallel
 * arrays labels and codes, where index 0 holds an empty label with code 0. Entries come either
 * from the text of idList split at ';' into code=label tokens, or from a resource file read line
 * by line. In both cases setEntry fills the arrays and buildChoice adds the labels in array order,
 * so Choice item i maps to codes[i]. Failures during construction are logged and reported through
 * an ErrorDialog instead of being thrown.
 */
import java.awt.Choice;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class ChoiceTable
{
    public  String label; //for debug purpose only
    public  Choice choice;
    /**
     * Maps each label text to its code string as read by loadTable, so the code can still be found
     * for a label after the labels have been sorted.
     */
    private Properties keyValues;
    private Class owner;
    
    private String[] labels;
    /**
     * Filled only when loadTable runs with asPopup set; it holds sorted strings of the form
     * label=secondField.
     */
    public  Vector entries;
    /**
     * Parallel to labels: codes[i] is the code of labels[i], and also of Choice item i, because
     * buildChoice adds the labels in this order.
     */
    public  int[] codes;
    //---------------------------------------------------
    public ChoiceTable(Class owner, String label, int idList)
    {
        try
        {
            this.owner = owner;
            this.label = label;
            String idl = ""+idList;
            String[] tokens = Resources.splitTokens(idl, ";");
            int len = tokens.length;
            // One extra slot for the blank entry at index 0, so the parsed entries start at index
            // 1.
            codes = new int[len+1]; //add empty
            labels = new String[len+1];
            setEntry("", "0",0);
            for(int i=0; i< len; i++)
            {
                String[] pair = Resources.splitChar(tokens[i], '=');
                // Tokens are code=label, so pair[0] is the code and pair[1] is the label; a token
                // that throws here is handled by the catch below.
                setEntry(pair[1],pair[0], i+1);
            }
            choice = buildChoice();
        }
        catch(RuntimeException e)
        {
            DebugLog.logException("Field: "+label+": ", e);
            new ErrorDialog(900, 860);
        }
    }
    //---------------------------------------------------
    public ChoiceTable(Class owner, String label, String fileName,
            boolean sorted, boolean useEntries)
    {
        try
        {
            this.owner = owner;
            this.label = label;
            loadTable(fileName, sorted, useEntries);
            choice = buildChoice();
        }
        catch(Exception e)
        {
            DebugLog.logException(fileName+": ", e);
            new ErrorDialog(900, 860);
        }
        
    }
    //---------------------------------------------------
    public final String labelForCode(int code)
    {
        // Linear scan that returns the first label with this code; code 0 matches the blank entry,
        // and null means that no entry has the code.
        for(int i = 0; i<codes.length; i++)
        {
            if(codes[i] == code)
                return labels[i];
        }
        return null;
    }
    //---------------------------------------------------
    public final void setEntry(String label, String value, int idx)
    {
        labels[idx] = label;
        // Integer.parseInt throws NumberFormatException for text that is not a decimal integer and
        // for null. The label is stored before the parse, so it stays in place even when the parse
        // fails.
        codes[idx]  = Integer.parseInt(value);
    }
    //---------------------------------------------------
    public final int selectedCode()
    {
        // The item index equals the array index because buildChoice adds the labels in array
        // order.
        return codes[choice.getSelectedIndex()];
    }
    //---------------------------------------------------
    public final Choice buildChoice()
    {
        Choice aChoice = new Choice();
        for(int i=0; i<labels.length; i++)
        {
            try
            {
                // Each label is added in array order; if addItem rejects a label, the error is
                // logged and the loop goes on.
                aChoice.addItem(labels[i]);
            }
            catch(RuntimeException e)
            {
                DebugLog.logException(e);
            }
        }
        return aChoice;
    }
    //---------------------------------------------------
    public static final void insertSorted(Vector data, String item)
    {
        try
        {
            // Walks back from the end past every element that sorts at or after item, then inserts
            // item after the last smaller one, which keeps the list in ascending compareTo order.
            // E.g. inserting "b" into [a, b, c]: c and b are passed, a stops the walk at pos 0, so
            // "b" goes to index 1 and gives [a, b, b, c].
            int pos = data.size()-1;
            while (pos>=0
            &&     item.compareTo((String) data.elementAt(pos)) <=0)
            pos --;
            data.insertElementAt(item, pos+1);
        }
        catch(RuntimeException e)
        {
            DebugLog.logException(e);
        }
    }
    //---------------------------------------------------
    public final void loadTable(String name, boolean sorted, boolean asPopup)
    throws IOException
    {
        // Collects elapsed-time checkpoints that are logged together at the end.
        Vector timeData = new Vector(10);
        long start = System.currentTimeMillis();
        InputStream in = Start.openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ch = 0;
        String code,  text, secondField;
        String badKeys = "";
        Vector data = new Vector(80);
        if(asPopup)
            entries = new Vector(80);
        keyValues = new Properties();
        secondField = null;
        timeData.addElement
            (""+(System.currentTimeMillis()-start) + " after open file");
        try
        {
            // Each pass reads one line into out and stops at '\n', '\r' or the end of the stream;
            // a CRLF pair produces an empty line, which the size check skips.
            while(ch!=-1)
            {
                out.reset();
                while((ch = in.read())!='\n' && ch != '\r' && ch !=-1)
                    out.write(ch);
                if(out.size() > 0)
                {
                    ByteTokenizer tokenizer = new ByteTokenizer(out.toByteArray(),' ');
                    // Line layout: the code, a second field when asPopup is set, anything up to
                    // '<', then the label up to '>' decoded with mode 'U'. E.g. "12 x <Name>"
                    // gives code "12", secondField "x", an empty skip and text "Name".
                    code = tokenizer.readUntil('A',' ');
                    // Lines whose first field does not start with a digit are skipped.
                    if(!Character.isDigit(code.charAt(0))) continue;
                    if(asPopup)
                        secondField = tokenizer.readUntil('A',' ');
                    tokenizer.readUntil('A','<');
                    text = tokenizer.readUntil('U', '>');
                    if(asPopup)
                        insertSorted(entries, text+"="+secondField);
                    // A label seen before has its code added to badKeys, and the later code
                    // overwrites the earlier one in keyValues, so every list entry with that label
                    // resolves to the last code.
                    if(keyValues.get(text) != null)
                        badKeys += code + " ";
                    keyValues.put(text, code);
                    // With sorted set, labels are kept in ascending order through insertSorted;
                    // otherwise they stay in file order.
                    if(sorted)
                        insertSorted(data, text);
                    else
                        data.addElement(text);
                }
            }
        }
        finally
        {
            in.close();
        }
        timeData.addElement(""+(System.currentTimeMillis()-start)
            + " after read and sort");
        int len = data.size();
        // The arrays are rebuilt with one slot for each label read plus the blank entry at index
        // 0.
        labels = new String[len+1];
        codes = new int[len+1];
        setEntry("", "0", 0);
        for(int i=0; i<len; i++)
        {
            try
            {
                text = (String) data.elementAt(i);
                // The code is looked up by label text, because sorting has separated the labels
                // from their lines; a failed entry is logged and the loop goes on.
                code = (String) keyValues.get(text);
    
                setEntry(text, code, i+1);
            }
            catch(RuntimeException e)
            {
                DebugLog.logException(e);
            }
        }
        timeData.addElement
            (""+(System.currentTimeMillis()-start)  + " after insert to combo");
        // Duplicates are reported once, by listing the codes of the repeated labels.
        if(badKeys.length() > 0)
        {
            DebugLog.logQa("Duplicate Keys", "Duplicates: " +badKeys);
        }
        DebugLog.logLine(label+": "+timeData);
    }
}
