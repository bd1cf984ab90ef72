public final class SharedState   // temporary globals for convenience 
{
	public static SegmentCollider Vector0 = new SegmentCollider(0.0F, 0.0F, 0.0F, 0.0F);
	public static SegmentCollider m_cachedVector = null;

    static {
        new Vector2(0.0F, 0.0F);
    }

    public static Vector3 Vector6 = new Vector3(0.0F, 0.0F, 0.0F);

    public static boolean Vector38 = false;
}
