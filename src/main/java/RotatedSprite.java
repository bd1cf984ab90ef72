import javax.microedition.m3g.Transform;

public final class RotatedSprite extends CarModel {
   // the last flag is always passed on as true
   public RotatedSprite(TextureCache textures, String texA, String texB, int polyCount, boolean useVBO) {
      super(textures, texA, texB, polyCount, true);
   }

   public final Transform getTransform(SceneNode parent) {
      Transform t = composeTransform();
      t.postRotate(180.0f - parent.getRotation(), 0.0f, 0.0f, 1.0f);
      return t;
   }
}
