/*
 * Fades or wipes an opaque black overlay over a set number of steps, using one 20×20 ARGB tile
 * repeated across the screen. setMode refills the tile and derives a per-step rate from maxSteps,
 * so setMaxSteps must be called before it. update applies one step of the chosen mode and sets
 * finished when step reaches maxSteps, and render tiles the result. All state is static and
 * shared.
 */
import javax.microedition.lcdui.Graphics;

public final class FireEffect {

	private static int[] pixels;
	private static int width;
	private static int height;
	private static int maxSteps;
	private static int step = 0;
	private static boolean finished;
	private static int rate;

	private static byte mode = -1;

	private static boolean initialized = false;

	private static int cellSize = 20;

	public static void init() {
		maxSteps = 20;
		width = cellSize;
		height = cellSize;
		pixels = new int[width * height];
		mode = 1;
		setMode((byte) 1);
		initialized = true;
	}

	public static void update() {
		if (!initialized)
			init();

		if (finished) {
			return;
		}

		int loopCount = 0;
		int i, alpha;
		switch (mode) {
		case 0: // clear random pixels
			// Clears rate distinct opaque pixels per step, retrying when it hits an already
			// cleared one; loopCount caps the total draws at rate*5, so the loop still ends when
			// few opaque pixels remain.
			for (i = 0; i < rate; i++) {
				loopCount++;
				if (loopCount == (rate * 5)) {
					return;
				}

				int id = Math.abs(KORa.rand.nextInt() % pixels.length);

				if (pixels[id] != 0x000000)
					pixels[id] = 0x000000;
				else {
					i--;
				}
			}
			break;
		case 1: // overlay alpha decreases
			for (i = 0; i < pixels.length; i++) {
				alpha = (pixels[i] >>> 24);

				int rgb = pixels[i] & 0xFFFFFF;

				// With maxSteps 20, rate is 13, so alpha goes 255, 242 and so on, clamped at 0 by
				// step 20.
				if ((alpha = alpha - rate) < 0)
					alpha = 0;

				pixels[i] = rgb + (alpha << 24);
			}
			break;
		case 2: // overlay alpha increases
			for (i = 0; i < pixels.length; i++) {
				alpha = (pixels[i] >>> 24);
				if (alpha != 0) {
					int rgb = pixels[i] & 0xFFFFFF;

					if ((alpha = alpha + rate) > 255)
						alpha = 255;

					pixels[i] = rgb + (alpha << 24);
				}
			}
			break;
		case 3: // clear rows from the top
			// Each step zeroes rate full rows starting at row step*rate; the length check keeps
			// the last step inside the tile.
			int start = step * width * rate;
			for (i = start; i < start + (width * rate) && i < pixels.length; i++) {
				pixels[i] = 0x00000000;
			}
			break;
		}
		step++;
		if (step == maxSteps) {
			finished = true;
		}
	}

	public static void render(Graphics g, int w, int h) {
		
		if (!initialized)
			init();

		// Draws the tile in every cell of a grid covering offsetX by offsetY and trims the last
		// column and row: offsetX 176 gives columns 0 to 8, the last at x 160 with width 16.
		int xIter = UiResources.offsetX / cellSize;
		int yIter = UiResources.offsetY / cellSize;
		 
		for (int row = 0; row <= yIter; row++) {
			for (int col = 0; col <= xIter; col++) {
				g.drawRGB(pixels, 0, width, 0+col*cellSize,  0+row*cellSize, Math.min(width, UiResources.offsetX - col*cellSize), Math.min(height, UiResources.offsetY - row*cellSize), true);
			}
		}
	}

	public static boolean isFinished() {
		return finished;
	}

	public static void setMaxSteps(int i) {
		maxSteps = i;
	}

	public static void setMode(byte m) {
		finished = false;
		step = 0;
		mode = m;

		if (pixels == null) {
			width = cellSize;
			height = cellSize;
			pixels = new int[width * height];
			initialized = true;
		}

		int i;
		for (i = 0; i < pixels.length; i++) {
			pixels[i] = 0xFF000000;
		}

		switch (mode) {
		case 0:
			// maxSteps must be positive here; 400 pixels over 20 steps clears 20 pixels per step.
			rate = pixels.length / maxSteps;
			break;
		case 1:
			rate = (255 / maxSteps) + 1;
			break;
		case 2:
			int alpha;
			// Sets every opaque pixel's alpha to 1, because the mode 2 update skips alpha-zero
			// pixels.
			for (i = 0; i < pixels.length; i++) {
				alpha = (pixels[i] >>> 24);
				if (alpha != 0) {
					int rgb = pixels[i] & 0xFFFFFF;
					rgb += (1 << 24);
					pixels[i] = rgb;
				}
			}
			rate = (255 / maxSteps) + 1;

			// Alpha reaches 255 at step 20, and the five extra steps hold it there; the raised
			// maxSteps stays in effect for later setMode calls.
			maxSteps += 5;
			break;
		case 3:
			rate = height / maxSteps;
			if (rate * maxSteps < height)
				rate++;
			break;
		case 4:
			for (i = 0; i < pixels.length; i++) {
				alpha = (pixels[i] >>> 24);
				if (alpha != 0) {
					int rgb = pixels[i] & 0xFFFFFF;
					rgb += (maxSteps << 24);
					pixels[i] = rgb;
				}
			}
			break;
		}
	}

	public static void release() {
		pixels = null;
		if (!GameSettings.gameOver)
			System.gc();

		initialized = false;
	}
}
