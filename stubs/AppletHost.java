/*
 * Stand-in for a browser's applet runtime, which no machine here has: the host's part and no more.
 * It puts a wcievid in a Frame with a status line under it, answers the applet's stub and context
 * calls from the command line, and prints what a browser would show or load.
 * Run as: java -cp target/classes stubs/AppletHost.java PAGE-URL name=value ...
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        URL page = new URL(args[0]);
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Frame frame = new Frame("wcievid");
        Label status = new Label();
        wcievid applet = new wcievid();
        // One object is both the applet's stub and its context; members the applet never calls
        // return null.
        Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
                new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, a) -> {
            switch (method.getName()) {
                case "getParameter": return params.get(a[0]);
                case "getDocumentBase": return page;
                case "getCodeBase": return new URL(page, ".");
                case "getAppletContext": return proxy;
                case "showStatus":
                    status.setText((String) a[0]);
                    System.out.println("status: " + a[0]);
                    return null;
                case "showDocument":
                    System.out.println("showDocument in " + (a.length > 1 ? a[1] : "this page") + ": " + a[0]);
                    return null;
                default: return null;
            }
        });
        applet.setStub((AppletStub) host);
        applet.setPreferredSize(new Dimension(Integer.parseInt(params.getOrDefault("width", "320")),
                Integer.parseInt(params.getOrDefault("height", "240"))));
        frame.add(applet, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        // The applet is displayable and laid out before init, since splash paints through
        // getGraphics.
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
}
