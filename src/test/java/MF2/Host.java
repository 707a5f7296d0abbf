package MF2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MF2_2 once in MicroEmulator's headless host, in the tests' own class loader, then keeps
 * its game loop asleep, so that the tests make the loop's calls (updatePlayer, updateEnemies,
 * tick) themselves.
 */
class Host {
	static MF2_2 midlet;
	static GameCanvas canvas;
	static int firstState;

	static synchronized GameCanvas canvas() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MF2.MF2_2" });
			for (int i = 0; i < 100 && canvas == null; i++) {
				Thread.sleep(50);
				midlet = (MF2_2) MIDletBridge.getCurrentMIDlet();
				canvas = midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
			}
			firstState = canvas.state;
			canvas.frameDelayMs = Integer.MAX_VALUE;
			Thread.sleep(300);
		}
		return canvas;
	}

	/**
	 * Main menu, New game at the given start level, the briefing, then the load the loop runs.
	 */
	static GameCanvas newGame(int level) throws Exception {
		GameCanvas c = canvas();
		c.briefingShown = 0;
		c.cheatFlag = 0;
		c.showMenu(1);
		if (c.menuCursor == 0) {
			c.keyPressed(GameCanvas.KEY_DOWN);
		}
		while (c.selectedLevel != level) {
			c.keyPressed('0');
		}
		c.keyPressed(-5);
		c.keyPressed(-5);
		c.tick();
		return c;
	}

	/**
	 * Stands the player at the centre of a cell, facing angle, and holds key for up to frames
	 * frames of updatePlayer, or until the play state is left.
	 */
	static void walk(GameCanvas c, int cellX, int cellY, int angle, int key, int frames) {
		c.playerX = 64 + (cellX << 7);
		c.playerY = 64 + (cellY << 7);
		c.playerAngle = angle;
		c.keyPressed(key);
		for (int i = 0; i < frames && c.state == 0; i++) {
			c.updatePlayer();
		}
		c.keyReleased(key);
	}

	/**
	 * Walks through the exit the player faces and runs the load that follows.
	 */
	static void goThrough(GameCanvas c, int cellX, int cellY, int angle) {
		walk(c, cellX, cellY, angle, GameCanvas.KEY_UP, 10);
		if (c.state == 12) {
			c.tick();
		}
	}

	static int savedLevel() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(GameCanvas.RECORD_STORE_NAME, false);
		int level = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
		rs.closeRecordStore();
		return level;
	}
}
