package com.welmerel.vid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Background reader for a multipart stream of JPEG frames. run() appends raw bytes to readData,
 * and getNextJpeg cuts frames at the boundary. dbufMutex guards inbuf and the buffer contents
 * between the two threads.
 */
public class readjpgs implements Runnable {
    private URL url;
    DataInputStream dis;
    private byte[] readData;
    private int dbufsize;
    private int inbuf;
    private String boundstr;
    private Thread killme;
    private Object dbufMutex;
    private BmgSearch boundarySearch;
    private InputStream is;
    
    private String revision = "$Revision: 8 $";
    
    public static final int maxJpegSize = 64 * 1024; // Bytes
    
    // Maximum number of bytes read from the stream in one chunk
    private int readbufsize;
    
    public readjpgs( final URL url ) {
        this.url = url;
        dbufsize = maxJpegSize;
        readbufsize = 2048;
        inbuf = 0;
        readData = new byte[dbufsize];
        dis = null;
        // make an object for use with synchronization
        dbufMutex = new Object();
        // Empty until openConnection finds the boundary line; findBoundary reports nothing while
        // it stays empty.
        boundstr = new String( "" );
    } // constructor
    
    /*
     * start the thread and open connection
     *
     */
    public void start() {
        // Does nothing if the thread is already running. A previous stream is closed and any
        // buffered bytes are discarded before reconnecting.
        if ( killme == null ) {
            inbuf = 0;
            if ( is != null ) {
                try {
                    is.close();
                }   // try
                catch ( IOException ex ) {}
            }   // if input stream equals null
            is = null;
            dis = null;
            try {
                if ( !openConnection() ) {
                    // No stream, or its header ended without a boundary: no thread is started.
                    stop();
                    return;
                }   // if the connection was not opened
            }   // try
            catch ( IOException ex ) {
                // stop() also clears url, so later openConnection calls return false without
                // reopening.
                stop();
                return;
            }   // catch - IOException
            killme = new Thread( this );
            killme.start();
        }   // if killme is null - thread is not running
    }   // start
    
    public void stop() {
        System.out.println( "readjpgs.stop()" );
        if ( killme != null )
        {
            System.out.println( "stopping thread" );
            if ( killme != Thread.currentThread() ) {
                killme.stop();
            }   // if not called by run() itself, which ends its loop once killme is null
            killme = null;
        }   // if killme is not null - thread is running
        if ( is != null ) {
            System.out.println("stop(): closing input stream");
            try {
                is.close();
            }   // try
            catch ( IOException ex ) {}
        }   // if input stream equals null
        is = null;
        dis = null;
        url = null;
        System.gc();
    }   // stop
    
    public void run() {
        byte[] tempBuf = new byte[readbufsize];
        int n = -1;
        try {
            while ( killme != null ) {
                int freeSpace;
                synchronized ( dbufMutex ) {
                    // Reads at most 2048 bytes, and never more than the buffer has left. With
                    // inbuf at 64000, for example, only 1536 are read.
                    freeSpace = Math.min(dbufsize - inbuf, readbufsize);
                }   // get knowledge of how much space we have
                n = 0;
                if ( freeSpace > 0 ) {
                    n = dis.read( tempBuf, 0, freeSpace );
                    if ( n < 0 ) {
                        // disconnect our services. we've hit the end
                        stop();
                        break;
                    } else if (n == 0) {
                    	Thread.sleep(50);
                    } else {
	                    // copy the data
	                    synchronized ( dbufMutex ) {
	                        copyBytes( tempBuf, 0, readData, inbuf, n );
	                        inbuf += n;
	                    }
                    }
                } else {
                    // The buffer is full; waits for getNextJpeg to drain it.
                    Thread.sleep(50); // yield 
                }
                    
            }
        } catch ( InterruptedException ex ) {
            // just get out
        } catch ( copyException ex ) {
            System.out.println( "Error copying incoming data: " + ex );
            inbuf = 0;
            stop();
        }
        catch ( IOException e ) {
            System.out.println("IOException in readjpgs.run()");
            System.out.println( e );
            stop();
        }   // try
        System.out.println( "readjpgs.run() finishing" );
        dis = null;
        url = null;
    }   // run
    
    public boolean openConnection() throws java.io.IOException
    {
        try {
            is = null;
            dis = null;
            if ( url == null ) return false;
            is = url.openStream();
            if ( is == null ) {
                return false;
            }
            dis = new DataInputStream( is );
            if ( dis == null ) {
                return false;
            }   // if dis is null
            // boundstr is kept across reconnects, so a later openConnection skips the header scan.
            while ( boundstr.length() <= 0 ) {
                /* chew through the first, undetermined number
                 * of lines of headers until we reach the
                 * boundary specification
                 */
                String in1l = dis.readLine();
                if ( in1l == null ) {
                    return false;
                }   // if input is done
                int idx = in1l.indexOf( "--" );
                if ( idx >= 0 ) {
                    // The boundary runs from the first "--" to the end of the line. For example,
                    // "...boundary=--frame" gives "--frame".
                    boundstr = in1l.substring( idx );
                    boundarySearch = new BmgSearch( boundstr );
                }   // if boundary string header line
            }   // while the boundary string is still not set
            
        }   // try
        catch ( java.io.IOException e ) {
            System.out.println("IOException: " + e);
            dis = null;
            url = null;
            throw e;
        }
        return true;
    }   // openConnection
    
    
    /*! retrieves the next JPEG image from the available data
     *
     * @param dta array of bytes to hold the data
     * @param dtasize size of the data array
     *
     */
    
    public int getNextJpeg(byte[] dta, int dtasize)
    throws java.io.IOException
    {
        // Waits until a frame is found or the reader stops, and returns -1 in the latter case. The
        // frame is the data after any Content-Type block, up to the boundary.
        int jpegSize = -1;
        
        while ( ( jpegSize < 0 ) && ( killme != null ) ) {
            int bndryInd;
            synchronized ( dbufMutex ) {
                bndryInd = findBoundary();
            }
            if (bndryInd >= 0) {
                // 0 when the buffer does not start with a Content-Type header, so the frame then
                // starts at index 0.
                int conTypeLen = getConTypeLen( readData );
                try {
                    copyBytes( readData,
                            conTypeLen,
                            dta, 0,
                            bndryInd - conTypeLen );
                }   // try
                catch ( copyException ex ) {
                    System.out.println("Error copying JPEG data: " + ex);
                    synchronized ( dbufMutex ) {
                        inbuf = 0;
                    }   // synchronized on dbufMutex
                    // The buffer was reset; the loop waits for fresh data.
                    continue;
                }   // catch ( copyException ex )
                jpegSize = bndryInd - conTypeLen;
                synchronized ( dbufMutex ) {
                    try {
                        // Shifts the data after the boundary and the byte following it to the
                        // front. For example, with a 7-byte boundary at 1000 and a 30-byte header,
                        // the frame is bytes 30 to 999 and data from 1008 onward moves to index 0.
                        copyBytes( readData,
                                bndryInd + boundstr.length() + 1,
                                readData, 0,
                                inbuf - ( bndryInd + boundstr.length() +
                                1 ) );
                    }   // try
                    catch ( copyException ex ) {
                        System.out.println("Error copying remaining data: " + ex);
                        synchronized ( dbufMutex ) {
                            inbuf = 0;
                        }   // synchronized on dbufMutex
                    }   // catch ( copyException ex )
                    inbuf -= ( bndryInd + boundstr.length() + 1 );
                    // Keeps inbuf from going negative if the byte after the boundary has not
                    // arrived yet.
                    if ( inbuf < 0 ) {
                        inbuf = 0;
                    }   // if ( inbuf < 0 )
                }   // synchronized on dbufMutex
            }   // if boundary present in data
            if ( jpegSize < 0 ) {
                try {
                    Thread.sleep( 100 );
                }   // try
                catch ( InterruptedException ex ) {
                    // we don't really care if we're interrupted
                }   // catch ( InterruptedException ex )
            }   // if no jpeg found yet
        }   // while loop waiting for input
        return jpegSize;
    }   // getNextJpeg
    
    
    /* Find the boundary string in the buffered data
     *
     * @return position of boundary string in the buffer, or -1
     */
    private int findBoundary() {
        int result = -1;
        if ( boundstr.length() <= 0 ) {
            return result;
        }   // if boundary string is null
        else {
            result = boundarySearch.findIn( readData, inbuf );
            return result;
        }   // else the boundary string contains something
    }   // findBoundary
    
    
    /*
     * sameto - determine if the given byte array
     * contains the specified string at the
     * beginning
     *
     * Inputs:
     * str      the target string
     * dbuf     the source data
     */
    private boolean sameto( String str, byte[] dbuf )
    {
        // Compares raw bytes, each widened to a char, against the start of dbuf. dbuf must be at
        // least as long as str.
        boolean result = true;
        for ( int i = 0; i < str.length(); i++ )
        {
            if ( str.charAt( i ) != ( (char)( dbuf[i] ) ) )
            {
                result = false;
                break;
            }   // if characters didn't match
        }   // loop through comparing
        return result;
    }   // sameto
    
    
    /*
     * getConTypeLen - determine the length of the Content-Type spec
     * Inputs:
     * dbuf     byte array to look at
     * Outputs:
     * Length of Content-Type spec (if 0, there was no Content-Type
     * spec present).
     */
    private int getConTypeLen( byte[] dbuf ) {
        // Returns the index just past the first newline and any '\n' bytes that follow it
        // directly. For "Content-Type: image/jpeg\n\n" that is 26. It returns 0 if there is no
        // such header or no newline.
        final String fixstr = "Content-Type: ";
        int result = -1;
        // check for match of fixed bytes
        if ( sameto( fixstr, dbuf ) ) {
            // search for next newline
            int nextnl = -1;
            int i = fixstr.length();
            for ( i = fixstr.length(); i < dbuf.length; i++ )
            {
                if ( dbuf[i] == '\n' ) {
                    nextnl = i;
                    break;
                }   // if found newline
            }   // loop through searching for newline
            if ( nextnl >= 0 ) {
                // look until nonnewlines
                result = nextnl;
                for ( i = nextnl + 1; i < dbuf.length; i++ )
                {
                    if ( dbuf[i] == '\n' ) {
                        result = i;
                    }   // if still are newlines
                    else {
                        break;
                    }   // else at end of newlines
                }   // loop through finding all newlines past 1st
            }   // if there is a newline present
        }   // if data starts with "Content-Type: "
        return result + 1;
    }   // getConTypeLen
    
    
    /*
     * copyBytes - simple copy procedure - does bounds checking
     *
     * @param in       Source array
     * @param idx      Starting index in the source array
     * @param out      Destination array
     * @param outidx   Starting index in the destination array
     * @param len      Length (in bytes) of data to copy
     *
     * Throws a copyException if there are bounds violations
     */
    private void copyBytes( byte[] in,
            int idx,
            byte[] out,
            int outidx,
            int len )
            throws copyException {
        // Checked up front so a bad range throws copyException before anything is written.
        if ( ( idx < 0 ) || ( outidx < 0 ) ) {
            throw new copyException( in, idx,
                    out, outidx,
                    len );
        }   // if parameters out of range
        if ( ( idx + len > in.length ) ||
                ( outidx + len > out.length ) ) {
            throw new copyException( in, idx,
                    out, outidx,
                    len );
        }   // if parameters out of range
        try {
            // Copies forward, which stays correct in the in-place shift because there the source
            // index is always ahead of the destination.
            for ( int i = 0; i < len; i++ ) {
                out[outidx + i] = in[idx + i];
            }   // loop through copying
        }   // try
        catch ( ArrayIndexOutOfBoundsException ex ) {
            System.out.println( ex );
            throw new copyException( in, idx,
                    out, outidx,
                    len );
        }   // catch ( ArrayIndexOutOfBoundsException ex )
    } // copyBytes
    
} // class readjpgs
