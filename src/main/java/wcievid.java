import com.welmerel.vid.readjpgs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Applet that shows a stream of JPEG frames pulled by readjpgs, drawing each one as it arrives. It
 * can also load an audio page into another frame, and it can jump to a clickthrough URL when
 * clicked.
 */
public class wcievid extends Applet
                     implements Runnable {
    private Image theImage;
    private Image newImage ;
    private Toolkit tk;
    private Thread killme = null;
    private readjpgs reader;
    private URL theUrl;
    private int jpegDataSize;
    private byte[] jpegData;
    private int images;
    private boolean m_complete = false;
    private boolean m_showStats = false;
    private Color m_bgcolor = Color.cyan;
    private String clickthrough;
    
    /**
     * Returned by getParameterInfo; the names here are the ones read with getParameter below.
     */
    private static final String[][] paramInfo = {
        { "vidsrc", "url", "video stream source" },
        { "showstats", "boolean", "show frames/second statistics on status line" },
        { "bgcolor", "color (RGB hex)", "applet background color" },
        { "useaud", "string", "If present, loads an audio frame in specified panel" },
        { "clickthrough", "url", "URL to jump to when clicked" }
    };
    
    public void init() {
        String sturl = getParameter("vidsrc");
        String showstats = getParameter("showstats");
        String bgclr = getParameter("bgcolor");
        clickthrough = getParameter("clickthrough");
        // get flags
        if (showstats != null &&
            showstats.compareTo("on") == 0) {
            // Only the exact, case-sensitive value "on" turns statistics on; anything else leaves
            // them off.
            m_showStats = true;
        }
        if ((bgclr != null) &&
            (bgclr.length() > 0)) {
            // A leading '#' is optional, so "#00ff00" and "00ff00" both give 0x00ff00 (green). A
            // value that is not hex makes parseInt throw NumberFormatException out of init.
            if (bgclr.substring(0, 1).compareTo("#") == 0) {
                bgclr = bgclr.substring(1);
            }   // if initial char is '#'            
            int i = Integer.parseInt(bgclr, 16);
            m_bgcolor = new Color(i);
        }   // if got background color
        reader = null;
        // Any frame the reader can buffer also fits in jpegData.
        jpegDataSize = readjpgs.maxJpegSize;
        theImage = null;
        killme = null;
        splash();
        images = 0;
        jpegData = new byte[jpegDataSize];
        tk = Toolkit.getDefaultToolkit();
        
        // Set up reading
        try {
            URL base = getDocumentBase();
            System.out.println( "base: \"" + base + "\", urlstr: \"" + sturl + "\"" );
            // vidsrc may be relative; it is resolved against the page, not the code base. On a
            // malformed URL init returns before reader is created, so reader stays null.
            theUrl = new URL( getDocumentBase(), sturl );
        }   // try
        catch ( MalformedURLException ex ) {
            System.out.println( ex );
            return;
        }   // catch - badly formed URL
        reader = new readjpgs( theUrl );
    }   // init
    
    
    /**
     * The killme check keeps a second start() from spawning a second display thread.
     */
    public void start() {
        if (reader == null && theUrl != null) {
            // stop() drops the reader, so a restart reads the same source anew.
            reader = new readjpgs( theUrl );
        }   // if reader was dropped
        if (killme == null && reader != null) {
            splash();
            repaint();
            killme = new Thread( this );
            // The reader must be running before run() begins. getNextJpeg returns -1 at once while
            // the reader's thread is not set, which would end the display loop immediately.
            reader.start();
            killme.start();
        }   // killme was null
    }   // start
    
    /**
     * Paints the background straight through getGraphics rather than waiting for a repaint, so the
     * panel is colored before the first frame arrives.
     */
    private void splash() {
        Dimension dim = size();
        Graphics g = getGraphics();
        g.setColor( m_bgcolor );
        g.fillRect( 0, 0, dim.width, dim.height );
        g.dispose();
    }   // splash
    
    
    public void stop() {
        System.out.println("wcievid.stop()");
        if (reader != null) {
            System.out.println( "stopping reader" );
            reader.stop();
            reader = null;
        }   // if reader is not null
        if (killme != null) {
            killme.stop();
        }   // if ( killme != null )
        // Resetting m_complete lets paint show the splash again until the next frame read
        // completes.
        killme = null;
        m_complete = false;
    }   // stop
    
    
    public String[][] getParameterInfo() {
        return paramInfo;
    }   // getParameterInfo
    
    
    public String getAppletInfo() {
        return "Name: wcievid\r\n" + "Author: Northwind Media\r\n" + "Version: $Revision: 12 $";
    }   // getAppletInfo
    
    /**
     * True once a getNextJpeg call has returned without an IOException, even if it returned -1.
     */
    public boolean complete() {
        return m_complete;
    }   // complete
    
    
    /**
     * Display loop that pulls frames until getNextJpeg returns 0 or less; it returns -1 once the
     * reader has stopped. The audio page is requested once, on the first frame only.
     */
    public void run() {
        try {
            int datasize = 0;
            int nImages = 0;
            long startTime = 0;
            do {
                try {
                    datasize = reader.getNextJpeg( jpegData, jpegDataSize );
                    // Set after every successful call, not only the first, including a call that
                    // returned no frame.
                    m_complete = true;
                }   // try
                catch ( IOException ex ) {
                    System.out.println( ex );
                    return;
                }   // catch ( IOException ex )
                
                // handle non-zero datasize
                if ( datasize > 0 ) {
                    if (nImages == 0) {
                        // This was the first image loaded
                        startAudio();
                        startTime = System.currentTimeMillis();
                    }
                    nImages++;
                    newImage = null;
                    // Only the first datasize bytes of jpegData hold the current frame; the rest
                    // may be left over from a larger earlier frame.
                    newImage = tk.createImage( jpegData, 0, datasize );
                    if ( newImage == null )
                    {
                        System.out.println ("image == null" );
                    }   // if image was null
                    else
                    {
                        // Wait for the image to actually load
                        MediaTracker mt = new MediaTracker( this );
                        mt.addImage( newImage, 0 );
                        // Blocks until the frame is fully decoded. This means theImage is never
                        // swapped to a half-loaded image, and the next frame is not read into
                        // jpegData first.
                        mt.waitForID( 0 );
                    }   // else image was not null
                    if ( newImage != null )
                    {
                        theImage = null;
                        // theImage changes only after the new frame has loaded, so paint keeps
                        // showing the previous frame meanwhile.
                        theImage = newImage;
                        repaint();
                        if ( m_showStats ) {
                            // Frames after the first, over the time since the first arrived
                            long ms = System.currentTimeMillis() - startTime;
                            double fps = ( ms > 0 ) ? ( nImages - 1 ) * 10000L / ms / 10.0 : 0.0;
                            getAppletContext().showStatus( nImages + " frames, " +
                                    fps + " frames/second" );
                        }   // if showing statistics
                    }   // if image is not null
                }   // if datasize > 0
            }   // do loop
            while ( datasize > 0 );
        }   // try {} for loop catches
        catch ( NoSuchMethodError e )
        {
            // Thrown when the runtime lacks an API the video code needs. niceText replaces
            // theImage with the message so paint shows it.
            niceText( "We're sorry, but you need a newer version of your browser to view video" );
            repaint();
            if ( reader != null ) {
                reader.stop();
                reader = null;
            }   // if reader is not null
        }   // catch ( NoSuchMethodError e )
        catch ( NoClassDefFoundError e )
        {
            niceText( "We're sorry, but you need a newer version of your browser to view video" );
            repaint();
            if ( reader != null ) {
                reader.stop();
                reader = null;
            }   // if reader is not null
        }   // catch ( NoClassDefFoundError e )
        catch ( InterruptedException e )
        {
            // Raised by waitForID; the reader is stopped and the loop ends.
            if ( reader != null ) {
                reader.stop();
                reader = null;
            }   // if reader is not null
        }   // catch ( InterruptedException e )
    }   // run
    
    
    /**
     * Draws the frame centered and fills only the uncovered margins. This pairs with update not
     * clearing first, which avoids flicker. Example: a 241-high panel with a 120-high image gives
     * y = 60, top 60 and bottom 61, so the odd pixel goes to the bottom.
     */
    public void paint(Graphics g) {
        if (theImage != null) {
            // Draw image centered in the applet, filling the margins with the background color
            int x = 0, y = 0, width, height;
            height = theImage.getHeight( this );
            width = theImage.getWidth( this );
            // A height of 0 or less, meaning not yet known, or an image at least as tall as the
            // panel, is drawn at y = 0 with no margins.
            if ( height > 0 && height < size().height )
            {
                y = (size().height - height) / 2;
                int top = y;
                int bottom = size().height - height - y;
                g.setColor( m_bgcolor );
                if ( top > 0 ) g.fillRect( 0, 0, size().width, top );
                if ( bottom > 0 ) g.fillRect( 0, size().height - bottom,
                    size().width, bottom );
            }   // if we need to center image vertically
            if ( width > 0 && width < size().width )
            {
                x = (size().width - width) / 2;
                int left = x;
                int right = size().width - width - x;
                g.setColor( m_bgcolor );
                if ( left > 0 ) g.fillRect( 0, 0, left, size().height );
                if ( right > 0 ) g.fillRect( size().width - right, 0,
                    right, size().height );
            }   // if we need to center image horizontally
            
            // No image observer: run already waited for the full load, so no further repaints are
            // needed from decoding.
            g.drawImage( theImage, x, y, null );
        }   // if image load was successful
        else
        {
            // Before the first frame has been read, repainting shows the plain background.
            if ( !complete() ) splash();
        }   // else image load was not successful
    }   // paint
    
    
    /*
     * update - normal update of the image
     * stops clearing of image before refresh
     */
    public void update( Graphics g ) {
        // Do NOT clear the image first!
        paint( g );
    }   // update
    
    
    /*
     * Start audio of the web channel specified in the 'vidsrc' parameter
     *
     * First get the 'useaud' parameter which indicates which frame
     * to deliver the HTML page with the audio chat to.
     *
     * Assemble an absolute URL to the HTML page (the video stream
     * URL has a relative path and the URL we want for the audio
     * chat is the document we want to load into the specified frame).
     *
     * Load that URL into the specified frame.
     */
    private void startAudio() {
        // Get the frame name
        String frameName = getParameter("useaud");
        URL audUrl = null;
        // Check for validity of frame name
        if (frameName != null &&
                frameName.length() > 0) {
            String vidSrc = getParameter("vidsrc");
            if (vidSrc == null) {
                System.out.println("Can't start audio, no vidsrc parameter");
                return;
            }   // if no vidsrc parameter specified
            
            // We now have a frame name.  Assemble the URL to get audio
            URL docBase = getDocumentBase();
            
            // The path is absolute, so resolving it against the document base keeps only that
            // base's host and protocol.
            try {   // for URL exeptions
                // "broadcaster=" is preferred; "bcname=" is only used when it is absent.
                int idx = vidSrc.indexOf("broadcaster=");
                if (idx < 0) {
                    idx = vidSrc.indexOf("bcname=");
                }   // if didn't find broadcaster=
                if (idx < 0) {
                    System.out.println("Can't start audio, no broadcaster= or bcname=");
                    return;
                }   // if no broadcaster or bcname
                // Get the broadcaster name
                String bcName = vidSrc.substring(idx);
                // Keeps the name=value pair itself. For example, "v?bcname=joe&x=1" gives
                // "bcname=joe", and the request becomes "/galwebv/audio.htm?bcname=joe".
                int idx2 = bcName.indexOf("&");
                if (idx2 >= 0) {
                    bcName = bcName.substring(0, idx2);
                }   // if more query parameters
                // Assemble the URL to request
                audUrl = new URL(docBase,
                        "/galwebv/audio.htm?" + bcName);
            }   // for URL exceptions
            catch (java.net.MalformedURLException ex) {
                System.out.println("Can't start audio, bad URL");
                return;
            }   // splat
            
            // We got the audio URL
            System.out.println("Attempting to load " +
                    audUrl);
            // Load the URL into the specified frame
            getAppletContext().showDocument(audUrl,
                    frameName);
            // Done loading the audio URL
        }   // if specified a frame name
        else {
            System.out.println("No audio requested.");
        }   // else didn't specify frame to load audio
    }   // startAudio()
    
    
    /*
     * Display the text message as a picture
     * 
     * @param  s  the string to display
     *
     * Break the string into enough lines to fit on the applet panel.
     * Create a full size image the size of the panel and then
     * center the string contents in it and display it with a
     * background of m_bgcolor.
     */
    private void niceText(String s) {
        Font fnt = this.getFont();
        FontMetrics fm = this.getFontMetrics( fnt );
        Color bgc = m_bgcolor;
        // Inverts each RGB channel so the text contrasts with the background; cyan 0x00ffff gives
        // red 0xff0000.
        Color fgc = new Color( bgc.getRGB() ^ 0xffffff );
        int th = ( fm.getHeight() );
        // Line pitch is font height plus maximum descent. nLines is how many such lines fit in the
        // panel height.
        int lhei = th;
        lhei += fm.getMaxDescent();
        String hunk, word;
        String rest = s;
        
        int panWidth = size().width;
        int panHeight = size().height;
        
        int nLines = panHeight / lhei;
        Vector lines = new Vector();
        int slen = rest.length();
        while ( slen > 0 )
        {
            hunk = new String( "" );
            // When hunk is empty, a word wider than the panel is still accepted alone. Every pass
            // therefore consumes at least one word, and the outer loop always ends.
            while (    ( fm.stringWidth( hunk ) < panWidth ) &&
                    ( rest.length() > 0 ) )
            {
                word = getNextWord( rest );
                String trialHunk;
                if ( hunk.length() <= 0 ) {
                    trialHunk = word;
                }   // if the hunk is empty
                else {
                    trialHunk = hunk + " " + word;
                }   // else hunk is not empty
                // range check hunk
                int hunkWidth = fm.stringWidth( trialHunk );
                // Stops the line only if it already holds a word. The word that did not fit stays
                // in rest for the next line.
                if ( ( hunkWidth > panWidth ) &&
                        ( hunk.length() != 0 ) ) {
                    break;
                }   // if the new hunk would be too long
                // accept the hunk and remove the next word
                hunk = trialHunk;
                rest = removeNextWord( rest );
            }   // inner while, building a hunk
            lines.addElement( hunk );
            slen = rest.length();
        }   // while characters left
        
        // Lines beyond what fits in the panel height are dropped, not drawn.
        nLines = Math.min( nLines, lines.size() );
        // Calculate starting vertical position
        int startY = ( size().height - nLines * lhei ) / 2;
        theImage = createImage( size().width, size().height );
        Graphics stgraphics = theImage.getGraphics();
        stgraphics.setColor( bgc );
        stgraphics.fillRect( 0, 0, size().width, size().height );
        stgraphics.setColor( fgc );
        stgraphics.setFont( fnt );
        for ( int i = 0; i < nLines; i++ )
        {
            hunk = (String)( lines.elementAt( i ) );
            stgraphics.drawString( hunk,
            ( ( panWidth - fm.stringWidth( hunk ) ) / 2 ),
            startY + i * lhei + th );
        }   // loop through the lines
        
    }   // niceText
    
    /*
     * getNextWord
     * utility method to get a non-empty string(after space skipping)
     * up to the next space character.
     *
     * When there are no more non-space characters, the returned
     * string will be ""
     */
    private String getNextWord( String in ) {
        String out;
        String rest = in.trim();
        // Only the space character separates words; tabs and newlines stay inside a word.
        int idx = rest.indexOf( ' ' );
        if ( idx >= 0 ) {
            out = rest.substring( 0, idx );
        }   // if are spaces
        else
        {
            out = rest;
        }   // else no spaces
        return out;
    }   // getNextWord
    
    /*
     * removeNextWord
     * utility method to drop the first word (after space skipping)
     * and return the trimmed remainder, or "" if no words remain
     */
    private String removeNextWord( String in ) {
        String out;
        String rest = in.trim();
        int idx = rest.indexOf( ' ' );
        if ( idx >= 0 ) {
            // Trimming again means runs of spaces never produce empty words in the middle of the
            // text.
            out = rest.substring( idx + 1 ).trim();
        }   // if are spaces
        else
        {
            out = "";
        }   // else no spaces
        return out;
    }   // removeNextWord
    
    
    public boolean mouseEnter( Event evt, int x, int y ) {
        // Delegates so the status hint appears as soon as the cursor enters, not only after it
        // moves.
        return mouseMove( evt, x, y );
    }   // mouseEnter
    
    
    /*
     * mouseMove - called when the cursor is moved over this applet
     *
     * @param  evt  a description of the event being passed
     * @param  x    the pixel X position in the applet's panel where
     *              the cursor is now located
     * @param  y    the pixel Y position in the applet's panel where
     *              the cursor is now located
     */
    public boolean mouseMove( Event evt, int x, int y ) {
        // Is there a clickthrough URL defined?
        if ( ( clickthrough != null ) &&
             ( clickthrough.length() > 0 ) ) {
            getAppletContext().showStatus( "Click on the image to chat" );
            // Stop propogating the event
            return true;
        }   // if there is a clickthrough defined
        // Allow other handlers to handle this event
        return false;
    }   // mouseMove
    
    
    /*
     * mouseExit - called when the cursor exits the applet's rectangle
     *
     * @param  evt  a description of the event being passed
     * @param  x    the pixel X position in the applet's panel where
     *              the cursor was when it exited the panel
     * @param  y    the pixel Y position in the applet's panel where
     *              the cursor was when it exited the panel
     */
    public boolean mouseExit( Event evt, int x, int y ) {
        // Is there a clickthrough URL defined?
        if ( ( clickthrough != null ) &&
             ( clickthrough.length() > 0 ) ) {
            getAppletContext().showStatus( "" );
            // Stop propogating the event
            return true;
        }   // if there is a clickthrough defined
        // Allow other handlers to handle this event
        return false;
    }   // mouseExit
    
    
    /*
     * mouseUp - called when a mouse button is released
     *
     * @param  evt  a description of the event being passed
     * @param  x    the pixel X position in the applet's panel where
     *              the cursor was when the button was released
     * @param  y    the pixel Y position in the applet's panel where
     *              the cursor was when the button was released
     */
    public boolean mouseUp( Event evt, int x, int y ) {
        // Is there a clickthrough URL defined?
        if ( ( clickthrough != null ) &&
             ( clickthrough.length() > 0 ) ) {
            System.out.println( "Got MOUSE_UP.  clickthrough == \"" + clickthrough + "\"" );
            try {
                URL theURL;
                AppletContext ctx = getAppletContext();
                URL codeBase = getCodeBase();
                // clickthrough is resolved against the code base, unlike vidsrc, which uses the
                // document base.
                theURL = new URL( codeBase, clickthrough );
                System.out.println( "clickthrough == \"" + clickthrough + "\"" );
                // Try to get the URL loaded before we go down
                // and obliterate ourselves
                if ( reader != null ) {
                    // The reader is stopped and the thread pauses 750 ms before the page is
                    // replaced in the whole window ("_top").
                    reader.stop();
                }
                try {
                    Thread.sleep( 750 );
                }   // try
                catch ( InterruptedException ex ) {
                    // who cares?
                }   // catch ( InterruptedException ex )
                ctx.showDocument( theURL, "_top" );
            }   // try
            catch ( java.net.MalformedURLException ex ) {
                System.out.println( ex );
            }   // splat
            // Stop propogating the event
            return true;
        }   // if there is a clickthrough defined
        else if ( clickthrough == null ) {
            // Both remaining branches only log. mouseUp returns true whether or not a clickthrough
            // is set.
            System.out.println( "Got MOUSE_UP.  clickthrough == null" );
        }   // if clickthrough is null
        else {
            System.out.println( "Got MOUSE_UP.  clickthrough == \"" + clickthrough + "\"" );
        }   // else clickthrough is empty
        // Stop propogating the event
        return true;
    }   // mouseUp
    
}   // class wcievid
