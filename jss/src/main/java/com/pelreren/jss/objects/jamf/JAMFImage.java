/*
 * Holds one decoded image and re-encodes it as PNG bytes, at its own size or scaled. The
 * constructor decodes once into bimage; the fixed-size icon getters pick a width and keep the
 * aspect ratio through imageWithWidth, which ends in scaleImage. Decoding and encoding errors are
 * logged, not thrown.
 */
package com.pelreren.jss.objects.jamf;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class JAMFImage {
	private static Logger jamfLog = Logger.getLogger(JAMFImage.class);
	private BufferedImage bimage;

	@SuppressWarnings("unused")
	private JAMFImage() {}

	public JAMFImage(byte[] image) {
		ByteArrayInputStream bais = new ByteArrayInputStream(image);
		try {
			// If decoding fails the error is logged and bimage stays null; ImageIO.read also
			// returns null for a format it has no reader for.
			bimage = ImageIO.read(bais);
		} catch (IOException e) {
			jamfLog.error("Unable to create BufferedImage from bytes. Error:\n" + e, e);
		}
	}

	public byte[] image() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(bimage, "png", baos);
		} catch (IOException e) {
			jamfLog.error("Unable to create bytes from image. Error:\n" + e, e);
		}

		return baos.toByteArray();
	}

	public byte[] image(int height, int width) {
		return scaleImage(bimage, width, height);
	}

	public byte[] imageWithWidth(int width) {
		// Height follows the original aspect ratio and is truncated: a 400 wide, 300 high image
		// asked for width 200 gives ratio 0.75 and height 150.
		float ratio = (float) bimage.getHeight() / (float) bimage.getWidth();
		int height = (int) (width * ratio);
		return image(height, width);
	}

	public byte[] imageWithHeight(int height) {
		float ratio = (float) bimage.getHeight() / (float) bimage.getWidth();
		int width = (int) (height / ratio);
		return image(height, width);
	}

	public byte[] policyIcon() {
		return imageWithWidth(200);
	}

	public byte[] pluginIcon() {
		byte[] temp = imageWithWidth(256);
		// Encodes the 256-wide PNG as Base64 on a single line, since chunking is turned off.
		return Base64.encodeBase64(temp, false);
	}

	public byte[] getIOSSelfServiceIconForWebClip() {
		return imageWithWidth(180);
	}

	public byte[] getIOSSelfServiceIconForNativeApp() {
		return imageWithWidth(300);
	}

	public byte[] getCasperFocusIcon() {
		return imageWithWidth(100);
	}

	public byte[] getWebClipIcon() {
		return imageWithWidth(180);
	}

	private byte[] scaleImage(BufferedImage bufferedImage, int iwidth, int iheight) {
		Image newImg = bimage.getScaledInstance(iwidth, iheight, Image.SCALE_SMOOTH);
		int width = newImg.getWidth(null);
		int height = newImg.getHeight(null);
		// The scaled Image is drawn onto an ARGB BufferedImage because ImageIO writes rendered
		// images, and ARGB keeps transparency in the PNG.
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(newImg, 0, 0, null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(bi, "PNG", baos);
		} catch (IOException e) {
			jamfLog.error(e, e);
		}

		return baos.toByteArray();
	}
}
