/*
 * Implements both the game's fighting enemies (types 1 to 14, with 11 to 14 run as bosses) and its
 * pickups and breakable objects (types 15 to 32). The constructor gives each instance an
 * AnimationPlayer over a sprite sheet, cached in a static field per type or per item group. The
 * game loop calls update() to run item pickup or the fighter AI, resolve contact and hero hits,
 * commit the chosen state and move the enemy. It also calls draw(), which plays the animation row
 * for that state and refreshes bodyBox and attackRect. draw() also sets animDone, which the next
 * update() reads to move its state machines on. Boss progress lives in static fields such as
 * bossPhase, attackPending, cooldownUntil and the teleport and charge counters, so it is shared by
 * every instance.
 */
import javax.microedition.lcdui.Image;

final class Enemy extends AnimatedEntity
{
	private static Image enemyHead0;

	private static Image enemyBody0;

	private static Image enemyHead1;

	private static Image enemyBody1;

	private static Image enemyHead2;

	private static Image enemyBody2;

	private static Image enemyHead3;

	private static Image enemyBody3;

	private static Image enemyHead4;

	private static Image enemyBody4;

	private static Image enemyHead5;

	private static Image enemyBody5;

	private static Image enemyHead6;

	private static Image enemyBody6;

	private static Image enemyHead7;

	private static Image enemyBody7;

	private static Image enemyHead8;

	private static Image enemyBody8;

	private static Image enemyHead9;

	private static Image enemyBody9;

	private static Image bossHead0;

	private static Image bossBody0;

	private static Image bossHead1;

	private static Image bossBody1;

	private static Image bossHead2;

	private static Image bossBody2;

	private static Image bossHead3;

	private static Image bossBody3;

	private static Image itemImage;

	private static Image itemImage2;

	/**
	 * Extra argument passed to the hero's item methods when this pickup is collected; set only
	 * through setSpawnParam.
	 */
	private int spawnParam = 0;

	public int type;

	/**
	 * Percent chance per tick that an enemy in attack reach attacks instead of strafing (aiRoll
	 * from 1 to 100 compared with it); when zero or less the whole AI block is skipped, so the
	 * enemy only reacts to hits and contact.
	 */
	public int aggression;

	/**
	 * Pixels moved per tick in the walking states; the constructor sets it per type, then 7 for
	 * all bosses.
	 */
	private int stepSize = 3;

	private int level;

	/**
	 * Row of the sprite sheet that draw picks from state; for item types it is the state value
	 * itself.
	 */
	private int animState = 0;

	/**
	 * Position inside the current animation row; setState resets it to 0 and draw advances it.
	 */
	private int frameIndex = 0;
	/**
	 * Behaviour state. Here 1/10 step up, 2/11 step down, 3/12 step left, 4/13 step right, 5
	 * attacks, 6 reacts to a hit, 7 dies, 8 and 14 are other hit reactions, 9 is the boss special,
	 * 15 recovers and 16 teleports. For item types it only selects the animation row.
	 */
	public int state = 0;

	/**
	 * Ticks counted by advanceFrame since the last frame change; setState does not reset it, so it
	 * carries over between states.
	 */
	private int frameTicks;

	/**
	 * Set from outside this class; while true the hit state draws a frozen frame that follows the
	 * hero, and death and wandering are held off.
	 */
	public boolean lifted;

	/**
	 * Set by draw when the current row has played out, cleared by setState; update uses it to
	 * chain states such as 5 to 15 to 0.
	 */
	private boolean animDone;

	/**
	 * Chosen per state in draw; when false a finished row stays on its last frame instead of
	 * restarting.
	 */
	private boolean looping = true;
	private AnimationPlayer animator;

	private SpriteSheet frames;

	/**
	 * Sprite sheets shared by every instance of a type, loaded on first construction of that type
	 * and kept for later ones.
	 */
	private static SpriteSheet enemyFrames1;

	private static SpriteSheet enemyFrames2;

	private static SpriteSheet enemyFrames3;

	private static SpriteSheet enemyFrames4;

	private static SpriteSheet enemyFrames5;

	private static SpriteSheet enemyFrames6;

	private static SpriteSheet enemyFrames7;

	private static SpriteSheet enemyFrames8;

	private static SpriteSheet enemyFrames9;

	private static SpriteSheet enemyFrames10;

	private static SpriteSheet itemFrames;

	private static SpriteSheet itemFrames2;

	private static SpriteSheet bossFrames1;

	private static SpriteSheet bossFrames2;

	private static SpriteSheet bossFrames3;

	private static SpriteSheet bossFrames4;

	/**
	 * Extra draw calls to hold the current frame of state 8 before advancing; set to 8 when a hit
	 * lands on an enemy already in state 8.
	 */
	private int delay = 0;

	/**
	 * Picks one of four wander patterns (1 to 4) when the hero is in sight but not in attack
	 * reach.
	 */
	private int actionRoll;

	/**
	 * Sight box centred on the enemy: the hero must be within half of each, so ±200 px in x and
	 * ±150 px in y, to trigger wandering.
	 */
	private int sightWidth = 400;

	private int sightHeight = 300;

	private boolean canAttack = true;

	private boolean enabled = false;

	/**
	 * While true, each time the hit animation ends it is held on its last frame, up to three
	 * completions (see stunCount in draw).
	 */
	private boolean stunned = false;

	/**
	 * Flipped each time the hero's state-16 attack reaches frame 3 while this enemy is lifted, so
	 * the enemy jiggles 2 px up and down.
	 */
	private boolean dodgeSide;

	public boolean removed = false;

	/**
	 * Boss start flags; until a boss's flag is set elsewhere, its update returns early and the
	 * boss stands still.
	 */
	public static boolean boss1Started = false;

	public static boolean boss2Started = false;

	public static boolean boss3Started = false;

	public static boolean boss4Started = false;

	/**
	 * Shared by all bosses: true while a special attack has been used and not yet rearmed by a
	 * timer or hp threshold.
	 */
	private static boolean attackPending = false;

	/**
	 * Time of the last type 11 special; the type 11 cooldown is measured from here against
	 * cooldownUntil.
	 */
	private long lastSpecialTime = 0L;

	/**
	 * Start of the type 11 charge; the charge lasts while less than 5000 ms have passed since this
	 * time.
	 */
	private static long chargeStartTime = 0L;

	/**
	 * Two drop slots (type, chance, count) handed to GameCanvas.spawnDrop when a fighter dies or a
	 * breakable finishes breaking.
	 */
	private byte dropType1 = 0;

	private byte dropType2 = 0;

	private byte dropChance1 = 0;

	private byte dropChance2 = 0;

	private byte dropCount1 = 0;

	private byte dropCount2 = 0;

	/**
	 * Hit animation completions seen while stunned; at 3 the stun ends.
	 */
	private int stunCount = 0;

	/**
	 * Per-instance tick count; draw uses tickCounter % 3 < 2 to show a dying enemy on two ticks
	 * out of three, making it blink.
	 */
	private int tickCounter = 0;

	/**
	 * Boss hp phase: 0 at start, 1 once hp falls below 70%, 2 once below 30%; each step rearms the
	 * special at once.
	 */
	private static int bossPhase = 0;

	/**
	 * Ticks the type 13 charge has run; it moves 10 px per tick and stops after 10.
	 */
	private static short bounceCount;

	private static boolean chargeLeft;

	/**
	 * Teleport destinations for type 14: x is added to cameraX, so it is relative to the screen,
	 * while y is used as a world position.
	 */
	private static short[][] spawnPoints = { { 44, 211 }, { 177, 260 }, { 84, 349 } };

	/**
	 * Index (0 to 3) of the last teleport destination, used to avoid picking the same one twice in
	 * a row; -1 after a teleport sequence ends.
	 */
	private static byte lastWaypoint = -1;

	/**
	 * When the enemy vanished to a fixed point; it stays hidden for 1000 ms after this.
	 */
	private static long vanishTime;

	/**
	 * Indexed by type - 1: {x reach, y reach, melee range}. For type 1 {60, 10, 20}, a hero within
	 * ±60 px in x and ±10 px in y puts the enemy in attack mode; within 20 px in x it steps
	 * instead of using state 5.
	 */
	private static int[][] attackTable = { { 60, 10, 20 }, { 100, 10, 40 }, { 140, 10, 80 }, { 70, 10, 20 }, { 50, 10, 20 }, { 70, 10, 20 },
			{ 70, 10, 40 }, { 100, 10, 40 }, { 50, 10, 20 }, { 140, 10, 40 }, { 70, 10, 30 }, { 80, 10, 50 }, { 80, 10, 50 }, { 140, 10, 20 } };

	/**
	 * Damage bounds {min, max} used when the spawn damage is 0; indexed by type itself, not type -
	 * 1.
	 */
	private static int[][] damageRange = { { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 },
			{ 10, 15 }, { 10, 15 }, { 10, 15 }, { 10, 15 } };

	/**
	 * A wander move is taken when a roll from 0 to randomRange-1 is below randomThreshold; some
	 * branches use 2 as the bound instead, so they move less often.
	 */
	private int randomRange = 6;

	private int randomThreshold = 4;

	/**
	 * Scratch reference to one of the hero's boxes for the overlap tests; it points at the hero's
	 * own array rather than a copy.
	 */
	private int[] hitBox = new int[4];

	/**
	 * Builds an enemy or item from spawn data: positions are world coordinates, facing, active and
	 * dead are treated as flags (non-zero is true), and drop values are narrowed to bytes.
	 */
	public Enemy(int type, int level, int x, int y, int hp, int maxHp, int damage, int aggro, int facing, int type1, int chance1, int count1, int type2, int chance2, int count2, int active, int dead)
	{
		this.type = type;
		this.level = level;
		posX = x;
		posY = y;
		this.hp = hp;
		this.maxHp = maxHp;
		// Keeps maxHp positive because the boss logic computes hp * 100 / maxHp every tick.
		if (this.maxHp <= 0) this.maxHp = 1;
		attackPower = damage;

		// A spawn damage of 0 for types 1 to 11 means roll one from damageRange; for example type
		// 1 gets a value from the {10, 15} row.
		if ((type > 0) && (type <= 11) && (attackPower == 0))
		{
			attackPower = DrawUtil.randomInt(damageRange[type][0], damageRange[type][1]);
		}

		this.facingRight = facing != 0;
		dropType1 = (byte) type1;
		dropChance1 = (byte) chance1;
		dropCount1 = (byte) count1;
		dropType2 = (byte) type2;
		dropChance2 = (byte) chance2;
		dropCount2 = (byte) count2;
		enabled = active != 0;
		removed = dead != 0;

		// Each case loads its sheet once into the shared static and reuses it; unknown types fall
		// to default and load a fresh sheet on every construction.
		switch (type)
		{
			default:
				frames = SpriteSheet.load(getDataPath(type));
				break;
			case 1:
				if (enemyFrames1 == null) enemyFrames1 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames1;
				stepSize = 5;
				break;
			case 2:
				if (enemyFrames2 == null) enemyFrames2 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames2;
				stepSize = 6;
				break;
			case 3:
				if (enemyFrames3 == null) enemyFrames3 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames3;
				stepSize = 6;
				break;
			case 4:
				if (enemyFrames4 == null) enemyFrames4 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames4;
				stepSize = 6;
				break;
			case 5:
				if (enemyFrames5 == null) enemyFrames5 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames5;
				stepSize = 6;
				break;
			case 6:
				if (enemyFrames6 == null) enemyFrames6 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames6;
				stepSize = 5;
				break;
			case 7:
				if (enemyFrames7 == null) enemyFrames7 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames7;
				stepSize = 5;
				break;
			case 8:
				if (enemyFrames8 == null) enemyFrames8 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames8;
				stepSize = 5;
				break;
			case 9:
				if (enemyFrames9 == null) enemyFrames9 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames9;
				stepSize = 6;
				break;
			case 10:
				if (enemyFrames10 == null) enemyFrames10 = SpriteSheet.load(getDataPath(type));
				frames = enemyFrames10;
				stepSize = 6;
				break;
			case 11:
				if (bossFrames1 == null) bossFrames1 = SpriteSheet.load(getDataPath(type));
				frames = bossFrames1;
				break;
			case 12:
				if (bossFrames2 == null) bossFrames2 = SpriteSheet.load(getDataPath(type));
				frames = bossFrames2;
				break;
			case 13:
				if (bossFrames3 == null) bossFrames3 = SpriteSheet.load(getDataPath(type));
				frames = bossFrames3;
				break;
			case 14:
				if (bossFrames4 == null) bossFrames4 = SpriteSheet.load(getDataPath(type));
				frames = bossFrames4;
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				if (itemFrames == null) itemFrames = SpriteSheet.load(getDataPath(type));
				frames = itemFrames;
				break;
			case 31:
			case 32:
				if (itemFrames2 == null) itemFrames2 = SpriteSheet.load(getDataPath(type));
				frames = itemFrames2;
		}

		// The player starts at the world position; draw replaces the offsets with screen
		// coordinates on every frame.
		animator = new AnimationPlayer(frames);
		animator.setOffsetX(posX);
		animator.setOffsetY(posY);
		this.aggression = aggro;
		// cooldownUntil is static, so constructing a boss overwrites the value used by whichever
		// boss is live. Type 11 reads it as a 15000 ms duration; type 12 later reuses it as a
		// timestamp.
		if (type == 11)
		{
			cooldownUntil = 15000L;
		}
		else if (type == 12)
		{
			cooldownUntil = 20000L;
		}
		if ((type >= 11) && (type <= 14))
		{
			stepSize = 7;
		}
		// Fighters start idle. For items the state picks the animation row, so these cases choose
		// which icon an item type shows.
		if ((type > 0) && (type <= 14))
		{
			setState(0);
		}
		else
		{
			switch (type)
			{
				case 15:
					setState(7);
					break;
				case 16:
					setState(0);
					break;
				case 17:
					setState(1);
					break;
				case 18:
					setState(2);
					break;
				case 19:
					setState(3);
					break;
				case 20:
					setState(4);
					break;
				case 21:
					setState(5);
					break;
				case 22:
					setState(6);
					break;
				case 31:
					setState(0);
					break;
				case 32:
					setState(3);
			}
		}
	}

	public final int getLevel()
	{
		return level;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setState(int s)
	{
		// Ignoring a repeat of the current state keeps the running animation from restarting every
		// tick; callers may call this every frame.
		if (state == s) return;
		state = s;
		frameIndex = 0;
		animDone = false;
		// States that walk left face left and those that walk right face right, so the mirroring
		// in draw matches the movement.
		if ((state == 3) || (state == 12))
		{
			facingRight = false;
		}
		else if ((state == 4) || (state == 13))
		{
			facingRight = true;
		}
	}

	/**
	 * Shared boss timer. Type 11 compares elapsed time since lastSpecialTime with it as a duration
	 * in ms; types 12 and 14 store a start time in it and wait 20000 ms from there. Zero means no
	 * timer is running for type 12.
	 */
	public static long cooldownUntil;

	protected final void update()
	{
		if (tickCounter++ > 2147483647)
		{
			tickCounter = 0;
		}
		// Until started, type 11 keeps resetting lastSpecialTime, so its 15 s cooldown counts from
		// the moment the fight begins.
		if ((type == 11) && (!boss1Started))
		{
			lastSpecialTime = System.currentTimeMillis();
			return;
		}
		if ((type == 12) && (!boss2Started))
		{
			// Until started, type 12 holds its timer at now, so its first special comes 20 s after
			// the start (see the cooldown check below).
			cooldownUntil = System.currentTimeMillis();
			bossPhase = 0;
			attackPending = true;
			return;
		}
		if ((type == 13) && (!boss3Started))
		{
			attackPending = true;
			return;
		}
		if ((type == 14) && (!boss4Started))
		{
			return;
		}
		// Removed or disabled entities neither act nor draw.
		if ((removed) || (!enabled)) return;
		// pending state; applied through setState once the AI and hit checks are done
		int s = state;

		// Pickup types are removed on the tick the hero's feet touch them, then handed to the hero
		// with spawnParam; 23 to 26 have no case, so they are never collected.
		switch (type)
		{
			case 15:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.applyItemEffect(1, spawnParam);
				}
				break;
			case 16:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(2, spawnParam);
					Hero.addText("葡萄已拾入行囊", "-1", "红");
				}
				break;
			case 17:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(3, spawnParam);
					Hero.addText("烧鸡已拾入行囊", "-1", "红");
				}
				break;
			case 18:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(4, spawnParam);
					Hero.addText("烤猪已拾入行囊", "-1", "红");
				}
				break;
			case 19:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(5, spawnParam);
					Hero.addText("熊胆碇已拾入行囊", "-1", "红");
				}
				break;
			case 20:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(6, spawnParam);
					Hero.addText("虎胆碇已拾入行囊", "-1", "红");
				}
				break;
			case 21:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(7, spawnParam);
					Hero.addText("龙胆碇已拾入行囊", "-1", "红");
				}
				break;
			case 22:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.useItem(8, spawnParam);
					Hero.addText("虎啸碇已拾入行囊", "-1", "红");
				}
				break;
			case 27:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.applyItemEffect(10, spawnParam);
				}
				break;
			case 28:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.applyItemEffect(11, spawnParam);
				}
				break;
			case 29:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.applyItemEffect(12, spawnParam);
				}
				break;
			case 30:
				if (isInPickupRange())
				{
					removed = true;
					GameCanvas.player.applyItemEffect(14, spawnParam);
				}
				break;
			case 31:
				// Breakables react only to a hero attack that overlaps them with the hero within
				// 15 px vertically, then play two break rows before dropping their loot.
				if ((canBeHit()) && (Math.abs(GameCanvas.player.posY - posY) <= 15))
				{
					if (state == 0)
					{
						setState(1);
					}
				}
				if ((state == 1) && (animDone))
				{
					setState(2);
				}
				else if (((state == 2) && (animDone)))
				{
					removed = true;
					GameCanvas.spawnDrop(dropType1, posX, posY, dropChance1, dropCount1);
					GameCanvas.spawnDrop(dropType2, posX, posY, dropChance2, dropCount2);
				}
				break;
			// Same break sequence as type 31, but using rows 3, 4 and 5.
			case 32:
				if ((canBeHit()) && (Math.abs(GameCanvas.player.posY - posY) <= 15))
				{
					if (state == 3)
					{
						setState(4);
					}
				}
				if ((state == 4) && (animDone))
				{
					setState(5);
				}
				else if (((state == 5) && (animDone)))
				{
					removed = true;
					GameCanvas.spawnDrop(dropType1, posX, posY, dropChance1, dropCount1);
					GameCanvas.spawnDrop(dropType2, posX, posY, dropChance2, dropCount2);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				if (aggression > 0)
				{
					// Face the hero while idle, walking or after an animation ends; type 13 keeps
					// its facing during its charge (state 9), whose direction is fixed when it
					// starts.
					if ((state == 0) || (state == 1) || (state == 2) || (state == 3) || (state == 4)
							|| (animDone && ((type != 13) || (state != 9))))
					{
						if (posX > GameCanvas.player.posX)
						{
							facingRight = false;
						}
						else
						{
							facingRight = true;
						}
					}

					// One roll per tick decides between attacking and strafing; it is compared
					// with aggression below.
					int aiRoll = DrawUtil.randomInt(1, 100);
					int roll;
					// True when the hero is inside this type's attack reach box. Example for type
					// 1 at posX 300: hero posX 250 gives 300 > 190 and 300 < 310, so x passes; y
					// must also be within ±10.
					boolean aggroCheck = (type < 15) && (posX > GameCanvas.player.posX - attackTable[(type - 1)][0]) && (posX < GameCanvas.player.posX + attackTable[(type - 1)][0])
							&& (posY > GameCanvas.player.posY - attackTable[(type - 1)][1]) && (posY < GameCanvas.player.posY + attackTable[(type - 1)][1]);
					// Attack decisions are skipped while busy attacking, hit, dying, recovering,
					// teleporting or already strafing, so those animations are not cut short.
					if ((aggroCheck) && (canAttack) && (state != 5) && (state != 9) && (state != 6) && (state != 7) && (state != 16) && (state != 14) && (state != 15) && (state != 10)
							&& (state != 11) && (state != 12) && (state != 13) && (state != 8))
					{
						if ((type > 0) && (type < 11))
						{
							if (aiRoll <= aggression)
							{
								int meleeRange = attackTable[(type - 1)][2];
								// In melee range the enemy steps rather than attacks. Types 2, 3
								// and 10 always back away (13 moves +x, 12 moves -x). Other types
								// step toward the hero when stepRoll exceeds 50 and back away
								// otherwise.
								if (Math.abs(GameCanvas.player.posX - posX) <= meleeRange)
								{
									int stepRoll = DrawUtil.randomInt(1, 100);
									if ((stepRoll > 50) && (type != 10) && (type != 2) && (type != 3))
									{
										if (posX <= GameCanvas.player.posX)
										{
											s = 13;
										}
										else
										{
											s = 12;
										}
									}
									else if (posX > GameCanvas.player.posX)
									{
										s = 13;
									}
									else
									{
										s = 12;
									}
								}
								else
								{
									// Outside melee range the enemy enters the attack state; types
									// 10, 2 and 3 also launch a projectile at that moment, offset
									// 15 px on the side given by facingRight.
									s = 5;
									int projX;
									if (type == 10)
									{
										if (facingRight)
										{
											projX = posX - 15;
											GameCanvas.spawnProjectile(projX, posY - 33, GameCanvas.player.posX, posY - 50, 100, 12, 0);
										}
										else
										{
											projX = posX + 15;
											GameCanvas.spawnProjectile(projX, posY - 33, GameCanvas.player.posX, posY - 50, 100, 12, 0);
										}
									}
									else if (type == 2)
									{
										if (facingRight)
										{
											projX = posX - 15;
											GameCanvas.spawnProjectile(projX, posY - 50, facingRight, 15);
										}
										else
										{
											projX = posX + 15;
											GameCanvas.spawnProjectile(projX, posY - 50, facingRight, 15);
										}
									}
									else if (type == 3)
									{
										if (facingRight)
										{
											projX = posX - 15;
											GameCanvas.spawnProjectile(projX, posY - 30, GameCanvas.player.posX, posY - 50, 20, 12, 1);
										}
										else
										{
											projX = posX + 15;
											GameCanvas.spawnProjectile(projX, posY - 30, GameCanvas.player.posX, posY - 50, 20, 12, 1);
										}
									}
								}
							}
							else if ((roll = DrawUtil.randomInt(1, 45)) > 5)
							{
								if (roll <= 15)
								{
									s = 10;
								}
								else if (roll <= 25)
								{
									s = 11;
								}
								else if (roll <= 35)
								{
									s = 12;
								}
								else if (roll <= 45)
								{
									s = 13;
								}
							}
							else
							{
								s = 0;
							}
						}
						else if ((type >= 11) && (type <= 14))
						{
							if (aiRoll <= aggression)
							{
								// Bosses in melee range step toward or away with even odds; the
								// branch senses are the reverse of the normal enemies', but the
								// split is 50/50 either way.
								int meleeRange = attackTable[(type - 1)][2];
								if (Math.abs(GameCanvas.player.posX - posX) <= meleeRange)
								{
									int stepRoll = DrawUtil.randomInt(1, 100);
									if (stepRoll <= 50)
									{
										if (posX > GameCanvas.player.posX)
										{
											s = 13;
										}
										else
										{
											s = 12;
										}
									}
									else if (posX > GameCanvas.player.posX)
									{
										s = 12;
									}
									else
									{
										s = 13;
									}
								}
								else if (type == 14)
								{
									// Type 14 out of melee: within 60 px it attacks (roll up to
									// 20) or uses its special 9; farther away it may summon a
									// minion effect.
									if (Math.abs(GameCanvas.player.posX - posX) <= 60)
									{
										roll = DrawUtil.randomInt(1, 100);
										if (roll <= 20) s = 5;
										else
										{
											s = 9;
										}
									}
									else
									{
										// minion checks attackEffects[i] before testing for null, so the
										// array must not be null here.
										for (int i = 0; i < GameCanvas.attackEffects.length; i++)
										{
											// summonedMinion ends true only if some live effect
											// belongs to owner id 8; a new minion is summoned with
											// a 1 in 5 style chance (roll below 20) only when none
											// is live.
											if ((GameCanvas.attackEffects != null) && (GameCanvas.attackEffects[i] != null) && (GameCanvas.attackEffects[i].bossId == 8)
													&& (!GameCanvas.attackEffects[i].isInactive()))
											{
												summonedMinion = true;
												break;
											}
											summonedMinion = false;
										}

										if ((!summonedMinion) && (DrawUtil.randomInt(1, 100) < 20))
										{
											summonedMinion = true;
											GameCanvas.spawnOwnedEffect(8, posX, posY - 30, 20, 1, facingRight, this);
										}
									}
								}
								else s = 5;
							}
							else if ((roll = DrawUtil.randomInt(1, 45)) > 5)
							{
								// Boss strafe bands differ from normal enemies: 6 to 10 gives 10,
								// 11 to 15 gives 11, 16 to 30 gives 12, 31 to 45 gives 13, so
								// sideways moves are three times as likely as vertical ones.
								if (roll <= 10)
								{
									s = 10;
								}
								else if (roll <= 15)
								{
									s = 11;
								}
								else if (roll <= 30)
								{
									s = 12;
								}
								else if (roll <= 45)
								{
									s = 13;
								}
							}
							else
							{
								s = 0;
							}
						}
					}
					else if ((GameCanvas.player.posX > posX - sightWidth / 2) && (GameCanvas.player.posX < posX + sightWidth / 2) && (GameCanvas.player.posY > posY - sightHeight / 2)
							&& (GameCanvas.player.posY < posY + sightHeight / 2) && (!lifted) && (canAttack) && (state != 16) && (state != 6) && (state != 15) && (state != 7)
							&& (state != 9) && ((animDone) && (state != 5) || (state == 0)))
					{
						// Wandering applies when the hero is in the sight box but out of attack
						// reach. A coin flip in each pattern chooses whether to close the gap in x
						// (only if more than 20 px off) or in y. Otherwise it drifts, with some
						// branches using the stricter bound 2.
						actionRoll = DrawUtil.randomInt(1, 4);
						switch (actionRoll)
						{
							case 1:
								if (DrawUtil.randomInt(0, 1) == 0)
								{
									if ((posX > GameCanvas.player.posX + 20) || (posX < GameCanvas.player.posX - 20))
									{
										if (posX > GameCanvas.player.posX)
										{
											if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 3;
											else
											{
												s = 0;
											}
										}
										else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 4;
										else
											s = 0;
									}
									else s = 0;
								}
								else if (posY > GameCanvas.player.posY - 39)
								{
									if (DrawUtil.randomInt(0, randomRange - 1) < 2) s = 1;
									else
									{
										s = 0;
									}
								}
								else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 2;
								else
								{
									s = 0;
								}

								break;
							case 2:
								if (DrawUtil.randomInt(0, 1) == 0)
								{
									if ((posY > GameCanvas.player.posY + 4) || (posY < GameCanvas.player.posY - 4))
									{
										if (posY > GameCanvas.player.posY)
										{
											if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 1;
											else
											{
												s = 0;
											}
										}
										else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 2;
										else
											s = 0;
									}
									else s = 0;
								}
								else if ((posX > GameCanvas.player.posX - 75))
								{
									if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < 2) s = 3;
									else
									{
										s = 0;
									}
								}
								else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 4;
								else
								{
									s = 0;
								}
								break;
							case 3:
								if (DrawUtil.randomInt(0, 1) == 0)
								{
									if ((posX > GameCanvas.player.posX + 20) || (posX < GameCanvas.player.posX - 20))
									{
										if (posX > GameCanvas.player.posX)
										{
											if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 3;
											else
											{
												s = 0;
											}
										}
										else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 4;
										else
											s = 0;
									}
									else s = 0;
								}
								else if (posY > GameCanvas.player.posY + 39)
								{
									if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 1;
									else
									{
										s = 0;
									}
								}
								else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < 2) s = 2;
								else
								{
									s = 0;
								}
								break;
							case 4:
								if (DrawUtil.randomInt(0, 1) == 0)
								{
									if ((posY > GameCanvas.player.posY + 4) || (posY < GameCanvas.player.posY - 4))
									{
										if (posY > GameCanvas.player.posY)
										{
											if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 1;
											else
											{
												s = 0;
											}
										}
										else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 2;
										else
											s = 0;
									}
									else s = 0;
								}
								else if ((posX > GameCanvas.player.posX + 75))
								{
									if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < randomThreshold) s = 3;
									else
									{
										s = 0;
									}
								}
								else if ((roll = DrawUtil.randomInt(0, randomRange - 1)) < 2) s = 4;
								else
								{
									s = 0;
								}
								break;
						}
					}

					if (type == 11)
					{
						// once the cooldown has run out, the special attack is no longer pending
						if (System.currentTimeMillis() - lastSpecialTime > cooldownUntil)
						{
							attackPending = false;
						}
						else
						{
							attackPending = true;
						}
						// hp between 70% and 30%: phase 1
						if ((((hp * 100) / maxHp) < 70) && (((hp * 100) / maxHp) >= 30)
								&& (bossPhase == 0))
						{
							attackPending = false;
							bossPhase = 1;
						}
						// hp below 30%: phase 2
						if ((((hp * 100) / maxHp) < 30) && (bossPhase == 1))
						{
							attackPending = false;
							bossPhase = 2;
						}
						// start the special attack if none is pending
						if (!attackPending)
						{
							attackPending = true;
							lastSpecialTime = System.currentTimeMillis();
							// The charge attack (state 9) lasts 5000 ms from chargeStartTime, with the
							// boss invincible during it. Invincibility is cleared once state 9
							// ends.
							s = 9;
							chargeStartTime = System.currentTimeMillis();
							invincible = true;
						}
					}
					else if ((type == 12) && (canAttack))
					{
						// hp thresholds make the special attack available again
						if (((hp * 100) / maxHp) < 70 && ((hp * 100) / maxHp) >= 30
								&& (bossPhase == 0))
						{
							// Crossing an hp threshold rearms the special and stops the 20 s timer
							// by zeroing it.
							attackPending = false;
							bossPhase = 1;
							cooldownUntil = 0L;
						}
						if (((hp * 100) / maxHp) < 30 && (bossPhase == 1))
						{
							attackPending = false;
							bossPhase = 2;
							cooldownUntil = 0L;
						}
						// With the timer running and no charges in progress, the special rearms
						// 20000 ms after the stored start time.
						if ((cooldownUntil > 0L) && (System.currentTimeMillis() - cooldownUntil > 20000L)
								&& (bossCharges == 0))
						{
							attackPending = false;
							cooldownUntil = 0L;
						}
						// A special fires either when chargeTrigger is raised while charges are
						// under way, or when it is armed and the enemy is idle or has finished a
						// non-attack animation. Each firing spawns effect 5 at the hero and counts
						// one more charge.
						if ((bossCharges > 0 && chargeTrigger) || ((!attackPending) && (state != 15) && (state != 8) && (state != 7)
								&& ((animDone) && (state != 5) || (state == 0))))
						{
							attackPending = true;
							s = 9;
							GameCanvas.spawnOwnedEffect(5, GameCanvas.player.posX, GameCanvas.player.posY, 0, 1, false, this);
							bossCharges++;
							chargeTrigger = false;
						}
					}
					else if ((type == 13) && (canAttack) && (s != 9) && (!lifted))
					{
						// The chance to rearm each tick grows as hp falls: 20% above 80%, 30% from
						// 30% to 80%, 40% below 30%. At full hp (100%) no band matches, so the
						// charge never starts until the boss has been damaged.
						if (((hp * 100) / maxHp) < 100 && ((hp * 100) / maxHp) >= 80)
						{
							if (DrawUtil.randomInt(1, 100) <= 20) attackPending = false;
						}
						else if (((hp * 100) / maxHp) < 80 && ((hp * 100) / maxHp) >= 30)
						{
							if (DrawUtil.randomInt(1, 100) <= 30) attackPending = false;
						}
						else if (((hp * 100) / maxHp) < 30)
						{
							if (DrawUtil.randomInt(1, 100) <= 40) attackPending = false;
						}
						if ((!attackPending) && (state != 15) && (state != 8) && (state != 7)
								&& (((animDone) && (state != 5) || (state == 0))))
						{
							attackPending = true;
							s = 9;
							// The charge direction is fixed when the charge starts. The enemy
							// moves 10 px per tick, away from the side given by chargeLeft, for
							// 10 ticks, so about 100 px in all.
							chargeLeft = posX > GameCanvas.player.posX;
						}
					}
					else if ((type == 14) && (state == 0)) // type 14: occasionally starts teleporting
					{
						// The 20000 ms wait counts from the time stored by endTeleport, then each
						// idle tick has a 20% chance to start a teleport sequence, during which
						// the boss cannot be hit.
						if ((System.currentTimeMillis() - cooldownUntil > 20000L) && (DrawUtil.randomInt(1, 100) <= 20))
						{
							cooldownUntil = 0L;
							invincible = true;
							s = 16;
						}
					}
				}
				if (((state >= 0) || (state >= 9)))
				{
					// canAttack is set back to true on every tick that reaches this point.
					canAttack = true;
				}
				// Contact damage uses this enemy's attack rect against the hero's body box and is
				// skipped while the hero is invincible, cooling down or dying.
				if (touchesPlayer())
				{
					if ((!GameCanvas.player.invincible) && (GameCanvas.player.cooldown == 0) && (!GameCanvas.player.dying))
					{
						// The first hit puts the hero into state 5; while the hero stays there,
						// every fifth overlapping tick (counter reaching 5) deals damage again.
						// The type 11 charge deals 2, the type 13 charge 50, anything else
						// attackPower.
						if (Hero.getState() != 5)
						{
							if ((type == 11) && (state == 9))
							{
								GameCanvas.player.hp -= 2;
							}
							else if ((type == 13) && (state == 9))
							{
								GameCanvas.player.hp -= 50;
							}
							else
							{
								GameCanvas.player.hp -= attackPower;
							}

							GameCanvas.player.setState(5);
						}
						else if (Hero.getState() == 5)
						{
							GameCanvas.player.nextCounter();
							if (GameCanvas.player.counter >= 5)
							{
								if ((type == 11) && (state == 9))
								{
									GameCanvas.player.hp -= 2;
								}
								else if ((type == 13) && (state == 9))
								{
									GameCanvas.player.hp -= 50;
								}
								else
								{
									GameCanvas.player.hp -= attackPower;
								}

								GameCanvas.player.counter = 0;
							}
						}
					}
				}
				if (canBeHit())
				{
					if ((s != 7) && ((!GameCanvas.paused) || (!TutorialScreen.typing)))
					{
						int heroState = Hero.getState();
						// Hero attack states 14, 15 and 16 deal the hero's attack power and put
						// the enemy into hit state 6. An enemy already in 6 or 8 becomes stunned.
						// One already in 8 instead has its frame held for 8 draws.
						if (heroState == 14)
						{
							if ((s == 6) || (s == 8))
							{
								stunned = true;
								stunCount = 0;
							}
							hp -= GameCanvas.player.attackPower;
							GameCanvas.player.onAttack();
							// bodyBox is in screen space, so adding cameraY2 puts the spark at the
							// world y of the body's vertical centre.
							GameCanvas.spawnEffect(2, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1,
									GameCanvas.player.facingRight);
							// A new screen shake starts only when none is running, so rapid hits
							// do not restart it.
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (s != 8) s = 6;
							else
							{
								delay = 8;
							}
						}
						else if (heroState == 15)
						{
							if ((s == 6) || (s == 8))
							{
								stunned = true;
								stunCount = 0;
							}
							hp -= GameCanvas.player.attackPower;
							GameCanvas.player.onAttack();
							GameCanvas.spawnEffect(2, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1,
									GameCanvas.player.facingRight);
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (s != 8) s = 6;
							else
							{
								delay = 8;
							}
						}
						else if (heroState == 16)
						{
							if ((s == 6) || (s == 8))
							{
								stunned = true;
								stunCount = 0;
							}
							hp -= GameCanvas.player.attackPower;
							GameCanvas.player.onAttack();
							GameCanvas.spawnEffect(2, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1,
									GameCanvas.player.facingRight);
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (s != 8) s = 6;
							else
							{
								delay = 8;
							}
						}
						else if (heroState == 17)
						{
							// This attack clears any stun; only while Hero.form is 0 does it send
							// the enemy to state 14.
							stunned = false;
							stunCount = 0;
							hp -= GameCanvas.player.attackPower;
							GameCanvas.player.onAttack();
							GameCanvas.spawnEffect(2, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1,
									GameCanvas.player.facingRight);
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (Hero.form == 0)
							{
								if (s != 8) s = 14;
								else
								{
									delay = 8;
								}
							}
						}
						else if (heroState == 19)
						{
							// This attack sends the enemy to state 8. If it is already there, the
							// animation rewinds to frame 3 and holds for 8 draws, so repeated hits
							// keep it in that pose.
							stunned = false;
							stunCount = 0;
							hp -= GameCanvas.player.attackPower;
							GameCanvas.player.onAttack();
							GameCanvas.spawnEffect(2, posX, posY - (bodyBox[3] >> 1), 0, 1, GameCanvas.player.facingRight);
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (s != 8) s = 8;
							else
							{
								frameIndex = 3;
								delay = 8;
							}
						}
						else if (heroState == 12)
						{
							if ((s == 6) || (s == 8))
							{
								stunned = true;
								stunCount = 0;
							}
							// Hero state 12 deals a fixed 300 regardless of the hero's attack
							// power.
							hp -= 300;
							GameCanvas.player.onAttack();
							GameCanvas.spawnEffect(2, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1,
									GameCanvas.player.facingRight);
							if (GameCanvas.player.shakeExtra == 0) GameCanvas.player.startShake(3);
							if (s != 8) s = 6;
							else
							{
								delay = 8;
							}
						}
					}
				}
				// Death is deferred while lifted; hp is clamped to 0 so later percentage checks
				// see 0 rather than a negative value.
				if ((hp <= 0) && (s != 7) && (!lifted))
				{
					hp = 0;
					s = 7;
					// Shots marked as hit are cleared first so their slots can be reused; then,
					// only while Hero.form is 0, one new Shot is placed at this enemy's position
					// in the first free slot.
					if (GameCanvas.shots != null)
					{
						for (int i = 0; i < GameCanvas.shots.length; i++)
						{
							if ((GameCanvas.shots[i] != null) && (GameCanvas.shots[i].hit))
							{
								GameCanvas.shots[i] = null;
							}
						}
						for (int i = 0; i < GameCanvas.shots.length; i++)
						{
							if ((GameCanvas.shots[i] == null) && (Hero.form == 0))
							{
								GameCanvas.shots[i] = new Shot(posX, posY);
								break;
							}
						}
					}
				}
				// All decisions above only wrote s; committing here means a hit or death overrides
				// the AI choice made earlier in the same tick.
				setState(s);
				switch (state)
				{
					case 0:
						break;
					case 1:
					case 10:
						// Tile type 2 blocks movement. The tile is found by dividing the target
						// pixel by the tile size. If the step is blocked and the opposite step is
						// free, the enemy steps back and goes idle; if both are blocked it keeps
						// walking in place.
						if (TileMap.getTileType(posX / TileMap.tileWidth, (posY - stepSize) / TileMap.tileHeight) != 2)
						{
							posY -= stepSize;
						}
						else if (TileMap.getTileType(posX / TileMap.tileWidth, (posY + stepSize) / TileMap.tileHeight) != 2)
						{
							posY += stepSize;
							setState(0);
						}
						break;
					case 2:
					case 11:
						if (TileMap.getTileType(posX / TileMap.tileWidth, (posY + stepSize) / TileMap.tileHeight) != 2)
						{
							posY += stepSize;
						}
						else if (TileMap.getTileType(posX / TileMap.tileWidth, (posY - stepSize) / TileMap.tileHeight) != 2)
						{
							posY -= stepSize;
							setState(0);
						}
						break;
					case 3:
					case 12:
						if (TileMap.getTileType((posX - stepSize) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
						{
							posX -= stepSize;
						}
						else if (TileMap.getTileType((posX + stepSize) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
						{
							posX += stepSize;
							setState(0);
						}
						break;
					case 4:
					case 13:
						if (TileMap.getTileType((posX + stepSize) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
						{
							posX += stepSize;
						}
						else if (TileMap.getTileType((posX - stepSize) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
						{
							posX -= stepSize;
							setState(0);
						}
						break;
					case 5:
						// An attack is always followed by the recovery state 15 once its row
						// finishes.
						if ((animDone))
						{
							setState(15);
						}
						break;
					case 6:
						if (animDone)
						{
							setState(15);
						}
						// The hit reaction pushes the enemy 1 px per tick against its facing (left
						// when facingRight) unless stunned, lifted or blocked by a type 2 tile.
						if ((!stunned) && (!lifted))
						{
							if (facingRight)
							{
								if (TileMap.getTileType((posX - 1) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
								{
									posX -= 1;
								}
							}
							else if (TileMap.getTileType((posX + 1) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2)
							{
								posX += 1;
							}
							if (Hero.getState() == 11)
							{
								GameCanvas.spawnEffect(3, posX, GameCanvas.cameraY2 + bodyBox[1] + (bodyBox[3] >> 1), 0, 1, facingRight);
							}
						}
						break;
					case 7:
						// A dying enemy is removed and drops its loot only after the death row has
						// fully played.
						if ((animDone))
						{
							removed = true;
							GameCanvas.spawnDrop(dropType1, posX, posY, dropChance1, dropCount1);
							GameCanvas.spawnDrop(dropType2, posX, posY, dropChance2, dropCount2);
						}
						break;
					case 8:
						if ((animDone))
						{
							setState(0);
						}
						break;
					case 9:
					case 14:
					case 15:
						// The type 11 charge re-asserts state 9 until 5000 ms have passed since
						// chargeStartTime, then falls through to the else branch on a later tick,
						// which clears invincibility.
						if ((state == 9) && (type == 11) && (System.currentTimeMillis() - chargeStartTime < 5000L))
						{
							setState(9);
						}
						else if ((state == 9) && (type == 13))
						{
							// Example: 10 ticks at 10 px move the type 13 boss 100 px; bounceCount
							// is static, so it is reset here for the next charge.
							if (bounceCount < 10)
							{
								bounceCount += 1;
								posX += (chargeLeft ? -10 : 10);
							}
							else
							{
								setState(0);
								bounceCount = 0;
							}
						}
						else
						{
							invincible = false;
							if (animDone)
							{
								setState(0);
							}
						}
						break;
					case 16:
						if (animDone)
						{
							// Each finished teleport row is one jump; wavePhase counts jumps
							// shared across instances, and after four jumps the sequence ends at
							// idle.
							if (wavePhase < 4)
							{
								wavePhase += 1;
								int newSpawnPoint;
								// Rolls 1 to 20 pick point 0, 21 to 40 point 1, 41 to 60 point 2,
								// above 60 pick 3 (beside the hero).
								if ((newSpawnPoint = DrawUtil.randomInt(1, 100)) <= 20) newSpawnPoint = 0;
								else if (newSpawnPoint <= 40) newSpawnPoint = 1;
								else if (newSpawnPoint <= 60) newSpawnPoint = 2;
								else
								{
									newSpawnPoint = 3;
								}

								// A repeat is shifted down by one, or up from 0: a second roll of
								// 2 becomes 1, a second roll of 0 becomes 1.
								if (lastWaypoint != newSpawnPoint)
								{
									lastWaypoint = (byte) newSpawnPoint;
								}
								else if (lastWaypoint > 0)
								{
									lastWaypoint -= 1;
								}
								else
								{
									lastWaypoint += 1;
								}

								// Points 0 to 2 are fixed spots. The boss vanishes there for 1000
								// ms (waving makes draw return early), and animDone is cleared so
								// the next jump waits for another full row.
								if (lastWaypoint < 3)
								{
									posX = GameCanvas.cameraX + spawnPoints[lastWaypoint][0];
									posY = spawnPoints[lastWaypoint][1];
									vanishTime = System.currentTimeMillis();
									waving = true;
									animDone = false;
								}
								else
								{
									// Point 3 puts the boss 80 px ahead of the hero, turned to
									// face them; if this is the fourth jump it attacks straight
									// away with its special and ends the sequence.
									posX = GameCanvas.player.facingRight ? GameCanvas.player.posX + 80 : GameCanvas.player.posX - 80;
									posY = GameCanvas.player.posY;
									facingRight = !GameCanvas.player.facingRight;
									if (wavePhase == 4)
									{
										setState(9);
										endTeleport();
									}
								}
							}
							else
							{
								setState(0);
								endTeleport();
							}
						}
						else
						{
							// Because draw returns before updating animDone while waving, this
							// timer is what lets the hidden boss reappear.
							if ((waving) && (System.currentTimeMillis() - vanishTime > 1000L))
							{
								waving = false;
							}
						}
						break;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * True while a type 14 boss is hidden at a fixed teleport point; draw returns before rendering
	 * or advancing frames.
	 */
	private static boolean waving;

	/**
	 * Whether a minion effect owned by id 8 is currently live; recomputed before each summon
	 * check.
	 */
	private static boolean summonedMinion;

	/**
	 * Resets the shared teleport state and restarts the 20 s wait before the next teleport by
	 * storing the current time in cooldownUntil.
	 */
	private void endTeleport()
	{
		wavePhase = 0;
		lastWaypoint = -1;
		vanishTime = 0L;
		cooldownUntil = System.currentTimeMillis();
		waving = false;
		invincible = false;
	}

	/**
	 * Number of type 12 specials fired in the current run of charges; while non-zero the 20 s
	 * timer does not rearm the special.
	 */
	public static byte bossCharges;

	/**
	 * Raised outside this class; while charges are under way, it fires another type 12 special and
	 * is then cleared.
	 */
	public static boolean chargeTrigger;

	/**
	 * Jumps made in the current teleport sequence, 0 to 4.
	 */
	private static byte wavePhase;

	/**
	 * Maps a type to its sprite sheet data resource: one per fighter, item2.dat for types 15 to 30
	 * and item.dat for 31 and 32.
	 */
	private static String getDataPath(int type)
	{
		String dataPath = "";
		switch (type)
		{
			default:
				break;
			case 1:
				dataPath = "/enemy_0.dat";
				break;
			case 2:
				dataPath = "/enemy_1.dat";
				break;
			case 3:
				dataPath = "/enemy_2.dat";
				break;
			case 4:
				dataPath = "/enemy_3.dat";
				break;
			case 5:
				dataPath = "/enemy_4.dat";
				break;
			case 6:
				dataPath = "/enemy_5.dat";
				break;
			case 7:
				dataPath = "/enemy_6.dat";
				break;
			case 8:
				dataPath = "/enemy_7.dat";
				break;
			case 9:
				dataPath = "/enemy_8.dat";
				break;
			case 10:
				dataPath = "/enemy_9.dat";
				break;
			case 11:
				dataPath = "/boss_0.dat";
				break;
			case 12:
				dataPath = "/boss_1.dat";
				break;
			case 13:
				dataPath = "/boss_2.dat";
				break;
			case 14:
				dataPath = "/boss_3.dat";
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				dataPath = "/item2.dat";
				break;
			case 31:
			case 32:
				dataPath = "/item.dat";
		}

		return dataPath;
	}

	/**
	 * Returns the portrait for fighter types 1 to 14, loading each once into a static cache; any
	 * other type returns null.
	 */
	public static Image getHeadImage(int type)
	{
		Image head = null;
		switch (type)
		{
			default:
				break;
			case 1:
				if (enemyHead0 == null) enemyHead0 = GameCanvas.loadImage("/enemyhead0.png");
				head = enemyHead0;
				break;
			case 2:
				if (enemyHead1 == null) enemyHead1 = GameCanvas.loadImage("/enemyhead1.png");
				head = enemyHead1;
				break;
			case 3:
				if (enemyHead2 == null) enemyHead2 = GameCanvas.loadImage("/enemyhead2.png");
				head = enemyHead2;
				break;
			case 4:
				if (enemyHead3 == null) enemyHead3 = GameCanvas.loadImage("/enemyhead3.png");
				head = enemyHead3;
				break;
			case 5:
				if (enemyHead4 == null) enemyHead4 = GameCanvas.loadImage("/enemyhead4.png");
				head = enemyHead4;
				break;
			case 6:
				if (enemyHead5 == null) enemyHead5 = GameCanvas.loadImage("/enemyhead5.png");
				head = enemyHead5;
				break;
			case 7:
				if (enemyHead6 == null) enemyHead6 = GameCanvas.loadImage("/enemyhead6.png");
				head = enemyHead6;
				break;
			case 8:
				if (enemyHead7 == null) enemyHead7 = GameCanvas.loadImage("/enemyhead7.png");
				head = enemyHead7;
				break;
			case 9:
				if (enemyHead8 == null) enemyHead8 = GameCanvas.loadImage("/enemyhead8.png");
				head = enemyHead8;
				break;
			case 10:
				if (enemyHead9 == null) enemyHead9 = GameCanvas.loadImage("/enemyhead9.png");
				head = enemyHead9;
				break;
			case 11:
				if (bossHead0 == null) bossHead0 = GameCanvas.loadImage("/bosshead0.png");
				head = bossHead0;
				break;
			case 12:
				if (bossHead1 == null) bossHead1 = GameCanvas.loadImage("/bosshead1.png");
				head = bossHead1;
				break;
			case 13:
				if (bossHead2 == null) bossHead2 = GameCanvas.loadImage("/bosshead2.png");
				head = bossHead2;
				break;
			case 14:
				if (bossHead3 == null) bossHead3 = GameCanvas.loadImage("/bosshead3.png");
				head = bossHead3;
		}

		return head;
	}

	/**
	 * Draws the sprite and then refreshes bodyBox and attackRect from the current frame. Collision
	 * in update uses these boxes, so they lag by one draw.
	 */
	public final void draw(boolean animating)
	{
		if ((removed) || (!enabled)) return;
		// Screen position is world position minus the camera; the hit and pickup tests in update
		// work in these screen coordinates.
		screenX = posX - GameCanvas.cameraX;
		screenY = posY - GameCanvas.cameraY2;
		animator.setOffsetX(screenX);
		animator.setOffsetY(screenY);
		animator.setMirrored(facingRight);
		boolean frameCompleted = false;
		Image img = null;
		switch (type)
		{
			default:
				break;
			case 1:
				if (enemyBody0 == null) enemyBody0 = GameCanvas.loadImage("/enemy_0.png");
				img = enemyBody0;
				break;
			case 2:
				if (enemyBody1 == null) enemyBody1 = GameCanvas.loadImage("/enemy_1.png");
				img = enemyBody1;
				break;
			case 3:
				if (enemyBody2 == null) enemyBody2 = GameCanvas.loadImage("/enemy_2.png");
				img = enemyBody2;
				break;
			case 4:
				if (enemyBody3 == null) enemyBody3 = GameCanvas.loadImage("/enemy_3.png");
				img = enemyBody3;
				break;
			case 5:
				if (enemyBody4 == null) enemyBody4 = GameCanvas.loadImage("/enemy_4.png");
				img = enemyBody4;
				break;
			case 6:
				if (enemyBody5 == null) enemyBody5 = GameCanvas.loadImage("/enemy_5.png");
				img = enemyBody5;
				break;
			case 7:
				if (enemyBody6 == null) enemyBody6 = GameCanvas.loadImage("/enemy_6.png");
				img = enemyBody6;
				break;
			case 8:
				if (enemyBody7 == null) enemyBody7 = GameCanvas.loadImage("/enemy_7.png");
				img = enemyBody7;
				break;
			case 9:
				if (enemyBody8 == null) enemyBody8 = GameCanvas.loadImage("/enemy_8.png");
				img = enemyBody8;
				break;
			case 10:
				if (enemyBody9 == null) enemyBody9 = GameCanvas.loadImage("/enemy_9.png");
				img = enemyBody9;
				break;
			case 11:
				if (bossBody0 == null) bossBody0 = GameCanvas.loadImage("/boss_0.png");
				img = bossBody0;
				break;
			case 12:
				if (bossBody1 == null) bossBody1 = GameCanvas.loadImage("/boss_1.png");
				img = bossBody1;
				break;
			case 13:
				if (bossBody2 == null) bossBody2 = GameCanvas.loadImage("/boss_2.png");
				img = bossBody2;
				break;
			case 14:
				if (bossBody3 == null) bossBody3 = GameCanvas.loadImage("/boss_3.png");
				img = bossBody3;
				break;
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				if (itemImage2 == null) itemImage2 = GameCanvas.loadImage("/item2.png");
				img = itemImage2;
				break;
			case 31:
			case 32:
				if (itemImage == null) itemImage = GameCanvas.loadImage("/item.png");
				img = itemImage;
		}

		Image b = img;
		int frame;
		// Fighters map states onto rows: idle 0, every walk and strafe state 1, attack 2, hit 3,
		// death and state 14 row 4, state 8 row 5, special 6, teleport 7, and recovery reuses row
		// 0.
		if ((type > 0) && (type <= 14))
		{
			switch (state)
			{
				case 0:
					animState = 0;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 10:
				case 11:
				case 12:
				case 13:
					animState = 1;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 5:
					animState = 2;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 6:
					animState = 3;
					// When not lifted, the hit row plays normally with a ground shadow on its
					// second frame. A hero in form 1 reaching frame 9 of state 12 moves the enemy
					// into state 8.
					if (!lifted)
					{
						frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
						if (frameIndex == 1)
						{
							GameCanvas.drawImageClipped(GameCanvas.groundShadowImage, screenX, screenY, 33);
						}
						frame = animator.getFrameIndex(animState, frameIndex);
						animator.draw(GameCanvas.screenGraphics, animState, frame, b);
						looping = true;
						// A switch made here takes effect before the boxes below are read, so the
						// boxes already come from the state-8 row.
						if ((Hero.form == 1) && (Hero.state == 12) && (Hero.frameIndex == 9))
						{
							setState(8);
						}
						break;
					}
					// While lifted the enemy is frozen on frame 1 and its shadow is drawn at the
					// hero's ground line. Once the hero is back to idle with no active hit, it
					// drops to idle at the hero's y.
					if ((GameCanvas.player.hitActive) && (Hero.getState() == 16))
					{
						if (GameCanvas.player.frameNo == 3)
						{
							dodgeSide = !dodgeSide;
							posY += (dodgeSide ? -2 : 2);
						}
					}
					else if ((!GameCanvas.player.hitActive) && (Hero.getState() == 0))
					{
						setState(0);
						posY = GameCanvas.player.posY;
					}
					frame = animator.getFrameIndex(animState, 1);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					GameCanvas.drawImageClipped(GameCanvas.groundShadowImage, screenX, GameCanvas.player.groundY, 33);
					break;
				case 14:
				case 7:
					animState = 4;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					// Death (state 7) blinks by skipping the draw on every third tick; state 14
					// uses the same row without blinking.
					if ((state != 7) || (tickCounter % 3 < 2))
					{
						animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					}
					looping = false;
					break;
				case 8:
					animState = 5;
					// Each pending delay draw holds the current frame instead of advancing it.
					if (delay > 0)
					{
						delay -= 1;
					}
					else
					{
						frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					}
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 15:
					animState = 0;
					// Recovery runs slower for normal enemies. With a row duration of 2,
					// advanceFrame(5) changes frame every 6th call instead of every 3rd; bosses
					// get no slowdown.
					int sp = 3;
					if ((type >= 11) && (type <= 14)) sp = 0;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex) + sp);
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 9:
					animState = 6;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					// During the 5 s type 11 charge the boss slides 5 px per draw toward the hero
					// and the row loops; otherwise the special plays once, except type 13, which
					// loops while its bounce counter runs.
					if ((type == 11) && (System.currentTimeMillis() - chargeStartTime < 5000L))
					{
						looping = true;
						if (posX > GameCanvas.player.posX)
						{
							posX -= 5;
						}
						else
						{
							posX += 5;
						}
					}
					else
					{
						if (type == 13)
						{
							looping = true;
						}
						else
						{
							looping = false;
						}
					}
					break;
				case 16:
					// Hidden bosses skip drawing, box updates and frame advance, so animDone stays
					// false until update clears waving.
					if (waving) return;
					animState = 7;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
			}
		}
		else
		{
			switch (type)
			{
				default:
					break;
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
					// Items use their state as the row; types 15 to 22 loop their row, the rest
					// stop on their last frame.
					animState = state;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = true;
					break;
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
					animState = state;
					frameCompleted = advanceFrame(animator.getFrameDuration(animState, frameIndex));
					frame = animator.getFrameIndex(animState, frameIndex);
					animator.draw(GameCanvas.screenGraphics, animState, frame, b);
					looping = false;
			}
		}

		// Boxes come from the frame just drawn, before frameIndex moves on, so they match what is
		// on screen this draw.
		frame = animator.getFrameIndex(animState, frameIndex);
		int[] bound = animator.data.getBodyRect(frame);
		bodyBox[0] = bound[0];
		bodyBox[1] = bound[1];
		bodyBox[2] = bound[2];
		bodyBox[3] = bound[3];
		bound = animator.data.getAttackRect(frame);
		attackRect[0] = bound[0];
		attackRect[1] = bound[1];
		attackRect[2] = bound[2];
		attackRect[3] = bound[3];
		// Frames advance only when the caller passes animating and the frame's tick count has
		// elapsed; passing false freezes the animation but still refreshes the boxes.
		if ((animating) && (frameCompleted))
		{
			frameIndex += 1;
			delay = 0;
		}
		// Once a row is finished, animDone is set for update and delay is cleared. The frame index
		// wraps to 0 or stays on the last frame, depending on looping.
		if ((animator == null) || (!animator.isFinished(animState, frameIndex))) return;
		animDone = true;
		delay = 0;
		// Animations not marked looping stay on their last frame instead of restarting.
		if (looping)
		{
			frameIndex = 0;
		}
		else
		{
			frameIndex = animator.getFrameCount(animState) - 1;
		}
		// A stunned enemy holds the last frame and clears animDone, so update does not leave the
		// hit state. After three completions the stun ends and the next completion is reported.
		if (stunned)
		{
			stunCount += 1;
			if (stunCount >= 3)
			{
				stunned = false;
				stunCount = 0;
			}
			else
			{
				frameIndex = animator.getFrameCount(animState) - 1;
				animDone = false;
			}
		}
	}

	private boolean advanceFrame(int duration)
	{
		// Returns true on the call after the count exceeds duration, then restarts counting. For
		// example duration 2 returns true on every third call.
		frameTicks += 1;
		if (frameTicks > duration)
		{
			frameTicks = 0;
			return true;
		}
		return false;
	}

	final boolean touchesPlayer()
	{
		// The enemy reaches the hero when its attack rect overlaps the hero's body box.
		hitBox = GameCanvas.player.bodyBox;
		if (SpriteSheet.overlaps(hitBox, getAttackRect())) return true;
		return false;
	}

	private boolean canBeHit()
	{
		int heroState;
		// Invincible enemies (boss specials and teleports) can never be hit, whatever the hero
		// does.
		if (invincible) return false;
		hitBox = GameCanvas.player.attackRect;
		// A hit needs the hero in one of its attack states (10, 11, 12, 14, 15, 16, 17 or 19) and
		// the hero's attack rect overlapping this body.
		if ((((heroState = Hero.getState()) != 10) && (heroState != 11) && (heroState != 12) && (heroState != 14) && (heroState != 15) && (heroState != 16)
				&& (heroState != 17) && (heroState != 19)) || (!SpriteSheet.overlaps(hitBox, getBodyRect()))) return false;
		return true;
	}

	// Whether the area at the hero's feet overlaps this item, so it can be picked up
	private boolean isInPickupRange()
	{
		// The box spans 20 px on each side of the hero's x and 15 px above the hero's y, so 40 ×
		// 15, built in screen coordinates to match the body rect it is tested against.
		int[] itemPickupBox = new int[]{GameCanvas.player.posX - 20 - GameCanvas.cameraX, GameCanvas.player.posY - 15 - GameCanvas.cameraY2, 20 + 20, 15 + 0};
		if (SpriteSheet.overlaps(itemPickupBox, getBodyRect())) return true;
		return false;
	}

	public static void clearImageCache()
	{
		// Dropping these references lets the images be collected; each is reloaded on its next
		// use. The sprite sheets are kept.
		enemyBody0 = null;
		enemyBody1 = null;
		enemyBody2 = null;
		enemyBody3 = null;
		enemyBody4 = null;
		enemyBody5 = null;
		enemyBody6 = null;
		enemyBody7 = null;
		enemyBody8 = null;
		enemyBody9 = null;
		bossBody0 = null;
		bossBody1 = null;
		bossBody2 = null;
		bossBody3 = null;
		itemImage = null;
		itemImage2 = null;
		enemyHead0 = null;
		enemyHead1 = null;
		enemyHead2 = null;
		enemyHead3 = null;
		enemyHead4 = null;
		enemyHead5 = null;
		enemyHead6 = null;
		enemyHead7 = null;
		enemyHead8 = null;
		enemyHead9 = null;
		bossHead0 = null;
		bossHead1 = null;
		bossHead2 = null;
		bossHead3 = null;
		System.gc();
	}

	public static void resetBossFlags()
	{
		// Puts every boss back into its waiting mode, where update returns early until the flag is
		// set again.
		boss1Started = false;
		boss2Started = false;
		boss3Started = false;
		boss4Started = false;
	}

	public final void setSpawnParam(int param)
	{
		// Must be set before the item is picked up, since update passes it to the hero at that
		// moment.
		spawnParam = param;
	}
}
