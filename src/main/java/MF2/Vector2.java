/*
 * Integer 2D vector with the game's angle tables. Angles are whole degrees 0..359: 0 faces -y and
 * the angle grows clockwise on screen. Sine and cosine are 12-bit fixed point (4096 is 1.0).
 */
package MF2;

class Vector2 {
	/**
	 * Length of the vectors normalizeTo leaves, and so the size of angleTable.
	 */
	static final int UNIT = 1024;
	/**
	 * asin(k / UNIT) in whole degrees for k = 0..UNIT.
	 */
	static short[] angleTable = new short[UNIT + 1];
	static int[] sinTable = new int[360];
	int x;
	int y;

	static void initAngles() {
		int angle = 0;
		for (int k = 0; k <= UNIT; k++) {
			// the nearest degree: the first whose half-degree step above reaches k
			while (angle < 90 && Math.sin(Math.toRadians(angle + 0.5)) * UNIT < k) {
				angle++;
			}
			angleTable[k] = (short) angle;
		}
	}

	static void initSinCos() {
		for (int a = 0; a < 360; a++) {
			sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 4096 + 0.5);
		}
	}

	static int normalizeAngle(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	static int sinOf(int angle) {
		return sinTable[angle];
	}

	static int cosOf(int angle) {
		return sinTable[normalizeAngle(angle + 90)];
	}

	static int lengthOf(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	void set(int newX, int newY) {
		x = newX;
		y = newY;
	}

	void copyFrom(Vector2 source) {
		x = source.x;
		y = source.y;
	}

	/**
	 * Leaves in target this vector's direction at length UNIT.
	 */
	void normalizeTo(Vector2 target) {
		int length = lengthOf(x, y);
		target.set(x * UNIT / length, y * UNIT / length);
	}

	void rotate(int angle) {
		rotateView(normalizeAngle(angle));
	}

	/**
	 * Rotates by an angle already in 0..359.
	 */
	void rotateView(int angle) {
		int sin = sinOf(angle);
		int cos = cosOf(angle);
		int newX = x * cos - y * sin >> 12;
		y = x * sin + y * cos >> 12;
		x = newX;
	}

	/**
	 * Shrinks by 2 to the power n.
	 */
	void scale(int n) {
		x >>= n;
		y >>= n;
	}
}
