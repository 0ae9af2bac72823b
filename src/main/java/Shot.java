/**
 * A projectile that rises 4 pixels per update for its first 19 updates, holds still through age
 * 25, then homes in on a point 20 pixels above the player on each update. When it comes within 10
 * pixels on both axes, it dies, sets hit, calls the player's useItem(9, 1) and, if Hero.form is 0,
 * drains MP and shows the amount as floating text. Each update that passes the alive check draws
 * it centred, alternating between two images so it blinks.
 */
final class Shot {
	private boolean alive;
	private int x;
	private int y;
	private int velX;
	private int velY;
	private boolean blinkState;
	private int age;
	public boolean hit;
	private int power;

	public Shot(int x, int y) {
		age = 0;
		alive = true;
		this.x = x;
		this.y = y;
		// MP drain on hit is fixed from the player's attackCount (hit combo) at creation, for example power 40 gives
		// 5 + 4 = 9.
		power = GameCanvas.player.attackCount;
	}

	public final void update() {
		if (!alive) {
			return;
		}
		age++;
		if (age < 20) {
			y -= 4;
		} else if (age > 25) {
			// Home in on the player with a step of 9 along the longer axis
			int curX = x;
			int curY = y;
			int goalX = GameCanvas.player.posX;
			int goalY = GameCanvas.player.posY - 20;
			int dx, dy;
			if (Math.abs(curX - goalX) > Math.abs(curY - goalY)) {
				if (goalX < curX) {
					dx = -9;
				} else {
					dx = 9;
				}
				if (goalY < curY) {
					dy = -(Math.abs(curY - goalY) * 9 / Math.abs(curX - goalX));
				} else {
					dy = Math.abs(curY - goalY) * 9 / Math.abs(curX - goalX);
				}
			} else if (Math.abs(curX - goalX) < Math.abs(curY - goalY)) {
				if (goalY < curY) {
					dy = -9;
				} else {
					dy = 9;
				}
				if (goalX < curX) {
					dx = -(Math.abs(curX - goalX) * 9 / Math.abs(curY - goalY));
				} else {
					dx = Math.abs(curX - goalX) * 9 / Math.abs(curY - goalY);
				}
			} else {
				if (goalY < curY) {
					dy = -9;
				} else {
					dy = 9;
				}
				if (goalX < curX) {
					dx = -9;
				} else {
					dx = 9;
				}
			}
			// Doubles the step, so the longer axis moves 18: from (0,0) toward (30,10), dy is
			// 10*9/30 = 3 and the velocity is (18, 6).
			int[] velocity = new int[] { (dx << 2) / 2, (dy << 2) / 2 };
			velX = velocity[0];
			velY = velocity[1];
			x += velX;
			y += velY;
			int targetX = GameCanvas.player.posX;
			int targetY = GameCanvas.player.posY - 20;
			int caught = 0;
			// Together the two tests set caught exactly when x and y are both within 10 of the
			// target.
			if (x + 10 < targetX || x - 10 > targetX || y + 10 < targetY || y - 10 > targetY) {
				caught = 0;
			} else if (x + 10 >= targetX && y + 10 >= targetY || x + 10 >= targetX && y - 10 <= targetY) {
				caught = 1;
			}
			if (caught != 0) {
				alive = false;
				hit = true;
				GameCanvas.player.useItem(9, 1);
				int mp = 5 + power / 10;
				if (Hero.form == 0) {
					GameCanvas.player.modifyStat("MP", -1, mp, false);
					Hero.addText("狮魂", new StringBuffer().append("").append(mp).toString(), "蓝");
				}
			}

		}
		blinkState = !blinkState;
		if (blinkState) {
			GameCanvas.screenGraphics.drawImage(GameCanvas.shotImage, x - GameCanvas.cameraX, y - GameCanvas.cameraY2, 3);
			return;
		}
		GameCanvas.screenGraphics.drawImage(GameCanvas.shotImageAlt, x - GameCanvas.cameraX, y - GameCanvas.cameraY2, 3);
	}
}
