/**
 * Path points ordered by tile id, with cumulative arc lengths, for looking up the point ahead of a
 * position.
 */
public final class TrackPath
{
	private Vector2[] points = null; // absolute points that make up the path
	private float[] arcLengths = null; // arc lengths of every point
	private TileMap track = null;
	
	public TrackPath(TileMap track)
	{
		this(track, false);
	}
	public TrackPath(TileMap track, boolean placeMarkers)
	{
		this.track = track;
		
		build(placeMarkers);
	}
	private void build(boolean placeMarkers)
	{
		try
		{
			// build the list of path points from the track tiles
			points = new Vector2[track.getPathLength()];
			for (int x = 0; x < track.getWidth(); x++)
			for (int y = 0; y < track.getHeight(); y++)
			{
				Entity tile = null;
				
				// Each path tile writes its lastId and nextId points, both snapped to that tile. A
				// shared id keeps the tile visited last, column by column.
				if ((tile = track.tileAt(x, y)) != null && tile.getLastId() >= 0)
				{
					points[tile.getLastId()] = new Vector2();
					track.snapToEdge(x, y, points[tile.getLastId()]);
					
					if (tile.getNextId() >= 0)
					{
						points[tile.getNextId()] = new Vector2();
						track.snapToEdge(x, y, points[tile.getNextId()]);
					}
				}
			}
			// build the arc length vector
			arcLengths = new float[points.length];
			
			// init the arc length for each point
			for (int i = 0; i < points.length; i++)
			{
				// some points are unused, so just keep increasing them
				if (points[i] == null && i > 0)
				{
					// An unused slot takes a tiny step above the previous value so lookups keep
					// moving forward.
					arcLengths[i] = arcLengths[i-1] + 0.000001f;
				}
				else
					arcLengths[i] = track.distanceAt(points[i].getX(), points[i].getY(), true);
			}
						
			// fix irregularities in the arc lengths
			for (int i = 0; i < arcLengths.length; i++)
			{
				// value must not be lower than the previous value
				if (i > 0 && arcLengths[i] < arcLengths[i-1])
				{
					// A drop is replaced by the average of its neighbours, or by itself + 1 at the
					// end.
					if (i < arcLengths.length-1) // distance to be averaged with next point
						arcLengths[i] = (arcLengths[i-1] + arcLengths[i+1])/2;
					else
						arcLengths[i] = arcLengths[i] + 1;
				}
			}
			// apply randomization to each point in the path, after its arc length was taken on the centre line:
			// measured after it, a point pushed back out of a corner measured half a cell short, and the AI
			// skipped it to aim at the next one, through the inner wall
			if (!placeMarkers)
				for (int i = 0; i < points.length; i++) 
				{
					if (points[i] != null)
					{
						float offsetMultiplier = 0.07f;
						
						// use larger offset at hint level 0
						if (GameSettings.getHintLevel() == 0)
							offsetMultiplier = 0.1f;
						
						// Each axis moves by m - rand*2m units, so ±0.07 units or ±0.1 at hint
						// level 0.
						points[i].set(
									points[i].getX() + (offsetMultiplier - KORa.rand.nextFloat()*offsetMultiplier*(float)2)*Prop.unitHeight,
									points[i].getY() + (offsetMultiplier - KORa.rand.nextFloat()*offsetMultiplier*(float)2)*Prop.unitHeight);
					}
				}
			
		}
		catch (Exception e)
		{
			// Any failure leaves the path only partly built.
			e.printStackTrace();
		}
	}

	// fetch the point on the path just ahead of the given arc length
	public final Vector2 getPointAt(float s, int skill)
	{
		// get index of arc length position
		int i = 0;
		
		float offset = 0.025f;
		
		if (skill == 0)
		{
			offset = 0.012f;
		}
		else if (skill == 1)
		{
			offset = 0.018f;
		}
		else if (skill == 2)
		{
			offset = 0.020f;
		}
	 
		// Look-ahead is offset*42/n. With skill 0 and 100 points it is 0.00504. Skills other than
		// 0 to 2 use 0.025.
		for (; i < points.length && arcLengths[i] < s + offset*42/(float)points.length; i++) 
		{
		}
		// Running past the end wraps to point 0.
		if (i >= points.length) i-=points.length;
		
		return points[i];
	}
	public final Vector2 getPointAt(float s)
	{
		// get index of arc length position
		int i = 0;
		// Fixed look-ahead: 1.0500001/100 ≈ 0.0105 for 100 points.
		for (; i < points.length && arcLengths[i] < s + 1.0500001f/(float)points.length; i++) 
			;
		
		if (i >= points.length) i-=points.length;
		
		return points[i];
	}
}
