/*
 * Drives the menu screens of the one GameCanvas that Host starts by calling keyPressed, then
 * checks the fields that change: the start screens, the menu cursor's bounds and toggles, the info
 * screen's scrolling, and that the right soft key ends the MIDlet. All tests share that canvas, so
 * each test first sets the fields it depends on (currentLevel, briefingShown) and then calls
 * showMenu(1).
 */
package MF2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void startShowsLogoThenTitleThenMenu() throws Exception {
		GameCanvas c = Host.canvas();
		assertEquals(101, Host.firstState);
		// The shared canvas may already have left the first state because of an earlier test, so
		// the test puts it back there.
		c.state = 101;
		c.keyPressed('5');
		assertEquals(100, c.state);
		c.keyPressed('5');
		assertEquals(1, c.state);
		// the title image gave way to the HUD sheet
		assertEquals(110, c.images[2].getHeight());
	}

	@Test
	public void menuMovesWithinItsItemsAndTogglesItsSettings() throws Exception {
		GameCanvas c = Host.canvas();
		c.currentLevel = 0;
		c.briefingShown = 0;
		c.showMenu(1);
		c.keyPressed(GameCanvas.KEY_UP);
		assertEquals("no Continue on the first level", 1, c.menuCursor);
		// Four presses from item 1 would reach 5 with no limit, so a cursor of 3 shows that the
		// last item stops it.
		for (int i = 0; i < 4; i++) {
			c.keyPressed(GameCanvas.KEY_DOWN);
		}
		assertEquals(3, c.menuCursor);
		int sound = c.soundOn;
		c.keyPressed(-5);
		assertEquals(1 - sound, c.soundOn);
		c.keyPressed(-5);
		assertEquals(sound, c.soundOn);

		int level = c.selectedLevel;
		// '0' steps selectedLevel through 0..5: one press gives (level + 1) % 6, and five more
		// make six presses in all, which returns to level.
		c.keyPressed('0');
		assertEquals((level + 1) % 6, c.selectedLevel);
		for (int i = 0; i < 5; i++) {
			c.keyPressed('0');
		}
		assertEquals(level, c.selectedLevel);

		c.currentLevel = 2;
		c.showMenu(1);
		assertEquals("Continue is offered and chosen", 0, c.menuCursor);
		c.keyPressed(GameCanvas.KEY_UP);
		assertEquals(0, c.menuCursor);

		c.keyPressed('7');
		assertEquals(1, c.cheatFlag);
		c.cheatFlag = 0;
		int delay = c.frameDelayMs;
		// On the menu '9' switches frameDelayMs between 1 and 60.
		c.keyPressed('9');
		assertEquals(1, c.frameDelayMs);
		c.keyPressed('9');
		assertEquals(60, c.frameDelayMs);
		// This puts back Host's Integer.MAX_VALUE, so the game loop stays asleep for the later
		// tests.
		c.frameDelayMs = delay;
	}

	@Test
	public void infoScrollsWithinItsLinesAndGoesBack() throws Exception {
		GameCanvas c = Host.canvas();
		c.currentLevel = 0;
		c.briefingShown = 0;
		c.showMenu(1);
		c.keyPressed(GameCanvas.KEY_DOWN);
		c.keyPressed(-5);
		assertEquals(2, c.state);
		c.keyPressed(GameCanvas.KEY_UP);
		assertEquals(0, c.creditsTop);
		// Forty presses are more than the list needs, so creditsTop ends where it stops, with the
		// last eight lines in view.
		for (int i = 0; i < 40; i++) {
			c.keyPressed('8');
		}
		assertEquals(c.creditLines.length - 8, c.creditsTop);
		c.keyPressed(GameCanvas.KEY_UP);
		assertEquals(c.creditLines.length - 9, c.creditsTop);
		// Going back puts the cursor on item 2, the item that opened the info screen.
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(1, c.state);
		assertEquals(2, c.menuCursor);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		GameCanvas c = Host.canvas();
		// This confirms the MIDlet is current before the exit, so the assertNotSame below can only
		// pass because of the exit.
		assertSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
		c.briefingShown = 0;
		c.showMenu(1);
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
