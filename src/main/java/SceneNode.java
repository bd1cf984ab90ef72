/*
 * Base for nodes that own an M3G Transform and a ClipPlane, both created once in the constructor
 * and handed out by reference. It also holds rotation, pitch and distance values that subclasses
 * update in apply from player motion.
 */
import javax.microedition.m3g.Transform;

public abstract class SceneNode {
   protected Transform transform = null;
   protected ClipPlane clipPlane = null;
   protected float rotation = 0.0F;
   protected float pitch = 0.0F;
   protected float height = 0.0F;
   protected float[] position = new float[]{0.0F, 0.0F, 0.0F};
   protected float distance = 0.0F;
   protected float targetHeight = 0.0F;
   private float visibility = 0.0F;

   public SceneNode() {
      this.transform = new Transform();
      this.transform.setIdentity();
      this.clipPlane = new ClipPlane();
   }

   public void reset() {
      // Only the transform returns to identity; rotation, pitch and distance keep their values.
      this.transform.setIdentity();
   }

   public final Transform getTransform() {
      return this.transform;
   }

   public abstract void apply(PlayerMotion motion, float delta);

   public final ClipPlane getClipPlane() {
      return this.clipPlane;
   }

   public boolean showsPlayerCar() {
      return true;
   }

   public void copyFrom(SceneNode other) {
      this.rotation = other.rotation;
      // Pitch and distance are read through their getters, so a subclass override can supply them,
      // while rotation is copied straight from the field.
      this.pitch = other.getPitch();
      this.distance = other.getDistance();
   }

   public final float getRotation() {
      return this.rotation;
   }

   public float getPitch() {
      return this.pitch;
   }

   public float getDistance() {
      return this.distance;
   }
}
