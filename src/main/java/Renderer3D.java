/*
 * Drives M3G immediate-mode rendering through a single perspective camera. A frame runs
 * beginFrame, which binds the target with depth buffering and sets the camera, then
 * clearBackground and any renderNode or renderScene calls, then endFrame to release the target.
 * M3G refuses a second bind before that release. The World built in the constructor is not stored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer3D {
    private Graphics3D graphics3D = null;
    private Camera camera = null;
    private Transform combined = null;
    private Transform modelTransform = null;
    private Transform viewTransform = null;
    private Transform cameraTransform = null;

    public Renderer3D() {
        this.graphics3D = Graphics3D.getInstance();
        new World();
        this.camera = new Camera();
        this.combined = new Transform();
        this.cameraTransform = new Transform();
        this.modelTransform = new Transform();
        this.viewTransform = new Transform();
        this.modelTransform.setIdentity();
        this.viewTransform.setIdentity();
    }

    public final void setAspect(int width, int height) {
        // Uses a 90 degree field of view with the width-to-height ratio, so a 240 by 320 screen
        // gives an aspect of 0.75.
        this.updateProjection(width, height, 90.0F);
    }

    public final void updateProjection(int width, int height, float fov) {
        // Far plane scales with the view distance and detail level
        this.camera.setPerspective(90.0F, (float)width / height, 0.1F, GameSettings.getScaledSpeed());
    }

    public final void beginFrame(Graphics graphics) {
        this.graphics3D.bindTarget(graphics, true, 0);
        // The model and view transforms are only ever set to identity in this class, so the camera
        // is applied with an identity transform here.
        this.combined.setIdentity();
        this.combined.postMultiply(this.modelTransform);
        this.combined.postMultiply(this.viewTransform);
        this.setCameraTransform(this.combined);
    }

    public final void clearBackground(Background background) {
        this.graphics3D.clear(background);
    }

    public final void setCameraTransform(Transform transform) {
        this.graphics3D.setCamera(this.camera, transform);
    }

    public final void endFrame() {
        this.graphics3D.releaseTarget();
    }

    public final void renderNode(Node node, Transform transform) {
        this.graphics3D.render(node, transform);
    }

    public final void renderScene(RenderObject object) {
        // Each object supplies its own mesh and a transform it composes itself.
        this.renderNode(object.getMesh(), object.composeTransform());
    }

    public final Graphics3D getGraphics3D() {
        return this.graphics3D;
    }

    public final void resetCamera() {
        // Works on its own stored transform, which is separate from the combined transform that
        // beginFrame builds.
        this.cameraTransform.setIdentity();
        this.setCameraTransform(this.cameraTransform);
    }
}
