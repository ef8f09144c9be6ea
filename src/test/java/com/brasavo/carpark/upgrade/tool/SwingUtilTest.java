package com.brasavo.carpark.upgrade.tool;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.Test;

public class SwingUtilTest {

	@Test
	public void resizeImageScalesToTheGivenSize() {
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 10, 10);
		BufferedImage resized = SwingUtil.resizeImage(image, 20, 5);
		assertEquals(20, resized.getWidth());
		assertEquals(5, resized.getHeight());
		assertEquals(Color.RED.getRGB(), resized.getRGB(19, 4));
	}

	@Test
	public void resizeImageOfACustomType() {
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(10, 10), false, null);
		assertEquals(BufferedImage.TYPE_CUSTOM, image.getType());
		BufferedImage resized = SwingUtil.resizeImage(image, 20, 5);
		assertEquals(20, resized.getWidth());
		assertEquals(5, resized.getHeight());
	}

	@Test
	public void getFontFamilyTakesTheFirstAvailableOrDialog() {
		assertEquals(Font.SERIF, SwingUtil.getFontFamily("没有的字体, Serif, Dialog"));
		assertEquals(Font.DIALOG, SwingUtil.getFontFamily("没有的字体"));
	}
}
