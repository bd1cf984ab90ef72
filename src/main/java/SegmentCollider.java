/**
 * Holds a 2D segment as its endpoints plus a unit normal and an offset, so the signed distance of
 * any point to its line is dot(normal, p) + offset. The static tests read a wall segment, a move
 * segment and three heights from SharedState. They report a hit when the move ends near the wall
 * or crosses it while its height stays below Z. Both scratch vectors are static and shared by all
 * instances.
 */
public final class SegmentCollider
{
  private Vector2 normal = null;
  private float offset = 0;
  
  private Vector2 start = null;
  private Vector2 end = null;
  /**
   * distanceToPoint overwrites these on every call, whichever instance is calling.
   */
  private static Vector2 scratchA = new Vector2(0F, 0F);
  private static Vector2 scratchB = new Vector2(0F, 0F);


  public SegmentCollider()
  {
	 
	  normal = new Vector2(0, 0);
	  start = new Vector2(0F, 0F);
	  end = new Vector2(0F, 0F);
  }

  public SegmentCollider(float startX, float startY, float endX, float endY)
  {
    this();
    setEndpoints(startX, startY, endX, endY);
  }


  /**
   * The normal is used as given, without normalizing, and end is left unchanged.
   */
  public final void setPointDirection(Vector3 startPoint, float normalX, float normalY)
  {
    start.set(startPoint.getX(), startPoint.getY());
    normal.set(normalX, normalY);
    offset = -(startPoint.getX() * normal.getX() + startPoint.getY() * normal.getY());
  }


  public final void setEndpoints(float startX, float startY, float endX, float endY)
  {
    // The normal is (dy, -dx) scaled to unit length; from (0,0) to (1,0) it is (0,-1) with offset
    // 0, so the point (0.5,2) has signed distance -2.
    normal.set(endY - startY, startX - endX);
    normal.normalize();
    offset = -(startX * normal.getX() + startY * normal.getY());
    start.set(startX, startY);
    end.set(endX, endY);
  }


  public final float getNormalX()
  {
    return normal.getX();
  }


  public final float getNormalY()
  {
    return normal.getY();
  }


  public final Vector2 getNormal()
  {
    return normal;
  }


  public final Vector2 getStart()
  {
    return start;
  }


  public final Vector2 getEnd()
  {
    return end;
  }


  public final void setFromPoints(Vector3 startPoint, Vector3 endPoint)
  {
    setEndpoints(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY());
  }


  public static boolean isNearLineStrict()
  {
    // True only when the move starts more than 0.6 in front of the wall line, ends within 0.6 of
    // the wall segment, and its end height Y is below Z.
    float distThreshold = 0.6f;
    float dist = (Vector2.dot(SharedState.hitWall.normal, SharedState.moveSegment.start) + SharedState.hitWall.offset);
    if ((dist > distThreshold) && (SharedState.hitWall.distanceToPoint(SharedState.moveSegment.end) < distThreshold))
      return SharedState.moveHeights.getY() < SharedState.moveHeights.getZ();
    else return false;
  }


  public static boolean isNearLine()
  {
    float distThreshold = 0.3F;
    float dist = (Vector2.dot(SharedState.hitWall.normal, SharedState.moveSegment.start) + SharedState.hitWall.offset);
    if ((dist > distThreshold) && (SharedState.hitWall.distanceToPoint(SharedState.moveSegment.end) < distThreshold))
      return SharedState.moveHeights.getY() < SharedState.moveHeights.getZ();

    // Otherwise a real crossing is required. The wall's endpoints must lie on opposite sides of
    // the move line, and the move's ends must lie on different sides of the wall line. The end's
    // integer sign must not be 1.
    int signDist = ObjectList.sign(dist);
    int signEnd=ObjectList.sign(Vector2.dot(SharedState.hitWall.normal, SharedState.moveSegment.end) + SharedState.hitWall.offset);
    int signStart=ObjectList.sign(Vector2.dot(SharedState.moveSegment.normal, SharedState.hitWall.start) + SharedState.moveSegment.offset);
    int signEnd2=ObjectList.sign(Vector2.dot(SharedState.moveSegment.normal, SharedState.hitWall.end) + SharedState.moveSegment.offset);
    boolean sideChanged = (signStart != signEnd2);
    if ((!sideChanged) || (signDist == signEnd) || (signEnd > 0.001f)) return false;

    // Segment-segment intersection parameters
    float dx1 = SharedState.moveSegment.end.getX() - SharedState.moveSegment.start.getX();
    float dy1 = SharedState.moveSegment.end.getY() - SharedState.moveSegment.start.getY();
    float dx2 = SharedState.hitWall.end.getX() - SharedState.hitWall.start.getX();
    float dy2 = SharedState.hitWall.end.getY() - SharedState.hitWall.start.getY();
    float det = (dx2 * dy1) - (dy2 * dx1);
    if ((det == 0.0) && (SharedState.moveHeights.getY() < SharedState.moveHeights.getZ()))
      return true;
    // s is the fraction along the wall and t the fraction along the move from its start, and the
    // 0.001 slack accepts hits at the endpoints.
    float s = (dx1 * (SharedState.hitWall.start.getY() - SharedState.moveSegment.start.getY()) + dy1 * (SharedState.moveSegment.start.getX() - SharedState.hitWall.start.getX())) / det;
    float t = (dx2 * (SharedState.moveSegment.start.getY() - SharedState.hitWall.start.getY()) + dy2 * (SharedState.hitWall.start.getX() - SharedState.moveSegment.start.getX())) / -det;
    boolean collide = (s >= -0.001F) && (s <= 1.001F) && (t >= -0.001F) && (t <= 1.001F);
    if (collide)
    {
      // The height at the crossing is interpolated from X to Y; with X 0, Y 2 and t 0.25 it is
      // 0.5, which is then compared with Z.
      if (SharedState.moveHeights.getX() + t * (SharedState.moveHeights.getY() - SharedState.moveHeights.getX()) < SharedState.moveHeights.getZ())
        return true;
    }

    return false;
  }


  public final float distanceToPoint(Vector2 point)
  {
    scratchA.subtractInto(end, start);
    scratchB.subtractInto(point, start);
    // t projects the point onto the segment. For (0,0) to (2,0), the point (3,1) gives t 1.5 and a
    // distance of √2 to the end, while (1,1) gives t 0.5 and a perpendicular distance of 1.
    float t = Vector2.dot(scratchB, scratchA) / Vector2.dot(scratchA, scratchA);
    if (t < 0.0F) {
      return scratchB.length();
        }
    if (t > 1.0F)
    {
      scratchB.set(point.getX() - end.getX(), point.getY() - end.getY());
      return scratchB.length(); }
    return Math.abs(Vector2.dot(normal, point) + offset);
  }


  public final float signedDistance(Vector2 point)
  {
	return Vector2.dot(normal, point) + offset;
  }
}
