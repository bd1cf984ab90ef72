/*
 * Holds a small triangle mesh read from a byte stream and answers ground queries on it. The
 * constructor reads a vertex count, byte-packed coordinates and index triples, and builds one
 * Triangle per triple. heightAt and planeAt then use the first triangle whose XY area contains the
 * point and take its plane.
 */
import java.io.InputStream;

public class TerrainMesh
{
    private Triangle[] triangles = null;
    
    public TerrainMesh(InputStream stream)
    {
        int vertexCount;
        // A count of zero leaves triangles null, so heightAt returns 0 and planeAt returns the
        // fallback plane.
        if ((vertexCount = StreamReader.readUnsignedByte(stream)) <= 0)
        {
            return;
        }
        
        float[] pointArray = new float[vertexCount*3];
        for (int pointIndex=0; pointIndex<pointArray.length/3; pointIndex++)
        {
            for (int coordIndex=0; coordIndex<3; coordIndex++)
            {
                // Each byte is a coordinate in hundredths, and values above 2.0 wrap negative,
                // giving a range of -0.55 to 2.0; e.g. byte 50 gives 0.5 and byte 250 gives 2.5 -
                // 2.56 = -0.06.
                pointArray[3*pointIndex+coordIndex] = (float)StreamReader.readUnsignedByte(stream)/100.0f;
                if (pointArray[3*pointIndex+coordIndex] > 2.0f)
                {
                    pointArray[3*pointIndex+coordIndex] -= 2.56f;
                }
            }
        }
        
        // One byte holds the triangle count, so there are at most 255 triangles, and every index
        // must be below the vertex count.
        this.triangles = new Triangle[StreamReader.readUnsignedByte(stream)];
        int[] indexArray = new int[3];
        
        for (int triIndex=0; triIndex<this.triangles.length; triIndex++)
        {
            for (int idxIndex=0; idxIndex<3; idxIndex++)
            {
                indexArray[idxIndex] = StreamReader.readUnsignedByte(stream);
            }
            
            // Z is negated for each vertex as the triangle is built.
            this.triangles[triIndex] = new Triangle(pointArray[indexArray[0]*3], pointArray[indexArray[0]*3+1], -pointArray[indexArray[0]*3+2], pointArray[indexArray[1]*3], pointArray[indexArray[1]*3+1], -pointArray[indexArray[1]*3+2], pointArray[indexArray[2]*3], pointArray[indexArray[2]*3+1], -pointArray[indexArray[2]*3+2]);
        }
    }
    
    public final float heightAt(float x, float y)
    {
        if (this.triangles == null)
        {
            return 0.0f;
        }
        else
        {
            return this.planeAt(x, y).solveZ(x, y);
        }
    }
    
    public final Plane planeAt(float x, float y)
    {
        if (this.triangles == null)
        {
            // With no mesh, or when no triangle contains the point, the plane is (0, 0, -1, 0),
            // written into UiResources.bounds.
            return UiResources.bounds.set(0.0f, 0.0f, -1.0f, 0.0f);
        }
        else
        {
            for (int triIndex=0; triIndex<this.triangles.length; triIndex++)
            {
                // Triangles are tested in stream order and the first one that contains the point
                // wins, so on a shared edge the earlier triangle decides.
                if (this.triangles[triIndex].containsPoint(x, y))
                {
                    return this.triangles[triIndex].getPlane();
                }
            }
            
            return UiResources.bounds.set(0.0f, 0.0f, -1.0f, 0.0f);
        }
    }
    
    public TerrainMesh()
    {
    }
}
