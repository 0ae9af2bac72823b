/*
 * Holds one loaded tile map in static state and draws it with backgrounds chosen by
 * GameCanvas.stage. loadMap reads a base tile layer and an overlay layer, each as ids plus flag
 * bytes, from a resource. It takes GameCanvas.bgImage as the tile sheet and loads stage-specific
 * images. renderMap paints sky, far and middle backgrounds, then the base layer, then the overlay
 * through drawOverlayLayer. Flag bytes carry a flip in the upper nibble and, for the base layer, a
 * collision type that getTileType reads. loadMap must run before rendering or tile queries, and
 * setViewSize before rendering, since the range math uses viewWidth and viewHeight.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    /**
     * Base-layer flags, one per cell in row-major order. The upper nibble selects a flip and the
     * lower nibble the type returned by getTileType.
     */
    private static byte[] tileFlags = null;
    private static byte[] altTileFlags = null;
    public static byte tileHeight = 16;
    public static byte tileWidth = 16;
    /**
     * Frame counter for the stage 0 sky flash, cycling from 0 to 16.
     */
    private static byte animFrame;
    /**
     * Base-layer tile indices into the sheet, stored row-major as row * mapWidth + col. A negative
     * value leaves the cell empty.
     */
    private static short[] tileIds = null;
    private static short[] altTileIds = null;

    /**
     * Width of the middle background, measured from the first middle image loaded and kept across
     * later loads.
     */
    private static short middleImageWidth;
    public static int mapWidth;
    public static int mapHeight;
    private static int viewWidth;
    private static int viewHeight;

    /**
     * Tiles per row of the sheet. A tile id splits into column id % sheetColumns and row id /
     * sheetColumns.
     */
    private static int sheetColumns;
    /**
     * Left edges of the two copies of the middle background, which leapfrog each other in
     * renderMap.
     */
    public static int scrollX;
    public static int scrollX2;

    public static Image farImage = null;        // far background image (map2, map3)
    public static Image overlayImage = null;
    public static Image tileSheet = null;       // primary tileset
    public static Image middleImage = null;     // middle background image (map1, map2)
    public static Image candlerImage = null;    // candler sprite
    public static Image blazeImage = null;      // blaze sprite
    public static Image streetLightImage = null; // streetlight sprite
    public static Image streetLightLampImage = null; // streetlight lamp house

    // decoration positions per map id: { x, y } pairs
    private static int[][][] decorPositions = {
        new int[][] { new int[] { 0, 0 }, new int[] { 480, 0 } },
        new int[][] { new int[] { 5, 2 }, new int[] { 512, 2 } },
        new int[][] { new int[] { 960, 0 }, new int[] { 960, 0 } },
        new int[][] { new int[] { 93, 0 }, new int[] { 333, 0 } },
        new int[][] { new int[] { 208, 225 }, new int[] { 400, 0 } }
    };

    // unused position tables
    static {
        int[][][] altPositions = { { { 240, 0 }, { 720, 0 } }, { { 272, 128 }, { 752, 128 } },
                { { 960, 0 }, { 960, 0 } }, { { 573, 0 }, { 813, 0 } }, { { 0, 0 }, { 400, 0 } } };
        int[][][] extraPositions = { { { 114, 209 }, { 334, 209 }, { 554, 209 }, { 774, 209 }, { 994, 209 } },
                { { 272, 128 }, { 752, 128 } }, { { 960, 0 }, { 960, 0 } },
                { { 177, 183 }, { 528, 183 }, { 879, 183 }, { 1230, 183 } }, { { 0, 0 }, { 400, 0 } } };
        int[] baseOffset = { 0, -34 };
    }

    /**
     * The view is fixed at 240 by 320 pixels whatever is passed. These sizes set the visible tile
     * range and the bounds for wrapping the middle layer.
     */
    static void setViewSize(int renderWidth, int renderHeight) {
        viewWidth = 240;
        viewHeight = 320;
    }

    /**
     * renderMap must not run again until loadMap refills these fields, since it divides by the
     * tile sizes. Meanwhile getTileType reports every cell as outside the map (2). The sheet and
     * stage images are kept.
     */
    static void reset() {
        mapWidth = 0;
        mapHeight = 0;
        tileHeight = 0;
        tileWidth = 0;
        tileIds = null;
        tileFlags = null;
        altTileIds = null;
        altTileFlags = null;
        sheetColumns = 0;
        System.gc();
    }

    public static boolean loadMap(String path, boolean force) {
        DataInputStream stream = null;
        try {
            // Layout read below: one ignored byte, then map height and width as shorts, then tile
            // height and width as bytes. Each layer follows as all ids as shorts and then all
            // flags as bytes, with a cell count of height times width. The leading slash makes the
            // resource resolve from the classpath root.
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.readByte(); // header byte, unused
            mapHeight = stream.readShort();
            mapWidth = stream.readShort();
            tileHeight = stream.readByte();
            tileWidth = stream.readByte();
            int total = mapHeight * mapWidth;
            tileIds = new short[total];
            tileFlags = new byte[total];
            for (int i = 0; i < total; i++) {
                tileIds[i] = stream.readShort();
            }
            stream.readFully(tileFlags);
            altTileIds = new short[total];
            altTileFlags = new byte[total];
            for (int i = 0; i < total; i++) {
                altTileIds[i] = stream.readShort();
            }
            stream.readFully(altTileFlags);
            tileSheet = null;
            System.gc();
            tileSheet = GameCanvas.bgImage;


            // 根据地图ID加载地图配图
            try {

                if (GameCanvas.stage == 0) {
                    if (candlerImage == null) {
                        candlerImage = GameCanvas.loadImage("/candler.png");
                    }

                    if (blazeImage == null) {
                        blazeImage = GameCanvas.loadImage("/blaze.png");
                    }

                } else {
                    // Stages 1 and 2 recreate the middle image on every load and put scrollX2
                    // directly to the right of scrollX.
                    if (GameCanvas.stage == 1 || GameCanvas.stage == 2) {
                        // 加载中景图像
                        middleImage = Image.createImage("/map" + GameCanvas.stage + "_middle.png");

                        // 初始化第2张图片scrollX2坐标
                        if (middleImageWidth == 0) {
                            middleImageWidth = (short) middleImage.getWidth();
                        }

                        scrollX2 = scrollX + middleImageWidth;
                    }

                }

                // 加载路灯
                if (GameCanvas.stage == 3) {

                    if (streetLightImage == null) {
                        streetLightImage = GameCanvas.loadImage("/streetlight.png");
                    }

                    if (streetLightLampImage == null) {
                        streetLightLampImage = GameCanvas.loadImage("/streetLightLampHouse.png");
                    }

                    if (fireImage == null) {
                        fireImage = GameCanvas.loadImage("/fire.png");
                    }

                    if (firePanImage == null) {
                        firePanImage = GameCanvas.loadImage("/firepan.png");
                    }
                }

                // 加载后景图像
                if ((GameCanvas.stage == 2 || GameCanvas.stage == 3) && GameCanvas.loadedStage != GameCanvas.stage
                        && GameCanvas.stage != 0) {
                    farImage = Image.createImage("/map" + GameCanvas.stage + "_far.png");
                }

                // 更新当前图像地图ID
                GameCanvas.loadedStage = GameCanvas.stage;
                System.gc();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // calculate how many tiles fit across the sheet
            sheetColumns = tileSheet.getWidth() / tileWidth;
            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // If the stream never opened, close throws and the inner catch absorbs it, so every
            // failure path returns false.
            try {
                stream.close();
            } catch (Exception closeFailed) {
            }
            return false;
        }
    }

    /**
     * originX and originY are the world pixel position of the view's top-left corner for tile
     * drawing. The backgrounds use the camera fields instead.
     */
    public static void renderMap(int originX, int originY) {

        int x;
        int y;
        int tx;
        int ty;
        GameCanvas.updateCamera();
        if (GameCanvas.stage == 0) {
            // 天空颜色按17帧循环闪烁
            if (++animFrame >= 17) {
                animFrame = 0;
            }
            // Frames 11, 12, 15 and 16 of each 17-frame cycle use the first color and the other 13
            // use the second, filling the top 85 pixels.
            if ((animFrame > 10 && animFrame <= 12) || (animFrame > 14 && animFrame < 17)) {
                GameCanvas.screenGraphics.setColor(14678007);
            } else {
                GameCanvas.screenGraphics.setColor(526133);
            }
            GameCanvas.screenGraphics.fillRect(0, 0, viewWidth, 85);
        }
        // 后景
        if ((farImage != null) && (GameCanvas.stage == 2 || GameCanvas.stage == 3)) {
            GameCanvas.screenGraphics.drawImage(farImage, 0, -GameCanvas.cameraY2, 20);
            // A far image narrower than the view is repeated once to its right. Both copies follow
            // the camera vertically only.
            if (farImage.getWidth() < viewWidth) {
                GameCanvas.screenGraphics.drawImage(farImage, farImage.getWidth(), -GameCanvas.cameraY2, 20);
            }
        }

        // 中景：两张图片交替循环滚动
        if ((middleImage != null) && (GameCanvas.stage == 1 || GameCanvas.stage == 2)) {

            // A copy that has scrolled fully past one edge jumps to the far side of the other
            // copy. Example: width 240, scrollX -250 and scrollX2 -10 give scrollX 230, which
            // keeps the pair contiguous.
            if (scrollX < -middleImageWidth) {
                scrollX = scrollX2 + middleImageWidth;
            } else if (scrollX > viewWidth) {
                scrollX = scrollX2 - middleImageWidth;
            }
            if (scrollX2 < -middleImageWidth) {
                scrollX2 = scrollX + middleImageWidth;
            } else if (scrollX2 > viewWidth) {
                scrollX2 = scrollX - middleImageWidth;
            }
            // Each copy is drawn only while part of it lies inside the view.
            if (scrollX > -middleImageWidth && scrollX < viewWidth) {
                GameCanvas.screenGraphics.drawImage(middleImage, scrollX, -GameCanvas.cameraY2, 20);
            }
            if (scrollX2 > -middleImageWidth && scrollX2 < viewWidth) {
                GameCanvas.screenGraphics.drawImage(middleImage, scrollX2, -GameCanvas.cameraY2, 20);
            }
        }

        if (GameCanvas.stage == 4) {
            ((AnimationPlayer) null).drawAnimated(GameCanvas.screenGraphics, -GameCanvas.cameraX + 200, 0 + 120, false, 0, farImage);

            // decorPositions is indexed by stage. Each pair is an x offset from the camera and a y
            // position.
            for (int i0 = 0; i0 < decorPositions[GameCanvas.stage].length; i0++) {
                ((AnimationPlayer) null).drawAnimated(GameCanvas.screenGraphics, -GameCanvas.cameraX + decorPositions[GameCanvas.stage][i0][0],
                        0 + decorPositions[GameCanvas.stage][i0][1], false, 0, null);
            }

        }

        int camX = originX;
        int camY = originY;

        // One extra column and row beyond the view cover partly visible tiles. Example: originX 37
        // with 16 pixel tiles gives columns 2 to 18, and the first column is drawn at x -5.
        int startCol = camX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = camY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;

        // Clamping to the last index keeps the row-major lookup inside the arrays at the right and
        // bottom edges of the map.
        if (endCol > mapWidth - 1) {
            endCol = mapWidth - 1;
        }
        if (endRow > mapHeight - 1) {
            endRow = mapHeight - 1;
        }

        y = startRow * tileHeight - camY;

        short tileId;
        int srcY;
        int srcX;

        for (ty = startRow; ty <= endRow; ty++) {
            x = startCol * tileWidth - camX;

            for (tx = startCol; tx <= endCol; tx++) {
                if ((tileId = tileIds[ty * mapWidth + tx]) >= 0) {
                    // clip to tile region so the sheet draw stays within bounds
                    GameCanvas.screenGraphics.setClip(x, y, tileWidth, tileHeight);
                    GameCanvas.screenGraphics.clipRect(x, y, tileWidth, tileHeight);
                    byte flags = tileFlags[ty * mapWidth + tx];
                    // top-left of the tile in the source image
                    srcY = (tileId / sheetColumns) * tileHeight;
                    srcX = (tileId % sheetColumns) * tileWidth;
                    // if no flip flags, use plain draw
                    if ((flags & 0xF0) == 0) {
                        // The whole sheet is placed at the cell position minus the source offset,
                        // and the clip set above lets only this tile's pixels show.
                        GameCanvas.screenGraphics.drawImage(tileSheet, x - srcX, y - srcY, 20);
                    } else {
                        // transform the whole sheet and move the tile's source position
                        // to where it lands after the transform
                        int transform = Sprite.TRANS_NONE;
                        // Upper-nibble values other than the three cases keep TRANS_NONE and the
                        // unmirrored source, but are still drawn through DrawUtil.
                        switch (flags & 0xF0) {
                            case 1 << 4: // 180° rotation
                                transform = Sprite.TRANS_ROT180;
                                // Example: for a sheet 256 wide, srcX 32 and tile width 16, the
                                // mirrored srcX is 256 - 32 - 16 = 208. The rows work the same way
                                // with heights.
                                srcY = (tileSheet.getHeight() - srcY) - tileHeight;
                                srcX = (tileSheet.getWidth() - srcX) - tileWidth;
                                break;
                            case 2 << 4: // vertical
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                srcY = (tileSheet.getHeight() - srcY) - tileHeight;
                                break;
                            case 4 << 4: // horizontal
                                transform = Sprite.TRANS_MIRROR;
                                srcX = (tileSheet.getWidth() - srcX) - tileWidth;
                                break;
                        }
                        DrawUtil.drawImageRegion(tileSheet,
                                0,
                                0,
                                tileSheet.getWidth(),
                                tileSheet.getHeight(),
                                transform,
                                x - srcX, y - srcY, 20);
                    }
                }
                // x and y advance by whole tiles from the first cell's offset, so the grid stays
                // aligned with the pixel origin.
                x += tileWidth;
            }
            y += tileHeight;
        }

        // draw the second tile layer on top of the first
        drawOverlayLayer(originX, originY);
    }

    // draws the second tile layer on top of the base tile layer
    public static void drawOverlayLayer(int camX, int camY) {
        // Uses the same visible range and clamping as renderMap, applied to altTileIds and
        // altTileFlags. Passing the base layer's origin keeps the two layers aligned.
        int startCol = camX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = camY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;

        if (endCol > mapWidth - 1) {
            endCol = mapWidth - 1;
        }
        if (endRow > mapHeight - 1) {
            endRow = mapHeight - 1;
        }

        // hoist renderer locals.
        final Graphics g = GameCanvas.screenGraphics;

        int y = startRow * tileHeight - camY;

        // Copies of the static fields for the loop. The row start still reads tileWidth directly.
        int srcCols = sheetColumns;
        int tw = tileWidth;
        int th = tileHeight;
        int mw = mapWidth;


        for (int ty = startRow; ty <= endRow; ty++) {
            int x = startCol * tileWidth - camX;

            for (int tx = startCol; tx <= endCol; tx++) {
                short tileId;
                if ((tileId = altTileIds[ty * mw + tx]) >= 0) {
                    g.setClip(x, y, tw, th);
                    g.clipRect(x, y, tw, th);
                    byte flags = altTileFlags[ty * mw + tx];
                    // top-left of the tile in the source image
                    int srcY = (tileId / srcCols) * th;
                    int srcX = (tileId % srcCols) * tw;
                    // if no flip flags, use plain draw
                    if ((flags & 0xF0) == 0) {
                        g.drawImage(tileSheet, x - srcX, y - srcY, 20);
                    } else {
                        // transform the whole sheet and move the tile's source position
                        // to where it lands after the transform
                        int transform = Sprite.TRANS_NONE;
                        // Flip handling matches the base layer. The lower nibble of the overlay
                        // flags is not read here.
                        switch (flags & 0xF0) {
                            case 1 << 4: // 180° rotation
                                transform = Sprite.TRANS_ROT180;
                                srcY = (tileSheet.getHeight() - srcY) - th;
                                srcX = (tileSheet.getWidth() - srcX) - tw;
                                break;
                            case 2 << 4: // vertical
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                srcY = (tileSheet.getHeight() - srcY) - th;
                                break;
                            case 4 << 4: // horizontal
                                transform = Sprite.TRANS_MIRROR;
                                srcX = (tileSheet.getWidth() - srcX) - tw;
                                break;
                        }
                        DrawUtil.drawImageRegion(tileSheet,
                                0,
                                0,
                                tileSheet.getWidth(),
                                tileSheet.getHeight(),
                                transform,
                                x - srcX, y - srcY, 20);
                    }
                }
                x += tw;
            }
            y += th;
        }
    }

    /**
     * Returns the collision type of a base-layer cell: 2 outside the map, the lower nibble of its
     * flags when that is 1, 2 or 3, and 1 for any other value, including 0. Example: flags 0x23
     * give 3 and flags 0x40 give 1.
     */
    public static byte getTileType(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return 2;
        }

        byte flags = tileFlags[row * mapWidth + col];
        switch (flags & 0x0F) {
            case 2:
                return 2;
            case 1:
                return 1;
            case 3:
                return 3;
        }
        return 1;
    }

    static Image fireImage;
    static Image firePanImage;
    static Image passPointImage;
    private static AnimationPlayer passPointSprite;
    private static SpriteSheet passPointData;

    /**
     * Negative offsets skip drawing. The image, frame data and player are created on first use and
     * reused afterwards. The offsets are world coordinates, shifted by the camera when drawn.
     */
    public static void drawPassPoint(Graphics g, int offsetX, int offsetY) {
        if (offsetX < 0) {
            return;
        }
        if (offsetY < 0) {
            return;
        }

        if (passPointImage == null) {
            passPointImage = GameCanvas.loadResourceImage("/passpoint.png");
        }

        if (passPointData == null) {
            passPointData = SpriteSheet.load("/passpoint.dat");
        }

        if (passPointSprite == null) {
            passPointSprite = new AnimationPlayer(passPointData);
        }

        GameCanvas.updateCamera();
        passPointSprite.drawAnimated(g, -GameCanvas.cameraX + offsetX, offsetY - GameCanvas.cameraY2, false, 0, passPointImage);
    }

}
