/*
 * Renders frames described by a SpriteSheet. A frame is a flat list of parts, four shorts each,
 * and each part points at a source rectangle in rectData that is drawn with drawRegion. Callers
 * set the screen offset and mirroring with the setters, look up a frame id with getFrameIndex,
 * then pass it to draw. drawAnimated keeps its own step and tick counters and cycles animation 0
 * by itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
	public SpriteSheet data;
	private short frameDuration;
	private int frameIndex;
	private boolean mirrorX;
	private int offsetX;
	private int offsetY;
	private int tickCount;

	public AnimationPlayer(SpriteSheet spriteData) {
		data = null;
		tickCount = 0;
		data = spriteData;
	}

	public final void setMirrored(boolean mirrored) {
		mirrorX = mirrored;
	}

	public final void setOffsetX(int x) {
		offsetX = x;
	}

	public final void setOffsetY(int y) {
		offsetY = y;
	}

	/**
	 * frameIds holds frame ids per animation and durations holds their durations, both indexed
	 * [animation][step].
	 */
	public final int getFrameIndex(int animationIndex, int step) {
		return data.frameIds[animationIndex][step];
	}

	public final short getFrameDuration(int animationIndex, int step) {
		frameDuration = data.durations[animationIndex][step];
		return frameDuration;
	}

	public final void draw(Graphics g, int animationIndex, int frameIdx, Image img) {
		SpriteSheet sheet = data;
		// The sheet's offset and flip fields are overwritten on every call, so players sharing one
		// sheet each push their own settings before drawing.
		sheet.offsetX = offsetX;
		sheet.offsetY = offsetY;
		sheet.flipped = mirrorX;
		// The upper bound uses <=, so animationIndex may equal frameIds.length.
		if (animationIndex >= 0 && animationIndex <= sheet.frameIds.length && frameIdx >= 0) {
			int baseX = offsetX;
			int baseY = offsetY;
			boolean flip = sheet.flipped;
			short[] parts = sheet.frames[frameIdx];
			// Each part: rect index, flip bits, x offset, y offset
			for (int k = 0; k < parts.length; k += 4) {
				// The index is read as unsigned 16-bit and multiplied by four because rectData
				// stores x, y, width and height per rectangle; index 3 reads rectData[12..15].
				int rect = (parts[k] & '\uffff') << 2;
				int attr = parts[k + 1] & '\uffff';
				short srcX = sheet.rectData[rect];
				short srcY = sheet.rectData[rect + 1];
				short partWidth = sheet.rectData[rect + 2];
				short partHeight = sheet.rectData[rect + 3];
				boolean flipH = flip ^ (attr & 1) != 0;
				boolean flipV = false ^ (attr & 2) != 0;
				int drawX;
				// Mirroring reflects the part around baseX: with baseX 100, x offset 10 and width
				// 20, the plain part spans 110..130, while mirrored drawX is 90, flipH holds, left
				// becomes 70, so it spans 70..90; anchor 20 is TOP|LEFT.
				if (flip) {
					drawX = baseX - parts[k + 2];
				} else {
					drawX = baseX + parts[k + 2];
				}
				int drawY = baseY + parts[k + 3];
				int left = drawX - (flipH ? partWidth : 0);
				int top = drawY - (flipV ? partHeight : 0);
				g.drawRegion(img, srcX, srcY, partWidth, partHeight, SpriteSheet.flipFlags(flipH, flipV), left,
						top, 20);
			}
		}
	}

	public final void drawAnimated(Graphics g, int x, int y, boolean flip, int frameStep, Image img) {
		int animationIdx = 0;
		short frameId = data.frameIds[animationIdx][frameIndex];
		SpriteSheet sheet = data;
		boolean mirrored = false;
		if (animationIdx >= 0 && animationIdx <= sheet.frameIds.length && frameId >= 0) {
			short[] parts = sheet.frames[frameId];
			for (int k = 0; k < parts.length; k += 4) {
				int rect = (parts[k] & '\uffff') << 2;
				int attr = parts[k + 1] & '\uffff';
				short srcX = sheet.rectData[rect];
				short srcY = sheet.rectData[rect + 1];
				short partWidth = sheet.rectData[rect + 2];
				short partHeight = sheet.rectData[rect + 3];
				boolean flipH = mirrored ^ (attr & 1) != 0;
				boolean flipV = false ^ (attr & 2) != 0;
				int drawX;
				if (mirrored) {
					drawX = x - parts[k + 2];
				} else {
					drawX = x + parts[k + 2];
				}
				int drawY = y + parts[k + 3];
				int left = drawX - (flipH ? partWidth : 0);
				int top = drawY - (flipV ? partHeight : 0);
				g.drawRegion(img, srcX, srcY, partWidth, partHeight, SpriteSheet.flipFlags(flipH, flipV), left,
						top, 20);
			}
		}
		// Timing runs after drawing, so this call shows the step from before any advance; with a
		// duration of 3, each step is drawn on three calls, and after the last step of animation 0
		// it wraps to 0.
		tickCount++;
		if (tickCount >= getFrameDuration(0, frameIndex)) {
			tickCount = 0;
			frameIndex++;
			if (frameIndex >= data.frameIds[0].length) {
				frameIndex = 0;
			}
		}
	}

	public final boolean isFinished(int animationIdx, int step) {
		// True once step passes the last index: with 5 steps, step 5 returns true and step 4
		// false.
		if (step > data.frameIds[animationIdx].length - 1) {
			return true;
		}
		return false;
	}

	public final int getFrameCount(int animationIdx) {
		return data.frameIds[animationIdx].length;
	}
}
