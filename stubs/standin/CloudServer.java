/*
 * Loads accounts and devices from semicolon-separated lines of a data file, then serves
 * form-encoded requests under /as/ on the loopback address through one handler. A request without
 * a known sid cookie gets a fresh session, and its random hex id is sent back in Set-Cookie, so a
 * client must keep that cookie across calls. Signing up succeeds only after getCaptcha has stored
 * a four-digit code in the same session, and that code is cleared after any signup attempt, right
 * or wrong. Device calls run only once login has set the session's user; they read the devices map
 * and the per-device bindings, and an unknown path then answers 404 with no body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server, JDK only: accounts, sessions by cookie, captchas, devices and the
 * users they are bound to, in memory, starting from a data file. Answers are JSON {"code":0,...} or
 * {"code":N,"msg":"..."}; the device calls answer 301 where no one is logged in.
 * Start: java -cp target/classes standin.CloudServer PORT [DATA FILE, default stubs/cloud.txt]
 */
public class CloudServer implements HttpHandler {
    static class Account {
        int id;
        String password, nickname;
    }

    static class Session {
        String user, captcha;
    }

    private static final String OK = "{\"code\":0}";
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEGMENT_RECTS = {{2, 0, 12, 3}, {14, 2, 3, 13}, {14, 17, 3, 13}, {2, 29, 12, 3},
            {0, 17, 3, 13}, {0, 2, 3, 13}, {2, 14, 12, 3}};
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** id to id;name;group;model;channels;local user;local password;online;owner */
    private final Map<String, String[]> devices = new LinkedHashMap<String, String[]>();
    /** device id to the users bound to it, with the name each gave it */
    private final Map<String, Map<String, String>> bindings = new HashMap<String, Map<String, String>>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Random random = new Random();
    private HttpServer server;
    /** The captcha issued last, as printed on the console. */
    public String lastCaptcha;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/cloud.txt");
        System.out.println("listening on http://127.0.0.1:" + args[0]);
    }

    public static CloudServer start(int port, String dataFile) throws IOException {
        CloudServer cloud = new CloudServer();
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] f = line.split(";", -1);
            if (f[0].equals("account")) {
                cloud.addAccount(f[1], f[2], f[3].isEmpty() ? null : f[3]);
            } else if (f[0].equals("device")) {
                cloud.devices.put(f[1], java.util.Arrays.copyOfRange(f, 1, f.length));
            }
        }
        cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.server.createContext("/as/", cloud);
        cloud.server.start();
        return cloud;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void addAccount(String name, String password, String nickname) {
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.password = password;
        account.nickname = nickname;
        accounts.put(name, account);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Session session = cookie == null ? null : sessions.get(cookie.replaceFirst("^sid=", ""));
        if (session == null) {
            String sid = Long.toHexString(random.nextLong());
            sessions.put(sid, session = new Session());
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        String path = ex.getRequestURI().getPath(), name = p.get("user_name"), answer;
        if (path.equals("/as/account/getCaptcha")) {
            session.captcha = lastCaptcha = String.format("%04d", random.nextInt(10000));
            System.out.println("captcha: " + lastCaptcha);
            send(ex, "image/png", captchaImage(lastCaptcha));
            return;
        } else if (path.equals("/as/account/checkUsername")) {
            answer = accounts.containsKey(name) ? fail(1, "This user name is taken") : OK;
        } else if (path.equals("/as/account/signupAdd")) {
            if (session.captcha == null || !session.captcha.equals(p.get("captcha"))) {
                answer = fail(2, "Wrong captcha");
            } else if (accounts.containsKey(name)) {
                answer = fail(1, "This user name is taken");
            } else {
                addAccount(name, p.get("password"), null);
                answer = OK;
            }
            session.captcha = null;
        } else if (path.equals("/as/account/login")) {
            Account account = accounts.get(name);
            boolean right = account != null && account.password.equals(p.get("password"));
            session.user = right ? name : null;
            answer = right ? OK : fail(3, "Wrong user name or password");
        } else if (session.user == null) {
            answer = fail(301, "Please log in");
        } else {
            answer = device(path, p, session.user);
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        } else {
            send(ex, "application/json", answer.getBytes("UTF-8"));
        }
    }

    private String device(String path, Map<String, String> p, String user) {
        String[] d = devices.get(p.get("device_id"));
        Map<String, String> bound = d == null ? new HashMap<String, String>() : bindings.computeIfAbsent(d[0],
                k -> new LinkedHashMap<String, String>());
        StringBuilder data = new StringBuilder();
        if (path.equals("/as/device/getDeviceGroup")) {
            for (String[] f : devices.values()) {
                String given = bindings.getOrDefault(f[0], new HashMap<String, String>()).get(user);
                if (f[8].equals(user) || given != null) {
                    data.append(data.length() > 0 ? "," : "").append(String.format("{\"device_id\":%s,\"device_name\":%s,"
                            + "\"group\":%s,\"model\":%s,\"channels\":%s,\"local_user\":%s,\"local_pwd\":%s,\"online\":%s}",
                            q(f[0]), q(given != null ? given : f[1]), q(f[2]), q(f[3]), f[4], q(f[5]), q(f[6]), f[7].equals("1")));
                }
            }
        } else if (path.equals("/as/device/BindSharedDevice")) {
            if (d == null || !d[5].equals(p.get("local_user")) || !d[6].equals(p.get("local_pwd"))) {
                return fail(4, "Wrong device id, user or password");
            }
            bound.put(user, p.get("device_name"));
            return OK;
        } else if (path.equals("/as/device/getBindDeviceUserList")) {
            for (String name : bound.keySet()) {
                Account a = accounts.get(name);
                data.append(data.length() > 0 ? "," : "").append(String.format(
                        "{\"user_name\":%s,\"user_img\":\"\",\"nickname\":%s,\"user_id\":%d}", q(name), q(a.nickname), a.id));
            }
        } else if (path.equals("/as/device/cancleBindDeviceUser")) {
            for (String name : bound.keySet()) {
                if (String.valueOf(accounts.get(name).id).equals(p.get("user_id"))) {
                    bound.remove(name);
                    return OK;
                }
            }
            return fail(5, "This device is not shared with that user");
        } else {
            return null;
        }
        return "{\"code\":0,\"data\":[" + data + "]}";
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + "}";
    }

    private static String q(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The code's digits drawn as seven-segment figures, black on white. */
    private static byte[] captchaImage(String code) throws IOException {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            for (int s = 0; s < 7; s++) {
                if ((SEGMENTS[code.charAt(i) - '0'] >> s & 1) != 0) {
                    int[] r = SEGMENT_RECTS[s];
                    g.fillRect(8 + i * 23 + r[0], 4 + r[1], r[2], r[3]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
