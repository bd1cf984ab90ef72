import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays intro/splash screen with logo image and fire transition effect.
 */
public class SplashScreen extends GameObject {

	protected float elapsed = 0.f;
	private float introTime = 0.f;
	protected Image logoImage = null;
	private boolean exiting = false;
	private boolean effectStarted = false;

	public SplashScreen(MainCanvas owner) {
		super(owner);

		onStart();
	}

	public void onStart() {
		elapsed = 0;

		try {
			logoImage = Image.createImage(ResourceArchive.open("/images/j.png"));
		} catch (IOException err) {
		}

	}

	public final void onRaceEnd() {
	}

	public final void onDeactivate() {
	}

	public final void onActivate() {
	}

	public final void onRaceStart() {
	}

	public void skipIntro() {
		owner.showInfoScreen();
	}

	/**
	 * Sequence: 1.2 s of black, then mode 1 fades the overlay off the logo over 10 steps. After
	 * 0.7 s with that effect finished, mode 2 fades it back in, and the intro ends once that
	 * finishes.
	 */
	public final void update(float dt) {
		introTime += dt;

		if (introTime < 1.2f)
			return;

		if (!effectStarted) {
			FireEffect.init();
			FireEffect.setMaxSteps(10);
			FireEffect.setMode((byte) 1);
			effectStarted = true;
		}

		FireEffect.update();

		if (FireEffect.isFinished()) {
			if (exiting) {
				this.skipIntro();
				return;
			}
			// Time only accumulates after the current effect has finished.
			elapsed += dt;
		}

		if (elapsed > 0.7f && !exiting) {
			FireEffect.setMode((byte) 2);
			exiting = true;
		}
	}

	public final void render3D() {
	}

	public final void render(Graphics g) {

		// Logo drawing starts at the same 1.2 s threshold that update uses.
		if (introTime > 1.2f) {
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.drawImage(logoImage, (UiResources.offsetX - logoImage.getWidth()) / 2, (UiResources.offsetY - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			FireEffect.render(g, 0, 0);
			return;
		} else
			g.setColor(0x0);

		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

	}

	public final void onCommand(int id) {
	}

	public final void onKey(int keyCode) {
	}

	public final void onDispose() {
	}

}
