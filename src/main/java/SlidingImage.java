/*
 * Draws an image as a SlotItem, either whole or as one square frame cut from a strip and selected
 * by frameIndex. paint rotates the image lazily whenever the game's active rotation angle differs
 * from the angle stored in rotation, then records the new angle. setAlign sizes the item from the
 * image, swapping width and height once it has been rotated.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingImage extends SlotItem
{
	// image to display
	private Image image = null;

	/**
	 * A value of -1 draws the whole image; otherwise this selects a square frame whose side is the
	 * strip's short side.
	 */
	private int frameIndex = -1;
	private int rotation = 0;

	private SlidingImage(ButtonBar buttons, Image image)
	{
		super(buttons);

		this.image = image;
	}

	public SlidingImage(ButtonBar buttons, Image image, int frameIndex)
	{
		this(buttons, image);
		
		this.frameIndex = frameIndex;
	}
	public final void paint(Graphics g, int dX, int dY) 
	{
		if (rotation != GameSettings.getActiveRotationAngle())
		{
			// Rotates by the difference only; adding 360 keeps it non-negative, so going from 270
			// to 90 rotates by 180.
			image = UiResources.rotateImage(image, (GameSettings.getActiveRotationAngle() - rotation + 360)%360);
			rotation = GameSettings.getActiveRotationAngle();
		}
		
		if (!isVisible()) return;
		if (image == null) return;

		if (frameIndex >= 0)
		{
			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();

			// When the rate prompt is due, the offsets are ignored, and the frame is always raised
			// 15 pixels.
			if (GameSettings.isRatePromptDue()) { dX = 0; dY = 0; }
			dY -= 15*2 - 15;

			// Narrows the clip to one frame square so only the selected frame shows.
			g.clipRect(originX + dX, y + dY, ((rotation != 0) ? image.getWidth() : image.getHeight()), ((rotation != 0) ? image.getWidth() : image.getHeight()));
			
			// For each rotation index, the strip is shifted so that frame frameIndex lands inside
			// the clip square.
			if (GameSettings.getActiveRotationIndex() == 0)
				g.drawImage(image, originX + dX - image.getHeight()*frameIndex, y + dY, 
					Graphics.LEFT | Graphics.TOP);
			else if (GameSettings.getActiveRotationIndex() == 1)
				g.drawImage(image, originX + dX + image.getWidth(), y + dY - image.getWidth()*frameIndex, 
					Graphics.RIGHT | Graphics.TOP);
			else if (GameSettings.getActiveRotationIndex() == 3)
				g.drawImage(image, originX + dX, y + dY + image.getWidth()*frameIndex + image.getWidth(), 
					Graphics.LEFT | Graphics.BOTTOM);

			g.setClip(clipX, clipY, clipW, clipH);
		}
		else
			g.drawImage(image, originX + dX, y + dY,
			Graphics.LEFT | Graphics.TOP);
	}
	public final void setState(byte state, int z) 
	{
		setAlign(state);
	}
	public final void setAlign(byte state)
	{
	   // An unrotated strip is one frame wide, its height; otherwise the full image width is used.
	   setBounds(state, (frameIndex >= 0 && rotation == 0)?(image.getHeight()):(image.getWidth()),
			(rotation != 0)?image.getWidth():image.getHeight());
	   setWidth((frameIndex >= 0 && rotation == 0)?(image.getHeight()):(image.getWidth()));
	   setHeight((rotation != 0)?image.getWidth():image.getHeight());
	}
	public final int getType() 
	{
		return -1;
	}
}
