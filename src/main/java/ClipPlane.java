/**
 * Keeps a 2D line through origin whose normal is the unit x-axis rotated by yaw + 90 degrees,
 * which is (-sin yaw, cos yaw), with offset -(normal · origin). isInFront passes points whose
 * signed distance exceeds -threshold. For example, yaw 0 and origin (0,0) give normal (0,1), and
 * point (5,-1) with threshold 2 gives -1 > -2, so it counts as in front. The origin array is kept
 * by reference.
 */
public final class ClipPlane {
    private static float[] unitAxis = { 1.0F, 0.0F };
    private float[] normal = { 0.0F, 0.0F, 0.0F };
    private float[] origin = { 0.0F, 0.0F, 0.0F };
    private float angle = 0.0F;
    private float[] direction = new float[2];

    public final void setPlane(float[] point, float yaw, float ptC) {
        this.origin = point;
        this.angle = yaw;
        float[] u = unitAxis;

        float a = this.angle + 90.0F;
        float radians = (float) Math.toRadians(a);

        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        float x = u[0] * cos - u[1] * sin;
        float y = u[0] * sin + u[1] * cos;
        this.direction[0] = x;
        this.direction[1] = y;

        this.normal[0] = this.direction[0];
        this.normal[1] = this.direction[1];
        this.normal[2] = -(this.normal[0] * this.origin[0] + this.normal[1] * this.origin[1]);
    }

    public final boolean isInFront(float x, float y, float threshold) {
        float dot = this.normal[0] * x + this.normal[1] * y + this.normal[2];
        return dot > -threshold;
    }

    public final float getOriginX()
    {
        return this.origin[0];
    }

    public final float getOriginY()
    {
        return this.origin[1];
    }
}
