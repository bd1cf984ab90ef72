/*
 * Reads a level from a byte stream into a grid of Entity tiles plus start, end and exit cells, and
 * answers world-space queries by mapping coordinates to cells with coordinate / Prop.unitHeight +
 * 0.5, so tile n is centred on n units. computePath walks the track from the start cell, numbering
 * tiles and marking each tile's arrival side; distanceAlong, distanceAt, indexOfExit, snapToEdge,
 * buildPathCurve and the trace methods read those numbers and marks, so it has to run after
 * loading and before them. collectVisible floods outward from the clip plane origin through open
 * tile sides to draw tiles, using visitStamp so each walk visits a cell once.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Level map: owns the tile grid, the checkpoint graph, the overhead minimap and
 * the camera-relative terrain culling.
 */
public final class TileMap
{
    private int width  = 0;
    private int height = 0;

    private Entity[][] tiles = null;

    /**
     * Radius given to isInFront when testing a cell: unitHeight * 1.414 / 1.5, about 0.94 units.
     */
    private static float cellRadius   = Prop.unitHeight * (float)Math.sqrt(2) / 1.5f;
    private int          viewCellX    = 0;
    private int          viewCellY    = 0;
    /**
     * Stored in each tile's state by the flood walks; a fresh value per walk makes older marks
     * count as unvisited.
     */
    private int          visitStamp   = 0;
    private int          startX       = 0;
    private int          startY       = 0;
    /**
     * Path steps counted by computePath up to the end cell; the divisor for both distance queries,
     * 0 until computePath runs.
     */
    private float        pathNormalizer = 0.0f;
    /**
     * Total ids handed out by computePath; -1 until then.
     */
    private int          pathLength   = -1;
    private int          endX         = 0;
    private int          endY         = 0;
    /**
     * Exit cells as x,y byte pairs, pair i at indices 2i and 2i+1, kept in driving order for the
     * chosen direction.
     */
    private byte[]       exitCoords   = null;

    public TileMap(TextureCache cache, InputStream in)
    {
        load(in, false);
    }
    
    /**
     * With reversed set, the start tile is turned half a turn and the exit list is stored back to
     * front.
     */
    public TileMap(TextureCache cache, InputStream in, boolean reversed)
    {
    	load(in, reversed);
    }
    
    public final int getExitDataLength()
    {
    	return exitCoords.length;
    }

    /**
     * Gives the index of the exit cell entered by a move from one world point to another. Returns
     * -1 when the move stays in one cell, touches an off-grid or null tile, or goes from a tile
     * with a higher path id to a lower one. Example: a move from lastId 7 into an exit cell with
     * lastId 8 listed as pair 3 returns 3.
     */
    public final int indexOfExit(float fromX, float fromY, float toX, float toY)
    {
    	int tileX = (int)(fromX / Prop.unitHeight + 0.5f);
    	int tileY = (int)(fromY / Prop.unitHeight + 0.5f);
    	int newTileX = (int)(toX / Prop.unitHeight + 0.5f);
    	int newTileY = (int)(toY / Prop.unitHeight + 0.5f);
    	
        if (tileX == newTileX && tileY == newTileY)
        {
            return -1;
        }
        
        Entity from = tileAt(tileX, tileY);
        Entity to = tileAt(newTileX, newTileY);
        if (from == null || to == null || from.getLastId() > to.getLastId())
        {
        	return -1;
        }

        for (int i = 0; i < exitCoords.length/2; i++)
        {
            // Masking undoes the signed byte storage so coordinates 128 to 255 compare correctly.
            if (newTileX == (exitCoords[i*2] & 0xFF) && newTileY == (exitCoords[i*2+1] & 0xFF))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Format: width and height bytes, then one flag byte per cell, row by row. The bitMask(0) flag
     * creates the tile from two bytes; each of the next six flags adds two bytes for a sprite or
     * effect slot, read only when the tile exists. After the grid come start x,y, end x,y, an exit
     * count and that many x,y pairs.
     */
    private void load(InputStream in, boolean reversed)
    {
        try
        {
            width  = StreamReader.readUnsignedByte(in);
            height = StreamReader.readUnsignedByte(in);

            tiles = new Entity[width][height];

            // A failure inside the grid loop is swallowed, leaving later cells null, and reading
            // goes on with the start cell bytes.
            try
            {
            	
                byte flags;

                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        if (((flags = (byte)StreamReader.readUnsignedByte(in)) & RaceScreen2.bitMask(0)) != 0)
                        	tiles[x][y] = new Entity(GameServices.tileManager, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in), x, y);
                        if ((flags & RaceScreen2.bitMask(1)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setSprite1(GameServices.tileRegistry, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                        if ((flags & RaceScreen2.bitMask(2)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setSprite2(GameServices.tileRegistry, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                        if ((flags & RaceScreen2.bitMask(3)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setSprite3(GameServices.tileRegistry, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                        if ((flags & RaceScreen2.bitMask(4)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setEffect1(GameServices.tileCatalog, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                        if ((flags & RaceScreen2.bitMask(5)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setEffect2(GameServices.tileCatalog, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                        if ((flags & RaceScreen2.bitMask(6)) != 0 && tiles[x][y] != null)
                        	tiles[x][y].setEffect3(GameServices.tileCatalog, StreamReader.readUnsignedByte(in), StreamReader.readUnsignedByte(in));
                    }
                }
            }
            catch (Exception e)
            {}
            
            this.startX      = StreamReader.readUnsignedByte(in);
            this.startY      = StreamReader.readUnsignedByte(in);
            
            if (reversed)
            {
            	// Adding 2 modulo 4 turns the start tile half a turn so the lap runs the other
            	// way.
            	tiles[startX][startY].rotation = (tiles[startX][startY].rotation + 2) % 4;
            }
            
            this.endX        = StreamReader.readUnsignedByte(in);
            this.endY        = StreamReader.readUnsignedByte(in);
            int totalExitData = StreamReader.readUnsignedByte(in);

            exitCoords = new byte[totalExitData*2];
            
            // checkpoints are listed in driving order; a reversed track passes them the other way round
            for (int i = 0; i < totalExitData; i++)
            {
                // With 5 exits, the first pair read goes to slot 4 and the last to slot 0.
                int k = reversed ? totalExitData - 1 - i : i;
                exitCoords[k*2]   = (byte)StreamReader.readUnsignedByte(in);
                exitCoords[k*2+1] = (byte)StreamReader.readUnsignedByte(in);
            }
            
            viewCellX = startX;
            viewCellY = startY;
            tiles[viewCellX][viewCellY].markTouched(0);

            in.close();
            
            new Vector(20);
            // For rotation 0 to 3 this marks side 3, 2, 1 or 0. computePath never leaves through a
            // marked side, so this fixes which way its walk starts.
            tileAt(startX, startY).markSide((-tileAt(startX, startY).rotation + 3) % 4, true);
        }
        catch (Exception e)
        {
            // Any other read failure leaves the map as far as loading got, with exitCoords
            // possibly still null.
            System.err.println(e.getMessage());
        }
    }
    
    /**
     * Sets the cell hasEdgeTouching examines, using the same rounding as the other queries.
     */
    public final void updatePlayerCell(PlayerMotion player)
    {
    	viewCellX = (int)(player.getPositionX() / Prop.unitHeight + 0.5f);
    	viewCellY = (int)(player.getPositionY() / Prop.unitHeight + 0.5f);
    }

    /**
     * Depth-limited flood from a cell through its open sides. It stops at the grid edge, at null
     * tiles, at cells already stamped in this walk, at cells the clip plane rejects, or when steps
     * drops below 0. With musicEnabled and rank at most 0, every reached cell's sprites are drawn
     * before its neighbours; otherwise only cells reached with exactly 0 steps left are drawn,
     * after their neighbours.
     */
    private void spreadVisibility(Renderer3D renderer, SceneNode sceneNode, Vehicle[] racers, int cellX, int cellY, int steps)
    {
        if (cellX < 0 || cellY < 0 || cellY >= height || cellX >= width)
        {
            return;
        }

        if (steps < 0 || tileAt(cellX, cellY) == null || tiles[cellX][cellY].getState() == visitStamp)
        {
            return;
        }
        
        if (sceneNode.getClipPlane().isInFront(cellX * Prop.unitHeight, cellY * Prop.unitHeight, cellRadius) == false)
        {
            return;
        }
        
        // Stamped before recursing so loops in the tile graph end.
        tiles[cellX][cellY].setState(visitStamp);

        if (GameSettings.musicEnabled && GameSettings.rank <= 0)
        	tiles[cellX][cellY].drawSprites(renderer);

        if (tiles[cellX][cellY].isSideOpen(0))
        {
            spreadVisibility(renderer, sceneNode, racers, cellX + 1, cellY, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(1))
        {
            spreadVisibility(renderer, sceneNode, racers, cellX, cellY - 1, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(2))
        {
            spreadVisibility(renderer, sceneNode, racers, cellX - 1, cellY, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(3))
        {
            spreadVisibility(renderer, sceneNode, racers, cellX, cellY + 1, steps - 1);
        }

        if (steps == 0 && (!GameSettings.musicEnabled || GameSettings.rank  > 0))
        	tiles[cellX][cellY].drawSprites(renderer);
    }

    /**
     * Same walk and draw order as spreadVisibility, but draws the tile itself with the racers and
     * scene node; it needs its own stamp value to revisit the same cells.
     */
    private void spreadRender(Renderer3D renderer, SceneNode sceneNode, Vehicle[] racers, int cellX, int cellY, int steps)
    {
        if (cellX < 0 || cellY < 0 || cellY >= height || cellX >= width)
        {
            return;
        }

        if (steps < 0 || tileAt(cellX, cellY) == null || tiles[cellX][cellY].getState() == visitStamp)
        {
            return;
        }
        
        if (sceneNode.getClipPlane().isInFront(cellX * Prop.unitHeight, cellY * Prop.unitHeight, cellRadius) == false)
        {
            return;
        }
        
        tiles[cellX][cellY].setState(visitStamp);

        if (GameSettings.musicEnabled && GameSettings.rank <= 0)
            tiles[cellX][cellY].draw(renderer, racers, sceneNode);

        if (tiles[cellX][cellY].isSideOpen(0))
        {
            spreadRender(renderer, sceneNode, racers, cellX + 1, cellY, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(1))
        {
            spreadRender(renderer, sceneNode, racers, cellX, cellY - 1, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(2))
        {
            spreadRender(renderer, sceneNode, racers, cellX - 1, cellY, steps - 1);
        }

        if (tiles[cellX][cellY].isSideOpen(3))
        {
            spreadRender(renderer, sceneNode, racers, cellX, cellY + 1, steps - 1);
        }

        if (steps == 0 && (!GameSettings.musicEnabled || GameSettings.rank > 0))
            tiles[cellX][cellY].draw(renderer, racers, sceneNode);
    }

    public final void collectVisible(Renderer3D renderer, SceneNode sceneNode, Vehicle[] racers)
    {
        // Walks start at the clip plane's origin cell, not at viewCellX/viewCellY.
        int startX = (int)(sceneNode.getClipPlane().getOriginX() / Prop.unitHeight + 0.5f);
        int startY = (int)(sceneNode.getClipPlane().getOriginY() / Prop.unitHeight + 0.5f);

        // Range counts down from speedLevel, so in the exactly-0-steps mode cells at the far end
        // of longer walks are drawn in earlier rounds. Each walk takes a new stamp; speedLevel 2
        // gives six walks with ranges 2, 2, 1, 1, 0, 0.
        for (int range = GameSettings.speedLevel; range >= 0; range--)
        {
            visitStamp = (visitStamp + 1) % 10000;
            spreadVisibility(renderer, sceneNode, racers, startX, startY, range);
            visitStamp = (visitStamp + 1) % 10000;
            spreadRender(renderer, sceneNode, racers, startX, startY, range);
        }
    }

    /**
     * Checks the cell holding the end of SharedState.moveSegment and each neighbour reached
     * through an open side; an off-grid or null cell reports no hit.
     */
    public final boolean hitsWall()
    {
        float cellX = SharedState.moveSegment.getEnd().getX() / Prop.unitHeight + 0.5f;
        float cellY = SharedState.moveSegment.getEnd().getY() / Prop.unitHeight + 0.5f;
        int   tileX = (int)cellX;
        int   tileY = (int)cellY;

        if (tileAt(tileX, tileY) == null)
        {
        	return false;
        }
        
        if (tiles[tileX][tileY].hitsWall())
        {
        	return true;
        }
        else if (tiles[tileX][tileY].isSideOpen(0) && tiles[tileX+1][tileY].hitsWall())
        {
        	return true;
        }
        else if (tiles[tileX][tileY].isSideOpen(1) && tiles[tileX][tileY-1].hitsWall())
        {
        	return true;
        }
        else if (tiles[tileX][tileY].isSideOpen(2) && tiles[tileX-1][tileY].hitsWall())
        {
        	return true;
        }
        else if (tiles[tileX][tileY].isSideOpen(3) && tiles[tileX][tileY+1].hitsWall())
        {
        	return true;
        }
        
        return false;
    }
    
    public final boolean hasEdgeTouching(ClipPlane plane)
    {
    	// viewCell comes from updatePlayerCell and can lie outside the grid.
    	if (viewCellX < 0 || viewCellY < 0 || viewCellX >= width || viewCellY >= height)
        {
            return false;
        }
    	
    	for (int side = 0; side < 4; side++)
    	{
    		// Only blocked and marked sides are tested; after computePath these are the sides a
    		// tile was entered from.
    		if (tileAt(viewCellX, viewCellY) == null || tiles[viewCellX][viewCellY].isSideBlocked(side) == false || tiles[viewCellX][viewCellY].isSideMarked(side) == false)
    		{
    			continue;
    		}
    		
    		// The test point is the cell offset by the side's cosSign and sinSign, with a fifth of
    		// cellRadius.
    		if (plane.isInFront((viewCellX + ObjectList.cosSign(side)) * Prop.unitHeight, (viewCellY + ObjectList.sinSign(side)) * Prop.unitHeight, cellRadius / 5) == true)
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Queries use this to get null for cells off the grid instead of an array error.
     */
    public final Entity tileAt(int cellX, int cellY)
    {
        if (cellY < 0 || cellX < 0 || cellY >= height || cellX >= width)
        {
            return null;
        }

        return tiles[cellX][cellY];
    }

    public final int getStartX()
    {
        return startX;
    }

    public final int getStartY()
    {
        return startY;
    }

    public final float heightAt(float worldX, float worldY)
    {
        // Example: worldX of 2.3 units gives cellX 2.8, tile 2 and fraction 0.8; the fraction is
        // 0.5 at a tile centre.
        float cellX = (float)(worldX / Prop.unitHeight + 0.5f);
        float cellY = (float)(worldY / Prop.unitHeight + 0.5f);

        int tileX = (int)cellX;
        int tileY = (int)cellY;

        Entity tile = tileAt(tileX, tileY);

        if (tile != null)
        {
            return tile.sampleTile(cellX - tileX, cellY - tileY);
        }

        return 0.0f;
    }

    public final Plane normalAt(float worldX, float worldY)
    {
        float cellX = (float)(worldX / Prop.unitHeight + 0.5f);
        float cellY = (float)(worldY / Prop.unitHeight + 0.5f);

        int tileX = (int)cellX;
        int tileY = (int)cellY;

        Entity tile = tileAt(tileX, tileY);

        if (tile != null)
        {
        	return tile.getSurfacePlane(cellX - tileX, cellY - tileY);
        }

        // Off the map, the shared UiResources.bounds plane is refilled and returned, so callers
        // get the same object on every such call.
        return UiResources.bounds.set(0.0f, 0.0f, -1.0f, 0.0f);
    }

    /**
     * Moves position to the edge of the path from this cell. It takes the first side that is
     * blocked but unmarked (the side computePath leaves by) and steps to that neighbour, taking
     * two steps when the neighbour is a pass-through tile. It then places position about 0.45 cell
     * short of that cell's centre, back toward the start cell, since 1 / 2.01 / 1.1 is about
     * 0.452. Nothing changes for a null cell or when no side qualifies.
     */
    public final void snapToEdge(int cellX, int cellY, Vector2 position)
    {
    	Entity probe = tileAt(cellX, cellY);
        if (probe == null)
        {
            return;
        }

        for (int direction = 0; direction < 4; direction++)
        {
            if (probe.isSideBlocked(direction) && !probe.isSideMarked(direction))
            {
                cellX += ObjectList.cosSign(direction);
                cellY += ObjectList.sinSign(direction);

                // Skip over a neighbour that has no opening back towards this tile
                if (tileAt(cellX, cellY) != null && !tileAt(cellX, cellY).isSideBlocked((direction + 2) % 4))
                {
                    cellX += ObjectList.cosSign(direction);
                    cellY += ObjectList.sinSign(direction);
                }

                position.setX((cellX - ObjectList.cosSign(direction) / 2.01f / 1.1f) * Prop.unitHeight);
                position.setY((cellY - ObjectList.sinSign(direction) / 2.01f / 1.1f) * Prop.unitHeight);

                return;
            }
        }
    }

    /**
     * Draws each cell as a 3 by 3 pixel block on a grey background, with a row stride of width *
     * 3. The middle pixel of each side is white when open (light grey for type 3) and black when
     * closed, and an open side's two flanking pixels are black. The centre is white only for
     * straight-through tiles not of type 3. Example: width 10 makes rows 30 pixels long, so cell
     * (2,1)'s centre is index 7 + 4 * 30 = 127.
     */
    public final Image buildMinimap()
    {
        try
        {
            int[] buffer = new int[(width * 3) * (height * 3)];

            for (int i = 0; i < (width * 3) * (height * 3); i++)
            {
                buffer[i] = 0xFF4E4E4E;
            }

            for (int cellX = 0; cellX < width; cellX++)
            {
                for (int cellY = 0; cellY < height; cellY++)
                {
                    if (tileAt(cellX, cellY) != null)
                    {
                        for (int direction = 0; direction < 4; direction++)
                        {
                            if (tiles[cellX][cellY].isSideOpen(direction))
                            {
                                if (tiles[cellX][cellY].getType() == 3)
                                {
                                    buffer[(cellX * 3) + ObjectList.cosSign(direction) + 1 + ((cellY * 3) + ObjectList.sinSign(direction) + 1) * (width * 3)] = 0xFFAAAAAA;
                                }
                                else
                                {
                                    buffer[(cellX * 3) + ObjectList.cosSign(direction) + 1 + ((cellY * 3) + ObjectList.sinSign(direction) + 1) * (width * 3)] = 0xFFFFFFFF;
                                }

                                // For the flanking pixels the signs' magnitudes are swapped, so
                                // the offset runs along the edge instead of across it.
                                buffer[(cellX * 3) + ObjectList.cosSign(direction) + 1 - Math.abs(ObjectList.sinSign(direction)) + ((cellY * 3) + ObjectList.sinSign(direction) + 1 - Math.abs(ObjectList.cosSign(direction))) * (width * 3)] = 0xFF000000;
                                buffer[(cellX * 3) + ObjectList.cosSign(direction) + 1 + Math.abs(ObjectList.sinSign(direction)) + ((cellY * 3) + ObjectList.sinSign(direction) + 1 + Math.abs(ObjectList.cosSign(direction))) * (width * 3)] = 0xFF000000;
                            }
                            else
                            {
                                buffer[(cellX * 3) + ObjectList.cosSign(direction) + 1 + ((cellY * 3) + ObjectList.sinSign(direction) + 1) * (width * 3)] = 0xFF000000;
                            }
                        }

                        if (((tiles[cellX][cellY].isSideOpen(0) && tiles[cellX][cellY].isSideOpen(2)) || (tiles[cellX][cellY].isSideOpen(1) && tiles[cellX][cellY].isSideOpen(3))) && tiles[cellX][cellY].getType() != 3)
                        {
                            buffer[(cellX * 3) + 1 + ((cellY * 3) + 1) * (width * 3)] = 0xFFFFFFFF;
                        }
                        else
                        {
                            buffer[(cellX * 3) + 1 + ((cellY * 3) + 1) * (width * 3)] = 0xFF000000;
                        }
                    }
                }
            }

            // processAlpha is false, so the alpha bytes are ignored; any failure yields null.
            return Image.createRGBImage(buffer, width * 3, height * 3, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows blocked-and-marked sides from the cell; probe changes inside the side loop, so one
     * round can move more than once. Rounds repeat at least twice and continue while the tile is
     * of type 2 or 13; the x of the last cell is returned.
     */
    public final int traceEndX(int cellX, int cellY, int steps)
    {
    	Entity probe = tileAt(cellX, cellY);

        int index = 0;

        do
        {
            for (int direction = 0; direction < 4; direction++)
            {
                if (probe.isSideBlocked(direction) && probe.isSideMarked(direction))
                {
                    cellX += ObjectList.cosSign(direction);
                    cellY += ObjectList.sinSign(direction);
                    probe = tileAt(cellX, cellY);
                }
            }

            index++;
        } while (index <= 1 || probe.getType() == 2 || probe.getType() == 13);

        return cellX;
    }

    /**
     * Same walk as traceEndX but returns y; the two must stay identical so they land on the same
     * cell.
     */
    public final int traceEndY(int cellX, int cellY, int steps)
    {
    	Entity probe = tileAt(cellX, cellY);

        int index = 0;

        do
        {
            for (int direction = 0; direction < 4; direction++)
            {
                if (probe.isSideBlocked(direction) && probe.isSideMarked(direction))
                {
                    cellX += ObjectList.cosSign(direction);
                    cellY += ObjectList.sinSign(direction);
                    probe = tileAt(cellX, cellY);
                }
            }

            index++;
        } while (index <= 1 || probe.getType() == 2 || probe.getType() == 13);

        return cellY;
    }

    /**
     * Starts from the first blocked-and-marked side (0 if none) and visits the sides in turn from
     * there. The first blocked side sets a point at that edge's midpoint with z 0. Each later
     * blocked side replaces it with the average of the old point and that edge's midpoint, and z
     * becomes a heading angle. Returns null when no side is blocked.
     */
    public final Vector3 buildPathCurve(int cellX, int cellY)
    {
    	Entity current = tileAt(cellX, cellY);
        
        int entrySide = 0;
        Vector3 prev = null;

        for (int i = 0; i < 4; i++)
        {
            if (current.isSideBlocked(i) && current.isSideMarked(i))
            {
                entrySide = i;
                break;
            }
        }

        for (int i = 0; i < 4; i++)
        {
            int side2 = (i + 4 + entrySide) % 4;

            if (current.isSideBlocked(side2))
            {
                if (prev == null)
                {
                    prev = new Vector3((cellX + ObjectList.cosSign(side2) / 2.0f) * Prop.unitHeight, (cellY + ObjectList.sinSign(side2) / 2.0f) * Prop.unitHeight, 0.0f);
                }
                else
                {
                	Vector3 _in = new Vector3((cellX + ObjectList.cosSign(side2) / 2.0f) * Prop.unitHeight, (cellY + ObjectList.sinSign(side2) / 2.0f) * Prop.unitHeight, 0.0f);
                    _in.add(-prev.getX(), -prev.getY(), 0.0f);
                    
                    // The heading is ((entrySide + 3) % 4) * pi/2, shifted by pi/4 on a diagonal:
                    // entrySide 2 gives pi/2, and a diagonal with i == 1 then gives pi/4.
                    float angle = (entrySide + 3) % 4 * 3.1415927f / 2.0f;
                    
                    // Diagonal segments (corners) turn the heading by a quarter of pi
                    if (Math.abs(_in.getX()) >= 0.001f && Math.abs(_in.getY()) >= 0.001f)
                    {
                        if (i == 1)
                        {
                            angle -= 0.7853982f;
                        }
                        else
                        {
                            angle += 0.7853982f;
                        }
                    }
                    
                    prev.set(((cellX + ObjectList.cosSign(side2) / 2.0f) * Prop.unitHeight + prev.getX()) / 2.0f, ((cellY + ObjectList.sinSign(side2) / 2.0f) * Prop.unitHeight + prev.getY()) / 2.0f, angle);
                }
            }
        }

        return prev;
    }

    /**
     * Walks the track from the start cell: each tile gets the next lastId, then the walk leaves
     * through the first side that is blocked and unmarked. A neighbour with no blocked side facing
     * back is passed through and gets a nextId. The walk stops on returning to the start cell or
     * leaving the grid.
     */
    public final void computePath()
    {
        try
        {
            int currentX = startX;
            int currentY = startY;
            int nodeId = 0;
            int pathDist = 0;
            boolean endNode = false;
            
            Entity current = tileAt(currentX, currentY);

            do
            {
                // pathDist grows in step with nodeId until the end cell is reached, so the end
                // cell's lastId equals pathDist and a position in it reads about 1.
                current.setLastId(nodeId++);

                if (!endNode)
                    pathDist++;

                for (int side = 0; side < 4; side++)
                {
                    if (current.isSideBlocked(side) == false || current.isSideMarked(side))
                    {
                        continue;
                    }

                    currentX += ObjectList.cosSign(side);
                    currentY += ObjectList.sinSign(side);

                    if (tileAt(currentX, currentY) != null)
                    {
                        if (!tileAt(currentX, currentY).isSideBlocked((side + 2) % 4))
                        {
                        	tileAt(currentX, currentY).setNextId(nodeId++);

                            if (!endNode)
                                pathDist++;
                            
                            currentX += ObjectList.cosSign(side);
                            currentY += ObjectList.sinSign(side);
                        }

                        // Marking the arrival side stops the walk from turning back, and the
                        // queries later read it as the tile's entry side.
                        tileAt(currentX, currentY).markSide((side + 2) % 4, true);
                    }

                    break;
                }

                if (currentX == endX && currentY == endY)
                {
                    endNode = true;
                }

                // Updated every step, so pathLength holds the total ids even if the loop ends by
                // leaving the grid.
                pathLength = nodeId;

                current = tileAt(currentX, currentY);

                if (currentX == startX && currentY == startY)
                {
                    break;
                }
            } while (current != null);
            
            pathNormalizer = pathDist;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the position as a lap fraction: the tile's id plus progress across it toward its
     * exit side, divided by pathNormalizer; off the grid it returns 1000. Example: lastId 10, exit
     * side 0, fracX 0.25 and pathNormalizer 40 give 10.25 / 40 = 0.25625.
     */
    public final float distanceAlong(PlayerMotion player, int carIndex)
    {
    	float posX = player.getPositionX() / Prop.unitHeight + 0.5f;
    	float posY = player.getPositionY() / Prop.unitHeight + 0.5f;
    	float posZ = player.getPositionZ();
        
    	int cellX = (int)posX;
    	int cellY = (int)posY;
    	
        float cellDX = posX - cellX;
        float cellDY = posY - cellY;

        Entity cell = tileAt(cellX, cellY);

        if (cell == null)
        {
            return 1000.0f;
        }

        // A carIndex above 0 is passed to markPending; 0 or below calls clearPending.
        if (carIndex > 0)
            cell.markPending(carIndex);
        else
            cell.clearPending();

        float result;
        int   side;

        // On a tile with a nextId and z at or below -0.5, nextId is used instead, with the
        // direction of the first neighbour whose lastId is higher.
        if (cell.getNextId() >= 0 && posZ <= -0.5f)
        {
            result = cell.getNextId();

            for (side = 0; side < 4; side++)
            {
                if (tileAt(cellX + ObjectList.cosSign(side), cellY + ObjectList.sinSign(side)).getLastId() <= cell.getNextId())
                {
                    continue;
                }

                break;
            }
        }
        else
        {
            result = cell.getLastId();

            for (side = 0; side < 4; side++)
            {
                if (!cell.isSideBlocked(side) || cell.isSideMarked(side))
                {
                    continue;
                }

                break;
            }
        }

        // If no side matched, side is 4 and no fraction is added.
        if (side == 0)
        {
            result += cellDX;
        }
        else if (side == 1)
        {
            result += 1 - cellDY;
        }
        else if (side == 2)
        {
            result += 1 - cellDX;
        }
        else if (side == 3)
        {
            result += cellDY;
        }

        return result / pathNormalizer;
    }

    /**
     * Same as the lastId branch of distanceAlong, but it leaves the tile's pending record alone.
     */
    public final float distanceAt(float worldX, float worldY, boolean allowNeg)
    {
        float cellX = (float)(worldX / Prop.unitHeight + 0.5f);
        float cellY = (float)(worldY / Prop.unitHeight + 0.5f);

        int tileX = (int)cellX;
        int tileY = (int)cellY;

        float fracX = cellX - tileX;
        float fracY = cellY - tileY;

        Entity cell = tileAt(tileX, tileY);

        if (cell == null)
        {
            return 1000.0f;
        }

        float result = cell.getLastId();
        int   side;

        for (side = 0; side < 4; side++)
        {
            if (!cell.isSideBlocked(side) || cell.isSideMarked(side))
            {
                continue;
            }

            break;
        }

        if (side == 0)
        {
            result += fracX;
        }
        else if (side == 1)
        {
            result += 1 - fracY;
        }
        else if (side == 2)
        {
            result += 1 - fracX;
        }
        else if (side == 3)
        {
            result += fracY;
        }

        return result / pathNormalizer;
    }

    /**
     * Calls reload on each non-null tile.
     */
    public final void reloadTiles(TextureCache cache)
    {
        for (int cellX = 0; cellX < width; cellX++)
        {
            for (int cellY = 0; cellY < height; cellY++)
            {
                if (tileAt(cellX, cellY) != null)
                {
                    tileAt(cellX, cellY).reload(cache);
                }
            }
        }
    }

    /**
     * Calls reloadModel on each non-null tile.
     */
    public final void reloadTileModels(TextureCache cache)
    {
        for (int cellX = 0; cellX < width; cellX++)
        {
            for (int cellY = 0; cellY < height; cellY++)
            {
                if (tileAt(cellX, cellY) != null)
                {
                    tileAt(cellX, cellY).reloadModel(cache);
                }
            }
        }
    }

    /**
     * -1 until computePath runs.
     */
    public final int getPathLength()
    {
        return pathLength;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }
}
