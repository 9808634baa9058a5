/*
 * Background worker that runs network requests one at a time for a game screen. Callers add an
 * operation code, its screen and an optional string payload to three parallel vectors while
 * holding this object's monitor, then notify. The single thread started by the constructor takes
 * the oldest entry, runs the request outside the lock and reports the result through callbacks on
 * that screen. Negative constant opcodes select fixed operations, and any other Integer is a score
 * to submit. After stop, the thread exits at its next loop or wait check, and callbacks are
 * skipped once the flag is seen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class NetworkRequestQueue implements Runnable {

    /**
     * Entry i of each vector belongs to the same request, so the three are always added to and
     * removed from together under the monitor.
     */
    private Vector opcodes;
    private Vector screens;
    private Vector payloads;

    /**
     * The worker reads this without the lock, so volatile makes stop visible to it.
     */
    private volatile boolean stopped;

    /**
     * run compares opcodes by reference. queueSubmitScore creates a new Integer, so even a score
     * of -1 to -5 is handled as a score, never as one of these operations.
     */
    private static final Integer OP_HIGH_SCORES    = new Integer(-1);
    private static final Integer OP_FETCH_NICKNAME = new Integer(-2);
    private static final Integer OP_POST_RATING    = new Integer(-3);
    private static final Integer OP_RECOMMEND      = new Integer(-4);
    private static final Integer OP_REGISTER       = new Integer(-5);

    public final synchronized void queueRecommend(GameScreen screen) {
        opcodes.addElement(OP_RECOMMEND);
        screens.addElement(screen);
        payloads.addElement(null);
        notify();
    }

    public final synchronized void queueNickname(GameScreen screen) {
        opcodes.addElement(OP_FETCH_NICKNAME);
        screens.addElement(screen);
        payloads.addElement(null);
        notify();
    }

    public final synchronized void queueHighScores(GameScreen screen, int gameId, int firstRank) {
        opcodes.addElement(OP_HIGH_SCORES);
        screens.addElement(screen);
        // Payload has the form gameId|firstRank, for example 3|11, and the worker splits it again.
        payloads.addElement(new StringBuffer().append(gameId).append('|').append(firstRank).toString());
        notify();
    }

    public final synchronized void queueRegister(String nickname, String password, GameScreen screen) {
        opcodes.addElement(OP_REGISTER);
        screens.addElement(screen);
        // Payload is nickname|password, or the nickname alone when password is null.
        payloads.addElement(password != null ? new StringBuffer().append(nickname).append('|').append(password).toString() : nickname);
        notify();
    }

    /**
     * Waits while the queue is empty, takes the head of all three vectors together, then runs the
     * request without holding the lock so callers can keep enqueueing meanwhile.
     */
    public final void run() {
        while (!stopped) {
            Integer opcode;
            GameScreen screen;
            String payload;
            synchronized (this) {
                while (opcodes.size() == 0) {
                    // Checks stopped after each wakeup, so stop ends a waiting worker without
                    // running anything still queued.
                    try { wait(); } catch (InterruptedException ignored) {}
                    if (stopped) return;
                }
                opcode = (Integer) opcodes.elementAt(0);
                screen = (GameScreen) screens.elementAt(0);
                payload = (String) payloads.elementAt(0);
                opcodes.removeElementAt(0);
                screens.removeElementAt(0);
                payloads.removeElementAt(0);
            }
            // A positive result passes the buffer's text to the screen; zero or a negative result
            // goes to onNicknameFailed as the code.
            if (opcode == OP_FETCH_NICKNAME) {
                StringBuffer buf = new StringBuffer();
                int value = SpriteSheet.lookupUserProp("nickname", buf);
                if (stopped) continue;
                if (value > 0) screen.onNicknameReceived(buf.toString());
                else screen.onNicknameFailed(value);
            } else if (opcode == OP_HIGH_SCORES) {
                // Splits at the last '|' (character 124) back into the two numbers.
                int splitIdx = payload.lastIndexOf(124);
                int gameId = Integer.parseInt(payload.substring(0, splitIdx));
                int firstRank = Integer.parseInt(payload.substring(splitIdx + 1));
                DataInputStream stream = SpriteSheet.getHighScore(gameId, firstRank, null);
                if (stream != null) {
                    SpriteSheet table = new SpriteSheet();
                    // A non-negative load result delivers the table and skips the failure
                    // callback. A null stream or a negative load falls through to
                    // onHighScoresFailed.
                    if (table.load(stream) > -1 && !stopped) {
                        screen.onHighScoresLoaded(table);
                        continue;
                    }
                }
                if (!stopped) screen.onHighScoresFailed();
            } else if (opcode == OP_POST_RATING) {
                // result stays 0 if any step throws, which reports failure; finally closes the
                // streams and the connection in every case.
                int result = 0;
                DataInputStream stream = null;
                DataOutputStream out = null;
                HttpConnection conn = null;
                System.out.println("Post rating");
                int stars = Integer.parseInt(payload);
                try {
                    conn = SpriteSheet.openConnection();
                    out = SpriteSheet.openRequest(conn, 1);
                    out.writeUTF("M7RateGame");
                    out.writeInt(stars);
                    stream = SpriteSheet.openResponseStream(conn);
                    result = stream.readInt();
                } catch (Exception ignored) {
                } finally {
                    if (out != null) try { out.close(); } catch (IOException ignored) {}
                    if (stream != null) try { stream.close(); } catch (IOException ignored) {}
                    if (conn != null) try { conn.close(); } catch (IOException ignored) {}
                }
                System.out.println("Rating posted");
                if (!stopped) {
                    if (result > 0) screen.onRatingPosted();
                    else screen.onRatingFailed();
                }
            } else if (opcode == OP_RECOMMEND) {
                Vector recommendations = null;
                HttpConnection conn = null;
                DataInputStream stream = null;
                DataOutputStream out = null;
                try {
                    conn = SpriteSheet.openConnection();
                    out = SpriteSheet.openRequest(conn, 1);
                    out.writeUTF("M7RecommendGame");
                    stream = SpriteSheet.openResponseStream(conn);
                    // The response is a status int, then, if that is positive, a count followed by
                    // that many UTF strings. A non-positive status or any exception leaves
                    // recommendations null and reports the list as empty.
                    if (stream.readInt() > 0) {
                        int count = stream.readInt();
                        recommendations = new Vector(count);
                        for (int i = 0; i < count; i++) {
                            recommendations.addElement(stream.readUTF());
                        }
                    }
                } catch (Exception ignored) {
                    recommendations = null;
                } finally {
                    if (out != null) try { out.close(); } catch (IOException ignored) {}
                    if (stream != null) try { stream.close(); } catch (IOException ignored) {}
                    if (conn != null) try { conn.close(); } catch (IOException ignored) {}
                }
                if (!stopped) {
                    if (recommendations == null) screen.onRecommendEmpty();
                    else screen.onRecommendReceived();
                }
            } else if (opcode == OP_REGISTER) {
                // result starts at -1, so an exception reports onRegisterFailed(-1); a
                // non-negative reply from the server counts as success.
                int result = -1;
                DataOutputStream out = null;
                DataInputStream stream = null;
                HttpConnection conn = null;
                String nickname;
                String password = null;
                // Splits at the last '|'. Without one, the whole payload is the nickname and no
                // password field is written.
                int splitIdx = payload.lastIndexOf(124);
                if (splitIdx != -1) {
                    nickname = payload.substring(0, splitIdx);
                    password = payload.substring(splitIdx + 1);
                } else {
                    nickname = payload;
                }
                try {
                    conn = SpriteSheet.openConnection();
                    out = SpriteSheet.openRequest(conn, 1);
                    out.writeUTF("M7Register");
                    out.writeUTF(nickname);
                    if (password != null) out.writeUTF(password);
                    stream = SpriteSheet.openResponseStream(conn);
                    result = stream.readInt();
                } catch (Exception ignored) {
                } finally {
                    if (out != null) try { out.close(); } catch (IOException ignored) {}
                    if (stream != null) try { stream.close(); } catch (IOException ignored) {}
                    if (conn != null) try { conn.close(); } catch (IOException ignored) {}
                }
                if (!stopped) {
                    if (result >= 0) screen.onRegistered();
                    else screen.onRegisterFailed(result);
                }
            } else {
                // Any other opcode is a score: its int value goes to addHighScore, and a
                // non-negative result delivers the buffer's text.
                StringBuffer buf = new StringBuffer();
                int result = SpriteSheet.addHighScore(opcode.intValue(), null, null, buf);
                if (stopped) continue;
                if (result >= 0) screen.onScoreSubmitted(buf.toString());
                else screen.onSubmitFailed();
            }
        }
    }

    /**
     * Sets the flag before notifying, so a worker woken from wait sees it and returns. A request
     * already in progress finishes, but its callback is skipped.
     */
    public final void stop() {
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    /**
     * The score itself serves as the opcode, with no payload.
     */
    public final synchronized void queueSubmitScore(int score, GameScreen screen) {
        opcodes.addElement(new Integer(score));
        screens.addElement(screen);
        payloads.addElement(null);
        notify();
    }

    public final synchronized void queueRating(int stars, GameScreen screen) {
        opcodes.addElement(OP_POST_RATING);
        screens.addElement(screen);
        // Stars are sent as a decimal string and parsed back to an int by the worker.
        payloads.addElement(Integer.toString(stars));
        notify();
    }

    /**
     * Calls SpriteSheet.initialize with the MIDlet before starting the worker thread, so every
     * request the thread runs comes after that call.
     */
    public NetworkRequestQueue(MIDlet midlet) {
        opcodes = new Vector();
        screens = new Vector();
        payloads = new Vector();
        stopped = false;
        SpriteSheet.initialize(midlet);
        new Thread(this).start();
    }
}
