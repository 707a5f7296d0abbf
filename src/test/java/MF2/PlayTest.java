/*
 * Plays level 0 (and levels 1, 3 and 5 in a few tests) through the shared canvas. Each test starts
 * fresh with Host.newGame, moves the player either by setting playerX, playerY and playerAngle and
 * running updatePlayer through Host.walk, or by calling updateEnemies directly. It then checks
 * health, ammo, keys, maps, messages and states. A cell is 128 units and its centre is at 64, so
 * cell (1, 1) is at (192, 192). Angle 0 faces north (-y), 90 east, 180 south and 270 west. Both -5
 * and '5' fire.
 */
package MF2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Play in level 0: map 0 (start (1, 1); health +25 north of (4, 0), ammo west of (0, 4), red key
 * south of (5, 9), exit 0 east of (9, 4)), map 1 (exit 0 west of (0, 4), locked exit 12 east of
 * (9, 0)) and map 2 (locked exit 12 west of (0, 0), level exit south of (5, 9)).
 */
public class PlayTest {
	static final int UP = GameCanvas.KEY_UP;

	@Test
	public void newGameLoadsLevelZeroAtItsStartCell() throws Exception {
		GameCanvas c = Host.newGame(0);
		assertEquals(0, c.state);
		assertEquals(0, c.currentLevel);
		assertEquals(0, c.currentMap);
		assertEquals(192, c.playerX);
		assertEquals(192, c.playerY);
		assertEquals(1, c.enemyCount);
		// Map 0 holds one enemy, and the level holds three in all.
		assertEquals(3, c.totalEnemies);
		// Starting a new game writes its level to record 1 of the store.
		assertEquals(0, Host.savedLevel());
	}

	@Test
	public void walkingIntoAWallStopsAtTheMargin() throws Exception {
		GameCanvas c = Host.newGame(0);
		// Each walk lasts longer than the way to the wall, so the position shows where movement is
		// clamped rather than how far 20 frames carry the player.
		Host.walk(c, 1, 1, 0, UP, 20);
		assertEquals(192, c.playerX);
		assertEquals(GameCanvas.WALL_MARGIN_LO, c.playerY);
		Host.walk(c, 8, 4, 90, UP, 20);
		assertEquals(9 * 128 + GameCanvas.WALL_MARGIN_HI, c.playerX);
	}

	@Test
	public void theViewDrawsCeilingWallAndFloorUnderTheBobbingWeaponAndHud() throws Exception {
		GameCanvas c = Host.newGame(0);
		Image screen = Image.createImage(176, 208);
		// renderWorld draws into this 176 by 208 image, so the test can read its pixels back.
		c.graphics = screen.getGraphics();
		c.directGraphics = DirectUtils.getDirectGraphics(c.graphics);
		int frame = c.weaponFrame;
		// along the open row 0 toward the east border
		Host.walk(c, 0, 0, 90, UP, 1);
		// One frame of walking moves weaponFrame on by one, and it wraps at 24.
		assertEquals((frame + 1) % 24, c.weaponFrame);
		c.renderWorld();
		int[] pixel = new int[1];
		// Each row holds x, y and the expected RGB. The last point follows the weapon's sideways
		// sway for the current frame.
		int[][] expected = { { 60, 36, 0x554466 }, { 60, 104, 0x777788 }, { 60, 166, 0x220033 },
				{ 100, 5, 0x303030 }, { 170, 150, 0x404040 }, { 136 + c.swayX[c.weaponFrame], 150, 0x404040 } };
		for (int i = 0; i < expected.length; i++) {
			screen.getRGB(pixel, 0, 1, expected[i][0], expected[i][1], 1, 1);
			// The mask drops the alpha byte that getRGB returns.
			assertEquals(expected[i][2], pixel[0] & 0xFFFFFF);
		}
		// The pixel one to the left of the swayed point must differ, which places the weapon's
		// edge at exactly 136 + sway.
		screen.getRGB(pixel, 0, 1, 135 + c.swayX[c.weaponFrame], 150, 1, 1);
		assertTrue((pixel[0] & 0xFFFFFF) != 0x404040);
	}

	@Test
	public void firingKillsAnEnemyAndThrowsDebris() throws Exception {
		GameCanvas c = Host.newGame(0);
		int rounds = c.ammo[0];
		// the enemy stands at the centre of (1, 4), three cells ahead
		Host.walk(c, 1, 1, 180, -5, 200);
		assertEquals(0, c.enemyHealth[0]);
		assertEquals(1, c.enemiesKilled);
		assertTrue(c.ammo[0] < rounds);
		assertEquals(6, c.explosionCount);
		int y = c.explosionPos[0][1];
		// The debris moves under updateEnemies, not under updatePlayer.
		c.updateEnemies();
		assertTrue(c.explosionPos[0][1] != y);
	}

	@Test
	public void anEmptyWeaponSwitchesToOneWithRounds() throws Exception {
		GameCanvas c = Host.newGame(1);
		c.ammo[1] = 0;
		c.selectedWeapon = 1;
		// One frame of fire with the empty weapon 1 selected switches to weapon 0.
		Host.walk(c, 1, 1, 0, '5', 1);
		assertEquals(0, c.selectedWeapon);
		c.ammo[2] = 5;
		// Weapon 1 still has 0 rounds, so '9' goes from 0 straight to 2 and '7' goes from 2 back
		// to 0, passing over weapon 1 both times.
		c.keyPressed('9');
		assertEquals(2, c.selectedWeapon);
		c.keyPressed('7');
		assertEquals(0, c.selectedWeapon);
	}

	/**
	 * Counts play calls, since the stub Sound plays nothing.
	 */
	static class CountingSound extends Sound {
		int plays;

		CountingSound() {
			super(new byte[0], 1);
		}

		public void play(int loop) {
			plays++;
		}
	}

	@Test
	public void shotsAndDeathsPlayTheirSoundsWhileSoundIsOn() throws Exception {
		GameCanvas c = Host.newGame(0);
		CountingSound shot = new CountingSound();
		CountingSound death = new CountingSound();
		// Slot 1 holds the shot sound and slot 4 the death sound.
		c.sounds[1] = shot;
		c.sounds[4] = death;
		c.soundOn = 0;
		Host.walk(c, 1, 1, 180, '5', 1);
		assertEquals(0, shot.plays);
		c.soundOn = 1;
		Host.walk(c, 1, 1, 180, '5', 200);
		assertTrue(shot.plays > 1);
		assertEquals(1, death.plays);
	}

	@Test
	public void enemyShotsLowerHealthUntilTheGameIsOver() throws Exception {
		GameCanvas c = Host.newGame(0);
		// in the enemy's row, which it walks and shoots along
		c.playerX = 64 + 8 * 128;
		c.playerY = 64 + 4 * 128;
		// The loop stops at the first hit, which takes 8 health.
		for (int i = 0; i < 200 && c.health == 100; i++) {
			c.updateEnemies();
		}
		assertEquals(100 - 8, c.health);
		assertEquals(2, c.redrawMode);
		// 5 is less than one hit of 8, so the assertions show that health stops at 0, not -3, and
		// that state 4 follows.
		c.health = 5;
		for (int i = 0; i < 200 && c.state == 0; i++) {
			c.updateEnemies();
		}
		assertEquals(0, c.health);
		assertEquals(4, c.state);
	}

	@Test
	public void anEnemyTurnsItsPatrolsCornersWithoutRunningAhead() throws Exception {
		GameCanvas c = Host.newGame(0);
		// a step of 10 does not divide the legs of 128 units a cell
		assertEquals(10, c.enemyStep[0]);
		// The corner starts at the enemy's home. Each time the leg changes, the finished leg's
		// direction times its length is added.
		int cornerX = c.enemyHomeX[0];
		int cornerY = c.enemyHomeY[0];
		for (int i = 0; i < 300; i++) {
			int leg = c.enemyLeg[0];
			c.updateEnemies();
			if (c.enemyLeg[0] != leg) {
				cornerX += c.enemyDirX[0][leg] * c.enemyLegLength[0][leg];
				cornerY += c.enemyDirY[0][leg] * c.enemyLegLength[0][leg];
			}
			leg = c.enemyLeg[0];
			// A thirteenth step of 10 would reach 130 and pass a 128-unit corner. These checks
			// require the enemy to stay exactly legDistance along its current leg, counted from
			// its last corner.
			assertEquals(cornerX + c.enemyDirX[0][leg] * c.enemyLegDistance[0], c.enemyX[0]);
			assertEquals(cornerY + c.enemyDirY[0][leg] * c.enemyLegDistance[0], c.enemyY[0]);
		}
	}

	@Test
	public void pickupsChangeTheHudAndAreTakenFromTheWall() throws Exception {
		GameCanvas c = Host.newGame(0);
		Host.walk(c, 4, 0, 0, UP, 5);
		assertEquals("health that can't be used stays", 100, c.health);
		c.health = 60;
		Host.walk(c, 4, 0, 0, UP, 5);
		// 60 + 25 = 85. At 100 the pickup was left in place.
		assertEquals(85, c.health);
		Host.walk(c, 0, 4, 270, UP, 5);
		// ammo[0] starts at 25, and the pickup adds 30.
		assertEquals(25 + 30, c.ammo[0]);
		Host.walk(c, 5, 9, 180, UP, 5);
		assertEquals(1, c.keyFlags[0]);
		assertEquals(c.itemNames[12], c.hudMessage);
		int taken = 0;
		for (int i = 0; i < c.wallObjectCount; i++) {
			if (c.pickupTaken[0][i] == 1) {
				taken++;
				// Each taken pickup's cell, indexed by wallObjects[i][4], becomes wall type 45.
				assertEquals(45, c.wallType[c.wallObjects[i][4]]);
			}
		}
		assertEquals(3, taken);
		// taken once, not twice
		Host.walk(c, 0, 4, 270, UP, 5);
		assertEquals(25 + 30, c.ammo[0]);
	}

	@Test
	public void anExitEntersTheOtherMapAtItsTwinAndBack() throws Exception {
		GameCanvas c = Host.newGame(0);
		// Health below 100 makes the player take the health pickup, so the return trip can check
		// that it stays taken.
		c.health = 60;
		Host.walk(c, 4, 0, 0, UP, 5);
		// Exit 0 at (9, 4) on map 0 leads to the centre of its twin cell (0, 4) on map 1, which is
		// x 64 and y 64 + 512.
		Host.goThrough(c, 9, 4, 90);
		assertEquals(0, c.state);
		assertEquals(1, c.currentMap);
		assertEquals(64, c.playerX);
		assertEquals(64 + 4 * 128, c.playerY);
		Host.goThrough(c, 0, 4, 270);
		assertEquals(0, c.currentMap);
		assertEquals(64 + 9 * 128, c.playerX);
		assertEquals(64 + 4 * 128, c.playerY);
		// the health taken before still shows taken
		int taken = 0;
		for (int i = 0; i < c.wallObjectCount; i++) {
			// wallObjects[i][3] is 16 for the health pickup, and below 15 for exits.
			if (c.wallObjects[i][3] == 16) {
				assertEquals(45, c.wallType[c.wallObjects[i][4]]);
				taken++;
			}
		}
		assertEquals(1, taken);
	}

	@Test
	public void theSecretExitTellsItsMessageOncePerLevel() throws Exception {
		GameCanvas c = Host.newGame(0);
		// Exit (0, 9) leads to column 9 of map 1, so x is 64 + 9 * 128 = 1216.
		Host.goThrough(c, 0, 9, 180);
		assertEquals(1, c.currentMap);
		assertEquals(64 + 9 * 128, c.playerX);
		assertEquals(c.labels[20], c.hudMessage);
		// Clearing the message shows whether the next trip sets it again.
		c.hudMessage = null;
		Host.goThrough(c, 9, 9, 180);
		assertEquals(0, c.currentMap);
		assertEquals(null, c.hudMessage);
	}

	@Test
	public void aLockedExitNeedsItsKey() throws Exception {
		GameCanvas c = Host.newGame(0);
		Host.goThrough(c, 9, 4, 90);
		// Without the red key, exit 12 leaves the player on map 1 and shows labels[21] followed by
		// the key's name.
		Host.goThrough(c, 9, 0, 90);
		assertEquals(1, c.currentMap);
		assertEquals(c.labels[21] + c.itemNames[12], c.hudMessage);
		Host.goThrough(c, 0, 4, 270);
		// After taking the key on map 0 the test returns. Exit 12 then opens onto map 2 at the
		// centre of (0, 0).
		Host.walk(c, 5, 9, 180, UP, 5);
		Host.goThrough(c, 9, 4, 90);
		Host.goThrough(c, 9, 0, 90);
		assertEquals(2, c.currentMap);
		assertEquals(64, c.playerX);
		assertEquals(64, c.playerY);
	}

	@Test
	public void theLevelExitWaitsForTheEnemiesThenShowsTheResult() throws Exception {
		GameCanvas c = Host.newGame(0);
		Host.walk(c, 5, 9, 180, UP, 5);
		Host.goThrough(c, 9, 4, 90);
		Host.goThrough(c, 9, 0, 90);
		// The enemy is still alive, so the level exit only shows labels[19] and stays in play.
		Host.goThrough(c, 5, 9, 180);
		assertEquals(0, c.state);
		assertEquals(c.labels[19], c.hudMessage);
		// the enemy's patrol comes down column 8, into the shots of the player standing in (8, 6)
		c.keyPressed('5');
		c.playerX = 64 + 8 * 128;
		c.playerY = 64 + 6 * 128;
		c.playerAngle = 0;
		for (int i = 0; i < 2000 && c.enemyHealth[0] > 0; i++) {
			c.updateEnemies();
			c.updatePlayer();
			// Putting health back every frame keeps the enemy's shots from ending the game before
			// the enemy dies.
			c.health = 100;
		}
		c.keyReleased('5');
		assertEquals(1, c.enemiesKilled);
		Host.goThrough(c, 5, 9, 180);
		assertEquals(3, c.state);
		assertEquals(1, c.currentLevel);
		assertEquals(1, Host.savedLevel());
		// 1 enemy killed out of 3 gives 100 / 3, which is 33 in integer division.
		assertEquals(33, c.percentDone);
		// The play takes under a minute, so the leading fields read zero.
		assertTrue(c.elapsedText.startsWith("00:00:"));
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(1, c.state);
		assertEquals("the next briefing", 1, c.briefingShown);
		assertEquals(1, c.currentLevel);
	}

	@Test
	public void theLastLevelsExitShowsTheWinScreen() throws Exception {
		GameCanvas c = Host.newGame(5);
		Host.goThrough(c, 9, 8, 90);
		assertEquals(3, c.currentMap);
		// With the only enemy dead, the level exit opens.
		c.enemyHealth[0] = 0;
		Host.goThrough(c, 5, 9, 180);
		assertEquals(3, c.state);
		assertEquals(1, c.gameCompleted);
		// Completing the game saves level 0 and leaves no briefing to show.
		assertEquals(0, Host.savedLevel());
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(1, c.state);
		assertEquals(0, c.briefingShown);
	}

	@Test
	public void continueLoadsTheSavedLevel() throws Exception {
		GameCanvas c = Host.newGame(3);
		c.keyPressed(GameCanvas.KEY_LEFT_SOFT);
		// As in the pause test, the left soft key pauses and the right soft key leaves for the
		// menu.
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		// Continue reads the level from the store, not from what was played last
		c.currentLevel = 1;
		c.showMenu(1);
		assertEquals(0, c.menuCursor);
		c.keyPressed(-5);
		// The first -5 chooses Continue and the second passes the briefing, which leaves state 10
		// for tick to load.
		c.keyPressed(-5);
		assertEquals(10, c.state);
		c.tick();
		assertEquals(0, c.state);
		assertEquals(3, c.currentLevel);
		assertEquals(-2458, c.ceilingColor);
	}

	@Test
	public void pauseResumesTogglesSoundAndLeaves() throws Exception {
		GameCanvas c = Host.newGame(0);
		c.keyPressed(GameCanvas.KEY_LEFT_SOFT);
		assertEquals(5, c.state);
		c.keyPressed(GameCanvas.KEY_UP);
		c.keyPressed(-5);
		assertEquals(0, c.state);
		c.hideNotify();
		assertEquals(5, c.state);
		int sound = c.soundOn;
		c.keyPressed(GameCanvas.KEY_DOWN);
		c.keyPressed(-5);
		assertEquals(1 - sound, c.soundOn);
		c.soundOn = sound;
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(1, c.state);
	}

	@Test
	public void theMapOpensAndAnyKeyCloses() throws Exception {
		GameCanvas c = Host.newGame(0);
		c.keyPressed('#');
		assertEquals(6, c.state);
		c.keyPressed('2');
		assertEquals(0, c.state);
	}

	@Test
	public void gameOverRestartsTheLevelOrGoesToTheMenu() throws Exception {
		GameCanvas c = Host.newGame(0);
		// Killing the enemy first lets the test check that the restart brings it back.
		Host.walk(c, 1, 1, 180, -5, 200);
		// a minute into the level
		c.levelStartMs -= 60000;
		Host.walk(c, 5, 9, 180, UP, 5);
		Host.goThrough(c, 9, 4, 90);
		c.health = 0;
		// With health at 0, the right soft key restarts the level: map 0, full health, keys
		// cleared, and the player back at the start cell.
		c.setGameOver();
		c.keyPressed(GameCanvas.KEY_RIGHT_SOFT);
		assertEquals(0, c.state);
		assertEquals(0, c.currentMap);
		assertEquals(100, c.health);
		assertEquals(0, c.keyFlags[0]);
		assertEquals(192, c.playerX);
		// the enemy lives again, and neither its kill nor the minute counts
		assertTrue(c.enemyHealth[0] > 0);
		assertEquals(0, c.enemiesKilled);
		assertTrue(System.currentTimeMillis() - c.levelStartMs < 60000);
		c.setGameOver();
		// From game over, the left soft key goes to the menu instead.
		c.keyPressed(GameCanvas.KEY_LEFT_SOFT);
		assertEquals(1, c.state);
	}

	@Test
	public void everyLevelAndMapLoads() throws Exception {
		GameCanvas c = Host.canvas();
		for (int level = 0; level < 6; level++) {
			c.currentLevel = level;
			c.state = 10;
			// State 10 and tick load the level's map 0, with no menu or briefing.
			c.tick();
			for (int map = 0; c.state == 0; map++) {
				assertEquals(map, c.currentMap);
				assertTrue(c.enemyCount > 0);
				for (int i = 0; i < c.wallObjectCount; i++) {
					// Every exit number below 15 must have a target map.
					if (c.wallObjects[i][3] < 15) {
						assertTrue(c.exitTargets[c.wallObjects[i][3]] >= 0);
					}
				}
				// Loading each next map in turn goes on until a load leaves state 0, when no
				// further map exists.
				c.targetMap = map + 1;
				c.state = 12;
				c.tick();
			}
		}
	}
}
