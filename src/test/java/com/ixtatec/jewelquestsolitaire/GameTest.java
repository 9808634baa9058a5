/*
 * Drives the game end to end through the Phone harness. Each test wipes storage, walks the menus
 * into level 1 with a seeded deal, then plays by key presses. It checks the game's fields and
 * screen items, which it reads back by name. Screens and states are reached by waiting on numeric
 * pairs, and the cards, stock and waste can be overwritten to set up exact positions. Cards are
 * numbered so that value / 4 is the rank, which both the greedy player and the rule test rely on.
 */
package com.ixtatec.jewelquestsolitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class GameTest {
    /**
     * Rebuilt by startLevelOne and by the persistence check; stop destroys whichever instance is
     * current after each test.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    /** From the main menu through Quest (10, its story page, 9) or Quick play (14, 13) into a game of level 1 dealt from the seed. */
    private void startLevelOne(boolean quest, long seed, String... properties) throws Exception {
        if (phone != null) {
            phone.destroy();
        }
        // Wiping before each start makes unlocks and scores begin empty, so the locked-level list
        // checked below holds.
        Phone.wipe();
        phone = new Phone(properties).toMainMenu();
        if (!quest) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor(quest ? 9 : 13, quest ? 21 : 20);
        if (quest) {
            phone.press(Phone.FIRE);
            phone.waitFor(9, 20);
            assertEquals("Level 1\nLevel 2 (locked)\nLevel 3 (locked)\n", phone.items());
        }
        // Installed just before the FIRE that starts the level, so the deal depends only on the
        // seed.
        phone.set("random", new Random(seed));
        phone.press(Phone.FIRE);
        phone.waitFor(quest ? 8 : 12, -1);
        // Polls until gameMode reaches 0, so later presses reach the running game.
        while ((Integer) phone.get("gameMode") != 0) {
            Thread.sleep(50);
        }
    }

    /** Plays the first column whose bottom card plays, else draws, until the game is over. */
    private void playGreedily() throws Exception {
        int game = phone.screen();
        // Stops when the screen changes or endTimer becomes nonzero, that is once the game has a
        // result pending.
        while (phone.screen() == game && (Integer) phone.get("endTimer") == 0) {
            int[][] cards = (int[][]) phone.get("cards");
            int waste = (Integer) phone.get("waste");
            int column = -1;
            for (int c = 0; c < cards.length && column < 0; c++) {
                int r = cards[c].length - 1;
                // -1 marks a played slot, so the bottom card is the last entry that is not -1.
                while (r >= 0 && cards[c][r] == -1) {
                    r--;
                }
                // Rank gap modulo 13: a king (51 / 4 = 12) over an ace waste (0) gives (12 - 0 +
                // 13) % 13 = 12, so kings and aces count as adjacent; an empty column gives 0 and
                // is never chosen.
                int distance = r < 0 ? 0 : (cards[c][r] / 4 - waste / 4 + 13) % 13;
                if (distance == 1 || distance == 12) {
                    column = c;
                }
            }
            if (column >= 0) {
                phone.press('1' + column, Phone.FIRE);
            } else {
                // No column fits, so draw from the stock.
                phone.press('0');
            }
        }
    }

    @Test
    public void aQuestWinUnlocksTheNextLevelAndItsScoreGoesIntoTheHighScores() throws Exception {
        startLevelOne(true, 11);
        playGreedily();
        phone.waitFor(9, 22);
        int score = (Integer) phone.get("lastScore");
        assertTrue(phone.items().startsWith("Level complete!\nScore " + score));
        assertTrue(((boolean[]) phone.get("levelUnlocked"))[1]);
        assertEquals(1, phone.get("completedLevels"));
        assertEquals(score, ((int[]) phone.get("bestScores"))[0]);

        // The win leads to the name entry screen, which starts with only the cursor.
        phone.press(Phone.FIRE);
        phone.waitFor(5, 26);
        assertEquals("_\n", phone.items());
        phone.press(Phone.UP);
        // UP with an empty name leaves the entry state unchanged.
        assertEquals(26, phone.state());
        // The key groups '2','2' and '6','6','6' spell BO, with a 1.2 second pause between them.
        phone.press('2', '2');
        Thread.sleep(1200);
        phone.press('6', '6', '6');
        assertEquals("BO\n", phone.items());
        phone.press(Phone.UP);
        phone.waitFor(5, 7);
        assertTrue(phone.items().contains(". BO  " + score + "\n"));

        // A fresh Phone without a wipe checks that the unlock and the entered name were stored.
        phone.destroy();
        phone = new Phone();
        phone.waitFor(5, 1);
        assertTrue(((boolean[]) phone.get("levelUnlocked"))[1]);
        assertEquals("BO", new String((char[]) phone.call("getPlayerName")));
    }

    @Test
    public void aQuestLossShowsOutOfCardsAndUnlocksNothing() throws Exception {
        startLevelOne(true, 19);
        playGreedily();
        phone.waitFor(9, 23);
        assertTrue(phone.items().startsWith("Out of cards!\n"));
        assertFalse(((boolean[]) phone.get("levelUnlocked"))[1]);
        assertEquals(0, ((int[]) phone.get("bestScores"))[0]);
    }

    @Test
    public void theInGameMenuResumesRestartsAndLeaves() throws Exception {
        startLevelOne(true, 5);
        // One draw moves stockPos from 1 to 2 before the snapshot.
        phone.press('0');
        int[][] cards = (int[][]) phone.get("cards");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 44);
        assertEquals("Resume\nRestart level\nMusic: off\nMain menu\n", phone.items());
        // The third item toggles music from off to on.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.items().contains("Music: on"));
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor(8, -1);
        // Resume keeps both the layout and the stock position.
        assertArrayEquals(cards, (int[][]) phone.get("cards"));
        assertEquals(2, phone.get("stockPos"));

        // Pausing the MIDlet also opens the in-game menu.
        Phone.invoke(phone.midlet, "pauseApp");
        phone.waitFor(7, 44);
        // Restart redeals: stockPos returns to 1 and the cards differ from the snapshot.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(8, -1);
        assertEquals(1, phone.get("stockPos"));
        assertFalse(java.util.Arrays.deepEquals(cards, (int[][]) phone.get("cards")));

        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 44);
        // UP and FIRE choose Main menu, which leaves cards null.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor(4, -1);
        phone.waitFor(5, 5);
        assertNull(phone.get("cards"));
    }

    @Test
    public void quickPlayRecordsItsOwnBestAndUnlocksNothing() throws Exception {
        startLevelOne(false, 11);
        playGreedily();
        phone.waitFor(13, 22);
        int score = (Integer) phone.get("lastScore");
        // Quick play stores its score in quickScores only, leaving the quest best and the unlocks
        // untouched.
        assertEquals(score, ((int[]) phone.get("quickScores"))[0]);
        assertEquals(0, ((int[]) phone.get("bestScores"))[0]);
        assertFalse(((boolean[]) phone.get("levelUnlocked"))[1]);
    }

    @Test
    public void theGamesDebugCommandsActInDebugMode() throws Exception {
        // The UNITYDEBUG property enables the # key codes typed below.
        startLevelOne(true, 5, "UNITYDEBUG: true");
        phone.type("#4343");
        assertTrue((Boolean) phone.get("showAll"));
        phone.type("#7879");
        assertNull(phone.get("gameMessage"));
        phone.type("#3673");
        // This code opens the in-game menu. The test then leaves to the main menu and opens
        // another screen, and a further code returns to the game with showAll cleared.
        phone.waitFor(7, 44);
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor(5, 5);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 6);
        phone.type("#7867");
        phone.waitFor(8, -1);
        assertFalse((Boolean) phone.get("showAll"));
    }

    @Test
    public void playsFollowTheRankStreakDrawBonusAndEndRules() throws Exception {
        // Ranks by value / 4: ace 0, two 1, four 3, five 4, nine 8, queen 11, king 12.
        int aceOfSpades = 0, twoOfHearts = 5, fourOfDiamonds = 14, fiveOfSpades = 16, nineOfClubs = 35, queenOfSpades = 44, kingOfClubs = 51;
        startLevelOne(true, 5);
        // The layout is replaced while holding phone.screen's lock, so the four fields change
        // together.
        synchronized (phone.screen) {
            phone.set("cards", new int[][] { { twoOfHearts }, { queenOfSpades, kingOfClubs }, {}, {}, {}, {}, { fiveOfSpades } });
            phone.set("stock", new int[] { aceOfSpades, aceOfSpades, fourOfDiamonds, nineOfClubs, nineOfClubs });
            phone.set("stockPos", 1);
            phone.set("waste", aceOfSpades);
        }
        // A five on an ace waste is a gap of 4, so the press scores nothing and the card stays.
        phone.press('7', Phone.FIRE);
        assertEquals(0, phone.get("gameScore"));
        assertEquals(fiveOfSpades, ((int[][]) phone.get("cards"))[6][0]);
        // A two on an ace scores 100 and leaves -1 in its slot.
        phone.press('1', Phone.FIRE);
        assertEquals(100, phone.get("gameScore"));
        assertEquals(-1, ((int[][]) phone.get("cards"))[0][0]);
        // Drawing takes stock[1], another ace, as the waste and resets the streak.
        phone.press('0');
        assertEquals(0, phone.get("streak"));
        assertEquals(2, phone.get("stockPos"));
        // A king on an ace wraps round for 100, then the queen on the king is the second play in
        // the streak and scores 200.
        phone.press('2', Phone.FIRE, Phone.FIRE);
        assertEquals(100 + 100 + 200, phone.get("gameScore"));
        // Drawing the four leaves two nines in the stock. The five on the four adds 100, and
        // clearing every column wins with 500 for each of the two cards left.
        phone.press('0', '7', Phone.FIRE);
        assertEquals(400 + 100 + 2 * 500, phone.get("gameScore"));
        assertEquals(1, phone.get("gameResult"));

        // A second deal tests the loss.
        startLevelOne(true, 5);
        synchronized (phone.screen) {
            phone.set("cards", new int[][] { { fiveOfSpades }, {}, {}, {}, {}, {}, {} });
            phone.set("stock", new int[] { kingOfClubs, aceOfSpades });
            phone.set("stockPos", 1);
            phone.set("waste", kingOfClubs);
        }
        // Drawing the ace empties the stock and the five cannot play on it, so the game ends as a
        // loss with result 2.
        phone.press('0');
        assertEquals(2, phone.get("gameResult"));
    }
}
