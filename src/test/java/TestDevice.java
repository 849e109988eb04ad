/*
 * Test helper, standing in for the relay on 127.0.0.2: a TFTP responder on port 69 serving the
 * files put in 'files', and an HTTP server for the background images and the event CGI. It also
 * hosts an applet in a Frame as the browser would, and answers the dialogs a click opens.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TestDevice {
    static final String HOST = "127.0.0.2";
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Event number (the CGI's query) to the bytes the CGI answers. */
    static final Map<String, byte[]> events = new ConcurrentHashMap<>();
    /** File names asked for over TFTP, in order. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static URL base;
    /** True makes the web server answer the background images with an empty body. */
    static volatile boolean noImages;
    private static final List<Applet> applets = new ArrayList<>();

    /** Starts the servers once, and empties the device for each test. */
    static synchronized void reset() throws Exception {
        files.clear();
        events.clear();
        requests.clear();
        noImages = false;
        if (base != null) return;
        DatagramSocket server = new DatagramSocket(69, InetAddress.getByName(HOST));
        Thread listener = new Thread(() -> {
            while (true) {
                DatagramPacket rrq = new DatagramPacket(new byte[516], 516);
                try {
                    server.receive(rrq);
                } catch (IOException e) {
                    return;
                }
                String request = new String(rrq.getData(), 2, rrq.getLength() - 2, StandardCharsets.ISO_8859_1);
                String name = request.substring(0, request.indexOf(0));
                requests.add(name);
                byte[] data = files.get(name);
                new Thread(() -> send(data, rrq)).start();
            }
        });
        listener.setDaemon(true);
        listener.start();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/Images/", ex -> reply(ex, noImages ? new byte[0] : jpg.toByteArray()));
        http.createContext("/cgi-bin/faultreport.cgi", ex -> reply(ex, events.getOrDefault(ex.getRequestURI().getQuery(),
                (Languages.txtFaultReport[23][1] + "\r\n").getBytes(StandardCharsets.ISO_8859_1))));
        http.start();
        base = new URL("http://" + HOST + ":" + http.getAddress().getPort() + "/");
    }

    static void put(String name, String text) {
        files.put(name, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** One transfer from a port of its own: DATA blocks of 512 bytes, each after the last ACK, or ERROR. */
    private static void send(byte[] data, DatagramPacket rrq) {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(HOST))) {
            s.setSoTimeout(2000);
            if (data == null) {
                byte[] error = "\0\5\0\1File not found\0".getBytes(StandardCharsets.ISO_8859_1);
                s.send(new DatagramPacket(error, error.length, rrq.getSocketAddress()));
                return;
            }
            for (int block = 1, n = 512; n == 512; block++) {
                n = Math.min(512, data.length - (block - 1) * 512);
                byte[] packet = new byte[4 + n];
                packet[1] = 3;
                packet[2] = (byte) (block >> 8);
                packet[3] = (byte) block;
                System.arraycopy(data, (block - 1) * 512, packet, 4, n);
                s.send(new DatagramPacket(packet, packet.length, rrq.getSocketAddress()));
                s.receive(new DatagramPacket(new byte[4], 4));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Puts the applet in a Frame with the device as code and document base and LANG, then runs
     * init() and start() and waits until its start thread has fetched firstFile and put the
     * default cursor back.
     */
    static <A extends Applet> A host(A applet, int lang, String firstFile) throws Exception {
        Frame frame = new Frame("host");
        frame.add(applet);
        stub(applet, lang);
        frame.setSize(620, 500);
        frame.setVisible(true);
        applets.add(applet);
        requests.clear();
        applet.init();
        applet.start();
        waitFor(() -> requests.contains(firstFile) && frame.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        return applet;
    }

    /** Inits the applet outside any window, with no background images on the device, and paints it once. */
    static void paintWithoutImages(Applet applet) {
        noImages = true;
        stub(applet, 1);
        applet.init();
        applet.setSize(620, 500);
        applet.paint(new BufferedImage(620, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    private static void stub(Applet applet, int lang) {
        AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class<?>[] {AppletContext.class},
                (p, m, a) -> m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().createImage((URL) a[0]) : null);
        applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] {AppletStub.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter": return "LANG".equals(a[0]) ? String.valueOf(lang) : null;
                case "getAppletContext": return context;
                case "isActive": return true;
                case "appletResize": return null;
                default: return base;
            }
        }));
    }

    /** Ends the applets' start threads and closes every window. */
    static void closeAll() {
        for (Applet a : applets) a.destroy();
        applets.clear();
        for (Window w : Window.getWindows()) w.dispose();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /**
     * Runs a handler on its own thread, as the user's click does, and acts as the user: a save
     * dialog gets saveAs (null cancels it), and each message box is closed with its button number
     * 'button' (0 OK or Yes, 1 No). Returns the texts of the boxes in the order they came. A
     * dialog is answered only once its show() waits in its modal loop: one closed before that
     * leaves show() blocked for good.
     */
    static List<String> click(Runnable handler, File saveAs, int button) throws Exception {
        Thread t = new Thread(handler);
        t.start();
        List<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; t.isAlive() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (!Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")))
                continue;
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                if (w instanceof FileDialog) {
                    FileDialog dialog = (FileDialog) w;
                    if (saveAs != null) dialog.setDirectory(saveAs.getParent() + File.separator);
                    dialog.setFile(saveAs == null ? null : saveAs.getName());
                    dialog.setVisible(false);
                } else if (w instanceof MsgBox) {
                    texts.add(((Label) w.getComponent(0)).getText());
                    Button b = (Button) ((Container) w.getComponent(1)).getComponent(button);
                    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
                }
            }
        }
        t.join(1000);
        if (t.isAlive()) throw new AssertionError("the handler did not return");
        return texts;
    }
}
