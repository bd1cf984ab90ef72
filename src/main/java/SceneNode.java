import javax.microedition.m3g.Transform;

public abstract class SceneNode {
   protected Transform transform = null;
   protected ClipPlane nodeData = null;
   protected float rotation = 0.0F;
   protected float scaleX = 0.0F;
   protected float scaleY = 0.0F;
   protected float[] offset = new float[]{0.0F, 0.0F, 0.0F};
   protected float speed = 0.0F;
   protected float duration = 0.0F;
   private float visibility = 0.0F;

   public SceneNode() {
      this.transform = new Transform();
      this.transform.setIdentity();
      this.nodeData = new ClipPlane();
   }

   public void reset() {
      this.transform.setIdentity();
   }

   public final Transform getTransform() {
      return this.transform;
   }

   public abstract void apply(PlayerMotion motion, float delta);

   public final ClipPlane getNodeData() {
      return this.nodeData;
   }

   public boolean isActive() {
      return true;
   }

   public void copyFrom(SceneNode other) {
      this.rotation = other.rotation;
      this.scaleX = other.getScaleX();
      this.speed = other.getScaleY();
   }

   public final float getRotation() {
      return this.rotation;
   }

   public float getScaleX() {
      return this.scaleX;
   }

   public float getScaleY() {
      return this.speed;
   }
}
