import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PictureTest {
	@Test
	void bmpAndPngPicturesDrawWithTheirTransparency() throws Exception {
		// 4x4 BMP: left half magenta (transparent), right half red; 4x4 PNG: top half clear, bottom green
		int[] indices = new int[16];
		for (int i = 0; i < 16; i++)
			indices[i] = i % 4 / 2;
		TestGame.resource("p8.bmp", TestGame.bmp(4, 4, new int[] { 0xff00ff, TestGame.RED }, indices));
		BufferedImage png = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 16; i++)
			png.setRGB(i % 4, i / 4, i / 8 == 0 ? 0 : 0xff000000 | TestGame.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(png, "png", out);
		TestGame.resource("p8.png", out.toByteArray());
		TestGame.boot(TestGame.code(63, 11, 1), TestGame.code(
				// two picture slots loaded with p8.bmp and p8.png; each frame draw them at 10,10 and 20,10
				63, 62, 0, 0, 63, 134, 2, 63, 139, 0, 63, 136, "p8.bmp", 63, 139, 1, 63, 136, "p8.png",
				63, 139, 0, 18, 10, 10, 0, 63, 138, 0, 0, 63, 139, 1, 18, 20, 10, 0, 63, 138, 0, 0, 17, 5, 31, 0));
		TestGame.steps(2);
		// Column 0 is magenta, so the white background shows through.
		assertEquals(0xffffff, TestGame.pixel(10, 10));
		// 12,13 is column 2, row 3 of the BMP, which is red.
		assertEquals(TestGame.RED, TestGame.pixel(12, 13));
		assertEquals(0xffffff, TestGame.pixel(14, 10));
		// 20,11 is row 1 of the PNG, which is clear.
		assertEquals(0xffffff, TestGame.pixel(20, 11));
		// 23,12 is row 2 of the PNG, which is green.
		assertEquals(TestGame.GREEN, TestGame.pixel(23, 12));
	}
}
