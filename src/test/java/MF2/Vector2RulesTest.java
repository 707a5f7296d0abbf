/*
 * Checks that GameCanvas keeps Vector2's angle convention: angleTo gives the degrees from its
 * second point to its first, with 0 facing -y and angles growing clockwise. It also checks that a
 * step is 24 units along the facing and that turning left wraps below 0.
 */
package MF2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Vector2's angle, rotation and scale rules, through the GameCanvas code that rests on them.
 */
public class Vector2RulesTest {
	@Test
	public void angleToPlacesEachQuadrantAndIgnoresOffsetsWithinACell() throws Exception {
		GameCanvas c = Host.canvas();
		// From (500, 600) to (800, 300), dx is 300 and dy is -300, which gives 45.
		assertEquals(45, c.angleTo(800, 300, 500, 600));
		assertEquals(90, c.angleTo(800, 600, 500, 600));
		assertEquals(135, c.angleTo(800, 900, 500, 600));
		assertEquals(180, c.angleTo(500, 900, 500, 600));
		assertEquals(225, c.angleTo(200, 900, 500, 600));
		assertEquals(270, c.angleTo(200, 600, 500, 600));
		assertEquals(315, c.angleTo(200, 300, 500, 600));
		// Here dx is 100 and dy is -173, a length of 199. 100 / 199 is about 0.5, and asin 0.5 is
		// 30 degrees.
		assertEquals(30, c.angleTo(600, 427, 500, 600));
		assertEquals(-1, c.angleTo(600, 500, 500, 600));
	}

	@Test
	public void aStepIsTheFacingRotatedAndScaledDown() throws Exception {
		GameCanvas c = Host.newGame(0);
		Host.walk(c, 1, 4, 90, GameCanvas.KEY_UP, 1);
		// One frame facing east adds 24 to x, and facing north it subtracts 24 from y.
		assertEquals(192 + 24, c.playerX);
		assertEquals(576, c.playerY);
		Host.walk(c, 1, 4, 0, GameCanvas.KEY_UP, 1);
		assertEquals(192, c.playerX);
		assertEquals(576 - 24, c.playerY);
	}

	@Test
	public void turningLeftPastZeroWrapsTo355() throws Exception {
		GameCanvas c = Host.newGame(0);
		Host.walk(c, 1, 4, 0, GameCanvas.KEY_LEFT, 1);
		// One frame of turning left takes 5 degrees, and 0 - 5 wraps to 355.
		assertEquals(355, c.playerAngle);
	}
}
