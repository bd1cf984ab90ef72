/**
 * A mutable 2D vector kept in a two-element float array. Its instance methods change the vector in
 * place. Static helpers give dot products, a cosine and a planar distance, and accept Vector3
 * values by reading only their X and Y, so 2D and 3D points can be mixed.
 */
public final class Vector2
{
    /**
     * Index 0 holds X and index 1 holds Y.
     */
    private float[] components = { 0.0f, 0.0f };
    
    public Vector2()
    {
        this.set(0.0f, 0.0f);
    }
    
    public Vector2(final float x, final float y)
    {
        this.set(x, y);
    }
    
    public final void add(final float n, final float n2)
    {
        this.components[0] += n;
        this.components[1] += n2;
    }
    
    public final void set(final float n, final float n2)
    {
        this.components[0] = n;
        this.components[1] = n2;
    }
    
    /**
     * Copies values from another Vector2.
     */
    public final void copyFrom(Vector2 v)
    {
        this.components[0] = v.components[0];
        this.components[1] = v.components[1];
    }
    
    public final float getX()
    {
        return this.components[0];
    }
    
    public final float getY()
    {
        return this.components[1];
    }
    
    public final void setX(final float n)
    {
        this.components[0] = n;
    }
    
    public final void setY(final float n)
    {
        this.components[1] = n;
    }
    
    public final float length()
    {
        return (float)Math.sqrt(this.components[0] * this.components[0] + this.components[1] * this.components[1]);
    }
    
    public final void normalize()
    {
        final float length;
        // A zero-length vector is left as it is instead of being divided by zero; e.g. (3, 4) has
        // length 5 and becomes (0.6, 0.8).
        if ((length = this.length()) == 0.0f)
        {
            return;
        }
        this.components[0] /= length;
        this.components[1] /= length;
    }
    
    public final void translate(final float n, final float n2)
    {
        this.components[0] += n;
        this.components[1] += n2;
    }
    
    public final void subtractInto(final Vector2 vector2, final Vector2 vector3)
    {
        // Both differences are computed before set writes, so this vector may also be one of the
        // arguments.
        this.set(vector2.components[0] - vector3.components[0], vector2.components[1] - vector3.components[1]);
    }
    
    public final void subtractPoint(final Vector2 vector2, final Vector3 vector3)
    {
        // Stores vector2 minus the X and Y of the Vector3, ignoring its Z.
        this.set(vector2.components[0] - vector3.getX(), vector2.components[1] - vector3.getY());
    }
    
    public final void scale(final float n)
    {
        this.components[0] *= n;
        this.components[1] *= n;
    }
    
    public static float dot(final Vector2 vector2, final Vector2 vector3)
    {
        // Example: (1, 2) and (3, 4) give 3 + 8 = 11.
        return vector2.components[0] * vector3.components[0] + vector2.components[1] * vector3.components[1];
    }
    
    /**
     * Computes the dot product between two Vector3 points (using only X and Y).
     */
    public static float dotPoints(Vector3 point1, Vector3 point2)
    {
        return point1.getX() * point2.getX() + point1.getY() * point2.getY();
    }
    
    /**
     * Computes the dot product between a Vector3 (using only X and Y) and a Vector2.
     */
    public static float dotVector(Vector3 vector3, Vector2 vector2)
    {
        return vector3.getX() * vector2.components[0] + vector3.getY() * vector2.components[1];
    }
    
    /**
     * Computes the dot product between a Vector2 and a Vector3.
     */
    public static float dotMixed(Vector2 vector2, Vector3 vector3)
    {
        return vector2.components[0] * vector3.getX() + vector2.components[1] * vector3.getY();
    }
    
    public final String toString()
    {
        return new StringBuffer().append("(").append(this.components[0]).append(", ").append(this.components[1]).append(")").toString();
    }
    
    /**
     * Computes the cosine of the angle between a Vector2 and a Vector3.
     */
    public static float cosAngle(Vector2 vector2, Vector3 vector3)
    {
        float dot = dotMixed(vector2, vector3);
        // The lengths come from each type's own length method. If the dot product and the length
        // product are both zero, the result is 0/0, which is NaN in float arithmetic rather than
        // an exception.
        float cosAngle = dot / (vector2.length() * vector3.length());
        return cosAngle;
    }
    
    /**
     * Computes the distance between two Vector3 points in the XY plane (ignoring Z).
     */
    public static float distance(Vector3 point1, Vector3 point2)
    {
        // Example: (0, 0, 5) and (3, 4, -2) are 5 apart, since Z is ignored.
        float dx = point1.getX() - point2.getX();
        float dy = point1.getY() - point2.getY();
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
}
