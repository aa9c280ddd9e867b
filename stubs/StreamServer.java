/*
 * Stand-in for the broadcaster's video server, which can't be had here. On localhost it answers
 * every path with a stream of the JPEG files in FOLDER, in name order, over and over, a few frames
 * a second, in the form readjpgs reads: a "--frame" line, then per frame a Content-Type line, a
 * blank line, the bytes, "\n" and the boundary line again. It stops when the client goes away.
 * Run as: java stubs/StreamServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class StreamServer {
    public static void main(String[] args) throws IOException {
        File[] files = new File(args[1]).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Arrays.sort(files);
        byte[][] frames = new byte[files.length][];
        for (int i = 0; i < files.length; i++) {
            frames[i] = Files.readAllBytes(files[i].toPath());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            System.out.println("streaming to " + exchange.getRemoteAddress() + " for " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=--frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("--frame\n".getBytes());
                for (int i = 0; ; i = (i + 1) % frames.length) {
                    out.write("Content-Type: image/jpeg\n\n".getBytes());
                    out.write(frames[i]);
                    out.write("\n--frame\n".getBytes());
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException ex) {
                System.out.println("client went away: " + ex);
            }
        });
        server.start();
        System.out.println("serving " + frames.length + " frames from " + args[1] + " on http://localhost:" + args[0] + "/");
    }
}
