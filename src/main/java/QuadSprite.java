/*
 * Builds a textured M3G square from an image, a named archive resource or a ready texture. Its
 * appearance sets culling, depth use and blending from the alpha and depth flags and the
 * fullscreen setting. The mesh is drawn with a caller-supplied transform, either after resetting
 * the renderer camera or with the current camera, and its texture can be shifted by translate.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadSprite
{
   /**
    * Four corners of a square in x and y at z -1, stored as shorts and scaled by 2 in buildMesh,
    * so the quad spans -2 to 2.
    */
   private static final short[] VERTICES = {1, 1, -1, -1, 1, -1, 1, -1, -1, -1, -1, -1};
   /**
    * Texture coordinates in hundredths, scaled by 0.01 to the range 0 to 1; vertex x +1 maps to u
    * 1 and y +1 maps to v 0.
    */
   private static final short[] TEX_COORDS = {100, 0, 0, 0, 100, 100, 0, 100};
   /**
    * A single strip of four vertices, which M3G draws as two triangles.
    */
   private static final int[] STRIP_LENGTHS = {4};

   private Appearance appearance;
   private Texture2D texture;
   private Mesh mesh = null;


public QuadSprite(String name) throws IOException
   {
	Image image = Image.createImage(ResourceArchive.open(name));
	loadImage(image);
   }


   public QuadSprite(Image image)
   {
	   loadImage(image);
   }


public QuadSprite(Image image, boolean isAlpha, boolean depthTest, boolean perspectiveCorrection)
{
	Texture2D tex = createTexture(new Image2D(isAlpha ? Image2D.RGBA : Image2D.RGB, image));
	buildMesh(tex,depthTest, isAlpha, perspectiveCorrection);
}

 public QuadSprite(Texture2D tex, boolean depthTest, boolean isAlpha)
   {
	// Stored here so that translate can move this texture, because createTexture is not called on
	// this path.
	texture = tex;
	buildMesh(tex,depthTest, isAlpha, true);
   }

	      private void loadImage(Image image)
      {
	buildMesh(createTexture(new Image2D(Image2D.RGB, image)),true, false, true );
      }
  
   private void buildMesh(Texture2D tex, boolean depthTest, boolean isAlpha, boolean perspectiveCorrection)
   {
   	  VertexArray positions;
   	   (positions = new VertexArray((VERTICES.length / 3), 3, 2)).set(0, VERTICES.length / 3, VERTICES);
   	  VertexArray texCoords;
   	  (texCoords = new VertexArray((TEX_COORDS.length / 2), 2, 2)).set(0, TEX_COORDS.length / 2, TEX_COORDS);
   	  VertexBuffer vBuffer;
   	  (vBuffer = new VertexBuffer()).setPositions(positions, 2F, null);
   	  vBuffer.setTexCoords(0, texCoords, 0.01F, null);
   	  TriangleStripArray tArray;
   	   tArray = new TriangleStripArray(0, STRIP_LENGTHS);
   	   mesh = new Mesh(vBuffer, tArray, null);
   	   PolygonMode polygon;
   	   (polygon = new PolygonMode()).setShading(PolygonMode.SHADE_FLAT);
   	   if(isAlpha)
   	   polygon.setCulling(PolygonMode.CULL_FRONT);
   	   else
   		 		polygon.setCulling(PolygonMode.CULL_BACK);
   	  polygon.setPerspectiveCorrectionEnable(perspectiveCorrection);
   	  CompositingMode compMode;
   	  (compMode = new CompositingMode()).setDepthTestEnable(depthTest);
   	  compMode.setDepthWriteEnable(depthTest);
  	   // Alpha blending is turned on only for alpha quads while fullscreen is set; otherwise the
  	   // compositing mode does no blending.
  	   if (isAlpha && GameSettings.getFullscreen())
  		   compMode.setBlending(CompositingMode.ALPHA);
  	   appearance = new Appearance();
  	   appearance.setPolygonMode(polygon);
  	   appearance.setCompositingMode(compMode);
  		   appearance.setTexture(0, tex);
  		   mesh.setAppearance(0, appearance);
   }


   private Texture2D createTexture(Image2D image2D)
   {
           texture = new Texture2D(image2D);
           // The texel colour replaces the lit colour, repeat wrapping lets translate scroll the
           // image without edges, and nearest filtering samples only the base level.
           texture.setBlending(Texture2D.FUNC_REPLACE);
           texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
           texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
           return texture;
   }
   
   public final void translate(float x, float y, float z)
   {
      	texture.translate(x, y, z);
   }

   
   public final void renderInCameraSpace(Renderer3D renderer3D, Transform transform)
   {
           // Renders after renderer3D.resetCamera(), whereas draw uses whatever camera is already
           // set.
           renderer3D.resetCamera();
           renderer3D.getGraphics3D().render(mesh, transform);
   }

   public final void draw(Renderer3D renderer3D, Transform transform) {
	   renderer3D.getGraphics3D().render(mesh, transform); 
   }
   
}
