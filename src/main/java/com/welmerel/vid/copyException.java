package com.welmerel.vid;

/**
 * Holds the sizes and indices of a copy that broke array bounds, so toString can report which
 * bound was crossed.
 */
class copyException extends Exception {
    private int fromLen;
    private int fromPos;
    private int toLen;
    private int toPos;
    private int copyLen;
    
    public copyException( byte[] fromArray,
            int fromP,
            byte[] toArray,
            int toP,
            int len ) {
        fromLen = fromArray.length;
        fromPos = fromP;
        toLen = toArray.length;
        toPos = toP;
        copyLen = len;
    }   // constructor
    
    public String toString() {
        String rdPast = "";
        String wrPast = "";
        String lowFromIdx = "";
        String lowToIdx = "";
        // Read past end of source?
        if (fromPos + copyLen > fromLen) {
            rdPast = "\r\n  Reading " +
                    (fromPos + copyLen - fromLen) +
                    " bytes past end of source";
        }   // if reading past end
        // Write past end of dest?
        if (toPos + copyLen > toLen) {
            wrPast = "\r\n  Writing " +
                    (toPos + copyLen - toLen) +
                    " bytes past end of dest";
        }   // if writing past end
        if (fromPos < 0) {
            lowFromIdx = "\r\n  fromidx less than 0 (" +
                    fromPos + ")";
        }   // if fromidx less than 0
        if (toPos < 0) {
            lowToIdx = "\r\n  toidx less than 0 (" +
                    toPos + ")";
        }   // if toidx less than 0
        // Empty when none of the four checks applies.
        return rdPast + wrPast + lowFromIdx + lowToIdx;
    }   // toString
    
}   // copyException
