/*
 * Builds a renderable M3G Mesh from a compact binary model resource and lets callers swap the
 * mesh's main texture. Each public constructor first prepares an Appearance from the texture cache
 * and GameSettings flags. loadModel then parses the resource into position, texture-coordinate and
 * triangle-strip arrays. The static useReflection flag is read by the next loadModel call, which
 * then adds a second coordinate set from a companion "_r" resource. loadModel clears the flag
 * afterwards in every case, so it must be set just before each construction that wants it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class CarModel extends RenderObject // 3D model built from an m3g mesh
{
    /**
     * Scale and offset for the reflection texture coordinates. loadTexCoordBytes fills them, and
     * they are read only inside the useReflection branch of loadModel.
     */
    private float reflectionScale;
    private float reflectionBias;
    public static boolean useReflection = false;
    private Texture2D m_primaryTexture = null; 	// A main texture object  
    private Texture2D m_alternateTexture = null;
    /**
     * True while m_primaryTexture is the texture on the mesh. It starts false, so
     * showAlternateTexture does nothing until showPrimaryTexture has applied a primary texture.
     */
    private boolean m_primaryShown = false;
    
    /**
     * 
     * @param cache - a TextureCache instance from which the mesh textures are retrieved
     * @param meshResourceName - the file name of the mesh data
     * @param defaultTexture - the default texture name
     */
    public CarModel(TextureCache cache, String meshResourceName, String defaultTexture) {
        this(meshResourceName, createAppearanceWithDepth(cache, defaultTexture, 
                GameSettings.saveSerial,
                false,
                true
                ), false);
    }
        
    /**
     * 
     * @param cache - a TextureCache instance from which the mesh textures are retrieved
     * @param meshResourceName - the file name of the mesh data
     * @param defaultTexture - the default texture name
     */
    public CarModel(TextureCache cache, String meshResourceName, String defaultTexture, int textureMode, boolean blended) {
        this(meshResourceName, createAppearance(cache, defaultTexture, textureMode, blended), false);
    }

    /**
     * 
     * @param cache - a TextureCache instance from which the mesh textures are retrieved
     * @param meshResourceName - the file name of the mesh data
     * @param defaultTexture - the default texture name
     * @param bakeZOffset - If TRUE the Z offset is folded into the vertex data
     */
    public CarModel(TextureCache cache, String meshResourceName, String defaultTexture, int textureMode, boolean blended, boolean bakeZOffset) {
        // Two groups of names get createAppearanceFull with culling off and
        // GameSettings.musicEnabled: exact matches "/models/ps" and "/models/z" (compareTo == 0),
        // and any name containing "za" or "zc". Every other name uses createAppearance.
        this(meshResourceName, 
                meshResourceName.indexOf("za")>=0 || meshResourceName.indexOf("zc")>=0 || meshResourceName.indexOf("zc")>=0 ||
                meshResourceName.compareTo("/models/ps")==0 || meshResourceName.compareTo("/models/z")==0 ? 
                        createAppearanceFull(cache, defaultTexture, blended, 
                                GameSettings.musicEnabled, PolygonMode.CULL_NONE) : 
                        createAppearance(cache, defaultTexture, textureMode, blended), 
                bakeZOffset);
    }

    /**
     * @param bakeZOffset
     *            - If TRUE the Z offset is folded into the vertex data
     */
    public CarModel(TextureCache cache, String meshResourceName, String defaultTexture, int textureMode, boolean blended, boolean bakeZOffset, String roofTexture ) {
        // Unlike the other constructors, this one builds its Appearance inline. Depth testing and
        // depth writing both follow GameSettings.musicEnabled.
        boolean depth = GameSettings.musicEnabled;
        Appearance roofAppearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setLocalCameraLightingEnable(false);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonMode.setTwoSidedLightingEnable(false);
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setPerspectiveCorrectionEnable(GameSettings.hintsEnabled);
        roofAppearance.setPolygonMode(polygonMode);
        
        // The cache combines defaultTexture with roofTexture and is also handed this model.
        roofAppearance.setTexture(0, cache.getBlendedTexture(defaultTexture, blended, roofTexture, this));
        
        CompositingMode composite = new CompositingMode();
        
        // Alpha blending is set only when the game is fullscreen and blended is true; otherwise
        // the default compositing blend stays.
        if ( GameSettings.getFullscreen() ) {
            if ( blended ) composite.setBlending( CompositingMode.ALPHA );
        }
        
        if ( !depth ) {
            composite.setDepthWriteEnable( false );
            composite.setDepthTestEnable ( false );
        } else {
            composite.setDepthWriteEnable( true );
            composite.setDepthTestEnable ( true );
        }
        roofAppearance.setCompositingMode(composite);
        loadModel(meshResourceName, roofAppearance, bakeZOffset);
    }

    public final void setPrimaryTexture( Texture2D texture ) 
    {
        m_primaryTexture = texture;
    }

    public final void setAlternateTexture( Texture2D texture ) 
    {
        m_alternateTexture = texture;
    }

    /**
     * Swaps only when the primary is not already showing, so repeated calls don't re-set the
     * texture. A null primary leaves the mesh untouched. A loaded mesh is required, since its
     * appearance 0 is changed.
     */
    public final void showPrimaryTexture() 
    {
        if ( m_primaryTexture != null && !m_primaryShown ) 
        {
            mesh.getAppearance(0).setTexture( 0, m_primaryTexture );
            m_primaryShown = true;
        }
    }

    /**
     * Mirrors showPrimaryTexture: it acts only while the primary is showing and an alternate has
     * been set.
     */
    public final void showAlternateTexture() 
    {
        if ( m_alternateTexture != null && m_primaryShown ) 
        {
            mesh.getAppearance(0).setTexture( 0, m_alternateTexture );
            m_primaryShown = false;
        }
    }
    
    /**
     * 
     * @param meshResourceName - the file name of the mesh data
     * @param appearance - the appearance to which the mesh textures are applied
     */
    private CarModel(String meshResourceName, Appearance appearance, boolean bakeZOffset) {
        loadModel(meshResourceName, appearance, bakeZOffset);
    }

    /**
     * Reads the "_r" companion file, which has the same layout as the model. It keeps the third
     * and fourth header floats as reflectionScale and reflectionBias and skips the three position
     * bytes of each vertex. Each vertex's u and v overwrite texCoords in place, and the same array
     * is returned. The companion's vertex count must not exceed texCoords.length / 2, or indexing
     * fails. On IOException it prints the message and returns null.
     */
    private byte[] loadTexCoordBytes(String s, byte texCoords[]) {
        try {
            InputStream inputstream = ResourceArchive.open(s);
            StreamReader.readString(inputstream);
            StreamReader.readString(inputstream);
            StreamReader.readString(inputstream);
            Float.valueOf(StreamReader.readString(inputstream)).floatValue();
            StreamReader.readString(inputstream);
            Float.valueOf(StreamReader.readString(inputstream)).floatValue();
            StreamReader.readString(inputstream);
            reflectionScale = Float.valueOf(StreamReader.readString(inputstream)).floatValue();
            StreamReader.readString(inputstream);
            reflectionBias = Float.valueOf(StreamReader.readString(inputstream)).floatValue();
            short vertexCount = (short) StreamReader.readUnsignedByte(inputstream);
            for (int j = 0; j < vertexCount; j++) {
                // position bytes are skipped, only the texture coordinates are kept
                StreamReader.readUnsignedByte(inputstream);
                StreamReader.readUnsignedByte(inputstream);
                StreamReader.readUnsignedByte(inputstream);
                byte u = (byte) StreamReader.readUnsignedByte(inputstream);
                byte v = (byte) StreamReader.readUnsignedByte(inputstream);
                texCoords[j << 1] = u;
                texCoords[(j << 1) + 1] = v;
            }

            inputstream.close();
            return texCoords;
        } catch (IOException ioexception) {
            System.out.println(ioexception.getMessage());
        }
        return null;
    }

    /**
     * The resource starts with three strings, then four label/value string pairs giving position
     * scale, position offset, texture scale and texture offset. Next come a one-byte vertex count
     * and five bytes per vertex (x, y, z, u, v). Then a one-byte strip count, one byte per strip
     * length, a two-byte index count and one byte per index. Counts and indices are single
     * unsigned bytes, so at most 255 vertices can be read or addressed.
     */
    private void loadModel(String s, Appearance appearance, boolean bakeZOffset)  
    {
        try 
        {
            InputStream inputstream = ResourceArchive.open(s);
            
            StreamReader.readString(inputstream);
            StreamReader.readString(inputstream);
            StreamReader.readString(inputstream);
            float positionScale = Float.valueOf(StreamReader.readString(inputstream))
                    .floatValue();
            StreamReader.readString(inputstream);
            float positionOffset = Float.valueOf(StreamReader.readString(inputstream))
                    .floatValue();
            StreamReader.readString(inputstream);
            float texScale = Float.valueOf(StreamReader.readString(inputstream))
                    .floatValue();
            StreamReader.readString(inputstream);
            float texOffset = Float.valueOf(StreamReader.readString(inputstream))
                    .floatValue();
            short vertexCount = (short) StreamReader.readUnsignedByte(inputstream);
            // readUnsignedByte returns 0..255, and the byte cast stores 128..255 as -128..-1. The
            // biases below decode a stored value s as (s + 128) * scale + offset.
            byte positions[] = new byte[vertexCount * 3];
            byte texCoords[] = new byte[vertexCount << 1];
            
            for (int j = 0; j < vertexCount; j++) 
            {
                positions[j * 3] = (byte) StreamReader.readUnsignedByte(inputstream);
                positions[j * 3 + 1] = (byte) StreamReader
                        .readUnsignedByte(inputstream);
                positions[j * 3 + 2] = (byte) StreamReader
                        .readUnsignedByte(inputstream);
                
                texCoords[j << 1] = (byte) StreamReader
                        .readUnsignedByte(inputstream);
                texCoords[(j << 1) + 1] = (byte) StreamReader
                        .readUnsignedByte(inputstream);
            }

            short stripCount = (short) StreamReader.readUnsignedByte(inputstream);
            int stripLengths[] = new int[stripCount];
            
            for (int l = 0; l < stripCount; l++) 
            {
                stripLengths[l] = StreamReader.readUnsignedByte(inputstream);
            }

            // index count is stored as a high byte followed by a low byte
            int i1 = StreamReader.readUnsignedByte(inputstream);
            i1 = i1 << 8;
            // Example: bytes 1 then 44 give 256 + 44 = 300 indices.
            int indices[] = new int[StreamReader.readUnsignedByte(inputstream)
                    + i1];

            for (int j1 = 0; j1 < indices.length; j1++) 
            {
                indices[j1] = StreamReader.readUnsignedByte(inputstream);
            }

            inputstream.close();
            
            VertexArray vertexarray;
            vertexarray = new VertexArray(vertexCount, 2, 1);
            vertexarray.set(0, vertexCount, texCoords);
            
            // Reflection is forced off when only one texture unit exists, or when player lives and
            // player level are both below 2.
            if (UiResources.textureUnits <= 1
                    || (GameSettings.getPlayerLives() < 2 && GameSettings.getPlayerLevel() < 2)) 
            {
                useReflection = false;
            }

            VertexArray reflectionArray = null;
            if (useReflection) 
            {
                reflectionArray = new VertexArray(vertexCount, 2, 1);
                reflectionArray.set(0, vertexCount, loadTexCoordBytes(s + "_r", texCoords));
            }
            
            VertexBuffer vertexbuffer = new VertexBuffer();
            
            float texCoordBias[] = new float[2];
            // M3G computes each coordinate as scale * s + bias, so a stored byte s becomes (s +
            // 128) * texScale + texOffset. The same bias serves both u and v.
            texCoordBias[0] = 128F * texScale + texOffset;
            texCoordBias[1] = 128F * texScale + texOffset;
            vertexbuffer.setTexCoords(0, vertexarray, texScale, texCoordBias);
            
            float positionBias[] = new float[3];
            positionBias[0] = 128F * positionScale + positionOffset;
            positionBias[1] = 128F * positionScale + positionOffset;
            positionBias[2] = 128F * positionScale + positionOffset;
            
            // This is the z bias expressed in stored units, 128 + positionOffset / positionScale,
            // truncated and wrapped to a byte. Example: scale 0.01 and offset -1 give 128 - 100 =
            // 28.
            byte zOffset = (byte) (positionBias[2] / positionScale);
            if (bakeZOffset) 
            {
                for (int k1 = 0; k1 < vertexCount; k1++) 
                {
                    // Adding zOffset folds the bias into the stored value, so in the example above
                    // a stored -28 becomes 0. The sum wraps if it leaves the byte range.
                    positions[k1 * 3 + 2] = (byte) (positions[k1 * 3 + 2] + zOffset);
                    float z;
                    // Any z within 0.05 of zero after scaling snaps to exactly 0. With scale 0.01
                    // that covers stored values -4..4.
                    if ((z = positions[k1 * 3 + 2] * positionScale) > -0.05F && z < 0.05F) 
                    {
                        positions[k1 * 3 + 2] = 0;
                    }
                }

                // The offset now lives in the data, so dropping the z bias stops it from being
                // applied twice.
                positionBias[2] = 0.0F;
            }
            
            vertexarray = new VertexArray(vertexCount, 3, 1);
            vertexarray.set(0, vertexCount, positions);
            
            vertexbuffer.setPositions(vertexarray, positionScale, positionBias);
            
            TriangleStripArray tristriparray = new TriangleStripArray(indices, stripLengths);
            
            // No appearance is passed here; it is attached after the reflection setup below.
            mesh = new Mesh(vertexbuffer, tristriparray, null);
            // A null material turns lighting off for this mesh.
            appearance.setMaterial(null);
            
            if (useReflection) // handling of reflection mapping if available
            {
                float reflectionBiasArray[] = new float[2];
                reflectionBiasArray[0] = 128F * reflectionScale + reflectionBias;
                reflectionBiasArray[1] = 128F * reflectionScale + reflectionBias;
                // Reflection coordinates go to texture unit 1 with their own scale and bias,
                // decoded the same way as unit 0. The /tex/r.png image fills that unit.
                vertexbuffer.setTexCoords(1, reflectionArray, reflectionScale,
                        reflectionBiasArray);
                texture = GameServices.renderer.getTexture(
                        "/tex/r.png", false);
                appearance.setTexture(1, texture);
            }
            // The flag is cleared right after use so a later model does not inherit it. The
            // finally block clears it again if reading failed.
            useReflection = false;
            
            mesh.setAppearance(0, appearance);
            // indexOf > 0 needs the substring after the first character, as in a path such as
            // /models/rally. The first matching name wins, and all other models keep their current
            // scale.
            if (s.indexOf("rally") > 0) {
                setScale(0.96F, 0.96F, 0.90F);
            } else if (s.indexOf("fashion") > 0) {
                setScale(0.95F, 0.95F, 0.95F);
            } else if (s.indexOf("cool") > 0) {
                setScale(0.86F, 0.86F, 0.86F);
            } else if (s.indexOf("suv") > 0) {
                setScale(0.95F, 0.95F, 0.95F);
            }
        } catch (IOException ioexception) {
            // On a read error the trace is printed and this call does not assign mesh.
            ioexception.printStackTrace();
        } finally {
            // reset state flag after use
        	useReflection = false;
        }
    }
}
