/*
 * Checks the game's online menu against a local HTTP server run from stubs/OnlineStub.java in a
 * separate JVM that lasts for the whole class. startStub picks a free port, waits for the server's
 * listening line, then drains its log on a thread so the child never stalls writing output. Each
 * test makes a fresh first run with online(), which points UNITYENTRYPOINT at a port and sets
 * UNITYUSERID, then picks items and reads the result through answer(), which polls until the text
 * no longer starts with Connecting. The stub keeps its state in one process, so nicknames and
 * scores sent in one test are still there in the next.
 */
package com.ixtatec.jewelquestsolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
    /**
     * Expected answer to any request that cannot reach the server.
     */
    private static final String NO_CONNECTION = "Could not connect. Please try again later.";
    private static Process stub;
    /**
     * Port of the stub, shared by every test in the class.
     */
    private static int port;
    private Phone phone;

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port. The socket closes on return, so the
        // port is only likely to stay free; the server-down test relies on nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        port = freePort();
        // Runs the stub as a single-file source program with the same Java that runs the tests,
        // with stderr merged into stdout.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/OnlineStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the stub prints its first line, so no test starts before the server accepts
        // connections.
        assertEquals("listening on " + port, out.readLine());
        // Keeps reading and discarding the stub's per-request log lines.
        new Thread(() -> out.lines().forEach(line -> { })).start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    /** A first run as the given user, at the online menu, with the server on the given port. */
    private Phone online(String user, int serverPort) throws Exception {
        // One test can make several runs, so the previous MIDlet is destroyed before its record
        // stores are wiped.
        if (phone != null) {
            phone.destroy();
        }
        Phone.wipe();
        phone = new Phone("UNITYENTRYPOINT: http://localhost:" + serverPort + "/unity", "UNITYUSERID: " + user).toMainMenu();
        // From the main menu, two UPs go from the first item round to the sixth of seven, Online,
        // state 9.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor(5, 9);
        assertEquals("Nickname\nRegister\nSubmit best score\nOnline high scores\nRate this game\nRecommend\nBack\n", phone.items());
        return phone;
    }

    /** Chooses an item of the online menu and waits for the answer the next frames show. */
    private String request(int item) throws Exception {
        // item counts DOWN presses from the first online item; for example, 2 reaches Submit best
        // score. It assumes the cursor is on that first item.
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // Requests show their answer as menu items in state 13.
        return answer(13);
    }

    private String answer(int state) throws Exception {
        phone.waitFor(5, state);
        // State 14 keeps its text in the message field rather than the menu items.
        String text = state == 14 ? message() : phone.items();
        // Polls at most 100 times with 50 ms between, about five seconds, while the text starts
        // with Connecting. After that the last text is returned as it is.
        for (int i = 0; i < 100 && text.startsWith("Connecting"); i++) {
            Thread.sleep(50);
            text = state == 14 ? message() : phone.items();
        }
        // Line breaks become spaces so that a wrapped answer compares as one sentence.
        return text.replace('\n', ' ').trim();
    }

    private String message() throws Exception {
        StringBuilder text = new StringBuilder();
        for (char[] line : (char[][]) phone.get("message")) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /** A high score table as the server sends it, with n entries. */
    private static DataInputStream table(int n) throws IOException {
        // Same layout the stub's getHighScore writes after its leading zero: title, total, first
        // index, a zero, count, then rank, name, score and an empty string for each entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Online high scores");
        out.writeInt(n);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeInt(i + 1);
            out.writeUTF("AL");
            out.writeInt(100);
            out.writeUTF("");
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private void back() throws Exception {
        // SOFT_LEFT leaves an answer and must return to the online menu, state 9.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(5, 9);
    }

    @Test
    public void aPlayerRegistersANicknameWithAPinAndTheServerKnowsIt() throws Exception {
        online("ann", port);
        assertEquals("No nickname is registered.", request(0));
        back();
        // Register opens nickname entry in state 31, and UP with nothing typed must stay there.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 31);
        phone.press(Phone.UP);
        assertEquals(31, phone.state());
        // Keys 2 and 6 type AM. UP moves on to PIN entry, state 32, where an empty PIN is refused
        // in the same way.
        phone.press('2', '6');
        phone.press(Phone.UP);
        phone.waitFor(5, 32);
        phone.press(Phone.UP);
        assertEquals(32, phone.state());
        // The PIN shows as one star per digit followed by the cursor mark.
        phone.press('1', '2', '3', '4');
        assertEquals("****_\n", phone.items());
        phone.press(Phone.UP);
        assertEquals("Registered as AM", answer(13));
        back();
        assertEquals("Your nickname: AM", request(0));
        // A successful registration also stores the nickname in savedName.
        assertEquals("AM", new String((char[]) phone.get("savedName")));

        // A second user on a wiped phone asks for AM with PIN 9 and must be told it is taken,
        // since the stub still holds ann's nickname.
        online("bob", port);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 31);
        phone.press('2', '6', Phone.UP, '9', Phone.UP);
        assertEquals("That nickname is already taken.", answer(13));
    }

    @Test
    public void theBestScoreGoesOnlineAndRatingAndRecommendingAreAnswered() throws Exception {
        online("cat", port);
        ((int[]) phone.get("quickScores"))[2] = 4321;
        assertEquals("cat: 4321 is ranked 1 of 1", request(2));
        back();
        // Three DOWNs reach Online high scores, shown in state 15.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 15);
        assertEquals("Online high scores\n1. cat  4321\n", phone.items());
        // a sheet that held a longer table reads a shorter one
        Object sheet = phone.screen.getClass().getClassLoader().loadClass("unnamed.SpriteSheet").newInstance();
        assertEquals(2, Phone.invoke(sheet, "load", table(2)));
        assertEquals(1, Phone.invoke(sheet, "load", table(1)));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 9);
        // Three UPs from the first item wrap round to Rate this game, whose choice is state 14;
        // three DOWNs and FIRE send a rating.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor(5, 14);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Thank you for rating the game!", answer(14));
        assertEquals(4, phone.get("activeItem"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 9);
        assertEquals("Thank you for recommending the game!", request(5));
    }

    @Test
    public void withTheServerDownEveryRequestShowsItsFailureAndTheGameGoesOn() throws Exception {
        // A port with nothing listening makes the requests fail to connect, yet Nickname still
        // reports no nickname rather than a failure.
        online("dan", freePort());
        assertEquals("No nickname is registered.", request(0));
        back();
        assertEquals(NO_CONNECTION, request(2));
        back();
        assertEquals(NO_CONNECTION, request(3));
        back();
        assertEquals(NO_CONNECTION, request(5));
        back();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 31);
        // Registration fails only once both a nickname and a PIN have been entered.
        phone.press('3', Phone.UP, '5', Phone.UP);
        assertEquals(NO_CONNECTION, answer(13));
        back();
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor(5, 14);
        phone.press(Phone.FIRE);
        assertEquals(NO_CONNECTION, answer(14));
        // Two SOFT_RIGHTs leave the rating and the online menu for the main menu, state 5, showing
        // the game still runs.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.waitFor(5, 5);
    }
}
