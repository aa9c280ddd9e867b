/*
 * Runs the wcievid applet with a dynamic proxy as its stub and context and a StreamFeed as its
 * video server. start builds the host, which answers parameters from name-value pairs and records
 * showStatus and showDocument calls in said. It then puts the applet in a packed Frame at 100 by
 * 80, and runs init and start. Tests write JPEG parts made by part into the feed, then use shown
 * to paint the applet into an offscreen image until the expected colour reaches its centre. They
 * then check layout, background, audio page loading, clickthrough and statistics. stop runs after
 * each test and also at the start of start, so one test can start several applets in turn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.welmerel.vid.StreamFeed;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The applet's jobs, with the test as its host and a stream that the test writes. */
class wcievidTest {
    private static final Color RED = new Color(0xff0000);
    private static final Color BLUE = new Color(0x0000ff);
    /** What the applet asked of its host: "status: TEXT" and "TARGET URL". */
    private final List<String> said = new CopyOnWriteArrayList<>();
    private StreamFeed feed;
    private wcievid applet;
    private Frame frame;

    /** Starts a wcievid, 100 by 80, on a page of a new stream's server, given name, value, ... */
    private void start(String... params) throws Exception {
        // Tears down the previous applet, frame and feed, so a test can call start in a loop.
        stop();
        said.clear();
        feed = new StreamFeed();
        // Queued before the applet connects, so the stream opens with the boundary and each part
        // that follows supplies one frame.
        feed.send("--frame\n");
        // Relative URLs the applet resolves from this page land under /galwebv/, as the expected
        // audio and clickthrough URLs show.
        URL page = feed.url("/galwebv/video.htm");
        Map<String, String> values = new HashMap<>();
        // Parameters come in name-value pairs. A null value, as in the bgcolor test, reads the
        // same as an absent one.
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) -> {
            switch (method.getName()) {
                case "getParameter": return values.get(a[0]);
                case "getDocumentBase": return page;
                case "getCodeBase": return new URL(page, ".");
                // The proxy is both stub and context, so it returns itself as the context.
                case "getAppletContext": return proxy;
                case "showStatus": return said.add("status: " + a[0]);
                // Recorded as "TARGET URL": the second argument is the target window.
                case "showDocument": return said.add(a[1] + " " + a[0]);
                default: return null;
            }
        });
        applet = new wcievid();
        applet.setStub((AppletStub) host);
        // pack gives the applet exactly 100 by 80, matching the offscreen images that shown paints
        // into.
        applet.setPreferredSize(new Dimension(100, 80));
        frame = new Frame();
        frame.add(applet);
        frame.pack();
        // init runs only after pack, when the applet is displayable and laid out.
        applet.init();
        applet.start();
    }

    @AfterEach
    void stop() throws Exception {
        // Before the first start there is nothing to undo.
        if (applet != null) {
            applet.stop();
            frame.dispose();
            feed.close();
        }
    }

    /** A part of the stream: a blank JPEG frame of one colour and its boundary. */
    private static byte[] part(Color colour, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each part is a Content-Type block, the JPEG, then "\n--frame\n". The trailing boundary
        // closes this frame and opens the next part.
        bytes.write("Content-Type: image/jpeg\n\n".getBytes());
        ImageIO.write(image, "jpg", bytes);
        bytes.write("\n--frame\n".getBytes());
        return bytes.toByteArray();
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            // Fails after 101 sleeps of 50 ms, about 5 seconds.
            if (tries > 100) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }

    private static boolean near(int rgb, Color colour) {
        Color seen = new Color(rgb);
        // The summed channel gap below 60 allows for JPEG drift. For example, (250, 5, 3) against
        // red gives 5 + 5 + 3 = 13, which counts as near.
        return Math.abs(seen.getRed() - colour.getRed()) + Math.abs(seen.getGreen() - colour.getGreen())
                + Math.abs(seen.getBlue() - colour.getBlue()) < 60;
    }

    /** Waits until a painting of the applet has the colour at its centre, and returns it. */
    private BufferedImage shown(Color colour) throws Exception {
        // A one-element array lets the lambda hand back the last image it painted.
        BufferedImage[] shot = new BufferedImage[1];
        await(() -> {
            // A fresh image on each try keeps an earlier painting from showing through.
            shot[0] = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
            Graphics g = shot[0].getGraphics();
            applet.paint(g);
            g.dispose();
            return near(shot[0].getRGB(50, 40), colour);
        });
        return shot[0];
    }

    /** Checks that the frame fills exactly the box from (left, top) to (right, bottom), centre
     * included, and the margins beyond each side are the background colour. */
    private static void assertCentred(BufferedImage shot, Color colour, int left, int top, int right, int bottom,
            int background) {
        // Corners get a tolerance because they are JPEG pixels. The margins, probed through the
        // centre row 40 and column 50, are plain background and must match exactly.
        assertTrue(near(shot.getRGB(left, top), colour) && near(shot.getRGB(right, bottom), colour));
        for (int[] p : new int[][] { { left - 1, 40 }, { right + 1, 40 }, { 50, top - 1 }, { 50, bottom + 1 } }) {
            assertEquals(background, shot.getRGB(p[0], p[1]) & 0xffffff, "at " + p[0] + "," + p[1]);
        }
    }

    private void mouse(int id) {
        // Button 1, one click at (10, 10), dispatched straight to the applet's listeners.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 10, 10, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void theFramesOfTheStreamAreShownOneAfterAnotherCentredOnTheBackground() throws Exception {
        start("vidsrc", "stream?bcname=joe", "bgcolor", "#00ff00");
        feed.send(part(RED, 40, 20));
        // A 40 by 20 frame in 100 by 80 starts at (100 - 40) / 2 = 30 across and (80 - 20) / 2 =
        // 30 down, so it ends at 69 and 49. The 20 by 60 one gives 40 to 59 and 10 to 69.
        assertCentred(shown(RED), RED, 30, 30, 69, 49, 0x00ff00);
        feed.send(part(BLUE, 20, 60));
        assertCentred(shown(BLUE), BLUE, 40, 10, 59, 69, 0x00ff00);
    }

    @Test
    void theStreamIsReadAnewWhenTheAppletIsStoppedAndStartedAgain() throws Exception {
        start("vidsrc", "stream");
        feed.send(part(RED, 40, 20));
        shown(RED);
        applet.stop();
        assertTrue(feed.clientGone(), "the reader is stopped");
        // Once the first connection is gone, the next one takes parts from the same queue, so this
        // boundary opens the new stream.
        feed.send("--frame\n");
        applet.start();
        feed.send(part(BLUE, 40, 20));
        shown(BLUE);
    }

    @Test
    void bgcolorIsHexWithOrWithoutHashAndCyanWhenAbsentOrEmpty() throws Exception {
        String[] bgcolors = { "#336699", "336699", null, "" };
        int[] backgrounds = { 0x336699, 0x336699, 0x00ffff, 0x00ffff };
        for (int i = 0; i < bgcolors.length; i++) {
            start("vidsrc", "stream", "bgcolor", bgcolors[i]);
            feed.send(part(RED, 40, 20));
            // The corner (0, 0) lies outside the 40 by 20 frame, so it shows the background.
            assertEquals(backgrounds[i], shown(RED).getRGB(0, 0) & 0xffffff, bgcolors[i]);
        }
    }

    @Test
    void useaudLoadsTheAudioPageForTheNamedBroadcasterOnceOnTheFirstFrame() throws Exception {
        // The broadcaster is taken from the query string, even among other parameters. broadcaster
        // wins over bcname, and a stream with neither opens no page.
        String[][] cases = { { "stream?x=1&bcname=joe&y=2", "bcname=joe" },
                { "stream?bcname=joe&broadcaster=ann", "broadcaster=ann" }, { "stream?id=7", null } };
        for (String[] c : cases) {
            start("vidsrc", c[0], "useaud", "audio");
            feed.send(part(RED, 40, 20));
            shown(RED);
            feed.send(part(BLUE, 40, 20));
            shown(BLUE);
            // Two frames but at most one entry shows the page is loaded only once. The target is
            // the useaud value, and the page sits next to the applet's page.
            assertEquals(c[1] == null ? List.of() : List.of("audio " + feed.url("/galwebv/audio.htm?" + c[1])), said);
        }
    }

    @Test
    void clickthroughHintsOnHoverAndOpensItsUrlOnClick() throws Exception {
        start("vidsrc", "stream", "clickthrough", "chat.htm");
        feed.send(part(RED, 40, 20));
        shown(RED);
        mouse(MouseEvent.MOUSE_ENTERED);
        assertEquals(List.of("status: Click on the image to chat"), said);
        mouse(MouseEvent.MOUSE_EXITED);
        // Leaving sets an empty status, and the release opens the clickthrough page in _top.
        mouse(MouseEvent.MOUSE_RELEASED);
        assertEquals(List.of("status: Click on the image to chat", "status: ",
                "_top " + feed.url("/galwebv/chat.htm")), said);
        // The click also stops the reader's connection.
        assertTrue(feed.clientGone(), "the reader is stopped");

        // Without clickthrough, hovering shows no hint.
        start("vidsrc", "stream");
        mouse(MouseEvent.MOUSE_ENTERED);
        assertEquals(List.of(), said);
    }

    @Test
    void showstatsPutsTheFramesPerSecondOnTheStatusLineOnlyWhenOn() throws Exception {
        // Only the exact "on" reports; "ON" leaves said empty, which the final assertion checks
        // after the last start.
        for (String showstats : new String[] { "on", "ON" }) {
            start("vidsrc", "stream", "showstats", showstats);
            feed.send(part(RED, 40, 20));
            shown(RED);
            // The pause keeps the two frames at least 200 ms apart, which the check fps <= 5
            // relies on.
            Thread.sleep(200);
            feed.send(part(BLUE, 40, 20));
            shown(BLUE);
            if (showstats.equals("on")) {
                await(() -> said.size() == 2);
                String stats = said.get(1);
                assertTrue(stats.matches("status: 2 frames, [0-9.]+ frames/second"), stats);
                // Splitting on spaces gives "status:", "2", "frames," and then the rate at index
                // 3.
                double fps = Double.parseDouble(stats.split(" ")[3]);
                assertTrue(fps > 0 && fps <= 5, stats);
            }
        }
        assertEquals(List.of(), said);
    }
}
