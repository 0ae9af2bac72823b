/*
 * Screen drawing helpers for a fixed 240x320 display, all of them static. fillTiled and
 * drawPixelChunks back the two fades: a translucent ARGB fill is split into 30x30 tiles and drawn
 * through Graphics.drawRGB, and fadeInAlpha and fadeOutAlpha carry the fade progress from one
 * frame to the next. drawAligned clips an image region by hand when there is no transform and
 * otherwise hands off to drawRegion; drawFrame uses it to pick one frame of a strip. The remaining
 * helpers draw shadowed or outlined text, build an image with an alpha mask and return random
 * integers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Shared by every randomInt call.
     */
    private static Random rng = new Random();
    /**
     * Fade progress is kept between calls in these public fields. Nothing in this class resets
     * them, so a caller must set them back to 0 and 255 to run a fade again.
     */
    public static int fadeInAlpha = 0;
    public static int fadeOutAlpha = 255;

    // Fills a rectangle with an ARGB color in 30x30 tiles plus edge remainders
    private static void fillTiled(Graphics g, int x, int y, int w, int h, int c) {
        // The area is clamped to the screen first, so only visible pixels are allocated and drawn.
        if (x + w > 240) {
            w = 240 - x;
        }

        if (y + h > 320) {
            h = 320 - y;
        }

        int parts = 0;
        // One 30x30 tile of the colour is reused for every whole cell.
        int[] fullTile = new int[900];
        int[] bottomTile = null;
        int[] rightTile = null;
        int[] cornerTile = null;

        int i;
        for(i = 0; i < fullTile.length; ++i) {
            fullTile[i] = c;
        }

        // Remainder tiles exist only when a side is not a multiple of 30. parts adds 1 for the
        // bottom strip and 2 for the right strip, so a value of 3 means both strips are present
        // and a corner piece is needed.
        if (h % 30 != 0) {
            bottomTile = new int[30 * (h % 30)];

            for(i = 0; i < bottomTile.length; ++i) {
                bottomTile[i] = c;
            }

            ++parts;
        }

        if (w % 30 != 0) {
            rightTile = new int[30 * (w % 30)];

            for(i = 0; i < rightTile.length; ++i) {
                rightTile[i] = c;
            }

            parts += 2;
        }

        if (parts == 3) {
            cornerTile = new int[w % 30 * (h % 30)];

            for(i = 0; i < cornerTile.length; ++i) {
                cornerTile[i] = c;
            }
        }

        // Example: w=70 and h=45 give two columns and one row of full tiles. They also give 30x15
        // bottom pieces at y+30, a 10x30 right piece at x+60 and a 10x15 corner at (x+60, y+30).
        for(i = 0; i < w / 30; ++i) {
            for(int j = 0; j < h / 30; ++j) {
                drawPixelChunks(g, fullTile, 0, 30, x + i * 30, y + j * 30, 30, 30, true);
            }

            if (bottomTile != null) {
                drawPixelChunks(g, bottomTile, 0, 30, x + i * 30, y + h / 30 * 30, 30, h % 30, true);
            }
        }

        if (rightTile != null) {
            for(int j = 0; j < h / 30; ++j) {
                drawPixelChunks(g, rightTile, 0, w % 30, x + w / 30 * 30, y + j * 30, w % 30, 30, true);
            }

            if (cornerTile != null) {
                drawPixelChunks(g, cornerTile, 0, w % 30, x + w / 30 * 30, y + h / 30 * 30, w % 30, h % 30, true);
            }
        }

    }

    // Splits the pixel data into horizontal bands of at most 1700 / scanlen rows each
    private static void drawPixelChunks(Graphics graphics, int[] datas, int offset, int scanlen, int x, int y, int width, int height, boolean alpha) {
        // The scanlines fillTiled passes are 30 or less, so rowsPerChunk is at least 56 while
        // heights are at most 30. Those calls therefore reach the single drawRGB at the end.
        // Larger blocks are copied into bands of rowsPerChunk rows each.
        int rowsPerChunk = 1700 / scanlen;
        int chunkCount;
        int[][] chunks;
        int i;
        if (height % rowsPerChunk == 0) {
            chunkCount = height / rowsPerChunk;
            chunks = new int[chunkCount][width * rowsPerChunk];
        } else {
            chunkCount = height / rowsPerChunk + 1;
            chunks = new int[chunkCount][width * rowsPerChunk];
        }

        int j;
        if (chunkCount > 1) {
            for(i = 0; i < chunkCount; ++i) {
                for(j = 0; j < width * rowsPerChunk; ++j) {
                    // Past the last source pixel, the final band is padded with 0, which drawRGB
                    // with alpha on draws as fully transparent.
                    if (i == chunkCount - 1 && i * width * rowsPerChunk + j >= width * height) {
                        chunks[i][j] = 0;
                    } else {
                        chunks[i][j] = datas[i * width * rowsPerChunk + j];
                    }
                }
            }

            for(i = 0; i < chunkCount; ++i) {
                // Each band is drawn rowsPerChunk rows below the previous one.
                graphics.drawRGB(chunks[i], 0, scanlen, x, y + rowsPerChunk * i, width, rowsPerChunk, true);
            }
        } else {
            graphics.drawRGB(datas, 0, scanlen, x, y, width, height, true);
        }
    }

    public static void drawAligned(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // extents holds how far the region reaches right of, left of, below and above (x, y) for
        // the anchor. With LEFT, for example, it spans the full width to the right.
        int[] extents = new int[4];
        if ((anchor & Graphics.LEFT) != 0) {
            extents[0] = width;
            extents[1] = 0;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            extents[0] = 0;
            extents[1] = width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            extents[0] = width >> 1;
            extents[1] = width >> 1;
        }

        if ((anchor & Graphics.TOP) != 0) {
            extents[2] = height;
            extents[3] = 0;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            extents[2] = 0;
            extents[3] = height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            extents[2] = height >> 1;
            extents[3] = height >> 1;
        }

        // Skip regions that lie entirely off screen
        if (!(x + extents[0] > 0 && x - extents[1] < 240 && y + extents[2] > 0 && y - extents[3] < 320)) {
            // Example: with anchor TOP|LEFT, width 50 and x = -60, x + 50 = -10, so nothing is
            // drawn.
            return;
        }

        // With no transform, the whole image is drawn with its top-left at position, and a clip
        // shows only the wanted region. Example: x=100, srcX=30, width=20 and anchor LEFT give
        // position[0] = 70. The clip then spans 100 to 120, and image column 30 lands at x 100.
        if (transform == 0) {
            int[] position = new int[]{x, y};
            if ((transform & 2) != 0) {
                position[0] -= image.getWidth() - srcX - width;
            } else {
                position[0] -= srcX;
            }

            if ((transform & 1) != 0) {
                position[1] -= image.getHeight() - srcY - height;
            } else {
                position[1] -= srcY;
            }

            if ((anchor & Graphics.HCENTER) != 0) {
                position[0] -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                position[0] -= width;
            }

            if ((anchor & Graphics.VCENTER) != 0) {
                position[1] -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                position[1] -= height;
            }

            // The clip covers the region where the anchor places it, and is reset to the full
            // screen after the call; position already holds the anchor adjustment.
            graphics.setClip(position[0] + srcX, position[1] + srcY, width, height);
            graphics.drawImage(image, position[0], position[1], 20);
            GameCanvas.resetClip();
            return;
        }

        // Any other transform is passed to Graphics.drawRegion unchanged.
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static void fadeIn(Graphics graphics, int time, int x, int y, int width, int height, int anchor) {
        // Each call draws white at the current alpha, then raises the alpha by 255 * frameDelayMs
        // / time. Example: frameDelayMs 50 and time 1000 give a step of 12, so about 22 frames
        // reach 255. A time larger than 255 * frameDelayMs gives a step of 0, and the fade stalls.
        if (fadeInAlpha < 255) {
            fillTiled(graphics, 0, 0, 240, 320, (fadeInAlpha << 24) + 16777215);
            fadeInAlpha += 255 * GameCanvas.frameDelayMs / time;
        } else {
            // Once the fade is opaque, a plain white fill replaces the tiled ARGB drawing.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }

    }

    public static void fadeOut(Graphics graphics, int time, int x, int y, int width, int height, int anchor) {
        // Mirrors fadeIn with a falling alpha. Once the alpha reaches 0 or below, nothing is
        // drawn, and the field may be left negative.
        if (fadeOutAlpha > 0) {
            fillTiled(graphics, 0, 0, 240, 320, (fadeOutAlpha << 24) + 16777215);
            fadeOutAlpha -= 255 * GameCanvas.frameDelayMs / time;
        }

    }

    public static void drawShadowText(Graphics graphics, String text, int x, int y) {
        // A black copy one pixel right and down is drawn first, so the white text sits on top of
        // it.
        graphics.setFont(GameCanvas.font);
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int fontColor, int outlineColor, int anchor) {
        // Four diagonal copies in the outline colour are drawn before the font colour, so the text
        // is painted last, over them.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(fontColor);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // The region is taken from the image's top-left corner and placed on
        // GameCanvas.screenGraphics with a TOP|LEFT anchor.
        GameCanvas.screenGraphics.drawRegion(image, 0, 0, width, height, transform, x, y, 20);
    }

    // Draws one frame of a horizontal strip of equally wide frames
    public static final void drawFrame(Graphics graphics, Image image, int frame, int frameCount, int transform, int x, int y, int anchor) {
        // Frame width is image width / frameCount, and the start offset multiplies before it
        // divides. Example: width 120, 4 frames and frame 2 give srcX 60 and width 30. The frame
        // is drawn TOP|LEFT with no transform.
        int height = image.getHeight();
        drawAligned(graphics, image, image.getWidth() * frame / frameCount, 0, image.getWidth() / frameCount, height, 0, x, y, 20);
    }

    // Applies the inverted blue channel of the mask image as alpha to the base image
    public static Image createMaskedImage(String imagePath, String maskPath) {
        // If either load throws, the stack trace is printed and the image is built from whatever
        // was reached. A failed mask load, for example, returns the base image unmasked.
        int[] pixels = null;
        int width = 0;
        int height = 0;

        try {
            Image image;
            width = (image = GameCanvas.loadImage(new StringBuffer().append("").append(imagePath).toString())).getWidth();
            height = image.getHeight();
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            Image mask;
            int maskWidth = (mask = GameCanvas.loadImage(new StringBuffer().append("").append(maskPath).toString())).getWidth();
            int maskHeight = mask.getHeight();
            int[] maskPixels = new int[maskWidth * maskHeight];
            mask.getRGB(maskPixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);

            int i;
            for(i = 0; i < maskPixels.length; ++i) {
                maskPixels[i] = 255 - (maskPixels[i] & 255) & 255;
            }

            // The mask is indexed with the base image's width, so it must be the same size as the
            // base image.
            for(i = 0; i < width; ++i) {
                for(int j = 0; j < height; ++j) {
                    // The AND keeps RGB and combines the old alpha with the mask alpha bitwise.
                    // Example: a mask blue of 0x40 inverts to 0xBF, so an opaque pixel 0xFF336699
                    // becomes 0xBF336699.
                    pixels[j * width + i] &= maskPixels[j * width + i] << 24 | 16777215;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * nextInt() % n falls in -(n-1) to n-1, and abs folds it to 0 to n-1. Example: min 3, max 5
     * and nextInt -7 give -7 % 3 = -1, abs 1, result 4. If max equals min - 1, n is 0 and the
     * modulo throws ArithmeticException.
     */
    public static int randomInt(int min, int max) {
        // Result lies in min to max inclusive.
        return Math.abs(rng.nextInt() % (max - min + 1)) + min;
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }
}
