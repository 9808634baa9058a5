/*
 * Calls the game screen's methods and sets its fields by reflection to check its rules: the scroll
 * stack, the high score table, the record round trip of settings and state, multi-tap text entry
 * and text wrapping. One MIDlet serves the whole class; it is started at the main menu before the
 * first test and destroyed after the last. Tests that change shared fields do so inside a block
 * holding the screen's monitor. Phone.invoke locks the same object, so its calls wait until the
 * block ends. Some tests set tables or the language back afterwards.
 */
package com.ixtatec.jewelquestsolitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipe();
        phone = new Phone().toMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.destroy();
    }

    /**
     * Joins the players table's names with spaces, in table order.
     */
    private static String names() throws Exception {
        StringBuilder names = new StringBuilder();
        for (char[] name : (char[][]) phone.get("players")) {
            names.append(name).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void theScrollStackMovesByPagesAndStopsAtTheEnd() throws Exception {
        synchronized (phone.screen) {
            // After one advanceCursor the scroll offset is 2 × 18 = 36, and after three advances
            // the position is 4, where isAtEnd holds. popStack then removes the pushed entry so
            // later tests see the stack as before.
            phone.call("pushState", 36, 5, 18, 0, false);
            assertTrue((Boolean) phone.call("isAtStart"));
            phone.call("advanceCursor");
            assertEquals(2 * 18, phone.call("getScrollOffset"));
            phone.call("advanceCursor");
            phone.call("advanceCursor");
            assertEquals(4, phone.call("getCurrentPosition"));
            assertTrue((Boolean) phone.call("isAtEnd"));
            assertFalse((Boolean) phone.call("isAtStart"));
            phone.call("popStack");
        }
    }

    @Test
    public void theHighScoreTableKeepsTheTenBestInOrder() throws Exception {
        synchronized (phone.screen) {
            // Copies taken here are set back at the end, undoing the three additions.
            char[][] players = ((char[][]) phone.get("players")).clone();
            int[] scores = ((int[]) phone.get("scores")).clone();
            // MID and TIE both score 65000 and go after DOT's 70000 in the order they were added,
            // pushing UNA and WREN out. LOW's 500 is below the tenth score, 10000, so it is left
            // out.
            phone.call("addBaseScore", "MID".toCharArray(), 65000);
            phone.call("addBaseScore", "TIE".toCharArray(), 65000);
            phone.call("addBaseScore", "LOW".toCharArray(), 500);
            assertEquals("KIT ROY VALE DOT MID TIE FINN GUS HAL OWEN", names());
            assertArrayEquals(new int[] { 100000, 90000, 80000, 70000, 65000, 65000, 60000, 40000, 20000, 10000 }, (int[]) phone.get("scores"));
            phone.set("players", players);
            phone.set("scores", scores);
        }
    }

    @Test
    public void settingsAndStateSurviveTheirRecordRoundTrip() throws Exception {
        synchronized (phone.screen) {
            ((boolean[]) phone.get("levelUnlocked"))[3] = true;
            ((int[]) phone.get("quickScores"))[2] = 777;
            phone.set("completedLevels", 3);
            phone.set("savedName", "NICK".toCharArray());
            phone.call("setPlayerName", "ANA".toCharArray());
            // State and settings go to separate in-memory streams. languageIndex is set to 1 just
            // before saveSettings, so its value comes back from the settings record.
            ByteArrayOutputStream state = new ByteArrayOutputStream();
            phone.call("saveState", new DataOutputStream(state));
            ByteArrayOutputStream settings = new ByteArrayOutputStream();
            phone.set("languageIndex", 1);
            phone.call("saveSettings", new DataOutputStream(settings));

            // The fields are then disturbed with initLevels, a new score for ZED, cleared names
            // and language 0, so the asserts show that each value came back from the records.
            phone.call("initLevels");
            phone.call("addBaseScore", "ZED".toCharArray(), 95000);
            phone.set("savedName", null);
            phone.call("setPlayerName", new char[0]);
            phone.set("languageIndex", 0);
            phone.call("loadState", new DataInputStream(new ByteArrayInputStream(state.toByteArray())));
            phone.call("loadSettings", new DataInputStream(new ByteArrayInputStream(settings.toByteArray())));
            assertTrue(((boolean[]) phone.get("levelUnlocked"))[3]);
            assertEquals(777, ((int[]) phone.get("quickScores"))[2]);
            assertEquals(3, phone.get("completedLevels"));
            assertEquals("NICK", new String((char[]) phone.get("savedName")));
            assertEquals("ANA", new String((char[]) phone.call("getPlayerName")));
            // ZED is gone and the default table is back, so loading replaces the table with what
            // the records hold; music stays off, as it was when saved.
            assertEquals("KIT ROY VALE DOT FINN GUS HAL OWEN UNA WREN", names());
            assertEquals(1, phone.get("languageIndex"));
            assertFalse((Boolean) phone.get("musicPlaying"));
            // Sets the language back to 0, as it was before the test.
            phone.set("languageIndex", 0);
        }
    }

    @Test
    public void textEntryTakesTheDigitsAsLettersByMultiTap() throws Exception {
        // mapKey gives 5 for 14 outside text entry, but -1 for both 14 and 15 once state 26 starts
        // with an empty typedText.
        assertEquals(5, phone.call("mapKey", 14));
        synchronized (phone.screen) {
            phone.set("typedText", new char[0]);
            phone.call("setMenuState", 26);
        }
        assertEquals(-1, phone.call("mapKey", 14));
        assertEquals(-1, phone.call("mapKey", 15));
        // Four quick presses of 2 end back on a.
        phone.press('2', '2', '2', '2');
        assertEquals("a\n", phone.items());
        // Waiting 1.1 s lets the letter settle, so the next key starts a new character.
        Thread.sleep(1100);
        // The keys 5, LEFT and two presses of 0 end as a_.
        phone.press('5', Phone.LEFT, '0', '0');
        assertEquals("a_\n", phone.items());
        // Eight keys add only D G J M P T: the text stops at eight characters (a_ plus six), so 9
        // and the final 3 add nothing.
        phone.press('3', '4', '5', '6', '7', '8', '9', '3');
        assertEquals("a_DGJMPT\n", phone.items());
        // DOWN ends entry and returns to the main menu, state 5.
        phone.press(Phone.DOWN);
        phone.waitFor(5, 5);
        // a new entry begun with the key that ended the last one adds a letter
        synchronized (phone.screen) {
            phone.call("enterText", 26, "JADE".toCharArray());
        }
        // One press of 8 adds T, its first letter, after the four preset letters.
        phone.press('8');
        assertEquals("JADET\n", phone.items());
        phone.press(Phone.DOWN);
        phone.waitFor(5, 5);
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndNewLinesWithinTheWidth() throws Exception {
        Object font = phone.call("getSmallFont");
        char[] text = "one two three\nfour fivesixseveneight".toCharArray();
        // The last argument supplies lines that stay in front of the result. The text then breaks
        // at spaces and at the newline within width 60, and the unbroken word stays whole on its
        // own line.
        Object wrapped = Phone.invoke(phone.screen, "wrapText", font, text, 60, new char[][] { "zero".toCharArray() });
        char[][] lines = (char[][]) wrapped;
        assertEquals("zero|one two|three|four|fivesixseveneight", String.join("|", java.util.Arrays.stream(lines).map(String::new).toArray(String[]::new)));
        // The check skips the preset first line and the last line, which holds the unbroken word.
        for (int i = 1; i < lines.length - 1; i++) {
            assertTrue((Integer) Phone.invoke(font, "measureText", lines[i], 0, lines[i].length) <= 60);
        }
    }
}
