/*
 * Holds a mesh and texture together with separate translation, rotation and scale transforms, and
 * combines them into one model transform when asked. The static factories chain from the shortest
 * signature to createAppearanceFull, which builds an Appearance from a cached texture with smooth
 * shading, a chosen culling mode, optional alpha blending and optional depth handling.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class RenderObject
{
    protected Mesh         mesh;
    public Texture2D       texture;
    /**
     * The three parts are kept apart so each can be replaced without changing the other two; they
     * are combined only in composeTransform.
     */
    private Transform      translation;
    private Transform      rotation;
    private Transform      scale;
    private Transform      composed;

    public RenderObject()
    {
        texture = null;
        mesh = null;
        translation = null;
        rotation = null;
        scale = null;
        composed = new Transform();
        translation = new Transform();
        translation.setIdentity();
        rotation = new Transform();
        rotation.setIdentity();
        scale = new Transform();
        scale.setIdentity();
    }

    public static Appearance createAppearance(TextureCache textureCache, String textureFile, int filterMode, boolean alpha)
    {
        // The depth flag is taken from GameSettings.musicEnabled.
        return createAppearanceWithDepth(textureCache, textureFile, filterMode, alpha, GameSettings.musicEnabled);
    }

    public static Appearance createAppearanceWithDepth(TextureCache textureCache, String textureFile, int filterMode, boolean alpha, boolean depth)
    {
        // This path always uses back-face culling.
        return createAppearanceFull(textureCache, textureFile, alpha, depth, PolygonMode.CULL_BACK);
    }

    public static Appearance createAppearanceFull(TextureCache textureCache, String textureFile, boolean alpha, boolean depth, int culling)
    {
        Appearance appearance = new Appearance();
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setLocalCameraLightingEnable(false);
        polygonmode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonmode.setTwoSidedLightingEnable(false);
        polygonmode.setCulling(culling);
        polygonmode.setPerspectiveCorrectionEnable(GameSettings.hintsEnabled);
        appearance.setPolygonMode(polygonmode);
        appearance.setTexture(0, textureCache.getTexture(textureFile, alpha));
        CompositingMode compositingmode = new CompositingMode();
        // Alpha blending is enabled only when the texture has alpha and fullscreen is on;
        // otherwise the compositing mode keeps its default blending.
        if (GameSettings.getFullscreen() && alpha)
        {
            compositingmode.setBlending(CompositingMode.ALPHA);
        }
        // Turning off both depth write and depth test lets the mesh draw over everything already
        // rendered, so drawing order alone decides what is visible.
        if (!depth)
        {
            compositingmode.setDepthWriteEnable(false);
            compositingmode.setDepthTestEnable(false);
        }
        appearance.setCompositingMode(compositingmode);
        return appearance;
    }

    public final void setTranslation(float x, float y, float z)
    {
        translation.setIdentity();
        translation.postTranslate(x, y, z);
    }

    public final void setRotation(float angle, float axisX, float axisY, float axisZ)
    {
        rotation.setIdentity();
        applyRotation(angle, axisX, axisY, axisZ);
    }

    /**
     * Post-multiplies onto the current rotation, so repeated calls accumulate; setRotation resets
     * it first.
     */
    public final void applyRotation(float angle, float axisX, float axisY, float axisZ)
    {
        rotation.postRotate(angle, axisX, axisY, axisZ);
    }

    public final void setScale(float sx, float sy, float sz)
    {
        scale.setIdentity();
        scale.postScale(sx, sy, sz);
    }

    public final Mesh getMesh()
    {
        return mesh;
    }

    /**
     * Produces translation × rotation × scale, so vertices are scaled, then rotated, then moved.
     * The same Transform object is returned and overwritten on every call, so a caller that keeps
     * the result must copy it.
     */
    public final Transform composeTransform()
    {
        composed.setIdentity();
        composed.postMultiply(translation);
        composed.postMultiply(rotation);
        composed.postMultiply(scale);
        return composed;
    }

    /**
     * The camera argument is ignored here; the method is not final, so subclasses can override it.
     */
    public Transform getTransform(SceneNode camera)
    {
        return composeTransform();
    }

    /**
     * After this, the transform setters and composeTransform throw NullPointerException.
     */
    public final void release()
    {
        translation = null;
        rotation = null;
        scale = null;
        mesh = null;
        composed = null;
    }
}
