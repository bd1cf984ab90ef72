/**
 * Stores a plane as a normal and an offset, so that points on it satisfy nx*x + ny*y + nz*z +
 * offset = 0. solveZ gives the height at (x, y), normalize rescales the normal and offset
 * together, and setNormalXY turns the normal while keeping its Z.
 */
public final class Plane
{
	private Vector3 normal;
	private float offset;

	public Plane(float var1, float var2, float var3, float var4)
	{
		normal = null;
		offset = 0.0F;
		normal = new Vector3(var1, var2, var3);
		offset = var4;
	}

	public final Plane set(float var1, float var2, float var3, float var4)
	{
		normal.setX(var1);
		normal.setY(var2);
		normal.setZ(var3);
		offset = var4;
		return this;
	}

	public final float solveZ(float var1, float var2)
	{
		// Vertical planes give 0. For example, normal (0, 0, 2) with offset -4 gives z = 2.
		return normal.getZ() == 0.0F? 0.0F: -(normal.getX() * var1 + normal.getY() * var2 + offset) / normal.getZ();
	}

	public final float getNormalX()
	{
		return normal.getX();
	}

	public final float getNormalY()
	{
		return normal.getY();
	}

	public final float getNormalZ()
	{
		return normal.getZ();
	}

	public final float getOffset()
	{
		return offset;
	}

	public final void normalize()
	{
		float var1 = normal.length();
		normal.scale(1.0F / var1);
		offset /= var1;
	}

	public final void setNormalXY(float var1, float var2)
	{
		normal.set(var1, var2, normal.getZ());
	}
}
