/*
 * Loads an image resource into a Bitmap, choosing the path by its first two bytes. Files starting
 * with the BMP signature "BM" go through Sprite.loadSprite and keep palette indices plus a
 * palette. Any other file is decoded as an Image and flattened into one ARGB value per pixel in
 * colors, leaving indices null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Bitmap {
    int width;
    int height;
    byte[] indices;
    int[] colors;
    boolean hasTransparent;

    public static Bitmap load(String path) {
        try {
            InputStream stream = GameEngine.openResource(path);
            // The header stream is closed after two bytes; the sprite loader reopens the resource
            // by its path.
            int first = stream.read();
            int second = stream.read();
            stream.close();
            Bitmap bitmap = new Bitmap();
            if (first == 'B' && second == 'M') {
                Sprite sprite;
                if ((sprite = Sprite.loadSprite(path, true)) != null) {
                    bitmap.width = sprite.width;
                    bitmap.height = sprite.height;
                    bitmap.indices = sprite.data;
                    bitmap.colors = sprite.palette;
                    for (int i = 0; i < bitmap.colors.length; i++) {
                        // Palette entry 0xff00ff marks transparency, and the scan stops at the
                        // first match.
                        if (bitmap.colors[i] == 0xff00ff) {
                            bitmap.hasTransparent = true;
                            return bitmap;
                        }
                    }
                    return bitmap;
                }
                return bitmap;
            }
            Image image;
            if ((image = GameEngine.loadImage(path, null)) == null) {
                // As in the sprite branch, a failed load returns an empty zero-sized Bitmap; only
                // an exception returns null.
                return bitmap;
            }
            Bitmap result = new Bitmap();
            result.width = image.getWidth();
            result.height = image.getHeight();
            result.colors = new int[result.width * result.height];
            // Rows are stored one after another with scan length width, so pixel (x, y) is
            // colors[y * width + x].
            image.getRGB(result.colors, 0, result.width, 0, 0, result.width, result.height);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }
}
