/*
 * Plays timed effect animations chosen by bossId, taking each id's resource name, starting
 * animation and loop flag from bossConfigs and its damage from bossStats. An instance stays
 * inactive until reset places it. After that, update moves some ids and applies damage, and draw
 * renders the current frame, copies that frame's attack rectangle into hitBox, advances the step
 * and counts passes until repeatLimit deactivates it. update reads the hitBox left by the latest
 * draw. attach links the effect to the Enemy or Hero that cast it, which decides who takes damage.
 */
import javax.microedition.lcdui.Image;

public final class Boss {
	private static Image[] bossImages;
	private int relX;
	private int relY;

	private int posX;
	private int posY;
	private int animStep;
	private int currentBossId;
	private boolean looping;
	private AnimationPlayer animator;

	private static AnimationPlayer cachedPlayerId2;
	private static AnimationPlayer cachedPlayerId6;
	private static AnimationPlayer cachedPlayerId0;
	private static AnimationPlayer cachedPlayerId3;
	private static AnimationPlayer cachedPlayerId4;

	private int[] hitBox;

	private boolean movingRight;
	private int animIndex;
	private int tickCounter;
	private int repeatCounter;
	private int repeatLimit;
	private int moveSpeed;
	public int damage;
	private boolean damageDealt;
	private static GameCanvas gameInstance = null;
	public int bossId;
	private byte stunTimer;
	private byte cooldown;
	/**
	 * Base damage per id, read in reset; for ids 5 and 6, attach replaces it, so attach has to
	 * come after reset to keep the computed value.
	 */
	private static final short[] bossStats = new short[] { 20, 20, 0, 8000, 200,
			40, 5, 0, 50 };

	private boolean inactive;
	private long lastUpdateTime;
	private long idleSince;
	private int startX;
	/**
	 * Nine triples, one per id: the base name for the .png and .dat, the starting animation index,
	 * and whether the animation loops; id 2 reads entries 6 to 8.
	 */
	private static final String[] bossConfigs = new String[] { "/boss0_effect", "0", "true", "/shou", "0", "true",
			"/lostblood", "0", "false", "/endskilleffect", "0", "true", "/lionhowl", "0", "true", "/boss1_effect",
			"0", "true", "/boss2_effect", "0", "true", "/boss3_effect", "0", "true", "/boss4_effect", "0", "true" };
	private Enemy attachedMonster;
	private Hero attachedHero;

	public Boss() {
		hitBox = new int[4];
		animIndex = 0;
		repeatCounter = 0;
		repeatLimit = 0;
		moveSpeed = 0;
		damage = 0;
		bossId = 0;
		stunTimer = 0;
		cooldown = 0;
		startX = 0;
		attachedMonster = null;
		attachedHero = null;
		if (gameInstance == null) {
			gameInstance = GameCanvas.getInstance();
		}
		if (bossImages == null) {
			bossImages = new Image[9];
		}
		inactive = true;
	}

	public final void reset(int id, int x, int y, int speed, int limit, boolean facingRight) {
		inactive = false;
		bossId = id;
		posX = x;
		startX = x;
		posY = y;
		moveSpeed = speed;
		repeatLimit = limit;
		damageDealt = false; // Reset damage flag on new boss
		movingRight = facingRight;
		animStep = 0;
		// Images are cached statically per id and shared by all instances; ids 0, 2, 3, 4 and 6
		// also share one cached AnimationPlayer, which works because draw reapplies offsets and
		// mirroring before drawing.
		if (bossImages[id] == null) {
			bossImages[id] = GameCanvas.loadImage(bossConfigs[id * 3 + 0] + ".png");
		}
		if (id == 4) {
			if (cachedPlayerId4 == null) {
				cachedPlayerId4 = new AnimationPlayer(
						SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
			}
			animator = cachedPlayerId4;
		} else if (id == 2) {
			if (cachedPlayerId2 == null) {
				cachedPlayerId2 = new AnimationPlayer(
						SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
			}
			animator = cachedPlayerId2;
		} else if (id == 3) {
			if (cachedPlayerId3 == null) {
				cachedPlayerId3 = new AnimationPlayer(
						SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
			}
			animator = cachedPlayerId3;
		} else if (id == 0) {
			if (cachedPlayerId0 == null) {
				cachedPlayerId0 = new AnimationPlayer(
						SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
			}
			animator = cachedPlayerId0;
		} else if (id == 6) {
			if (cachedPlayerId6 == null) {
				cachedPlayerId6 = new AnimationPlayer(
						SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
			}
			animator = cachedPlayerId6;
		} else {
			animator = new AnimationPlayer(SpriteSheet.load(bossConfigs[id * 3 + 0] + ".dat"));
		}
		animIndex = Integer.parseInt(bossConfigs[id * 3 + 1]);
		if (bossConfigs[id * 3 + 2].trim().equals("true")) {
			looping = true;
		} else {
			looping = false;
		}
		int newBossId = bossId;
		if (currentBossId != newBossId) {
			currentBossId = newBossId;
			animStep = 0;
		}
		damage = bossStats[id];
		setPosition(x, y);
		lastUpdateTime = System.currentTimeMillis();
		idleSince = 0L;
	}

	private void setPosition(int x, int y) {
		posX = x;
		posY = y;
		animator.setOffsetX(x);
		animator.setOffsetY(y);
	}

	public final void update() {
		// lastUpdateTime is set only in reset, so this skips calls only within the same
		// millisecond as reset.
		if (System.currentTimeMillis() - lastUpdateTime <= 0L) {
			return;
		}
		if (inactive) {
			return;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (stunTimer > 0) {
			stunTimer--;
			return;
		}
		if (stunTimer == 0) {
			switch (bossId) {
			case 1:
			case 8:
				if (movingRight) {
					setPosition(posX + moveSpeed, posY);
				} else {
					setPosition(posX - moveSpeed, posY);
				}
				// Ids 1 and 8 deactivate once the camera is 240 or more from the start x, or when
				// posX leaves cameraX-30..cameraX+290; with cameraX 100, that window is 70..390.
				if (Math.abs(startX - GameCanvas.cameraX) >= 240) {
					inactive = true;
				}
				if (posX < GameCanvas.cameraX - 30 || posX > GameCanvas.cameraX + 240 + 50) {
					inactive = true;
				}
				break;
			default:
				break;
			}
			switch (bossId) {
			case 0:
			case 5:
			case 6:
			case 8:
				// Id 8 falls into both switches, so it moves and also deals damage; hitBox here is
				// the one copied during the previous draw call.
				if (hitBox != null) {
					// Effect cast by a monster: hurt the player once per contact
					if (attachedMonster != null) {
						if (SpriteSheet.overlaps(hitBox, GameCanvas.player.bodyBox) && !damageDealt) {
							GameCanvas.player.setState(5);
							GameCanvas.player.hp -= damage;
							damageDealt = true; // Mark that damage has been dealt
						} else if (!SpriteSheet.overlaps(hitBox, GameCanvas.player.bodyBox)) {
							damageDealt = false; // Reset when no collision
						}
					}
					// Effect cast by the hero: hits the enemies it touches
					if (attachedHero != null) {
						// Unlike the monster branch, this runs on every update while the effect is
						// active, with no once-per-contact flag.
						GameCanvas.applyProjectileHit(hitBox, this);
					}
				}
				if (bossId == 6) {
					if (!GameCanvas.boss2EffectActive) {
						inactive = true;
					}
					// Id 6 wraps around the view: moving right past cameraX+320 it reappears at
					// cameraX-100, and moving left below cameraX-10 it jumps to cameraX+320; posX
					// is set directly and draw reapplies the offset.
					if (movingRight) {
						setPosition(posX + moveSpeed, posY);
						if (posX > 320 + GameCanvas.cameraX) {
							posX = -100 + GameCanvas.cameraX;
							return;
						}
					} else {
						setPosition(posX - moveSpeed, posY);
						if (posX < -10 + GameCanvas.cameraX) {
							posX = 320 + GameCanvas.cameraX;
							return;
						}
					}
				}
				break;
			case 4:
				Enemy enemy;
				// Only enemies of type 1 to 14 that are not in state 7 are hit; nothing records
				// the contact, so damage repeats each update while hitBox overlaps.
				if (attachedHero != null && (enemy = GameCanvas.findActor(hitBox)) != null && enemy.type > 0
						&& enemy.type <= 14) {
					if (enemy.state != 7) {
						enemy.setState(6);
						enemy.hp = enemy.hp - damage;
						GameCanvas.player.onAttack();
						GameCanvas.spawnEffect(2, enemy.posX, GameCanvas.cameraY2 + enemy.bodyBox[1] + (enemy.bodyBox[3] >> 1),
								0, 1, movingRight);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public final void draw(boolean animate) {
		if (System.currentTimeMillis() - lastUpdateTime <= 0L
				&& 0L > 0L) {
			return;
		}
		if (inactive) {
			return;
		}
		int advance;
		relX = posX - GameCanvas.cameraX;
		relY = posY - GameCanvas.cameraY2;
		advance = 0;
		animator.setOffsetX(relX);
		animator.setOffsetY(relY);
		animator.setMirrored(movingRight);
		short frameDuration = animator.getFrameDuration(animIndex, animStep);
		int wrapflag;
		tickCounter++;
		// A step lasts frameDuration plus one draw calls; with duration 2, the third call
		// advances.
		if (tickCounter > frameDuration) {
			tickCounter = 0;
			wrapflag = 1;
		} else {
			wrapflag = 0;
		}
		if (wrapflag != 0) {
			advance = 1;
		}
		int frameNo = animator.getFrameIndex(animIndex, animStep);
		animator.draw(GameCanvas.screenGraphics, animIndex, frameNo, bossImages[bossId]);
		int frameId = animator.getFrameIndex(animIndex, animStep);
		int[] boxes = animator.data.getAttackRect(frameId);
		hitBox[0] = boxes[0];
		hitBox[1] = boxes[1];
		hitBox[2] = boxes[2];
		hitBox[3] = boxes[3];
		// The step advances only when not stunned and animate is true; hitBox above is refreshed
		// either way.
		if (stunTimer == 0 && animate && advance != 0) {
			animStep++;
		}
		// Each finished pass counts toward repeatLimit: with limit 3, the animation plays three
		// times and shifts by moveSpeed between passes, while a limit of 0 or 1 ends after one
		// pass.
		if (animator.isFinished(animIndex, animStep)) {
			repeatCounter++;
			if (repeatCounter >= repeatLimit) {
				repeatCounter = 0;
				looping = false;
				// Effect 8 stays active after its last repeat
				if (bossId != 8) {
					inactive = true;
				}
				if (bossId == 5) {
					Enemy.cooldownUntil = System.currentTimeMillis();
					Enemy.chargeTrigger = true;
					if (Enemy.bossCharges == 3) {
						Enemy.bossCharges = 0;
					}
				} else if (bossId == 6) {
					GameCanvas.boss2EffectActive = false;
				}
			} else {
				looping = true;
				if (bossId != 5) {
					// Between repeats the effect shifts by moveSpeed, except id 5.
					setPosition(posX + moveSpeed, posY);
				}
			}
			if (looping) {
				animStep = 0;
				return;
			}
			// When this pass ended the effect, the step is set to the last frame instead of 0.
			animStep = animator.getFrameCount(animIndex) - 1;
		}
	}

	protected final void attach(AnimatedEntity entity) {
		if (entity instanceof Enemy) {
			attachedMonster = (Enemy) entity;
		} else if (entity instanceof Hero) {
			attachedHero = (Hero) entity;
		}
		// Use calculated damage for player attacks, fixed damage for monster attacks
		if (bossId == 5) {
			if (attachedHero != null) {
				// Cast by the hero, id 5 deals 15 percent of column 2 of the stage stats, so 200
				// gives 30; id 6 below uses 10 percent, giving 20.
				damage = Hero.stageStats[GameCanvas.player.stage][2] * 15 / 100;
			} else if (attachedMonster != null) {
				damage = 20; // Fixed 20 damage for monster attacks
			}
		} else if (bossId == 6) {
			if (attachedHero != null) {
				damage = Hero.stageStats[GameCanvas.player.stage][2] * 10 / 100;
			} else if (attachedMonster != null) {
				damage = 50; // Fixed 50 damage for monster attacks
			}
		}
	}

	protected final boolean isInactive() {
		return inactive;
	}
}
