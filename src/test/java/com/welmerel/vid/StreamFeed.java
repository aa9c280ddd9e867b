package com.welmerel.vid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP server for one client at a time, on any path: it sends the bytes a test hands it as
 * they come, ends the stream when asked, and tells when the first client has closed the connection.
 */
public class StreamFeed implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final BlockingQueue<byte[]> parts = new LinkedBlockingQueue<>();
    private final CountDownLatch gone = new CountDownLatch(1);

    public StreamFeed() throws IOException {
        Thread serving = new Thread(this::serve);
        serving.setDaemon(true);
        serving.start();
    }

    public URL url(String path) throws IOException {
        return new URL("http://localhost:" + server.getLocalPort() + path);
    }

    public void send(byte[] bytes) {
        parts.add(bytes);
    }

    public void send(String text) {
        send(text.getBytes());
    }

    public void end() {
        send(new byte[0]);
    }

    public boolean clientGone() throws InterruptedException {
        return gone.await(5, TimeUnit.SECONDS);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                Thread writing = new Thread(() -> {
                    try {
                        out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                        for (byte[] part; (part = parts.take()).length > 0; ) {
                            out.write(part);
                            out.flush();
                        }
                        client.shutdownOutput();
                    } catch (IOException | InterruptedException ex) {
                        // the client went away, or the test is over
                    }
                });
                writing.setDaemon(true);
                writing.start();
                InputStream in = client.getInputStream();
                while (in.read() >= 0) {
                    // the request, then nothing until the client closes
                }
                writing.interrupt();
            } catch (IOException ex) {
                // closed
            }
            gone.countDown();
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
