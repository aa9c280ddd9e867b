package com.welmerel.vid;

/**
 * Byte search over a fixed pattern using a skip table indexed by the byte under the pattern's last
 * position.
 */
public class BmgSearch {
    private byte[] searchBytes;
    private int searchLen;
    private int [] delta;
    private char lastChar;
    
    /**
     * sstr must be non-empty, since charAt(searchLen - 1) needs at least one character. Each
     * character is stored as its low byte and used directly as a delta index.
     */
    public BmgSearch( String sstr ) {
        // Allocate search arrays
        searchLen = sstr.length();
        searchBytes = new byte[searchLen];
        delta = new int[256];
        
        lastChar = sstr.charAt(searchLen - 1);
        // Set up search arrays
        int i;
        for ( i = 0; i < searchLen; i++ )
        {
            searchBytes[i] = (byte)(sstr.charAt(i));
        }   // loop through copying string to bytes array
        for ( i = 0; i < 256; i++ )
        {
            delta[i] = searchLen;
        }
        // Leaves out the last position, so a byte's shift is its distance from its rightmost
        // earlier occurrence to the end. Example: "--ab" gives '-' -> 2, 'a' -> 1, and every other
        // byte -> 4.
        for ( i = 0; i < searchLen - 1; i++ )
        {
            delta[searchBytes[i]] = searchLen - i - 1;
        }   // loop through setting up delta array
    } // BmgSearch
    
    /**
     * Returns the start of the first match lying wholly within the first len bytes of dta, or -1.
     */
    public int findIn( byte[] dta,
            int len ) {
        // Search for the boundary string in the data array
        int result = -1;
        int i, j;
        boolean match;
        int start;
        for ( i = searchLen - 1;
        i < len;
        i += delta[dta[i] & 0xff] ) {
            if ( (char)(dta[i]) == lastChar )
            {
                start = i - searchLen + 1;
                match = true;
                // The last byte has already matched, so only the first searchLen - 1 bytes are
                // compared.
                for ( j = start; ( j < i ) && match; j++ )
                {
                    match = dta[j] == searchBytes[j-start];
                }   // loop through checking the results
                if ( match )
                {
                    result = start;
                    // Break out of loop
                    break;
                }   // Found the boundary string
            }   // if final char matches
        }   // loop through checking to find boundary
        return result;
    }   // findIn
    
}   // BmgSearch
