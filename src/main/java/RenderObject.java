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

    public static Appearance createAppearance(TextureCache textureCache, String s, int filterMode, boolean flag)
    {
        return createAppearanceWithDepth(textureCache, s, filterMode, flag, GameSettings.musicEnabled);
    }

    public static Appearance createAppearanceWithDepth(TextureCache textureCache, String s, int filterMode, boolean alpha, boolean depth)
    {
        return createAppearanceFull(textureCache, s, alpha, depth, 160);
    }

    public static Appearance createAppearanceFull(TextureCache textureCache, String s, boolean flag, boolean flag2, int culling)
    {
        Appearance appearance = new Appearance();
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setLocalCameraLightingEnable(false);
        polygonmode.setShading(165);
        polygonmode.setTwoSidedLightingEnable(false);
        polygonmode.setCulling(culling);
        polygonmode.setPerspectiveCorrectionEnable(GameSettings.hintsEnabled);
        appearance.setPolygonMode(polygonmode);
        appearance.setTexture(0, textureCache.getTexture(s, flag));
        CompositingMode compositingmode = new CompositingMode();
        if (GameSettings.getFullscreen() && flag)
        {
            compositingmode.setBlending(64);
        }
        if (!flag2)
        {
            compositingmode.setDepthWriteEnable(false);
            compositingmode.setDepthTestEnable(false);
        }
        appearance.setCompositingMode(compositingmode);
        return appearance;
    }

    public final void setTranslation(float f, float f1, float f2)
    {
        translation.setIdentity();
        translation.postTranslate(f, f1, f2);
    }

    public final void setRotation(float f, float f1, float f2, float f3)
    {
        rotation.setIdentity();
        applyRotation(f, f1, f2, f3);
    }

    public final void applyRotation(float f, float f1, float f2, float f3)
    {
        rotation.postRotate(f, f1, f2, f3);
    }

    public final void setScale(float f, float f1, float f2)
    {
        scale.setIdentity();
        scale.postScale(f, f1, f2);
    }

    public final Mesh getMesh()
    {
        return mesh;
    }

    public final Transform composeTransform()
    {
        composed.setIdentity();
        composed.postMultiply(translation);
        composed.postMultiply(rotation);
        composed.postMultiply(scale);
        return composed;
    }

    public Transform getTransform(SceneNode scenenode)
    {
        return composeTransform();
    }

    public final void release()
    {
        translation = null;
        rotation = null;
        scale = null;
        mesh = null;
        composed = null;
    }
}
