/**
 * Holds one placed track tile: a Prop picked by type id, turned by quarter turns and set at a grid
 * cell scaled by Prop.unitHeight. Up to three decoration sprites and three effect batches hang off
 * it. Each is cached with its id, so a missing one is fetched again from the GameServices
 * registries when drawn. Height, surface plane, side and wall queries map tile coordinates through
 * the rotation before asking the Prop. Vehicles flagged through markPending are drawn after the
 * tile, furthest along the track first, and their flags are cleared as they are drawn.
 */
public final class Entity
{
	private Prop tile;
	private int type;
	/**
	 * Quarter turns applied to the tile's coordinates and sides.
	 */
	public int rotation;
	private float posX;
	private float posY;
	private int state;
	/**
	 * One byte per side; 2 means marked.
	 */
	private byte[] sideStates;
	private boolean[] touched;
	private Vector2 pivot;
	private int lastId;
	private int nextId;
	/**
	 * One flag per vehicle in slots 1 to 5 of the array that draw receives; slot 0 is never drawn
	 * here.
	 */
	private boolean[] pending;
	private CarModel2 sprite1;
	private int frame1;
	private int index1;
	private CarModel2 sprite2;
	private int frame2;
	private int index2;
	private CarModel2 sprite3;
	private int frame3;
	private int index3;
	private SpriteBatch effect1;
	private int effectFrame1;
	private int effectIndex1;
	private SpriteBatch effect2;
	private int effectFrame2;
	private int effectIndex2;
	private SpriteBatch effect3;
	private int effectFrame3;
	private int effectIndex3;

	/**
	 * var2 is the tile type id, var3 the rotation and var4/var5 the grid cell, so cell (3, 2)
	 * lands at (3*unitHeight, 2*unitHeight).
	 */
	public Entity(TileManager var1, int var2, int var3, int var4, int var5)
	{
		tile = null;
		type = 0;
		rotation = 0;
		posX = 0.0F;
		posY = 0.0F;
		state = 0;
		sideStates = null;
		touched = new boolean[]
		{ false, false, false, false };
		pivot = null;
		lastId = -1;
		nextId = -1;
		pending = new boolean[]
		{ false, false, false, false, false };
		sprite1 = null;
		frame1 = 0;
		index1 = 0;
		sprite2 = null;
		frame2 = 0;
		index2 = 0;
		sprite3 = null;
		frame3 = 0;
		index3 = 0;
		effect1 = null;
		effectFrame1 = 0;
		effectIndex1 = 0;
		effect2 = null;
		effectFrame2 = 0;
		effectIndex2 = 0;
		effect3 = null;
		effectFrame3 = 0;
		effectIndex3 = 0;
		pivot = new Vector2(-1000.0F, -1000.0F);
		tile = var1.getTile(var2);
		tile.rescale();
		type = var2;
		rotation = var3;
		posX = var4 * Prop.unitHeight;
		posY = var5 * Prop.unitHeight;
		sideStates = new byte[4];
		int var6 = 0;
		while (var6 < 4)
		{
			sideStates[var6] = 0;
			++var6;
		}
		float var8 = 0.0F;
		float var7 = 0.0F;
		pivot.set(0.0F, 0.0F);
	}

	public final void setSprite1(TileRegistry var1, int var2, int var3)
	{
		// In environment 3, ids below 19, 22, 28 to 30 and 32 to 36 fall back to id 0, and the
		// fallback id is what gets stored for later refetches. For example, id 5 becomes 0 while
		// id 20 stays.
		if ((RaceScreen2.environment == 3) && ((var2 < 19) || (var2 == 22) || (var2 == 28) || (var2 == 29) || (var2 == 30) || ((var2 >= 32) && (var2 <= 36))))
		{
			var2 = 0;
		}
		sprite1 = var1.getTile(var2);
		frame1 = var3;
		index1 = var2;
	}

	public final void setSprite2(TileRegistry var1, int var2, int var3)
	{
		if ((RaceScreen2.environment == 3) && ((var2 < 19) || (var2 == 22) || (var2 == 28) || (var2 == 29) || (var2 == 30) || ((var2 >= 32) && (var2 <= 36))))
		{
			var2 = 0;
		}
		sprite2 = var1.getTile(var2);
		frame2 = var3;
		index2 = var2;
	}

	public final void setSprite3(TileRegistry var1, int var2, int var3)
	{
		if ((RaceScreen2.environment == 3) && ((var2 < 19) || (var2 == 22) || (var2 == 28) || (var2 == 29) || (var2 == 30) || ((var2 >= 32) && (var2 <= 36))))
		{
			var2 = 0;
		}
		sprite3 = var1.getTile(var2);
		frame3 = var3;
		index3 = var2;
	}

	public final void setEffect1(TileCatalog var1, int var2, int var3)
	{
		effect1 = var1.getTile(var2);
		effectFrame1 = var3;
		effectIndex1 = var2;
	}

	public final void setEffect2(TileCatalog var1, int var2, int var3)
	{
		effect2 = var1.getTile(var2);
		effectFrame2 = var3;
		effectIndex2 = var2;
	}

	public final void setEffect3(TileCatalog var1, int var2, int var3)
	{
		effect3 = var1.getTile(var2);
		effectFrame3 = var3;
		effectIndex3 = var2;
	}

	/**
	 * Type 0 tiles draw no sprites, and sprites also need a rank above 0. A null sprite is
	 * requested from the registry again on each draw until it is found.
	 */
	public final void drawSprites(Renderer3D var1)
	{
		if (type == 0)
		{
			return;
		}
		if (GameSettings.getRank() > 0)
		{
			if (sprite1 == null)
			{
				sprite1 = GameServices.tileRegistry.getTile(index1);
			}
			if (sprite1 != null)
			{
				sprite1.draw(var1, frame1, posX, posY, 0.0F);
			}
		}
		if (GameSettings.getRank() > 0)
		{
			if (sprite2 == null)
			{
				sprite2 = GameServices.tileRegistry.getTile(index2);
			}
			if (sprite2 != null)
			{
				sprite2.draw(var1, frame2, posX, posY, 0.0F);
			}
		}
		if (GameSettings.getRank() > 0)
		{
			if (sprite3 == null)
			{
				sprite3 = GameServices.tileRegistry.getTile(index3);
			}
			if (sprite3 != null)
			{
				sprite3.draw(var1, frame3, posX, posY, 0.0F);
			}
		}
	}

	public final void draw(Renderer3D var1, Vehicle[] var2, SceneNode var3)
	{
		// The base tile is drawn for any type; effects need a rank above 1.
		tile.render(var1, rotation, posX, posY, 0.0F);
		if (GameSettings.getRank() > 1)
		{
			if (effect1 == null)
			{
				effect1 = GameServices.tileCatalog.getTile(effectIndex1);
			}
			if (effect1 != null)
			{
				effect1.render(var1, var3, effectFrame1, posX, posY, 0.0F);
			}
		}
		if (GameSettings.getRank() > 1)
		{
			if (effect2 == null)
			{
				effect2 = GameServices.tileCatalog.getTile(effectIndex2);
			}
			if (effect2 != null)
			{
				effect2.render(var1, var3, effectFrame2, posX, posY, 0.0F);
			}
		}
		if (GameSettings.getRank() > 1)
		{
			if (effect3 == null)
			{
				effect3 = GameServices.tileCatalog.getTile(effectIndex3);
			}
			if (effect3 != null)
			{
				effect3.render(var1, var3, effectFrame3, posX, posY, 0.0F);
			}
		}
		int var5 = 0;
		int var4 = 0;
		// render pending vehicles ordered by track progress, furthest first
		while (var4 < 5)
		{
			int var6 = -1;
			float var7 = -100000.0F;
			int var8 = 0;
			while (var8 < 5)
			{
				if (pending[var8])
				{
					// This is a selection pass, and the strict comparison keeps the lower slot on
					// ties. For example, slots 0 and 2 at progress 10 and 30 draw vehicle 3 first
					// and then vehicle 1.
					if (var2[var8 + 1].getTrackProgress() > var7)
					{
						var6 = var8;
						var7 = var2[var8 + 1].getTrackProgress();
					}
				}
				++var8;
			}
			// Drawing stops early once no pending flag is left.
			if (var6 < 0)
			{
				return;
			}
			var2[var6 + 1].render(var1);
			pending[var6] = false;
			++var4;
		}
	}

	public final void setState(int var1)
	{
		state = var1;
	}

	public final int getState()
	{
		return state;
	}

	public final int getType()
	{
		return type;
	}

	public final void reload(TextureCache var1)
	{
		// Beyond the base model, only sprite1 and effect1 are rebuilt.
		reloadModel(var1);
		if (sprite1 != null)
		{
			sprite1.build(true);
		}
		if (effect1 != null)
		{
			effect1.reloadModels(var1);
		}
	}

	public final float sampleTile(float var1, float var2)
	{
		// map the coordinates into the tile's unrotated frame
		int var3 = rotation % 4;
		if (var3 != 0)
		{
			// Example, rotation 1: tile point (0.2, 0.7) is looked up at (0.7, 0.8).
			if (var3 == 1)
			{
				float var4 = var1;
				var1 = var2;
				var2 = 1.0F - var4;
			}
			else if (var3 == 2)
			{
				var1 = 1.0F - var1;
				var2 = 1.0F - var2;
			}
			else if (var3 == 3)
			{
				float var5 = var1;
				var1 = 1.0F - var2;
				var2 = var5;
			}
		}
		return tile.getHeight(var1, var2);
	}

	/**
	 * Maps the point as sampleTile does, then turns the returned normal's X and Y back by the
	 * rotation; the result is null when the tile gives no normal. With rotation 1, normal (1, 0)
	 * becomes (0, 1).
	 */
	public final Plane getSurfacePlane(float var1, float var2)
	{
		int var3 = rotation % 4;
		Plane var5;
		if (var3 != 0)
		{
			if (var3 == 1)
			{
				float var4 = var1;
				var1 = var2;
				var2 = 1.0F - var4;
			}
			else if (var3 == 2)
			{
				var1 = 1.0F - var1;
				var2 = 1.0F - var2;
			}
			else if (var3 == 3)
			{
				float var6 = var1;
				var1 = 1.0F - var2;
				var2 = var6;
			}
		}
		if ((var5 = tile.getNormalAt(var1, var2)) == null)
		{
			return null;
		}
		if (rotation == 1)
		{
			var5.setNormalXY(-var5.getNormalY(), var5.getNormalX());
		}
		else if (rotation == 2)
		{
			var5.setNormalXY(-var5.getNormalX(), -var5.getNormalY());
		}
		else if (rotation == 3)
		{
			var5.setNormalXY(var5.getNormalY(), -var5.getNormalX());
		}
		return var5;
	}

	public final void reloadModel(TextureCache var1)
	{
		tile.loadModel(true);
	}

	public final boolean hitsWall()
	{
		if (type == 0)
		{
			return false;
		}
		// Quick reject: when both ends of the shared move segment lie more than unitWidth + 0.3
		// from the tile position on at least one axis, no collision test is made.
		if (((Math.abs(SharedState.moveSegment.getStart().getX() - posX) > Prop.unitWidth + 0.3F) || (Math.abs(SharedState.moveSegment.getStart().getY() - posY) > Prop.unitWidth + 0.3F)) && ((Math.abs(SharedState.moveSegment.getEnd().getX() - posX) > Prop.unitWidth + 0.3F) || (Math.abs(SharedState.moveSegment.getEnd().getY() - posY) > Prop.unitWidth + 0.3F)))
		{
			return false;
		}
		// The tile's own test gets the position shifted down by unitWidth on both axes.
		return tile.checkCollision(rotation, posX - Prop.unitWidth, posY - Prop.unitWidth);
	}

	public final boolean isSideBlocked(int var1)
	{
		// Side indices turn with the tile, so side 3 at rotation 2 asks the tile for side 1.
		return tile.isSideOpen((var1 + rotation) % 4);
	}

	public final boolean isSideOpen(int var1)
	{
		return tile.isSideBlocked((var1 + rotation) % 4);
	}

	public final boolean isSideMarked(int var1)
	{
		if (sideStates[var1] == 2)
		{
			return true;
		}
		return false;
	}

	public final void markSide(int var1, boolean var2)
	{
		// The value 1000 is ignored. Other values are reduced mod 4 and that side is stored as 2,
		// which isSideMarked reads.
		if (var1 == 1000)
		{
			return;
		}
		sideStates[var1 % 4] = 2;
	}

	public final void markTouched(int var1)
	{
		touched[0] = true;
	}

	public final void setLastId(int var1)
	{
		if (lastId > 0)
		{
			System.out.println(lastId);
		}
		lastId = var1;
	}

	public final int getLastId()
	{
		return lastId;
	}

	public final void setNextId(int var1)
	{
		nextId = var1;
	}

	public final int getNextId()
	{
		return nextId;
	}

	public final void markPending(int var1)
	{
		// Takes a vehicle number from 1 to 5.
		pending[var1 - 1] = true;
	}

	public final void clearPending()
	{
		int var1 = 0;
		while (var1 < 5)
		{
			pending[var1] = false;
			++var1;
		}
	}
}
