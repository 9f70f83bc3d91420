package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A number rising above a unit, drawn from a digit strip image.
 */
final class FloatText {
	String text;
	/** The digit strip the number is drawn from. */
	Image style;
	int digitWidth;
	int digitHeight;
	/** Pixels risen so far. */
	int rise;
}
