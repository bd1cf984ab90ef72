/**
 * Holds a mutable three-component float vector. Every mutating operation writes its result into
 * this instance, either through set or by writing the array directly. getComponents returns the
 * live backing array, so writes to it change the vector. Rotation angles are in degrees and turn
 * counterclockwise about the named axis.
 */
public final class Vector3 {
   private float[] comp;

   public Vector3() {
      this.comp = new float[]{0.0f, 0.0f, 0.0f};
   }

   public Vector3(float x, float y, float z) {
      this.comp = new float[]{0.0f, 0.0f, 0.0f};
      set(x, y, z);
   }

   public final void add(float x, float y, float z) {
      set(this.comp[0] + x, this.comp[1] + y, this.comp[2] + z);
   }

   public final void set(float x, float y, float z) {
      this.comp[0] = x;
      this.comp[1] = y;
      this.comp[2] = z;
   }

   public final void rotateX(float theta) {
      float st = (float) Math.sin(Math.toRadians(theta));
      float ct = (float) Math.cos(Math.toRadians(theta));
      float py = this.comp[1];
      float pz = this.comp[2];
      set(this.comp[0], (py * ct) - (pz * st), (py * st) + (pz * ct));
   }

   /**
    * Rotating (1,0,0) by 90 gives about (0,1,0), up to float rounding of cos 90.
    */
   public final void rotateZ(float theta) {
      float st = (float) Math.sin(Math.toRadians(theta));
      float ct = (float) Math.cos(Math.toRadians(theta));
      float px = this.comp[0];
      float py = this.comp[1];
      set((px * ct) - (py * st), (px * st) + (py * ct), this.comp[2]);
   }

   public final float getX() {
      return this.comp[0];
   }

   public final float getY() {
      return this.comp[1];
   }

   public final float getZ() {
      return this.comp[2];
   }

   public final float[] getComponents() {
      return this.comp;
   }

   public final float length() {
      float sum = (this.comp[0] * this.comp[0]) + (this.comp[1] * this.comp[1]) + (this.comp[2] * this.comp[2]);
      float len = (float) Math.sqrt(sum);
      return len;
   }

   public final void setDifference(Vector3 a, Vector3 b) {
      set(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
   }

   public final void setX(float x) {
      this.comp[0] = x;
   }

   public final void setY(float y) {
      this.comp[1] = y;
   }

   public final void setZ(float z) {
      this.comp[2] = z;
   }

   public final void scale(float s) {
      for (int i = 0; i < 3; i++) {
         float[] values = this.comp;
         values[i] = values[i] * s;
      }
   }

   /**
    * Scales only x and y to unit length in the xy plane and leaves z alone. A zero xy length
    * divides 0 by 0 and makes both NaN.
    */
   public final void normalize2D() {
      float len = length2D();
      float[] values = this.comp;
      values[0] = values[0] / len;
      float[] values2 = this.comp;
      values2[1] = values2[1] / len;
   }

   public final float length2D() {
      float len = (float) Math.sqrt((this.comp[0] * this.comp[0]) + (this.comp[1] * this.comp[1]));
      return len;
   }

   /**
    * Computes the cross product a × b: for a=(1,0,0) and b=(0,1,0) the result is (0,0,1).
    */
   public final void setCross(Vector3 a, Vector3 b) {
      set((a.getY() * b.getZ()) - (a.getZ() * b.getY()), (a.getZ() * b.getX()) - (a.getX() * b.getZ()), (a.getX() * b.getY()) - (a.getY() * b.getX()));
   }

   public static float distance(Vector3 a, Vector3 b) {
      float dx = a.getX() - b.getX();
      float dy = a.getY() - b.getY();
      float dz = a.getZ() - b.getZ();
      return (float) Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
   }

   /**
    * Computes a + u·(b − a) in place: a=(0,0,0), b=(10,0,0) and u=0.25 give (2.5,0,0). A u outside
    * 0..1 extrapolates past a or b.
    */
   public final void setLerp(Vector3 a, Vector3 b, float u) {
      setDifference(b, a);
      scale(u);
      set(getX() + a.getX(), getY() + a.getY(), getZ() + a.getZ());
   }
}
