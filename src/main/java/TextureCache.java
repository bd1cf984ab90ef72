/*
 * Loads M3G textures from the resource archive and caches them by file name in two parallel arrays
 * with a fixed capacity of 50, searched linearly. Both getters check the cache first and build a
 * texture only on a miss. They store whatever results, including null after a failure, so a failed
 * file is never retried. clear drops the arrays, so it must be the last call on an instance.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureCache {
   private Texture2D[] textures = null;
   private String[] keys = null;
   private int size = 0;

   public TextureCache() {
      this.textures = new Texture2D[50];
      this.keys = new String[50];
      this.size = 0;
   }

   private int indexOf(String file) {
      for (int i = 0; i < this.size; i++) {
         if (file.compareTo(this.keys[i]) == 0) {
            return i;
         }
      }
      return -1;
   }

   public final Texture2D getTexture(String file, boolean addAlphaChannel) {
      int index = indexOf(file);
      if (index != -1) {
         return this.textures[index];
      }
      Texture2D texture = null;
      try {
         texture = createTexture(file, GameSettings.saveSerial, addAlphaChannel);
      } catch (Exception e) {
      }
      this.textures[this.size] = texture;
      this.keys[this.size] = file;
      this.size++;
      return texture;
   }

   public final Texture2D getBlendedTexture(String file, boolean addAlpha, String overlayFile, CarModel model) {
      int index = indexOf(file);
      // A hit returns the cached base texture without calling the model setters, so a later model
      // asking for the same file gets no textures set.
      if (index != -1) {
         return this.textures[index];
      }
      Texture2D texture = null;
      try {
         texture = createBlendedTexture(file, GameSettings.saveSerial, overlayFile, model);
      } catch (Exception e) {
      }
      this.textures[this.size] = texture;
      this.keys[this.size] = file;
      this.size++;
      return texture;
   }

   private static Image makeOpaque(Image input) {
      int[] rgb = new int[input.getWidth() * input.getHeight()];
      input.getRGB(rgb, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());
      for (int i = 0; i < rgb.length; i++) {
         // Only fully transparent pixels are replaced: for example, 0x00123456 becomes foreColor.
         // Partly transparent pixels keep their colour, and createRGBImage with false then treats
         // every pixel as opaque.
         if ((rgb[i] & (-16777216)) == 0) {
            rgb[i] = GameSettings.foreColor;
         }
      }
      Image opaqueImage = Image.createRGBImage(rgb, input.getWidth(), input.getHeight(), false);
      return opaqueImage;
   }

   private Texture2D createTexture(String file, int magFilter, boolean addAlpha) {
      Texture2D texture = null;
      try {
         if (addAlpha) {
            // Format 100 is Image2D RGBA. Outside fullscreen the image is first flattened by
            // makeOpaque, so its alpha comes out fully opaque.
            Texture2D tex = new Texture2D(new Image2D(100, GameSettings.getFullscreen() ? Image.createImage(ResourceArchive.open(file)) : makeOpaque(Image.createImage(ResourceArchive.open(file)))));
            texture = tex;
            tex.setBlending(228);
         } else {
            Texture2D tex2 = new Texture2D(new Image2D(99, Image.createImage(ResourceArchive.open(file))));
            texture = tex2;
            tex2.setBlending(228);
         }
         // Both axes repeat (241) and the level filter is base level (208). magFilter is passed as
         // the image filter, and blending 228 replaces the fragment colour.
         texture.setWrapping(241, 241);
         texture.setFiltering(208, magFilter);
         if (file.compareTo("/tex/r.png") == 0) {
            // For this one file only, wrapping clamps along T (240) and the texture adds (224) to
            // the fragment colour instead of replacing it.
            texture.setWrapping(241, 240);
            texture.setBlending(224);
         }
      } catch (Exception e) {
         texture = null;
      }
      return texture;
   }

   // builds the base texture and a copy with the overlay drawn on top, handing both to the model
   private static Texture2D createBlendedTexture(String file, int magFilter, String overlayFile, CarModel model) {
      Texture2D texture;
      try {
         Image base = Image.createImage(ResourceArchive.open(file));
         Image combined = Image.createImage(base.getWidth(), base.getHeight());
         // Anchor 20 is TOP|LEFT, so the overlay is drawn over the base from the same corner, and
         // any part beyond the base's size is cut off.
         combined.getGraphics().drawImage(base, 0, 0, 20);
         combined.getGraphics().drawImage(Image.createImage(ResourceArchive.open(overlayFile)), 0, 0, 20);
         Texture2D blended = new Texture2D(new Image2D(99, combined));
         blended.setBlending(228);
         blended.setWrapping(241, 241);
         blended.setFiltering(208, magFilter);
         model.setPrimaryTexture(blended);
         // The texture returned, and so cached, is the plain base without the overlay.
         texture = new Texture2D(new Image2D(99, base));
         texture.setBlending(228);
         texture.setWrapping(241, 241);
         texture.setFiltering(208, magFilter);
         model.setAlternateTexture(texture);
      } catch (Exception e) {
         e.printStackTrace();
         texture = null;
      }
      return texture;
   }

   public final void clear() {
      for (int i = 0; i < this.size; i++) {
         this.textures[i] = null;
         this.keys[i] = null;
      }
      this.textures = null;
      this.keys = null;
   }
}
