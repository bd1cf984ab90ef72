/*
 * Builds the model transform, then rotates it about the Z axis by 180 degrees minus the camera's
 * rotation each time it is requested.
 */
import javax.microedition.m3g.Transform;

public final class RotatedSprite extends CarModel {
   // the last flag is always passed on as true
   public RotatedSprite(TextureCache textures, String meshResourceName, String textureName, int textureMode, boolean blended) {
      super(textures, meshResourceName, textureName, textureMode, true);
   }

   public final Transform getTransform(SceneNode camera) {
      Transform t = composeTransform();
      t.postRotate(180.0f - camera.getRotation(), 0.0f, 0.0f, 1.0f);
      return t;
   }
}
