// Stand-in for the mar345 detector's own HTTP server and for its webcam (a device and the server that
// commands it, which are not rebuilt here). Run: java stubs/server/Mar345Server.java <port> [webcam port] [345|345S|345X]
// It keeps its own state: accounts and tokens, shutter, PHI and DISTANCE motors that reach their targets
// over a few `stat` calls, an IC1 reading, a data collection that counts frames, the current image and
// the push ids. Each request is printed on standard output.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Mar345Server {
    static final Map<String, String> ACCOUNTS = Map.of("admin", "mar345", "mar345", "mar345");
    static final int STEPS = 3;                 // stat calls a move takes
    static final Set<String> tokens = new HashSet<>();
    static final Set<String> fcmIds = new HashSet<>();
    static String type = "345";
    static boolean shutterOpen = false;
    static double phi = 0, distance = 150, phiTarget = 0, distTarget = 150;
    static int phiSteps = 0, distSteps = 0;
    static int statCalls = 0;
    static int imageNumber = 1;
    static String imageName = "xtal_001.mar2300";
    static String root = "xtal";
    static int start = -1, end = -1, cur = -1, todo = 0;
    static double dphi = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        if (args.length > 2)
            type = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Mar345Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (args.length > 1) {
            HttpServer webcam = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
            webcam.createContext("/", Mar345Server::stream);
            webcam.setExecutor(Executors.newCachedThreadPool());
            webcam.start();
        }
        System.out.println("mar345 stand-in listening on " + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String token = ex.getRequestHeaders().getFirst("Token");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " /" + path + (body.isEmpty() ? "" : " " + body));
        System.out.flush();
        if (path.equals("auth/basic")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] up = auth == null || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (up.length == 2 && up[1].equals(ACCOUNTS.get(up[0]))) {
                String t = UUID.randomUUID().toString();
                tokens.add(t);
                reply(ex, 200, "auth: OKAY\nToken: " + t + "\n");
            } else {
                reply(ex, 401, "auth: FAILED\n");
            }
            return;
        }
        if (token != null && !tokens.contains(token)) {
            reply(ex, 200, "Token invalid\n");
            return;
        }
        boolean authorized = token != null;
        if (path.equals("ping")) {
            reply(ex, 200, "PONG\n");
        } else if (path.equals("type")) {
            reply(ex, 200, "MAR345TYPE " + type + "\n");
        } else if (path.equals("stat")) {
            reply(ex, 200, stat());
        } else if (!authorized) {
            reply(ex, 401, "Not authorized\n");
        } else if (path.equals("img/name")) {
            reply(ex, 200, "IMAGE: " + imageName + " " + imageNumber + "\n");
        } else if (path.startsWith("img/jpg")) {
            byte[] jpeg = jpeg(image());
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, jpeg.length);
            ex.getResponseBody().write(jpeg);
            ex.close();
        } else if (path.equals("json")) {
            collect(ex, body);
        } else if (path.startsWith("cmd/")) {
            command(ex, path.substring(4).split("/"));
        } else {
            reply(ex, 404, "Unknown request\n");
        }
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static void command(HttpExchange ex, String[] c) throws IOException {
        try {
            if (c[0].equals("shutter") && c.length == 2 && (c[1].equals("open") || c[1].equals("close"))) {
                shutterOpen = c[1].equals("open");
            } else if (c[0].equals("move") && c.length == 3 && c[1].equals("phi")) {
                phiTarget = Double.parseDouble(c[2]);
                phiSteps = STEPS;
            } else if (c[0].equals("move") && c.length == 3 && c[1].equals("distance")) {
                distTarget = Double.parseDouble(c[2]);
                distSteps = STEPS;
            } else if (c[0].equals("abort")) {
                phiSteps = distSteps = 0;
                todo = 0;
            } else if (c[0].equals("fcm") && c.length == 3 && c[1].equals("add")) {
                fcmIds.add(c[2]);
            } else if (c[0].equals("fcm") && c.length == 3 && c[1].equals("del")) {
                fcmIds.remove(c[2]);
            } else {
                reply(ex, 404, "Unknown command\n");
                return;
            }
        } catch (NumberFormatException e) {
            reply(ex, 400, "Bad value\n");
            return;
        }
        reply(ex, 200, "cmd: " + String.join(" ", c).toLowerCase(Locale.US) + "\n");
    }

    /** {"dir":"auto","root":"r","mode":m,"nfrm":n,"ffrm":f,"time":t,"dphi":d,"phi":p,"distance":x} */
    static void collect(HttpExchange ex, String json) throws IOException {
        Matcher r = Pattern.compile("\"root\":\"([^\"]*)\"").matcher(json);
        Double nfrm = number(json, "nfrm"), ffrm = number(json, "ffrm"), d = number(json, "dphi");
        if (!r.find() || nfrm == null || ffrm == null || d == null || nfrm < 1) {
            reply(ex, 400, "json: invalid collection\n");
            return;
        }
        root = r.group(1).isEmpty() ? "xtal" : r.group(1).replace(' ', '_');
        start = ffrm.intValue();
        end = start + nfrm.intValue() - 1;
        cur = start - 1;
        todo = nfrm.intValue();
        dphi = d;
        reply(ex, 200, "json: collecting " + todo + " frames\n");
    }

    static Double number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(-?[0-9.]+)").matcher(json);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /** Each call moves the motors one step and a collection one frame on */
    static String stat() {
        statCalls++;
        if (phiSteps > 0)
            phi += (phiTarget - phi) / phiSteps--;
        if (distSteps > 0)
            distance += (distTarget - distance) / distSteps--;
        if (todo > 0 && phiSteps == 0 && distSteps == 0) {
            cur++;
            todo--;
            phi += dphi;
            imageNumber++;
            imageName = String.format(Locale.US, "%s_%03d.mar2300", root, cur);
        }
        boolean active = phiSteps > 0 || distSteps > 0 || todo > 0;
        double ic1 = (shutterOpen ? 2500 : 5) * (1 + 0.05 * Math.sin(statCalls / 3.0));
        StringBuilder s = new StringBuilder();
        s.append("IMAGE# ").append(imageNumber).append('\n');
        s.append(shutterOpen ? "OPEN" : "CLOSED").append(' ').append(active ? "ACTIVE" : "IDLE").append('\n');
        s.append(String.format(Locale.US, "PHI %.3f DISTANCE %.2f XRAY %.2f\n", phi, distance, ic1));
        if (start >= 0)
            s.append(String.format(Locale.US, "START %d END %d CUR %d TODO %d ROOT %s\n", start, end, cur, todo, root));
        return s.toString();
    }

    /** The current image: rings around the beam whose spacing follows the image number */
    static BufferedImage image() {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                double r = Math.hypot(x - 128, y - 128);
                int v = (int) (127 + 120 * Math.cos(r / (4 + imageNumber % 8)));
                img.setRGB(x, y, new Color(v, v, v).getRGB());
            }
        }
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The webcam: a multipart/x-mixed-replace stream of JPEG frames with a counter and the time */
    static void stream(HttpExchange ex) throws IOException {
        System.out.println("WEBCAM " + ex.getRequestURI());
        System.out.flush();
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int n = 1; ; n++) {
                BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(20, 40, 90));
                g.fillRect(0, 0, 320, 240);
                g.setColor(Color.ORANGE);
                g.fillRect(0, 200, (n * 8) % 320, 40);
                g.setColor(Color.WHITE);
                g.drawString(String.format(Locale.US, "frame %d  %tT", n, System.currentTimeMillis()), 20, 120);
                g.dispose();
                byte[] jpeg = jpeg(img);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("WEBCAM closed");
        }
    }
}
