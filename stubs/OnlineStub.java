// OnlineStub: a stand-in for the online server of Jewel Quest Solitaire (the "Unity" entry
// point, UNITYENTRYPOINT, that the phone POSTs to). Written for development and tests only:
// it keeps users, scores, ratings and recommendations in memory and is NOT the real service.
// Run: java stubs/OnlineStub.java [PORT]   (default 8765; binds 127.0.0.1, any path)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

public class OnlineStub {
    static final int PROTOCOL = 80001;
    static final int PAGE = 10;

    /** One submitted score; the table is kept in submission order and sorted on demand. */
    static final class Score {
        final String name; final int score; final long seq;
        Score(String name, int score, long seq) { this.name = name; this.score = score; this.seq = seq; }
    }

    static final Map<String, String> nicknames = new HashMap<>();   // userId -> nickname
    static final Map<String, String> pins = new HashMap<>();        // userId -> pin (kept, not checked)
    static final List<Score> scores = new ArrayList<>();
    static final List<Integer> ratings = new ArrayList<>();
    static final Set<String> recommenders = new LinkedHashSet<>();  // userIds, first recommendation first
    static long seq = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OnlineStub::handle);
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream is = ex.getRequestBody()) { body = is.readAllBytes(); }
        int txId = 0;
        String op = "?";
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        String log;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int version = in.readInt();
            String userId = in.readUTF();
            in.readInt();                 // deviceId
            int gameId = in.readInt();
            in.readUTF();                 // language
            in.readInt();                 // reserved, 0
            txId = in.readInt();
            op = in.readUTF();
            if (version != PROTOCOL) throw new IOException("bad protocol " + version);
            synchronized (OnlineStub.class) {
                log = answer(op, userId, gameId, in, new DataOutputStream(reply));
            }
        } catch (IOException | RuntimeException e) {
            reply.reset();
            new DataOutputStream(reply).writeInt(-1);
            log = "-1 (" + e + ")";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeLong(System.currentTimeMillis());
        d.writeInt(txId);
        d.writeUTF("OK");
        d.writeInt(0);
        reply.writeTo(d);
        d.flush();
        byte[] bytes = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        System.out.println(op + " -> " + log);
        System.out.flush();
    }

    /** Reads the operation's arguments, updates the state, writes the reply; returns a log text. */
    static String answer(String op, String userId, int gameId, DataInputStream in, DataOutputStream out)
            throws IOException {
        switch (op) {
            case "LookupUserProp": {
                String key = in.readUTF();
                String value = "nickname".equals(key) ? nicknames.get(userId) : null;
                out.writeInt(value != null ? 1 : 0);
                out.writeUTF(value != null ? value : "");
                return value != null ? key + " = " + value : key + " not found";
            }
            case "M7Register": {
                String nick = in.readUTF();
                String pin = in.available() > 0 ? in.readUTF() : null;
                int result;
                if (nick.trim().isEmpty()) {
                    result = -3;
                } else if (takenByOther(nick, userId)) {
                    result = -2;
                } else {
                    nicknames.put(userId, nick);
                    if (pin != null) pins.put(userId, pin);
                    result = nicknames.size();
                }
                out.writeInt(result);
                return "\"" + nick + "\" for " + userId + " = " + result;
            }
            case "addHighScore": {
                int score = in.readInt();
                in.readUTF();
                in.readUTF();
                String name = displayName(userId);
                Score entry = new Score(name, score, seq++);
                scores.add(entry);
                int rank = sorted().indexOf(entry);
                String text = name + ": " + score + " is ranked " + (rank + 1) + " of " + scores.size();
                out.writeInt(rank);
                out.writeUTF(text);
                return rank + " \"" + text + "\"";
            }
            case "getHighScore": {
                int askedGame = in.readInt();
                int first = Math.max(0, in.readInt());
                in.readUTF();
                List<Score> table = sorted();
                int n = Math.max(0, Math.min(PAGE, table.size() - first));
                out.writeInt(0);
                out.writeUTF("Online high scores");
                out.writeInt(table.size());
                out.writeInt(first);
                out.writeInt(0);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    Score s = table.get(first + i);
                    out.writeInt(first + i + 1);
                    out.writeUTF(s.name);
                    out.writeInt(s.score);
                    out.writeUTF("");
                }
                return "game " + askedGame + ", " + n + " of " + table.size() + " from " + first;
            }
            case "M7RateGame": {
                int stars = in.readInt();
                if (stars < 1 || stars > 5) {
                    out.writeInt(0);
                    return "0 (rejected " + stars + " stars)";
                }
                ratings.add(stars);
                double avg = ratings.stream().mapToInt(Integer::intValue).average().orElse(0);
                out.writeInt(ratings.size());
                return ratings.size() + String.format(" (%d stars, average %.2f)", stars, avg);
            }
            case "M7RecommendGame": {
                recommenders.add(userId);
                out.writeInt(recommenders.size());
                out.writeInt(recommenders.size());
                List<String> names = new ArrayList<>();
                for (String id : recommenders) names.add(displayName(id));
                for (String name : names) out.writeUTF(name);
                return recommenders.size() + " " + names;
            }
            default:
                out.writeInt(-1);
                return "-1 (unknown operation)";
        }
    }

    static boolean takenByOther(String nick, String userId) {
        for (Map.Entry<String, String> e : nicknames.entrySet())
            if (e.getValue().equals(nick) && !e.getKey().equals(userId)) return true;
        return false;
    }

    static String displayName(String userId) {
        String nick = nicknames.get(userId);
        return nick != null ? nick : userId;
    }

    /** Scores by score descending; ties keep submission order (earlier first). */
    static List<Score> sorted() {
        List<Score> table = new ArrayList<>(scores);
        table.sort(Comparator.comparingInt((Score s) -> s.score).reversed().thenComparingLong(s -> s.seq));
        return table;
    }
}
