package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.sprite.GameCanvas;
import app.sprite.Panel;

/**
 * The ActionMenu class implements a selector of five actions drawn around a
 * frame that slides in from the right edge of the screen.
 */
public final class ActionMenu extends Panel
{
    /** Available actions */
    private byte[] actionIds;
	/** Selector images (cursors) */
	private Image[] selectorImages = GameCanvas.loadFrames("/selector.png", 26, 26);
	/** Cursor x/y offset */
	private int[][] offsets = { { 0, 0 }, { 0, 0-26 }, { 0-26, 0 }, { 26, 0 }, { 0, 26 } };
    /** Selected option */
    private int selected;
    /** The banner needs repainting */
    private boolean bannerDirty = true;
    /** Game instance */
    private Game state;
    /** Scrolling step */
    private int moveStep = 36;
    /** Action menu backing frame */
    private Image frameImage = GameCanvas.loadImage("/warmenuframe.png");
    private GameCanvas canvas;
    
	/**
	 * Creates an action menu for the given game instance.
	 * @param state Game instance
	 */
	public ActionMenu(Game state, GameCanvas canvas)
	{
		this.state = state;
		this.canvas = canvas;
		// Starts half a frame width past the right edge, so the centre-anchored frame is fully off
		// screen. For example, a 240 px screen and a 100 px frame give x = 290.
		setPosition(GameCanvas.screenWidth + (frameImage.getWidth() >> 1), GameCanvas.screenHeight >> 1);

		// Ids 0 to 4 follow the offsets order: centre, up, left, right, down, each 26 px from the
		// centre.
		actionIds = new byte[] { 27, 28, 29, 30, 31 };
		GameCanvas.resetInput();
	}

	/**
	 * @inheritDoc
	 */
	public final void onKey(int key)
	{
		// Keys 1, 2, 4 and 8 pick up, down, left and right. Pressing the direction opposite the
		// current one returns to the centre. For example, down (4) followed by key 1 gives 0.
		if (key == 1)
		{
			if (selected == 4)
			{
				selected = 0;
			}
			else
			{
				selected = 1;
			}
			bannerDirty = true;
		}
		else if (key == 2)
		{
			if (selected == 1)
			{
				selected = 0;
			}
			else
			{
				selected = 4;
			}
			bannerDirty = true;
		}
		else if (key == 4)
		{
			if (selected == 3)
			{
				selected = 0;
			}
			else
			{
				selected = 2;
			}
			bannerDirty = true;
		}
		else if (key == 8)
		{
			if (selected == 2)
			{
				selected = 0;
			}
			else
			{
				selected = 3;
			}
			bannerDirty = true;
		}
		canvas.requestRepaint();
		
		// slide the frame towards the screen centre, slowing down
		if (x != GameCanvas.screenWidth >> 1)
		{
			// Slides once per onKey call, not per frame. The step runs 36, 33, 30 and so on down
			// to a floor of 5, and x is clamped at the centre.
			x -= moveStep;
			if (moveStep > 5)
			{
				moveStep -= 3;
				if (moveStep < 5)
					moveStep = 5;
			}
			if (x < GameCanvas.screenWidth >> 1)
			{
				x = GameCanvas.screenWidth >> 1;
			}
		}
		GameUnit.updateUnits();
	}

    /**
     * Returns selected action ID.
     * @return Selected action ID
     */
    final byte selectedAction()
    {
        return actionIds[selected];
    }

	/**
	 * @inheritDoc
	 */
	public final void onPaint(Graphics graphics)
	{
		// The banner is repainted only while bannerDirty is set.
		if (bannerDirty)
        {
			//clear the banner 
			state.background.paintBackground(graphics);

			graphics.setColor(0xbc8e45);
			graphics.fillRect(0, 0, state.viewWidth, GameCanvas.lineHeight + 2);
			graphics.setColor(0x82612f);
			graphics.drawLine(0, 2 + GameCanvas.lineHeight, state.viewWidth, 2 + GameCanvas.lineHeight);
			
			//show the status
			
			String status = state.activeUnit.name + GameStrings.status_text;
			GameCanvas.drawText(status, 1, 0, 0x00ffffff, 0, Graphics.TOP | Graphics.LEFT, graphics);
			int actionId = selectedAction();
			GameCanvas.drawText(GameStrings.MainMenuStrings[actionId], state.viewWidth-1, 0, 0x00ffffff, 0, Graphics.TOP | Graphics.RIGHT, graphics);
        }
		//draw menu backdrop
		graphics.drawImage(this.frameImage, this.x, this.y, Graphics.VCENTER | Graphics.HCENTER);
		//draw menu options
		for (int i = 0; i < 5; i++)
		{
			if (i == selected)
			{
				// Frames 0-4 and 5-9 alternate while blinking, so the selector image must hold at
				// least 10 frames of 26x26.
				if (GameCanvas.blinkOn(16))
				{
					graphics.drawImage(selectorImages[i], this.x + offsets[i][0], this.y + offsets[i][1], Graphics.VCENTER | Graphics.HCENTER);
				}
				else
				{
					graphics.drawImage(selectorImages[i+5], this.x + offsets[i][0], this.y + offsets[i][1], Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
		state.paintOverlay(graphics);
	}

	/**
	 * @inheritDoc
	 */
	public final boolean onPointer(int x, int y)
	{
		// Consumes every pointer event without acting on it.
		return true;
	}


}
