/*
 * Starts the game by passing a new GameScreen2 to BaseMidlet as its one screen.
 */
package com.ixtatec.jewelquestsolitaire;

import unnamed.BaseMidlet;
import unnamed.GameScreen2;

public class JewelQuestApp extends BaseMidlet {

    public JewelQuestApp() {
        super(new GameScreen2());
    }

}
