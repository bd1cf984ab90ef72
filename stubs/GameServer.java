// Stand-in for KORa's game server, which is not to be had (not part of the game; JDK only plus the game's own classes).
// It answers what the game sends to m.php (tc, b, b&p, s, i, t, u, l, j, c, n; ca and a answer unpaid), c.php (u, d)
// and o.php5, in the game's codec (GameHud.compress/decompress) and layouts, working from the
// requests: accounts it was sent, rankings from the scores uploaded, campaign backups it was given, tours whose track and
// car bytes come from the game's data files, device brands and models from a small table. State lives in memory.
// The game reaches it through the JVM's HTTP proxy setting, the addresses in the game unchanged:
//   java -cp CP GameServer 18080 &
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080 -cp CP org.microemu.app.Main KORa

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {
    private static final int VERSION = 1;
    private static final int REVISION = 1;
    private static final int TOUR_SECONDS = 7 * 24 * 3600;
    private static final int[] PLACE_POINTS = { 10, 8, 6, 5, 4, 3, 2, 1 };
    private static final String MESSAGE = "Welcome to the KORa online tours!";

    // Device table: brands, their models (model id = 10 * (brand + 1) + index) and each model's profile row.
    private static final String[] BRANDS = { "Nokia", "Sony Ericsson", "Samsung" };
    private static final String[][] MODELS = { { "6230i", "N73", "N95" }, { "K750i", "K800i" }, { "E250", "D900" } };
    private static final int[][] MODEL_CLASS = { { 0, 1, 2 }, { 0, 1 }, { 0, 1 } };
    // The 18 profile values in the order RemoteApiClient.applyPhoneProfile applies them, from the game's low/medium/high
    // graphics presets (GameSettings.presets): detail levels, 2 - sky detail, view distance, flags, sound mode 2.
    private static final int[][] PROFILES = {
        { 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 1, 2, 0, 0, 0, 0, 0, 0 },
        { 1, 0, 1, 0, 2, 0, 0, 0, 0, 2, 1, 2, 0, 0, 0, 0, 0, 0 },
        { 2, 0, 2, 2, 2, 0, 0, 0, 0, 2, 1, 2, 0, 1, 0, 0, 0, 0 },
    };

    private final long tourEnd = System.currentTimeMillis() / 1000L + TOUR_SECONDS;
    private final int[] tourIds;
    private final int[] tourKinds;
    private final String[] tourTracks;
    private final byte[][] trackBytes;
    private final byte[][] carBytes;

    private final List<String[]> accounts = new ArrayList<String[]>();          // {name, password}; id = index + 1
    private final Map<String, Integer> sessions = new HashMap<String, Integer>(); // token -> account id
    private final Map<String, String> playerNames = new HashMap<String, String>(); // player key -> name last sent
    private final Map<Integer, Map<String, Integer>> results = new HashMap<Integer, Map<String, Integer>>();
    private final Map<String, byte[]> backups = new HashMap<String, byte[]>();   // token -> campaign record
    private int tokenCount = 0;

    private GameServer() throws IOException {
        List<String> tracks = new ArrayList<String>();
        BufferedReader list = new BufferedReader(new InputStreamReader(GameServer.class.getResourceAsStream("/levels/list.txt"), "UTF-8"));
        for (String line; (line = list.readLine()) != null; ) {
            if (line.trim().length() > 0) {
                tracks.add(line.trim());
            }
        }
        list.close();
        // one tour of each kind: 0 total time, 1 best lap, 2 score
        tourIds = new int[] { 101, 102, 103 };
        tourKinds = new int[] { 0, 1, 2 };
        tourTracks = new String[3];
        trackBytes = new byte[3][];
        carBytes = new byte[3][];
        for (int i = 0; i < 3; i++) {
            tourTracks[i] = tracks.get(i % tracks.size());
            trackBytes[i] = readAll(ResourceArchive.open("/levels/" + tourTracks[i]));
            carBytes[i] = readAll(ResourceArchive.open("/cars/" + CarCatalog.CAR_FILES[(3 + 2 * i) % CarCatalog.CAR_FILES.length]));
            results.put(tourIds[i], new HashMap<String, Integer>());
        }
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("GameServer on 127.0.0.1:" + server.getAddress().getPort());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.length == 0 ? body : GameHud.decompress(body)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean answered;
        try {
            if (path.endsWith("/m.php")) {
                answered = game(query.get("a"), query, in, out);
            } else if (path.endsWith("/c.php")) {
                answered = backup(query.get("a"), in, out);
            } else if (path.endsWith("/o.php5")) {
                answered = purchase(in, out);
            } else {
                answered = false;
            }
        } catch (IOException | RuntimeException e) {
            answered = false;
        }
        // a request it cannot answer gets a text with "Error" in it, which the game takes for a refusal
        byte[] reply = answered ? GameHud.compress(bytes.toByteArray()) : "Error: bad request".getBytes("US-ASCII");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (answered ? bytes.size() + " bytes" : "refused"));
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private boolean game(String action, Map<String, String> query, DataInputStream in, DataOutputStream out) throws IOException {
        if ("tc".equals(action)) {
            out.writeBytes("OK");
            return true;
        }
        if ("b".equals(action)) {
            String brand = query.get("p");
            writeShort(out, "OK");
            if (brand == null) {
                out.writeByte(BRANDS.length);
                for (int b = 0; b < BRANDS.length; b++) {
                    out.writeByte(b);
                    writeShort(out, BRANDS[b]);
                }
                return true;
            }
            int b = Integer.parseInt(brand);
            if (b < 0 || b >= BRANDS.length) {
                return false;
            }
            out.writeByte(MODELS[b].length);
            for (int m = 0; m < MODELS[b].length; m++) {
                out.writeByte(10 * (b + 1) + m);
                writeShort(out, MODELS[b][m]);
            }
            return true;
        }
        if ("s".equals(action)) {
            int model = Integer.parseInt(query.get("s"));
            int b = model / 10 - 1;
            int m = model % 10;
            if (b < 0 || b >= BRANDS.length || m >= MODELS[b].length) {
                return false;
            }
            writeShort(out, "OK");
            for (int v : PROFILES[MODEL_CLASS[b][m]]) {
                out.writeByte(v);
            }
            return true;
        }
        if ("a".equals(action) || "ca".equals(action)) {
            // code login and account check: nothing was paid, so neither 25 (paid) nor 22 (pending)
            in.readByte();
            in.readUTF();
            in.readInt();
            writeShort(out, "OK");
            out.writeByte(0);
            return true;
        }
        if ("i".equals(action)) {
            writeShort(out, "OK");
            out.writeInt(VERSION);
            out.writeInt(REVISION);
            out.writeInt(secondsLeft());
            out.writeByte(1);
            return true;
        }
        in.readByte();
        String token = in.readUTF();
        if ("t".equals(action)) {
            in.readInt();
            in.readUTF();
            token = session(token);
            writeShort(out, "OK");
            writeShort(out, token);
            out.writeInt(REVISION);
            out.writeInt(secondsLeft());
            writeShort(out, MESSAGE);
            out.writeByte(1);
            out.writeByte(tourIds.length);
            for (int i = 0; i < tourIds.length; i++) {
                out.writeInt(tourIds[i]);
                out.writeByte(2 + (i % 2));
                out.writeByte(i);
                out.writeByte(tourKinds[i]);
                out.writeInt(trackBytes[i].length);
                out.write(trackBytes[i]);
                writeShort(out, tourTracks[i]);
                out.writeInt(carBytes[i].length);
                out.write(carBytes[i]);
            }
            writeUser(out, token);
            return true;
        }
        if ("u".equals(action)) {
            return progress(token, in, out);
        }
        if ("l".equals(action)) {
            // log out
            in.readInt();
            sessions.remove(token);
            writeShort(out, "OK");
            writeUser(out, token);
            return true;
        }
        if ("j".equals(action) || "c".equals(action) || "n".equals(action)) {
            String name = in.readUTF();
            String password = in.readUTF();
            int id = accountId(name);
            int status = 0;
            if ("j".equals(action)) {
                // register: 2 = the name is taken
                if (id > 0) {
                    status = 2;
                } else {
                    accounts.add(new String[] { name, password });
                    sessions.put(token, accounts.size());
                }
            } else if ("c".equals(action)) {
                // log in: 3 = no such name, 2 = wrong password
                if (id <= 0) {
                    status = 3;
                } else if (!accounts.get(id - 1)[1].equals(password)) {
                    status = 2;
                } else {
                    sessions.put(token, id);
                }
            } else {
                // new password for the account this session is logged in to: 2 = not that account
                Integer own = sessions.get(token);
                if (own == null || own.intValue() != id) {
                    status = 2;
                } else {
                    accounts.get(id - 1)[1] = password;
                }
            }
            writeShort(out, "OK");
            out.writeByte(status);
            writeUser(out, token);
            return true;
        }
        return false;
    }

    // ?a=u: takes the player's tour scores, answers the rankings.
    private boolean progress(String token, DataInputStream in, DataOutputStream out) throws IOException {
        String player = playerKey(token);
        playerNames.put(player, in.readUTF());
        int revision = in.readInt();
        int count = in.readByte();
        int[] ids = new int[count];
        for (int p = 0; p < count; p++) {
            ids[p] = in.readInt();
            int score = in.readInt();
            int tour = tourIndex(ids[p]);
            if (revision == REVISION && tour >= 0 && score > 0) {
                Integer best = results.get(ids[p]).get(player);
                if (best == null || better(tour, score, best.intValue())) {
                    results.get(ids[p]).put(player, score);
                }
            }
        }
        boolean loggedIn = sessions.containsKey(token);
        List<String> names = new ArrayList<String>();
        ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
        DataOutputStream pages = new DataOutputStream(pageBytes);
        Map<String, Integer> totals = new HashMap<String, Integer>();
        for (int t = 0; t < tourIds.length; t++) {
            List<String> board = ranking(t);
            for (int r = 0; r < board.size(); r++) {
                Integer sum = totals.get(board.get(r));
                totals.put(board.get(r), (sum == null ? 0 : sum.intValue()) + points(r));
            }
        }
        for (int p = 0; p < count; p++) {
            int tour = tourIndex(ids[p]);
            List<String> board = tour < 0 ? new ArrayList<String>() : ranking(tour);
            Map<String, Integer> scores = tour < 0 ? new HashMap<String, Integer>() : results.get(ids[p]);
            int place = board.indexOf(player);
            pages.writeInt(place < 0 ? 0 : scores.get(player).intValue());
            pages.writeInt(place + 1);
            pages.writeInt(place < 0 ? 0 : points(place));
            int rows = Math.min(board.size(), 10);
            if (rows == 0 && !loggedIn) {
                // the game reads the first row's score (0: no results yet) when no account is logged in
                pages.writeInt(1);
                pages.writeInt(nameIndex(names, ""));
                pages.writeInt(0);
                continue;
            }
            pages.writeInt(rows);
            for (int r = 0; r < rows; r++) {
                pages.writeInt(nameIndex(names, playerNames.get(board.get(r))));
                pages.writeInt(scores.get(board.get(r)).intValue());
            }
        }
        List<String> overall = new ArrayList<String>(totals.keySet());
        sortByTotal(overall, totals);
        int place = overall.indexOf(player);
        pages.writeInt(place < 0 ? 0 : totals.get(player).intValue());
        pages.writeInt(place + 1);
        for (int r = 0; r < Math.min(3, overall.size()); r++) {
            pages.writeInt(nameIndex(names, playerNames.get(overall.get(r))));
            pages.writeInt(totals.get(overall.get(r)).intValue());
        }
        writeShort(out, "OK");
        out.writeByte(revision == REVISION ? 123 : 0);
        if (revision != REVISION) {
            return true;
        }
        out.writeInt(secondsLeft());
        out.writeByte(1);
        writeShort(out, MESSAGE);
        writeUser(out, token);
        out.writeInt(names.size());
        for (String name : names) {
            writeShort(out, name);
        }
        out.write(pageBytes.toByteArray());
        return true;
    }

    // c.php: ?a=u takes the campaign record ("KORa_score"), ?a=d gives it back.
    private boolean backup(String action, DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        String token = in.readUTF();
        boolean newToken = token.length() == 0;
        token = session(token);
        if ("u".equals(action)) {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            backups.put(token, record);
        } else if (!"d".equals(action)) {
            return false;
        }
        writeShort(out, "OK");
        if (newToken) {
            writeShort(out, token);
        }
        byte[] record = backups.get(token);
        if ("d".equals(action) && record == null) {
            out.writeByte(1);
            return true;
        }
        out.writeByte(0);
        if ("d".equals(action)) {
            out.writeInt(record.length);
            out.write(record);
        }
        return true;
    }

    // o.php5: the purchase channel; no purchase is offered, so no SMS details are given.
    private boolean purchase(DataInputStream in, DataOutputStream out) throws IOException {
        in.readByte();
        in.readUTF();
        writeShort(out, "OK");
        byte[] text = "Buying is not possible here.".getBytes("US-ASCII");
        out.writeInt(text.length);
        out.write(text);
        writeShort(out, "");
        writeShort(out, "");
        writeShort(out, "");
        return true;
    }

    private String session(String token) {
        if (token.length() == 0) {
            token = "K" + System.currentTimeMillis() % 100000 + "-" + ++tokenCount;
        }
        return token;
    }

    private String playerKey(String token) {
        Integer id = sessions.get(token);
        return id == null ? "token:" + token : "account:" + id;
    }

    private void writeUser(DataOutputStream out, String token) throws IOException {
        Integer id = sessions.get(token);
        out.writeInt(id == null ? -1 : id.intValue());
        writeShort(out, id == null ? "" : accounts.get(id.intValue() - 1)[0]);
    }

    private int accountId(String name) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i)[0].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    private int tourIndex(int id) {
        for (int i = 0; i < tourIds.length; i++) {
            if (tourIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // times (kinds 0 and 1) rank low first, scores (kind 2) high first
    private boolean better(int tour, int a, int b) {
        return tourKinds[tour] < 2 ? a < b : a > b;
    }

    private List<String> ranking(final int tour) {
        final Map<String, Integer> scores = results.get(tourIds[tour]);
        List<String> board = new ArrayList<String>(scores.keySet());
        java.util.Collections.sort(board, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                int sa = scores.get(a).intValue();
                int sb = scores.get(b).intValue();
                return sa == sb ? a.compareTo(b) : better(tour, sa, sb) ? -1 : 1;
            }
        });
        return board;
    }

    private static void sortByTotal(List<String> players, final Map<String, Integer> totals) {
        java.util.Collections.sort(players, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                int d = totals.get(b).intValue() - totals.get(a).intValue();
                return d != 0 ? d : a.compareTo(b);
            }
        });
    }

    private static int points(int place) {
        return place < PLACE_POINTS.length ? PLACE_POINTS[place] : 1;
    }

    // names go as 1-based indices into the name table sent before the pages
    private static int nameIndex(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name) + 1;
    }

    private int secondsLeft() {
        return (int) (tourEnd - System.currentTimeMillis() / 1000L);
    }

    private static void writeShort(DataOutputStream out, String text) throws IOException {
        byte[] b = text.getBytes("ISO-8859-1");
        out.writeByte(b.length);
        out.write(b);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        in.close();
        return all.toByteArray();
    }
}
