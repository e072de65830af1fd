/*
 * Reads a resource of comma-separated lengths and builds two parallel arrays: each length, and the
 * running total ending at it. The constructor parses everything once from the bytes readResource
 * returns.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PageIndex {
    long[] pageLengths = null;
    long[] pageOffsets = null;
    
    public PageIndex(String resourceName) {
        String indexString = new String(readResource(resourceName)); 
        indexString=indexString.substring(indexString.indexOf(":") + 1, indexString.indexOf("]"));
        Vector entryLength = new Vector(); 

        int currentCommaIndex = 0;
        int previousCommaIndex = 0;
        currentCommaIndex = indexString.indexOf(",", previousCommaIndex);
        // Only a value followed by a comma is read: for "x:10,20,]" the kept text "10,20," yields
        // 10 and 20, and text after the last comma is ignored.
        while (currentCommaIndex != -1) {

            String value=indexString.substring(previousCommaIndex,currentCommaIndex);
            entryLength.addElement(new Long(Long.parseLong(value)));
            previousCommaIndex = currentCommaIndex + 1;
            currentCommaIndex = indexString.indexOf(",", previousCommaIndex);
        }
        long offset = 0;
        pageLengths = new long[entryLength.size()];
        pageOffsets = new long[entryLength.size()];
        for (int ii = 0; ii <= entryLength.size() - 1; ii++) {
            pageLengths[ii] = ((Long)entryLength.elementAt(ii)).longValue();
            
            offset += pageLengths[ii];
            // Offsets are end positions: lengths 10 and 20 give offsets 10 and 30, so
            // pageOffsets[0] is not zero.
            pageOffsets[ii] = offset;
        }
    }
       
    
    private static byte[] readResource(String source) {
        InputStream in = "".getClass().getResourceAsStream(source);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int value;
        try {
            // Reads one byte at a time until -1, rethrowing any IOException unchecked; the finally
            // block closes the stream either way.
            while (true) {
                try {
                    value = in.read();
                } catch (IOException ex) {
                    throw new RuntimeException(ex.getMessage());
                }
                if (value < 0) {
                    break;
                }
                baos.write(value);
            }
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
        return baos.toByteArray();
    }
    
}
