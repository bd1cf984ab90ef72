/**
 * Point-in-triangle test in the XY plane, plus the triangle's unit plane. Edge vectors from vertex
 * 0, their dot products and the inverse denominator are computed once in the constructor, so each
 * containsPoint call needs only two dot products. The static scratch vector is shared by all
 * instances.
 */
public final class Triangle {
   private float dot00 = 0.0F;
   private float dot01 = 0.0F;
   private float dot11 = 0.0F;
   private float invDenom = 0.0F;
   private float originX;
   private float originY;
   private Vector3 edge1 = null;
   private Vector3 edge2 = null;
   private Plane plane = null;
   private static Vector2 tmpPoint = new Vector2(0.0F, 0.0F);

   public Triangle(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2) {
      this.edge1 = new Vector3(x2 - x0, y2 - y0, z2 - z0);
      this.edge2 = new Vector3(x1 - x0, y1 - y0, z1 - z0);
      this.dot00 = Vector2.dotPoints(this.edge1, this.edge1);
      this.dot01 = Vector2.dotPoints(this.edge1, this.edge2);
      this.dot11 = Vector2.dotPoints(this.edge2, this.edge2);
      // When the edges are parallel the denominator is zero, and float division yields infinity
      // instead of throwing.
      this.invDenom = 1.0F / (this.dot00 * this.dot11 - this.dot01 * this.dot01);
      this.originX = x0;
      this.originY = y0;
      Vector3 normal;
      (normal = new Vector3(0.0F, 0.0F, 0.0F)).setCross(this.edge1, this.edge2);
      // The offset is -n·v0, so vertex 0 lies on the plane.
      this.plane = new Plane(normal.getX(), normal.getY(), normal.getZ(), -(normal.getX() * x0 + normal.getY() * y0 + normal.getZ() * z0));
      this.plane.normalize();
   }

   // Barycentric test of a point against the triangle in the XY plane.
   public final boolean containsPoint(float x, float y) {
      tmpPoint.set(x - this.originX, y - this.originY);
      float dot0 = Vector2.dotVector(this.edge1, tmpPoint);
      float dot1 = Vector2.dotVector(this.edge2, tmpPoint);
      float u = (this.dot11 * dot0 - this.dot01 * dot1) * this.invDenom;
      float v = (this.dot00 * dot1 - this.dot01 * dot0) * this.invDenom;
      // u weights edge1 and v weights edge2. For (0,0),(1,0),(0,1) and the point (0.25,0.25), u =
      // v = 0.25 and the sum is 0.5, so the point is inside. Points on an edge count as inside.
      return u >= 0.0F && v >= 0.0F && u + v <= 1.0F;
   }

   public final Plane getPlane() {
      // Copies this plane into UiResources.bounds instead of exposing the internal plane.
      return UiResources.bounds.set(this.plane.getNormalX(), this.plane.getNormalY(), this.plane.getNormalZ(), this.plane.getOffset());
   }
}
