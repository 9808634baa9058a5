/*
 * Follows a first run from a wiped phone through the language choice, the music question, the
 * splash and the title to the main menu, then starts a second MIDlet without wiping to check that
 * the saved language skips the first step.
 */
package com.ixtatec.jewelquestsolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class StartupTest {

    @Test
    public void aFirstRunGoesThroughLanguageMusicSplashAndTitleToTheMainMenuAndALaterStartSkipsTheLanguage() throws Exception {
        Phone.wipe();
        Phone phone = new Phone();
        phone.waitFor(5, 0);
        assertEquals("English\nEspañol\n", phone.items());
        // Español makes the music question Spanish. SOFT_LEFT answers yes and shows screen 3,
        // which must last at least two seconds before the title, state 4.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(5, 1);
        assertEquals("¿Activar la música?\n", phone.items());
        long splash = System.currentTimeMillis();
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(3, -1);
        assertTrue((Boolean) phone.get("musicPlaying"));
        phone.waitFor(5, 4);
        assertTrue(System.currentTimeMillis() - splash >= 2000);
        phone.press('1');
        phone.waitFor(5, 5);
        assertEquals("Aventura\nPartida rápida\nOpciones\nRécords\nAyuda\nEn línea\nSalir\n", phone.items());
        // a font whose files are missing is left out
        Class<?> sheet = phone.screen.getClass().getClassLoader().loadClass("unnamed.SpriteSheet");
        sheet.getMethod("loadFont", int[].class, String.class).invoke(null, new int[] { 99 }, "/MISSING");
        // a text whose last line has no newline keeps that line
        Path text = Paths.get("target/classes/es9.txt");
        // Written under target/classes, where loadTextTable finds it as table 9; finally deletes
        // it even when the assertion fails.
        Files.write(text, "first\nlast".getBytes("UTF-8"));
        try {
            assertEquals(2, ((char[][]) Phone.invoke(phone.screen, "loadTextTable", 9)).length);
        } finally {
            Files.delete(text);
        }
        phone.destroy();

        // No wipe this time: the run opens at state 1, the Spanish music question, so the saved
        // language is kept.
        Phone again = new Phone();
        again.waitFor(5, 1);
        assertTrue(again.items().startsWith("¿Activar"));
    }
}
