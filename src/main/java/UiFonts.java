/*
 * Creates the small plain system font once, at class initialisation, together with its line height
 * and a baseline offset for centring text in a box.
 */
import javax.microedition.lcdui.Font;

public final class UiFonts {
	/** The small system font that MainCanvas sets on every frame. */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int lineHeight = font.getHeight();
	/** Added to a box's centre line so that a BASELINE anchored line sits centred in the box. */
	public static final int centerOffset = font.getBaselinePosition() - (font.getHeight() >> 1);
}
