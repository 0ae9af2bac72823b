/*
 * Plays a bomb's three-stage animation from bomb.dat at its world position minus the camera, with
 * one step of logic and drawing per update call. Each call copies the current frame's attack
 * rectangle into bombBox and tests it against the player's body box for blast damage. Once the
 * last step of stage 2 finishes, exploded is set and later calls return at once.
 */
import javax.microedition.lcdui.Image;

public final class Bomb {
	public boolean exploded = false;
	private boolean mirrored;
	private byte phase = 0;
	public int worldX;
	public int worldY;
	private int screenX;
	private int screenY;
	private int blastDamage;
	private int animTick;
	private int stage = 0;
	private int timer;
	private int[] playerBox;
	private int[] bombBox;
	private boolean damageDealt;
	private AnimationPlayer animator;
	private SpriteSheet spriteData;
	private Image image = null;

	public Bomb(int worldX, int worldY, boolean mirrored, int blastDamage) {
		playerBox = new int[4];
		bombBox = new int[4];
		this.worldX = worldX;
		this.worldY = worldY;
		this.mirrored = mirrored;
		this.blastDamage = blastDamage;
		image = GameCanvas.loadImage("/bomb.png");
		spriteData = SpriteSheet.load("/bomb.dat");
		animator = new AnimationPlayer(spriteData);
	}

	public final void update(boolean inGame) {
		if (System.currentTimeMillis() <= 0L && 0L > 0L) {
			return;
		}
		if (exploded) {
			return;
		}
		screenX = worldX - GameCanvas.cameraX;
		screenY = worldY - GameCanvas.cameraY2;
		int advance = 0;
		animator.setOffsetX(screenX);
		animator.setOffsetY(screenY);
		animator.setMirrored(mirrored);
		short frameDuration = animator.getFrameDuration(stage, animTick);
		int wrapflag;
		timer++;
		// Strict greater-than makes a step last duration plus one calls: with duration 2, timer
		// reaches 3 on the third call and triggers the advance.
		if (timer > frameDuration) {
			timer = 0;
			wrapflag = 1;
		} else {
			wrapflag = 0;
		}
		if (wrapflag != 0) {
			advance = 1;
		}
		int frameNo = animator.getFrameIndex(stage, animTick);
		animator.draw(GameCanvas.screenGraphics, stage, frameNo, image);
		int frameId = animator.getFrameIndex(stage, animTick);
		int[] boxes = animator.data.getAttackRect(frameId);
		bombBox[0] = boxes[0];
		bombBox[1] = boxes[1];
		bombBox[2] = boxes[2];
		bombBox[3] = boxes[3];
		// Aliases the player's own array, so the test sees the player's current box.
		playerBox = GameCanvas.player.bodyBox;
		// The player loses blastDamage once per contact; damageDealt clears when the boxes part.
		boolean hit = SpriteSheet.overlaps(playerBox, bombBox);
		if (hit && !damageDealt) {
			GameCanvas.player.hp -= blastDamage;
			GameCanvas.player.setState(5);
		}
		damageDealt = hit;
		// The animation advances only while inGame is true; otherwise the bomb holds its
		// frame.
		if (inGame && advance != 0) {
			animTick++;
		}
		// Stages 0 and 1 roll into the next stage at step 0; only stage 2 ends the bomb.
		if (animator.isFinished(stage, animTick)) {
			if (stage < 2) {
				stage++;
				animTick = 0;
				return;
			}
			exploded = true;
		}
	}
}
