package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;

/**
 * The splash screen: the logo at stage 0, the title picture at stage 1 while the game loads.
 */
final class SplashCanvas extends Canvas {
	static byte stage;
	static Image logoImage = GameCanvas.loadImage("/logo.png");
	static Image titleImage = GameCanvas.loadImage("/splash.png");

	SplashCanvas() {
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		Image image = stage == 0 ? logoImage : titleImage;
		g.setColor(stage == 0 ? 0xFFFFFF : 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			g.drawImage(image, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
