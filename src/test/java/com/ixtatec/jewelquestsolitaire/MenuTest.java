/*
 * Drives the real MIDlet through Phone key presses to check the main menu's branches: options,
 * reset of all data, high scores, the help book, exit, pausing and keypad debug codes. Every test
 * except the pause one begins with start(), which wipes the record stores so the run is a first
 * run and walks it to the main menu; stop() destroys the MIDlet after each test. A test presses
 * key codes, blocks in waitFor until the expected screen and menu state appear, and only then
 * reads items() or fields of the game screen by reflection.
 */
package com.ixtatec.jewelquestsolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * JUnit makes a new MenuTest for each test, so this field starts null and each test sets it
     * through start() or directly.
     */
    private Phone phone;

    /**
     * Each property line goes to Phone, where it replaces the JAD line with the same key up to the
     * first colon. The wipe must come before the new Phone so the game finds no saved language or
     * settings.
     */
    private Phone start(String... properties) throws Exception {
        Phone.wipe();
        phone = new Phone(properties);
        return phone.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    @Test
    public void optionsToggleTheMusicAndChangeTheLanguage() throws Exception {
        start();
        // Two DOWNs from the first main menu item land on the third, Options, which waitFor
        // expects as state 6.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 6);
        assertEquals("Music: off\nLanguage\nReset all data\nBack\n", phone.items());
        // FIRE on the still-selected first item turns music on, which both the label and the
        // musicPlaying field must show.
        phone.press(Phone.FIRE);
        assertTrue(phone.items().startsWith("Music: on\n"));
        assertTrue((Boolean) phone.get("musicPlaying"));
        // DOWN and FIRE open Language, state 0, the same list a first run shows; DOWN and FIRE
        // there pick the second entry, Español.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 0);
        phone.press(Phone.DOWN, Phone.FIRE);
        // The language change passes through screen 16, in any state, before the options return in
        // Spanish with music still on and the right soft key relabelled.
        phone.waitFor(16, -1);
        phone.waitFor(5, 6);
        assertEquals("Música: sí\nIdioma\nBorrar todos los datos\nVolver\n", phone.items());
        assertEquals("Volver", new String((char[]) phone.get("rightSoftKey")));
    }

    @Test
    public void resetAllDataPutsTheDefaultTableAndProgressBackAfterAConfirmation() throws Exception {
        start();
        // A high score and an unlocked level 1 are planted by reflection so the reset has
        // something to undo.
        phone.call("addBaseScore", "ZED".toCharArray(), 99999);
        ((boolean[]) phone.get("levelUnlocked"))[1] = true;
        // In Options, two DOWNs reach Reset all data, whose confirmation is state 12.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 12);
        // SOFT_RIGHT declines, so the planted unlock must survive.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 6);
        assertTrue(((boolean[]) phone.get("levelUnlocked"))[1]);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 12);
        // SOFT_LEFT confirms: the game goes back to state 0, the language choice, with the unlock
        // gone, ROY second in the default table and no saved state left.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(5, 0);
        assertFalse(((boolean[]) phone.get("levelUnlocked"))[1]);
        assertEquals("ROY", new String(((char[][]) phone.get("players"))[1]));
        assertEquals(0, phone.call("getSavedStateCount"));
    }

    @Test
    public void highScoresShowTheTenEntriesWithLongNamesCut() throws Exception {
        start();
        // A ten-letter name scoring between the first two defaults lands second. The list still
        // has ten lines, so the old tenth entry drops off, and the name shows as its first eight
        // letters plus an ellipsis.
        phone.call("addBaseScore", "MAXIMILIAN".toCharArray(), 95000);
        // Three DOWNs reach the fourth main menu item, High scores, state 7.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 7);
        String[] lines = phone.items().split("\n");
        assertEquals(10, lines.length);
        assertEquals("1. KIT  100000", lines[0]);
        assertEquals("2. MAXIMILI...  95000", lines[1]);
        assertEquals("10. UNA  5000", lines[9]);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 5);
    }

    @Test
    public void theHelpBookTurnsItsPagesAndGoesBackToTheMainMenu() throws Exception {
        start();
        // POUND opens help straight from the main menu; the book model's getTag gives 0 on its
        // first page.
        phone.press(Phone.POUND);
        phone.waitFor(6, 10);
        Object book = phone.get("currentModel");
        assertEquals(0, Phone.invoke(book, "getTag"));
        // Two RIGHTs move to page 2. The finished flag of pageTurn is read at once, so the turn
        // must still be running.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, Phone.invoke(book, "getTag"));
        assertFalse((Boolean) phone.get("pageTurn").getClass().getField("finished").get(phone.get("pageTurn")));
        // Three LEFTs from page 2 must stop at page 0 rather than go below it.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, Phone.invoke(book, "getTag"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 5);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        start();
        // UP from the first item reaches Exit, the last one, which asks in state 8; SOFT_RIGHT
        // says no and returns to the menu.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor(5, 8);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(5, 5);
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor(5, 8);
        // SOFT_LEFT confirms. After a pause the emulator must have a different current MIDlet, and
        // exactly one saved state must exist.
        phone.press(Phone.SOFT_LEFT);
        Thread.sleep(300);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(1, phone.call("getSavedStateCount"));
    }

    @Test
    public void pausingOnTheTitleShowsThePauseDialogWhichGoesBack() throws Exception {
        // Stops at the title rather than the main menu: FIRE on English, then SOFT_LEFT turns
        // music on, unlike toMainMenu's SOFT_RIGHT, and state 4 follows.
        Phone.wipe();
        phone = new Phone();
        phone.waitFor(5, 0);
        phone.press(Phone.FIRE);
        phone.waitFor(5, 1);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(5, 4);
        // pauseApp is called as the platform would call it and must bring screen 18, state 2, with
        // the paused text. After startApp, FIRE returns to the title with music on.
        Phone.invoke(phone.midlet, "pauseApp");
        phone.waitFor(18, 2);
        assertTrue(phone.items().startsWith("The game is paused."));
        Phone.invoke(phone.midlet, "startApp");
        phone.press(Phone.FIRE);
        phone.waitFor(5, 4);
        assertTrue((Boolean) phone.get("musicPlaying"));
    }

    @Test
    public void debugCommandsRunFromTheKeypad() throws Exception {
        // The UNITYDEBUG property enables keypad codes. Each typed code is followed by the wait
        // its result needs, and the last one must leave languageIndex at -1.
        start("UNITYDEBUG: true");
        phone.type("#2687");
        phone.waitFor(8, -1);
        phone.type("#3673");
        phone.waitFor(7, 44);
        phone.type("#4283");
        phone.waitFor(5, 0);
        assertEquals(-1, phone.get("languageIndex"));
    }
}
