public final class SegmentCollider
{
  private Vector2 normal = null;
  private float offset = 0;
  
  private Vector2 start = null;
  private Vector2 end = null;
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
    setEndpoints(0, 0, 0, 0);
  }


  public final void setPointDirection(Vector3 startPoint, float normalX, float normalY)
  {
    start.set(startPoint.getX(), startPoint.getY());
    normal.set(normalX, normalY);
    offset = -(startPoint.getX() * normal.getX() + startPoint.getY() * normal.getY());
  }


  public final void setEndpoints(float startX, float startY, float endX, float endY)
  {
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
    float distThreshold = 0.6f;
    float dist = (Vector2.dot(SharedState.cachedVector.normal, SharedState.origin.start) + SharedState.cachedVector.offset);
    if ((dist > distThreshold) && (SharedState.cachedVector.distanceToPoint(SharedState.origin.end) < distThreshold))
      return SharedState.defaultCamera.getTo() < SharedState.defaultCamera.getLimit();
    else return false;
  }


  public static boolean isNearLine()
  {
    float distThreshold = 0.3F;
    float dist = (Vector2.dot(SharedState.cachedVector.normal, SharedState.origin.start) + SharedState.cachedVector.offset);
    if ((dist > distThreshold) && (SharedState.cachedVector.distanceToPoint(SharedState.origin.end) < distThreshold))
      return SharedState.defaultCamera.getTo() < SharedState.defaultCamera.getLimit();

    int signDist = ObjectList.sign(dist);
    int signEnd=ObjectList.sign(Vector2.dot(SharedState.cachedVector.normal, SharedState.origin.end) + SharedState.cachedVector.offset);
    int signStart=ObjectList.sign(Vector2.dot(SharedState.origin.normal, SharedState.cachedVector.start) + SharedState.origin.offset);
    int signEnd2=ObjectList.sign(Vector2.dot(SharedState.origin.normal, SharedState.cachedVector.end) + SharedState.origin.offset);
    boolean sideChanged = (signStart != signEnd2);
    if ((!sideChanged) || (signDist == signEnd) || (signEnd > 0.001f)) return false;

    // Segment-segment intersection parameters
    float dx1 = SharedState.origin.end.getX() - SharedState.origin.start.getX();
    float dy1 = SharedState.origin.end.getY() - SharedState.origin.start.getY();
    float dx2 = SharedState.cachedVector.end.getX() - SharedState.cachedVector.start.getX();
    float dy2 = SharedState.cachedVector.end.getY() - SharedState.cachedVector.start.getY();
    float det = (dx2 * dy1) - (dy2 * dx1);
    if ((det == 0.0) && (SharedState.defaultCamera.getTo() < SharedState.defaultCamera.getLimit()))
      return true;
    float s = (dx1 * (SharedState.cachedVector.start.getY() - SharedState.origin.start.getY()) + dy1 * (SharedState.origin.start.getX() - SharedState.cachedVector.start.getX())) / det;
    float t = (dx2 * (SharedState.origin.start.getY() - SharedState.cachedVector.start.getY()) + dy2 * (SharedState.cachedVector.start.getX() - SharedState.origin.start.getX())) / -det;
    boolean collide = (s >= -0.001F) && (s <= 1.001F) && (t >= -0.001F) && (t <= 1.001F);
    if (collide)
    {
      if (SharedState.defaultCamera.getFrom() + t * (SharedState.defaultCamera.getTo() - SharedState.defaultCamera.getFrom()) < SharedState.defaultCamera.getLimit())
        return true;
    }

    return false;
  }


  public final float distanceToPoint(Vector2 point)
  {
    scratchA.subtractInto(end, start);
    scratchB.subtractInto(point, start);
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


  public final float signedDistance(Vector3 point)
  {
	return Vector2.dotMixed(normal, point) + offset;
  }
}
