/*
 * The MIDlet: on the first start it creates the game canvas and the thread that runs its loop;
 * later starts only show the canvas again.
 */
package MF2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MF2_2 extends MIDlet {
	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(Display.getDisplay(this), this);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
