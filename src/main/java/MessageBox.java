/*
 * Draws one popup at a time, either a selectable list, a paged message or a tooltip, from static
 * state that every method shares. A show method first calls reset, then sets the mode and the box
 * geometry; for lists and messages, layout wraps the title and clamps the box to the screen.
 * addListItem or showText then fills in the content. paint runs each frame and dispatches on mode,
 * drawing the body only while GameState.repaint is set. wrapText splits text into lines that fit a
 * width and pages that fit a height, and turns img= lines into indexes into inlineImages; scroll
 * moves between those pages and updates atEnd.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so a new show call replaces whatever box was on screen.
 */
public final class MessageBox
{
	/*
	 0: title
	 1: title background
	 2: normal text
	 4: tooltip fill
	 5: unavailable text
	 6: highlighted item background
	 7: highlighted item text
	 8: tooltip border
	 */
////////////////////////////////////////////////////////////////////////////////
// Public interfaces
////////////////////////////////////////////////////////////////////////////////
	// static number fields
	/** Modes */
	public static int mode = -1;

	/**
	 * Icon for the title bar, set by layout and cleared by reset; in GameMidlet state 2 paintTitle
	 * draws it centred above the page text and reads its height, so it must not be null there.
	 */
	public static Image icon;

	/**
	 * The hasSaved flag, the saved* values and pendingText record the last showTooltip arguments
	 * and showText text, but only while GameState.getScreenKind() is 1; reset clears hasSaved
	 * under the same condition.
	 */
	public static boolean hasSaved = false;
	public static int savedX,savedY,savedWidth,savedHeight,savedFill,savedStyle;
	public static int[] savedColors;
	public static String pendingText;

////////////////////////////////////////////////////////////////////////////////
// Internal utilities
////////////////////////////////////////////////////////////////////////////////
	private static String[] titleLines;
	/**
	 * Largest line count of any page from the last showText; reset leaves it unchanged.
	 */
	private static int maxPageLines = -1;
	/**
	 * Sheet of 18 px arrow frames stacked vertically, loaded by setPalette.
	 */
	private static Image arrowIcon;
	/**
	 * A zero animationStart means the multi-line title animation has not started yet; paintTitle
	 * stamps it on the first animated frame.
	 */
	private static long animationStart, currTime = 0L;

	/**
	 * True only when showText produced more than one page.
	 */
	private static boolean scrollable;
	/**
	 * True once the last page is showing, and set at once by showText when the text fits on one
	 * page.
	 */
	private static boolean atEnd;
	/**
	 * scrollIndex is the page shown from pages; alignMode 1 centres text, and any other value
	 * anchors it at the start edge.
	 */
	private static int scrollIndex, alignMode=0;

	// list
	private static int spareCount =0,spareLimit =0;
	/**
	 * Count of list rows drawn by paintList; it grows by one each time addListItem receives an
	 * index at or past the current count.
	 */
	private static int itemCount = 0;
	/**
	 * Highlighted row; scroll copies it from GameState.cursor.
	 */
	public static int selection = 0;
	/**
	 * The next three arrays are parallel, indexed by row and sized by showList's numItems.
	 */
	private static Image[] itemImages;
	private static String[][] itemLines;
	private static int[] itemKinds;
	/**
	 * Largest icon size among the added rows; it sets the row height and the text offset.
	 */
	private static int maxImageHeight, maxImageWidth;

	// message
	private static String[][] pages;
	/**
	 * Images referenced by img=N page lines, where N indexes this array; each wrapText call
	 * replaces it.
	 */
	private static Image[] inlineImages;
	/**
	 * Wrap width for showText; -1 after reset, so showMessage or showTooltip must run before
	 * showText.
	 */
	private static int contentWidth = -1;

	// generic
	private static int bottomMargin;
	/**
	 * Box geometry; -1 means unset, and layout replaces a width or height of -1 with the screen
	 * size.
	 */
	private static int originX = -1, originY = -1, width=-1, height=-1,titleHeight=-1, titleY=-1, backgroundAlpha=-1;
	/**
	 * palette is indexed as listed in the block comment above. overrideColors holds text, fill and
	 * border colours, where -1 keeps the palette colour.
	 */
	private static int[] palette,overrideColors=new int[3];
	/**
	 * Set when the title is null; only the icon is drawn in the title bar.
	 */
	private static boolean iconOnly;
	private static Font titleFont;
	public static Font bodyFont;

////////////////////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////////////////////
	public static void setPalette(int[] schemeData)
	{
		// Must run before any show or paint call, since those read the fonts, the palette and
		// bottomMargin.
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		bottomMargin = 20;
		palette = schemeData;
		arrowIcon = ResourceManager.getImage(1);

		GameState.repaint = true;
	}

	public static void paint(Graphics g)
	{
		// Values other than 1 to 3 (0 after reset, -1 before any show) draw nothing.
		switch (mode)
		{
			case 1:
			{
				paintList(g);
				break;
			}
			case 2:
			{
				paintMessage(g);
				break;
			}
			case 3:
			{
				paintTooltip(g);
				break;
			}
			default:
				break;
		}

		// After a frame, repaint is cleared unless a multi-line title is animating. The show
		// methods, scroll and hide set it again, so the body is redrawn only after a change.
		if ((iconOnly) || (titleLines == null) || (titleLines.length == 1))
		{
			GameState.repaint = false;
		}
	}

	/**
	 * numItems fixes the size of the row arrays, so every addListItem index must be below it.
	 */
	public static void showList(int numItems, Image icon, String title, int alignMode, int top_x, int top_y, int width, int height, String imagesToPreload)
	{
		itemCount = 0;
		reset();

		itemImages = new Image[numItems];
		itemLines = new String[numItems][];
		itemKinds = new int[numItems];

		originX = top_x;
		originY = top_y;
		MessageBox.width = width;
		MessageBox.height = height;

		mode = 1;
		MessageBox.alignMode = alignMode;
		layout(icon, title, imagesToPreload);
		// Restarts the title animation for the new list.
		animationStart = 0L;

		GameState.repaint = true;
	}

	public static void showMessage(Image icon, String title, int alignMode, int top_x, int top_y, int width, int height, String imagesToPreload)
	{
		reset();
		mode = 2;

		originX = top_x;
		originY = top_y;
		MessageBox.width = width;
		MessageBox.height = height;
		backgroundAlpha = 255;

		MessageBox.alignMode = alignMode;
		layout(icon, title, imagesToPreload);

		// Uses the width after layout has clamped it; for example, a width of 240 leaves 208 px
		// for text.
		contentWidth = MessageBox.width - 32;

		GameState.repaint = true;
	}

	public static void showTooltip(int top_x, int top_y, int width, int height, int alpha, int style, int[] colors)
	{
		reset();

		mode = 3;
		backgroundAlpha = alpha;
		MessageBox.alignMode = style;
		originX = top_x;
		originY = top_y;
		MessageBox.width = width;
		// Keeps the box inside the right edge: originX 200 and width 100 on a 240 px screen give a
		// width of 40.
		MessageBox.width = Math.min(MessageBox.width, GameMidlet.screenWidth - originX);
		MessageBox.height = height;
		MessageBox.height = Math.min(MessageBox.height, GameMidlet.screenHeight - originY);
		// Leaves an 8 px inset on each side for text.
		contentWidth = MessageBox.width - 2 * 8;

		// colors needs at least 3 entries: text, fill and border colours. A -1 in any of them
		// keeps the palette colour.
		if (colors != null)
		{
			for(int i = 0; i < 3; ++i)
			{
				overrideColors[i] = colors[i];
			}
		}

		GameState.repaint = true;

		if(GameState.getScreenKind()==1)
		{
			savedX=top_x;
			savedY=top_y;
			savedWidth=width;
			savedHeight=height;
			savedFill=alpha;
			savedStyle=style;
			savedColors=colors;
			hasSaved=true;
		}
	}

	public static void hide()
	{
		reset();
		GameState.repaint = true;
	}

	public static void addListItem(int index, Image icon, String title, int iType)
	{
		// Calls made in any mode other than list mode are ignored.
		if (mode == 1)
		{
			if (icon != null)
			{
				maxImageHeight = Math.max(maxImageHeight, icon.getHeight());
				maxImageWidth = Math.max(maxImageWidth, icon.getWidth());
			}

			// For itemCount to cover every row, indexes must come in order from 0: adding 0 and
			// then 1 gives 2, while adding 0 again leaves it unchanged.
			if (index + 1 > itemCount)
			{
				itemCount++;
			}

			itemImages[index] = icon;
			// Wraps using maxImageWidth as it stands at this call; with a 240 px box and 16 px
			// icons, each line gets 200 px.
			itemLines[index] = wrapLine(title, width - 24 - maxImageWidth, bodyFont);
			itemKinds[index] = iType;
		}
	}

	public static void showText(String text)
	{
		// Page height leaves room for two 18 px arrow rows and two 8 px margins; a height of 200
		// gives 148 px of text per page.
		pages = wrapText(text, height - 2 * 18 - 2 * 8, contentWidth, bodyFont);
		int max = 0;

		for (int i = 0; i < pages.length; i++)
		{
			if (pages[i].length > max)
			{
				max = pages[i].length;
			}
		}

		// maxPageLines receives the largest line count of any page.
		maxPageLines = max;

		// With a single page there is nothing to scroll, so the box is already at its end.
		if (pages.length > 1)
		{
			scrollable = true;
			scrollIndex = 0;
		}
		else
		{
			atEnd = true;
		}

		GameState.repaint = true;

		if(GameState.getScreenKind()==1)
			pendingText=text;
	}

	public static void scroll(int delta)
	{
		if (scrollable)
		{
			// Clamps to the valid pages: with 3 pages, index 2 plus a delta of 1 stays at 2, and
			// atEnd becomes true.
			scrollIndex += delta;
			scrollIndex = Math.max(0, scrollIndex);
			scrollIndex = Math.min(pages.length - 1, scrollIndex);
			atEnd = (scrollIndex == pages.length - 1);
		}

		GameState.repaint = true;
		selection = GameState.cursor;
	}

	public static boolean isAtEnd()
	{
		return atEnd;
	}

	private static void layout(Image icon, String title, String imagesToPreload)
	{
		MessageBox.icon = icon;

		// The assignment inside the condition records whether the title is null; a one-element
		// empty title keeps the title arrays valid for paintTitle.
		if ((iconOnly = (title == null)))
		{
			titleLines = new String[]{""};
			iconOnly = true;
		}
		else
		{
			// Title text may use the screen width less 1 px, then less 25 px for an icon or 8 px
			// of margin without one.
			int maxWidth = GameMidlet.screenWidth - 1;

			if (icon != null)
			{
				maxWidth -= 25;
			}
			else
			{
				maxWidth -= 8;
			}

			titleLines = wrapLine(title, maxWidth, titleFont);
		}

		titleY = 0;
		// The bar is 30 px high, or taller when the icon needs it (icon height + 2).
		titleHeight = 2 * 10 + 10;

		if (icon != null)
		{
			titleHeight = Math.max(titleHeight, icon.getHeight() + 2);
		}

		// Pushes the box below the title bar.
		originY = Math.max(originY, titleY + titleHeight);

		if (width == -1)
		{
			width = GameMidlet.screenWidth;
		}

		width = Math.min(width, GameMidlet.screenWidth - originX);

		if (height == -1)
		{
			height = GameMidlet.screenHeight;
		}

		// Keeps bottomMargin free at the bottom: on a 320 px screen with originY 30, the height is
		// at most 270.
		height = Math.min(GameMidlet.screenHeight - originY - bottomMargin, height);

		GameState.repaint = true;
	}

	private static void reset()
	{
		// Puts every field back to its empty or -1 state; animationStart, alignMode and
		// maxPageLines are not touched.
		mode = 0;
		titleLines = null;
		atEnd = false;
		scrollIndex = 0;
		itemCount = 0;
		selection = 0;
		icon = null;
		itemImages = null;
		maxImageHeight = 0;
		maxImageWidth = 0;
		inlineImages = null;
		itemLines = null;
		itemKinds = null;
		pages = null;
		contentWidth = -1;
		originX = -1;
		originY = -1;
		width = -1;
		height = -1;
		titleHeight = -1;
		titleY = -1;
		backgroundAlpha = -1;

		for(int i = 0; i < overrideColors.length; ++i)
		{
			overrideColors[i] = -1;
		}

		scrollable = false;

		if(GameState.getScreenKind()==1)
			hasSaved=false;
	}

	private static void paintList(Graphics g)
	{
		paintTitle(g);

		if (GameState.repaint)
		{
			// Each row is at least one text line high, or the tallest icon + 2 when that is
			// larger.
			int lineHeight = Math.max(bodyFont.getHeight(), maxImageHeight + 2);
			int firstItemY, viewStartY, viewHeight;

			g.setFont(bodyFont);

			int textX;
			// When GameState variable 4 is 1, text and icons are anchored from the right edge of
			// the box instead of the left.
			if(GameState.getVariable(4)==1) textX = (originX + width - 16 - maxImageWidth);
			else textX = (originX + 16 + maxImageWidth);
			int iconX;
			if(GameState.getVariable(4)==1) iconX = (originX + width - 8);
			else iconX = (originX + 8);

			if (alignMode == 1)
			{
				textX = originX + (width >> 1);
			}

			int i,y;

			// The visible area starts below the 18 px arrow row and an 8 px margin and is height -
			// 52 tall.
			viewStartY = (originY + 18 + 8);
			firstItemY = viewStartY;
			viewHeight = (height - 52);

			int numVisible = (viewHeight / lineHeight);
			int backlog = numVisible - 1;
			int half = (backlog >> 1);
			int regular = lineHeight;
			int reserved = lineHeight;

			int sumHeight = 0;

			// Sums all row heights and notes the offset of the selected row; if selection is not a
			// valid row, reserved stays at one lineHeight.
			for (i = 0; i < itemCount; i++)
			{
				String[] element = itemLines[i];

				if (i == selection)
				{
					reserved = sumHeight;
				}


				sumHeight += lineHeight + bodyFont.getHeight() * (element.length - 1);
			}

			// Scrolls so the selection sits about half a view from the top. For example, with
			// lineHeight 20 and viewHeight 148, 7 rows are visible and half is 3, so a selection
			// at offset 200 gives pos 140. pos is then clamped between 0 and the total height
			// minus the visible height, and becomes 0 when everything fits.
			int pos = reserved - half * regular;
			int maxy = sumHeight - numVisible * regular;

			boolean overflowHigh = false;
			boolean overflowLow = false;
			pos = Math.max(0, Math.min(pos, maxy));

			y = firstItemY - pos;

			for (i = 0; i < itemCount; i++)
			{
				String[] lines = itemLines[i];
				int itemHeight = lineHeight + bodyFont.getHeight() * (lines.length - 1);

				if (i == selection)
				{
					g.setColor((palette[6]));
					g.fillRect(originX + 8, y - 1, width - 16, itemHeight);
				}

				// itemKinds[i] == 2 -> unavailable

				if (itemKinds[i] == 2)
				{
					g.setColor((palette[5]));
				}
				else
				{
					g.setColor((palette[2]));
					// In GameMidlet state 1 the palette is overridden: black text, or white on the
					// highlighted row.
					if(GameMidlet.getInstance().state==1) g.setColor(0x000000);
					if (i == selection)
					{
						g.setColor((palette[7]));
						if(GameMidlet.getInstance().state==1) g.setColor(0xFFFFFF);
					}
				}

				int anchorH = Graphics.TOP + Graphics.HCENTER;

				if (alignMode == 0)
				{
					anchorH = GameState.getVariable(4)==0?(Graphics.TOP + Graphics.LEFT):(Graphics.TOP + Graphics.RIGHT);
				}

				for (int j1 = 0; j1 < lines.length; j1++)
				{
					// Lines outside the view are skipped, but they flag whether hidden content
					// lies above or below the selection so the matching arrow is drawn.
					if ((y < viewStartY) || (y + lineHeight > viewStartY + viewHeight))
					{
						if (i < selection)
						{
							overflowHigh = true;
						}
						else
						{
							overflowLow = true;
						}
					}
					else
					{
						if ((itemImages[i] != null) && (j1 == 0))
						{
							int iconShift = 0;
							if (alignMode == 1)
							{
								int w = 0;

								for(int k1 = 0; k1 < lines.length; ++k1)
								{
									w = Math.max(w, bodyFont.stringWidth(lines[k1]));
								}

								// When text is centred, moves the icon so it sits just before the
								// widest wrapped line of the row.
								iconShift = textX - (maxImageWidth + 8 + (w >> 1));
							}

							if(GameState.getVariable(4)==1) g.drawImage(itemImages[i], iconX - iconShift, y + (lineHeight - maxImageHeight >> 1) - 1, Graphics.TOP + Graphics.RIGHT);
							else g.drawImage(itemImages[i], iconX + iconShift, y + (lineHeight - maxImageHeight >> 1) - 1, Graphics.TOP + Graphics.LEFT);
						}

						g.drawString(lines[j1], textX, y + (lineHeight - bodyFont.getHeight() >> 1), anchorH);
					}

					if (j1 < lines.length - 1)
					{
						y += bodyFont.getHeight();
					}
				}

				y += lineHeight;
			}

			if (overflowHigh)
			{
				drawUpArrow(g, originX + width / 2 - 9, originY + 8, true);
			}

			if (overflowLow)
			{
				drawDownArrow(g, originX + width / 2 - 9, originY + height - 18 - 8, false);
			}
		}
	}

	private static void paintMessage(Graphics g)
	{
		paintTitle(g);

		if (GameState.repaint)
		{
			paintBody(g, false);
		}
	}

	private static void paintTooltip(Graphics g)
	{
		if(GameState.repaint)
		{
			int maxx = originX + width;
			int maxy = originY + height;
			// The clip is 1 px larger because the border lines are drawn on originX + width and
			// originY + height.
			g.setClip(originX, originY, width + 1, height + 1);

			// An alpha of 0 draws no fill or border, only the text.
			if (backgroundAlpha != 0)
			{
				// fill background
				if (overrideColors[1] == -1)
				{
					g.setColor((palette[4]));
				}
				else
				{
					g.setColor((overrideColors[1]));
				}
				g.fillRect(originX, originY, width, height);


				if (overrideColors[2] == -1)
				{
					g.setColor((palette[8]));
				}
				else
				{
					g.setColor((overrideColors[2]));
				}
				g.drawLine(originX, originY, maxx, originY);
				g.drawLine(maxx, originY, maxx, maxy);
				g.drawLine(originX, maxy, maxx, maxy);
				g.drawLine(originX, originY, originX, maxy);
			}

			paintBody(g, true);
		}
	}

	private static void paintTitle(Graphics g)
	{
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

		// In GameMidlet states 1 and 2 the whole screen is cleared to white and no title bar is
		// drawn. In state 2 the icon is centred above the current page's text, and originY is
		// moved so the body follows it. Example: a 320 px screen, a 20 px margin and 5 lines of 12
		// px give py = 150 - 30 = 120; a 40 px icon then gives originY = 122. This path needs
		// pages set by showText.
		if((GameMidlet.getInstance().state==2)||(GameMidlet.getInstance().state==1))
		{
			if(GameState.repaint)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				if(GameMidlet.getInstance().state==2)
				{
					int totalHeight=0;
					totalHeight = bodyFont.getHeight()*pages[scrollIndex].length;
					int py = (((GameMidlet.screenHeight-bottomMargin)>>1)-(totalHeight>>1));
					g.drawImage(icon, (GameMidlet.screenWidth>>1), py, Graphics.HCENTER | Graphics.VCENTER);
					originY =(py+(icon.getHeight()>>1)-18);
				}
			}
			//else do nothing
		}
		else
		{
			int centerX = GameMidlet.screenWidth >> 1;

			int x = (GameState.getVariable(4)==1?GameMidlet.screenWidth - 9:9);

			g.setColor((palette[1]));

			if (iconOnly)
			{
				if(GameState.repaint) g.drawImage(icon, centerX, 1 + titleY, Graphics.TOP + Graphics.HCENTER);
			}
			else if ((GameState.repaint) || (titleLines.length > 1))
			{
				if (icon != null)
				{
					if (GameState.getVariable(4)==1)
					{
						g.drawImage(icon, GameMidlet.screenWidth - 1, 1 + titleY, Graphics.TOP + Graphics.RIGHT);
						// Moves the text past the icon.
						x = GameMidlet.screenWidth - 26;
					}
					else
					{
						g.drawImage(icon, 1, 1 + titleY, Graphics.TOP + Graphics.LEFT);
						x = 26;
					}
				}
			}

			if (titleLines != null)
			{
				int textY = titleY + (titleHeight - titleFont.getHeight() >> 1);
				int anchorTitle = Graphics.TOP + Graphics.LEFT;
				g.setColor((palette[0]));
				g.setFont(titleFont);

				anchorTitle = (GameState.getVariable(4)==1?Graphics.TOP + Graphics.RIGHT:Graphics.TOP + Graphics.LEFT);

				if ((icon == null) && (alignMode == 1))
				{
					x = GameMidlet.screenWidth >> 1;
					anchorTitle = Graphics.TOP + Graphics.HCENTER;
				}
				if (titleLines.length > 1)
				{
					long now = System.currentTimeMillis();

					if (animationStart == 0L)
					{
						animationStart = now;
					}

					// each line stays for 1000 ms, then scrolls up for 500 ms; a final 500 ms brings the first line back
					int slotSize = 1500;
					int delay = 500;
					int sub = 1000;
					int timeInSlot = (int)(now - animationStart) % (slotSize * titleLines.length + delay);

					int thisString = timeInSlot / slotSize;
					int positionInSlotOfThisString = timeInSlot % slotSize;

					if (thisString < titleLines.length)
					{
						positionInSlotOfThisString -= sub;
					}
					else
					{
						thisString = -1;
					}

					int oldX = g.getClipX();
					int oldY = g.getClipY();
					int oldW = g.getClipWidth();
					int oldH = g.getClipHeight();

					// Clips to the title bar so lines moving up or down do not spill into the
					// body; the caller's clip is restored afterwards.
					g.setClip(0, titleY, GameMidlet.screenWidth, titleHeight);

					String thisStringString = null;
					if (thisString >= 0)
					{
						thisStringString = titleLines[thisString];
					}

					if (positionInSlotOfThisString < 0)
					{
						if (thisStringString != null)
						{
							g.drawString(thisStringString, x, textY, anchorTitle);
						}
					}
					else
					{
						String nextStringString = null;

						if (thisString + 1 < titleLines.length)
						{
							nextStringString = titleLines[thisString + 1];
						}

						int newpos = titleHeight * positionInSlotOfThisString / delay;

						if (thisStringString != null)
						{
							g.drawString(thisStringString, x, textY - newpos, anchorTitle);
						}

						if (nextStringString != null)
						{
							g.drawString(nextStringString, x, textY + titleHeight - newpos, anchorTitle);
						}
					}

					g.setClip(oldX, oldY, oldW, oldH);
				}
				else if(GameState.repaint)
				{
					g.drawString(titleLines[0], x, textY, anchorTitle);
				}
			}

		}
	}

	private static void paintBody(Graphics g, boolean tooltip)
	{
		int left = originX;
		int right = originX + width;
		int hcenter = originX + width / 2;
		int top = originY;
		int bottom = originY + height;
		int y, textX;

		y = top + 8;
		int textHeight = bodyFont.getHeight();
		// Text is inset 8 px from the start edge, and 8 px more in message mode.
		textX = (GameState.getVariable(4)==1?right - 8:left + 8);
		if(mode==2)
		{
			if(GameState.getVariable(4)==0)
				textX+=8;
			else textX-=8;
		}

		if (overrideColors[0] == -1)
		{
			g.setColor((palette[2]));
		}
		else
		{
			g.setColor((overrideColors[0]));
		}
		// In GameMidlet state 2, body text is always drawn in black.
		if(GameMidlet.getInstance().state==2) g.setColor(0x00000000);
		g.setFont(bodyFont);

		if (scrollable && (scrollIndex > 0))
		{
			drawUpArrow(g, hcenter - 9, top + 2, false);
		}

		// Skips the row reserved for the up arrow, so the first line starts at top + 26.
		y += 18;

		g.setClip(left, top, width, height);

		for (int j = 0; j < pages[scrollIndex].length; j++)
		{
			if (pages[scrollIndex][j].indexOf("img=") == -1)
			{
				if (alignMode != 1)
				{
					int anchor = Graphics.TOP + Graphics.RIGHT;
					// In MIDP, RIGHT is 8 and LEFT is 4, so subtracting 4 turns TOP + RIGHT into
					// TOP + LEFT.
					if(GameState.getVariable(4)==0) anchor -= 4;
					g.drawString(pages[scrollIndex][j], textX, y, anchor);
				}
				else
				{
					g.drawString(pages[scrollIndex][j], hcenter, y, Graphics.TOP + Graphics.HCENTER);
				}

				y += textHeight;
			}
			else
			{
				// img= lines are skipped when the last wrapText call loaded no images.
				if ((inlineImages == null) || (inlineImages.length == 0))
				{
					continue;
				}

				// The number after "img=" indexes inlineImages, as written by wrapText.
				int index = Integer.parseInt(pages[scrollIndex][j].substring(4));

				if (alignMode != 1)
				{
					if(GameState.getVariable(4)==0) g.drawImage(inlineImages[index], textX, y, Graphics.TOP + Graphics.LEFT);
					else g.drawImage(inlineImages[index], textX, y, Graphics.TOP + Graphics.RIGHT);
				}
				else
				{
					g.drawImage(inlineImages[index], hcenter, y, Graphics.TOP + Graphics.HCENTER);
				}

				y += inlineImages[index].getHeight();
			}
		}

		// On the last page a tooltip shows the end frame and a message shows no arrow; on earlier
		// pages of scrollable text a down arrow is shown.
		if (atEnd)
		{
			if (tooltip)
			{
				drawDownArrow(g, hcenter - 9, bottom - 18 - 1, true);
			}
		}
		else if (scrollable)
		{
			drawDownArrow(g, hcenter - 9, bottom - 18 - 1, false);
		}

		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
	}

	/**
	 * Without restoreClip the clip stays on the arrow's 18x18 box, so the caller must reset it
	 * before drawing anything else.
	 */
	public static void drawUpArrow(Graphics g, int x, int y, boolean restoreClip)
	{
		g.setClip(x, y, 18, 18);
		g.drawImage(arrowIcon, x, y, Graphics.TOP | Graphics.LEFT);

		if (restoreClip)
		{
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		}
	}

	/**
	 * arrowIcon holds 18 px frames stacked vertically. The up arrow shows the first frame; this
	 * method shows the second, or the third when endFrame is set, through an 18x18 clip.
	 */
	public static void drawDownArrow(Graphics g, int x, int y, boolean endFrame)
	{
		int offset = 18;

		if (endFrame)
		{
			int sheetY = y - (offset << 1);

			g.setClip(x, y, 18, 18);
			g.drawImage(arrowIcon, x, sheetY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setClip(x, y, 18, 18);
			// Shifting the sheet up 18 px puts its second frame inside the clip.
			g.drawImage(arrowIcon, x, y - offset, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
	}

	public static String[] wrapLine(String src, int maxWidth, Font font)
	{
		// Returns only the lines before the first "\p". Because it goes through wrapText, it also
		// replaces inlineImages.
		return wrapText(src, -1, maxWidth, font)[0];
	}

	/** Splits text into pages of lines that fit maxWidth and, unless maxHeight is -1, maxHeight. "\n" ends a line, "\p" a page. */
	public static String[][] wrapText(final String src, int maxHeight, final int maxWidth, Font aFont)
	{
		int pageHeight = 0, start = 0, end, nlpos = 0, ppos = 0, len;
		int w, space, i, lastbreak = 0, lw = 0, h;
		int p1,p2;
		Vector pages = new Vector(), lines = null, pictures = new Vector();
		String s;
		boolean newline = false, newpage = false, fullLine = false;
		String ss;
		len = src.length();
		pageHeight = aFont.getHeight();

		do
		{
			//new
			newline = false;
			newpage = false;
			fullLine = false;

			if (lines == null)
			{
				lines = new Vector();
				pageHeight = 0;
			}

			// The markers are a literal backslash followed by n or p. Each position is cached and
			// searched again only once start has moved past it; with no marker left, the position
			// becomes len.
			if ((nlpos <= start) && (nlpos = src.indexOf("\\n", start)) == -1)
			{
				nlpos = len;
			}

			if ((ppos <= start) && (ppos = src.indexOf("\\p", start)) == -1)
			{
				ppos = len;
			}

			// Whichever marker comes first ends the segment p1..p2. A page marker also ends the
			// line; when both positions are len, the segment runs to the end of the text.
			if (ppos < nlpos)
			{
				p1 = start;
				p2 = ppos;
				start = ppos + "\\p".length();
				newpage = true;
				newline = true;
			}
			else if (nlpos < ppos)
			{
				p1 = start;
				p2 = nlpos;
				start = nlpos + "\\n".length();
				newline = true;
			}
			else
			{
				p1 = start;
				p2 = len;
				start = len;
			}

			// a line may break at a space or after a dot that is not followed by a dot or a space
			space = src.indexOf(' ', p1);
			int p = src.indexOf('.', p1);
			if ((space == -1) && (p == -1))
			{
				end = len;
			}
			else if (space == -1)
			{
				end = p + 1;
				if (end < len)
				{
					if ((src.charAt(end) == '.') || (src.charAt(end) == ' '))
					{
						end = len;
					}
				}
				else
				{
					end = len;
				}
			}
			else if (p == -1)
			{
				end = space;
			}
			else if (p < space)
			{
				end = p + 1;
				if (end < len)
				{
					if ((src.charAt(end) == '.') || (src.charAt(end) == ' '))
					{
						end = space;
					}
				}
				else
				{
					end = space;
				}
			}
			else
			{
				end = space;
			}
			// A break point never goes past the end of the segment.
			end = Math.min(end, p2);
			w = lw + aFont.substringWidth(src, p1, end - p1);
			lastbreak = -1;

			// Moves on through later break points while the text still fits; lastbreak keeps the
			// last one that fit.
			while ((w < maxWidth) && (end != -1))
			{
				lastbreak = end;

				if (lastbreak == p2)
				{
					break;
				}

				space = src.indexOf(' ', end + 1);
				p = src.indexOf('.', end + 1);

				if ((space == -1) && (p == -1))
				{
					end = len;
				}
				else if (space == -1)
				{
					end = p + 1;
					if (end < len)
					{
						if ((src.charAt(end) == '.') || (src.charAt(end) == ' '))
						{
							end = space;
						}
					}
					else
					{
						end = space;
					}
				}
				else if (p == -1)
				{
					end = space;
				}
				else if (p < space)
				{
					end = p + 1;
					if (end < len)
					{
						if ((src.charAt(end) == '.') || (src.charAt(end) == ' '))
						{
							end = space;
						}
					}
					else
					{
						end = space;
					}
				}
				else
				{
					end = space;
				}

				if ((end > p2) || (end == -1))
				{
					end = p2;
				}

				w = lw + aFont.substringWidth(src, p1, end - p1);
			}

			// With lastbreak at -1, not even the first word fits, so the line is cut by character.
			// Otherwise a break before p2 ends the line there; a space at the break is dropped,
			// and a break after a dot starts the next line at that position.
			if (lastbreak == -1)
			{
				fullLine = true;
			}
			else if (lastbreak < p2)
			{
				p2 = lastbreak;

				if (src.charAt(lastbreak) == ' ')
				{
					start = lastbreak + 1;
				}
				else
				{
					start = lastbreak;
				}

				newline = true;
				newpage = false;
			}

			w = lw + aFont.substringWidth(src, p1, p2 - p1);
			s = src.substring(p1, p2);

			if (fullLine)
			{
				start = p1;

				// Grows the line one character at a time. With 7 px characters and maxWidth 30,
				// "abcd" (28 px) fits and "abcde" (35 px) does not, so s becomes "abcd" and start
				// points at "e".
				while (true)
				{
					start++;
					ss = src.substring(p1, start);

					if (aFont.stringWidth(ss) < maxWidth)
					{
						s = ss;

						if (start < len)
						{
							continue;
						}
					}
					else
					{
						start -= 1;	//terminating char is >= maxWidth
					}

					break;
				}

				newline = true;
				newpage = false;
			}

			lw = w;

			if (newline)
			{
				// A line holding "img=" must start with the tag. Its number is a resource id: the
				// image is loaded and the line is rewritten as an index into pictures, and it
				// takes the image's height on the page.
				if (s.indexOf("img=") != -1)
				{
					// remove image tag
					s = s.substring(4);
					i = Integer.parseInt(s);
					Image image = ResourceManager.getImage(i);
					pictures.addElement(image);

					s = "img=" + (pictures.size()-1);
					h = image.getHeight();
				}
				else
				{
					h = aFont.getHeight();
				}

				// Starts a new page before a line that would overflow maxHeight; -1 turns the
				// check off.
				if ((maxHeight != -1) && (pageHeight + h > maxHeight))
				{
					pages.addElement(lines);
					lines = new Vector();
					pageHeight = 0;
				}

				lines.addElement(s);
				pageHeight += h;
				s = null;
				lw = 0;
			}

			// A "\p" closes the page; setting lines to null makes the next pass start a fresh one.
			if (newpage)
			{
				pages.addElement(lines);
				lines = null;
			}
		}
		while (start < len);

		// A final piece that ended without a line break is still pending in s and is added here.
		// If the text ended on "\p", lines is null and no empty page is added.
		if (lines != null)
		{
			if (s != null)
			{
				if (s.indexOf("img=") != -1)
				{
					// remove image tag
					s = s.substring(4);
					i = Integer.parseInt(s);

					Image image = ResourceManager.getImage(i);
					pictures.addElement(image);

					s = "img=" + (pictures.size()-1);
					h = image.getHeight();
				}
				else
				{
					h = aFont.getHeight();
				}

				if ((maxHeight != -1) && (pageHeight + h > maxHeight))
				{
					pages.addElement(lines);
					lines = new Vector();
				}

				lines.addElement(s);
			}

			pages.addElement(lines);
		}

		String[][] toBeReturned = new String[pages.size()][];

		for (int b0 = 0; b0 < pages.size(); ++b0)
		{
			Vector v = (Vector)pages.elementAt(b0);
			int size = v.size();
			toBeReturned[b0] = new String[size];

			for (int b1 = 0; b1 < size; ++b1)
			{
				toBeReturned[b0][b1] = (String)v.elementAt(b1);
			}
		}

		//save the pictures
		MessageBox.inlineImages = new Image[pictures.size()];
		for (i = 0; i < pictures.size(); i++)
		{
			MessageBox.inlineImages[i] = (Image)pictures.elementAt(i);
		}

		return toBeReturned;
	}
}
