/**
 * Static fields shared between callers: a preallocated movement segment collider, a nullable wall
 * collider, a height vector and a wall-test flag.
 */
public final class SharedState   // temporary globals for convenience 
{
	public static SegmentCollider moveSegment = new SegmentCollider(0.0F, 0.0F, 0.0F, 0.0F);
	public static SegmentCollider hitWall = null;

    static {
        new Vector2(0.0F, 0.0F);
    }

    public static Vector3 moveHeights = new Vector3(0.0F, 0.0F, 0.0F);

    public static boolean simpleWallTest = false;
}
