/*
 * Tests readjpgs against a StreamFeed by starting the reader on a local stream that opens with a
 * given head and reading frames through getNextJpeg into a buffer of maxJpegSize. Frames must be
 * cut at the "--frame" boundary, with or without a Content-Type block before them. A boundary
 * split across two writes must still be found. A blocked getNextJpeg must return -1 when the
 * reader is stopped or the stream ends, and a reader restarted after stop must keep returning -1.
 * Each test's reader is stopped and its feed closed afterwards.
 */
package com.welmerel.vid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class readjpgsTest {
    private final StreamFeed feed = new StreamFeed();
    private readjpgs reader;

    readjpgsTest() throws Exception {
    }

    /**
     * The head is queued before the reader connects, so it makes up the first bytes the reader
     * gets after the feed's status line.
     */
    private void start(String head) throws Exception {
        feed.send(head);
        reader = new readjpgs(feed.url("/stream"));
        reader.start();
    }

    /** The next frame as text, or null when getNextJpeg returns -1. */
    private String next() throws Exception {
        byte[] frame = new byte[readjpgs.maxJpegSize];
        int size = reader.getNextJpeg(frame, frame.length);
        // ISO-8859-1 maps each byte to one char, so the text matches the frame byte for byte.
        return size < 0 ? null : new String(frame, 0, size, StandardCharsets.ISO_8859_1);
    }

    private CompletableFuture<String> nextLater() throws Exception {
        CompletableFuture<String> frame = CompletableFuture.supplyAsync(() -> {
            try {
                return next();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // If the call is still waiting after 300 ms, it was blocked, so whatever the test does
        // next is what ends the wait.
        Thread.sleep(300);
        assertFalse(frame.isDone());
        return frame;
    }

    @AfterEach
    void stop() throws Exception {
        reader.stop();
        feed.close();
    }

    @Test
    void framesAreCutAtTheBoundaryWithOrWithoutAContentTypeBlock() throws Exception {
        // A frame runs up to its boundary, so it keeps the "\n" before "--frame". The second frame
        // has no Content-Type block.
        start("HTTP-like header\n--frame\nContent-Type: image/jpeg\n\nAB\n--frame\nCD\n--frame\n");
        assertEquals("AB\n", next());
        assertEquals("CD\n", next());
    }

    @Test
    void aBoundarySplitAcrossReadsIsFoundWhenItsRestArrives() throws Exception {
        // The stream pauses after "--fr", so the reader has only part of the boundary until the
        // feed sends "ame\n".
        start("--frame\nContent-Type: image/jpeg\n\nAB\n--fr");
        CompletableFuture<String> frame = nextLater();
        feed.send("ame\n");
        assertEquals("AB\n", frame.get(5, TimeUnit.SECONDS));
    }

    @Test
    void stopMakesAWaitingGetNextJpegReturnMinusOne() throws Exception {
        start("--frame\nContent-Type: image/jpeg\n\nAB");
        CompletableFuture<String> frame = nextLater();
        reader.stop();
        assertNull(frame.get(5, TimeUnit.SECONDS));
    }

    @Test
    void theEndOfTheStreamMakesAWaitingGetNextJpegReturnMinusOne() throws Exception {
        start("--frame\nContent-Type: image/jpeg\n\nAB");
        CompletableFuture<String> frame = nextLater();
        feed.end();
        assertNull(frame.get(5, TimeUnit.SECONDS));
    }

    @Test
    void startAfterStopLeavesGetNextJpegReturningMinusOne() throws Exception {
        start("--frame\n");
        reader.stop();
        reader.start();
        // If getNextJpeg hung instead of returning -1, the test would fail after 5 seconds and
        // would not block the run.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), this::next));
    }
}
