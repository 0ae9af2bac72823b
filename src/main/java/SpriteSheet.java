import java.io.DataInputStream;

/**
 * Sprite data read from a .dat file: source rects in the sprite image, frames made of rect
 * parts with a body box and an attack box each, and animations as (frame id, duration) steps.
 * AnimationPlayer sets offsetX, offsetY and flipped when drawing; the boxes are then returned
 * placed on screen at that anchor.
 */
public final class SpriteSheet {
	/** Frame id per [animation][step]. */
	public short[][] frameIds;
	/** Duration per [animation][step]. */
	public short[][] durations;
	/** Per frame id: rect index, flip bits (1 H, 2 V), dx, dy for each part. */
	public short[][] frames;
	/** x, y, w, h per source rect. */
	public short[] rectData;
	public int offsetX;
	public int offsetY;
	public boolean flipped;
	// x, y, w, h per frame, relative to the anchor
	private short[] bodyBoxes;
	private short[] attackBoxes;
	private int[] frameBox = new int[4];
	private int[] altFrameBox = new int[4];

	/**
	 * The file is the sprite image as loadImage stores it (a PNG less its first 18 and last 12
	 * bytes), so the same .dat gives the image; the sprite data is its "spRt" chunk: the rects,
	 * the frames with their two boxes, then the animations. Any failure prints the exception and
	 * returns null.
	 */
	public static SpriteSheet load(String path) {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
			SpriteSheet sheet = new SpriteSheet();
			// the rest of the image header chunk, then chunk by chunk: length, type, data, crc
			in.skipBytes(15);
			for (int length = in.readInt(); in.readInt() != 0x73705274; length = in.readInt()) {
				in.skipBytes(length + 4);
			}
			int count = in.readShort();
			sheet.rectData = new short[count * 4];
			for (int i = 0; i < sheet.rectData.length; i++) {
				sheet.rectData[i] = in.readShort();
			}
			count = in.readShort();
			sheet.frames = new short[count][];
			sheet.bodyBoxes = new short[count * 4];
			sheet.attackBoxes = new short[count * 4];
			for (int f = 0; f < count; f++) {
				short[] parts = new short[in.readShort() * 4];
				for (int i = 0; i < parts.length; i++) {
					parts[i] = in.readShort();
				}
				sheet.frames[f] = parts;
				for (int i = 0; i < 4; i++) {
					sheet.bodyBoxes[f * 4 + i] = in.readShort();
				}
				for (int i = 0; i < 4; i++) {
					sheet.attackBoxes[f * 4 + i] = in.readShort();
				}
			}
			count = in.readShort();
			sheet.frameIds = new short[count][];
			sheet.durations = new short[count][];
			for (int a = 0; a < count; a++) {
				int steps = in.readShort();
				sheet.frameIds[a] = new short[steps];
				sheet.durations[a] = new short[steps];
				for (int s = 0; s < steps; s++) {
					sheet.frameIds[a][s] = in.readShort();
					sheet.durations[a][s] = in.readShort();
				}
			}
			in.close();
			return sheet;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sprite transform for drawRegion: H gives TRANS_MIRROR (2), V TRANS_MIRROR_ROT180 (1), both
	 * TRANS_ROT180 (3).
	 */
	public static int flipFlags(boolean h, boolean v) {
		return (h ? 2 : 0) | (v ? 1 : 0);
	}

	/**
	 * Boxes are x, y, w, h; a box with no width or height overlaps nothing.
	 */
	public static boolean overlaps(int[] a, int[] b) {
		if (a[2] <= 0 || a[3] <= 0 || b[2] <= 0 || b[3] <= 0) {
			return false;
		}
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/**
	 * Body box of the frame on screen; the returned array is reused by the next call.
	 */
	public int[] getBodyRect(int frame) {
		return placeBox(bodyBoxes, frame, frameBox);
	}

	/**
	 * Attack box of the frame on screen (w, h 0 when the frame has none); the returned array is
	 * reused by the next call.
	 */
	public int[] getAttackRect(int frame) {
		return placeBox(attackBoxes, frame, altFrameBox);
	}

	private int[] placeBox(short[] boxes, int frame, int[] box) {
		int bx = boxes[frame * 4];
		int by = boxes[frame * 4 + 1];
		int bw = boxes[frame * 4 + 2];
		int bh = boxes[frame * 4 + 3];
		box[0] = flipped ? offsetX - bx - bw : offsetX + bx;
		box[1] = offsetY + by;
		box[2] = bw;
		box[3] = bh;
		return box;
	}
}
