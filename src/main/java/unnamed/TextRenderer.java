/*
 * Draws outlined text and measures it through one shared instance whose public style field picks
 * the look. Style 0 draws white over black in the small plain monospace font, and style 1 draws
 * green over dark gray in the medium bold one. drawText paints the string at the eight offsets
 * around x+1, y+1 in the outline color, then once in the middle in the fill color. measureWidth
 * sums charWidth for the same font and leaves out the 2-pixel outline margin.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	private static TextRenderer instance;
	public Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public int style;

	private TextRenderer()
	{
	}

	public static final TextRenderer getInstance()
	{
		if (instance == null)
		{
			instance = new TextRenderer();
		}

		return instance;
	}

	/**
	 * An empty string gives 0. A style other than 0 or 1 also gives 0 for every character.
	 */
	public final int measureWidth(String text)
	{
		// return string width in pixels

		int pixels = 0;

		if (text.length() > 0)
		{
			for (int i = 0; i < text.length(); i++)
			{
				pixels += charWidth(text.charAt(i));
			}
		}

		return pixels;
	}

	/**
	 * The outline makes the text 2 pixels wider and taller than the font alone, offset right and
	 * down from x, y. Any other style draws nothing.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y, int anchor)
	{
		// draw outlined text in the current style

		// set text colors and other styles

		if (style == 0)
		{
			graphics.setFont(plainFont);
			graphics.setColor(0x000000);
			graphics.drawString(text, x, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y + 2, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x + 1, y + 2, anchor);
			graphics.drawString(text, x + 2, y, anchor);
			graphics.drawString(text, x + 2, y + 1, anchor);
			graphics.drawString(text, x + 2, y + 2, anchor);
			graphics.setColor(0xffffff);
			graphics.drawString(text, x + 1, y + 1, anchor);
		}
		else if (style == 1)
		{
			graphics.setFont(boldFont);
			graphics.setColor(0x262626);
			graphics.drawString(text, x, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y + 2, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x + 1, y + 2, anchor);
			graphics.drawString(text, x + 2, y, anchor);
			graphics.drawString(text, x + 2, y + 1, anchor);
			graphics.drawString(text, x + 2, y + 2, anchor);
			graphics.setColor(0x60bf00);
			graphics.drawString(text, x + 1, y + 1, anchor);
		}
	}

	private int charWidth(char character)
	{
		// width of a single character in the current style's font

		int width = 0;

		if (style == 0)
		{
			width = plainFont.charWidth(character);
		}
		else if (style == 1)
		{
			width = boldFont.charWidth(character);
		}

		return width;
	}
}
