/*
 * Draws a background image as a quad in camera space behind the scene. The constructor sets the
 * clear color and loads the image once. Each render clears the background, builds a transform from
 * the screen rotation angle and the camera pitch, and scrolls the sprite sideways by how far the
 * camera has turned since the last frame.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class BackdropLayer extends SceneLayer {
    private QuadSprite sprite = null;
    private Transform transform = null;
    private float lastAngle = 0f;

    public BackdropLayer() {
        this.transform = new Transform();
        this.background.setColor(GameSettings.backColor);

        try {
            Image img;
            img = Image.createImage(ResourceArchive.open(GameSettings.backgroundImage));
            this.sprite = new QuadSprite(img, false, false, GameSettings.hintsEnabled);
            System.gc();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    public final void render(Renderer3D g3d, SceneNode camera) {
        g3d.clearBackground(this.background);
        this.transform.setIdentity();
        this.transform.postRotate(-GameSettings.getRotationAngle(), 0f, 0f, 1f);

        float fx = 0f;

        if (fx != 0f) {
            this.transform.postRotate(-fx, 0f, 0f, 1f);
        }

        this.transform.postScale(6f, 2f, 2f);
        // The backdrop drops as pitch grows: a pitch of 20 moves it from 0.75 down to 0.25.
        this.transform.postTranslate(0f, 0.75f - camera.getPitch() / 40f, -0.1f);
        // The x shift is the change in rotation/360 since the last frame: going from 90 to 180
        // gives -(0.5 - 0.25) = -0.25.
        this.sprite.translate(-(camera.getRotation() / 360f - this.lastAngle), -2f, 0f);
        this.lastAngle = camera.getRotation() / 360f;
        this.sprite.renderInCameraSpace(g3d, this.transform);
    }
}
