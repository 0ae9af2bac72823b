/*
 * Runs the player character: a per-tick update reads GameCanvas key and pointer states, moves the
 * hero through numbered states and computes attack power from stageStats, and draw picks the image
 * and animation track for the state, advances frames and copies the current frame's collision
 * boxes. update and draw talk through shared fields: update picks a state with setState, which
 * restarts the animation, and draw sets animFinished when the track ends, which update reads on a
 * later tick to leave one-shot states. Form 0 and form 1 use different sprite sets, which are
 * loaded and dropped when the form changes. Item counts, stats and progress are written to and
 * read from record stores in two fixed-order layouts. Many fields are static, so form, state,
 * frameIndex, stageStats, itemCounts and the MP segment values are shared by every Hero and read
 * directly by GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class Hero extends AnimatedEntity {
	/**
	 * Lowered by one in draw each time the hero dies while above zero, and stored in the
	 * attributes record.
	 */
	public int			lives 					= 9;
	/**
	 * Set in draw the first time hp is at or below zero, so the death branch runs only once;
	 * isDeathFinished reports it once the death animation ends.
	 */
	public boolean		dying;
	public boolean 		autoAttack 				= false;
	public AnimationPlayer idleAnim;
	private AnimationPlayer comboAnim;
	private AnimationPlayer transformAnim;
	public AnimationPlayer moveAnim;
	private AnimationPlayer attackAnim;
								
	private AnimationPlayer currentAnim;
	private SpriteSheet animData;
	/**
	 * 0 is the base form and 1 the transformed form; it picks the sprite set, the track numbers in
	 * draw and the stageStats row offset of 4.
	 */
	public static byte form = 0;
	/**
	 * Position within the current track; updateAnimation resets it and draw advances it or, at the
	 * end, wraps or holds it.
	 */
	public static int frameIndex;
	public static int state;
	// the idle state GameCanvas puts the hero back into
	public static int defaultState = 0;
	/**
	 * Set by draw when the track has played to its end and cleared only by updateAnimation, so
	 * update can test it on any later tick.
	 */
	private boolean animFinished;
	/**
	 * Decides whether a finished track restarts at frame 0 or stays on its last frame.
	 */
	private boolean loopAnim = true;

	/**
	 * Track number inside currentAnim, chosen per state in draw and then used again for the
	 * collision-box copy and the finish test.
	 */
	public int frameNo = 0;
	/**
	 * Buffered attack presses during a combo, capped at 4; state 16 sets it to 1001 so that a
	 * value of at least 1000 marks the MP finisher.
	 */
	private int comboCount;
	private int tickCounter = 0;
	/**
	 * True while state 5 runs; it blocks directional movement in update.
	 */
	private boolean holding;
	
	public Image idleImage;
	private Image comboImage;
	private Image transformImage;
	public Image moveImage;
	private Image attackImage;
	private Image instantMoveImage1;
	private Image instantMoveImage2;
	private Image instantMoveImage3;
	
	private int instantMoveW1;
	private int instantMoveH1;
	private int instantMoveW2;
	private int instantMoveH2;
	
	/**
	 * Raised by nextCounter and set back to 0 by reset and at the end of state 5.
	 */
	protected int counter = 0;
	/**
	 * Counts down once per update; draw spawns the state 5 hit effect only while it is 0 and then
	 * sets it to 3.
	 */
	protected int cooldown = 0;
	/**
	 * Raised by onAttack and cleared in game state 6 once pauseTicks has run out, so it counts
	 * hits that come within pauseDuration ticks of each other.
	 */
	public int attackCount = 0;

	private int pauseTicks = 0;
	private int pauseDuration = 200;

	public int coins = 0;
	
	/**
	 * Skill number from 10 to 13, picked by touching an icon or by cycling with key 13 up to
	 * skillLevel; state 18 uses it as the next state.
	 */
	public static int selectedSkill = 10;
	
	/**
	 * Indexed by item type, like itemMax, itemPrice and itemNames; an itemMax of -1 marks a type
	 * that useItem never stores.
	 */
	public static byte[] itemCounts = new byte[16];
	public static final int[] itemMax = new int[]{ 5, -1, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, -1 };
	public static final int[] itemPrice = new int[]{ 60, -1, 5, 20, 30, 3, 12, 20, 40, -1, 50, 30, 40, 60, -1, -1 };
	public static final String[] itemNames = new String[] { 
		"\u5c60\u9f99\u5200         ", "\u91d1\u94b1           ", "\u8461\u8404           ", "\u70e7\u9e21           ", "\u70e4\u732a           ",
		"\u718a\u80c6\u7887         ", "\u864e\u80c6\u7887         ", "\u9f99\u80c6\u7887         ", "\u864e\u5578\u7887         ", "\u9b42         ",
		"\u62a4\u606f\u4e39         ", "\u9738\u738b\u4e39         ", "\u72ee\u738b\u4e38         ", "\u9644\u9b42\u4e39         ", "\u7389\u8774\u8776         ",
		"\u9f99\u5143\u4e39         " 
	};

	/**
	 * Set to 300 by item 8 and lowered each update; while it is positive the state 16 finisher
	 * does not spend MP.
	 */
	private static int invincibleTicks = 0;
	
	private boolean spellLearned;
	private boolean shieldOn = false;
	
	public int stage = 0;
	public boolean skillActive = false;
	private int flashTicks = 0;
	
	/**
	 * Columns are max HP, base MP, attack value and MP segment count; rows 0 to 3 are the four
	 * stages in form 0 and rows 4 to 7 the same stages in form 1.
	 */
	public static int[][] stageStats = new int[][] { 
							{ 500, 70, 1000, 1 }, 
							{ 600, 70, 1600, 2 }, { 800, 70, 2300, 2 },
							{ 1200, 70, 3000, 3 } ,
							{ 500, 70, 1300, 1 }, 
							{ 600, 70, 2200, 2 },{ 800, 70, 2800, 2 },
							{ 1200, 70, 3700, 3 } };
	/**
	 * Number of full segments the current mp fills past maxMp, capped at mpSegments.
	 */
	public static int mpSegment;
	/**
	 * Number of extra segments available at this stage, taken from column 3 of stageStats.
	 */
	public static int mpSegments = 0;
	/**
	 * MP before any segment; loadStageStats and permanent MP gains change it.
	 */
	public static int maxMp = 0;
	/**
	 * Size of one MP segment; totalMp is maxMp plus mpSegments times this value.
	 */
	private static int mpPerSegment = 70;
	/**
	 * MP left over after the full segments, or all of mp when mp is at most maxMp.
	 */
	public static int mpRemainder = 0;
	
	private static GameCanvas game = null;
	
	// label, value and colour name stored as consecutive triples
	private static Vector floatingTexts = new Vector();
	/**
	 * Upward offset for each floating text, indexed by text number rather than Vector position, so
	 * it has room for ten texts.
	 */
	private static int[] textOffsets = new int[ 10 * 3 ];
	
	/**
	 * Cycles from 1 to 9 while the state 7 animation plays.
	 */
	public byte transformTick;
	/**
	 * Index in GameCanvas.enemies of the form 1 teleport target, or -1 when there is none.
	 */
	private byte targetIndex;
	private byte attackStep;
	/**
	 * Next entry of summonSlots that state 13 will try to hit.
	 */
	private byte summonIndex;
	/**
	 * Number of filled entries in summonSlots.
	 */
	private byte summonCount;
	/**
	 * Cycles from 1 to 20; state 13 acts only in the upper half of the cycle, or whenever
	 * summonIndex is 0.
	 */
	private byte summonTimer;
	/**
	 * Hits state 13 has landed so far; the skill stops at 8.
	 */
	private byte summoned;
	/**
	 * Enemy indexes collected when skill 13 starts; at most 10 fit.
	 */
	private byte[] summonSlots;
	
	/**
	 * Distance from the hero to the teleport target, -1 when none; draw state 15 moves the hero by
	 * this amount.
	 */
	private short bestDist;
	
	/**
	 * Position saved at the start of skill 13 and restored when it ends.
	 */
	private int savedX;
	/**
	 * Ground height saved before the hero leaves the ground; lifted enemies and the hero return to
	 * it.
	 */
	public int groundY;
	/**
	 * Height the hero reaches after the state 16 jump; state 17 drops back toward it.
	 */
	private int landY;
	/**
	 * Ticks spent on the ground after landing in form 1 state 17.
	 */
	private int fallTicks;
	
	/**
	 * True once the form 1 teleport phase of states 15, 16 or 17 has finished drawing.
	 */
	private boolean hitLanded;
	/**
	 * Set when the state 16 jump lifts the hero and cleared when the retreat ends.
	 */
	public boolean hitActive;
	/**
	 * Set in update state 17 and read by draw state 17, which shows the third move image and then
	 * enters state 18.
	 */
	private boolean retreating;
	/**
	 * Lets state 13 hit only once per step of summonIndex.
	 */
	private boolean summonReady;
	/**
	 * Records whether the state 15 rush lifted any enemy; with none, the combo ends.
	 */
	private boolean rushHit;
		
	private static Image flyLionImage;
	public static Image cachedImage;
	
	/**
	 * Screen x of each of the three flying lions of skill 11; null when that skill is not active.
	 */
	private static int[] flyX;
	private static int[] flyY;
	/**
	 * Hit rectangle of each lion, as x, y, width and height.
	 */
	private static int[][] flyRects;
	
	private static int flyW;
	private static int flyH;
	/**
	 * Calls to drawFlyLions made while the opening freeze lasts.
	 */
	private static int flyTicks;
	
	private Image menuImage;
	private SpriteSheet menuData;
	private AnimationPlayer menuAnim;
	/**
	 * Highest skill number unlocked, from 10 to 13; both save layouts store it.
	 */
	public byte skillLevel = 10;
	/**
	 * Position at the start of the combo; setState goes back to it if form 1 would stand idle
	 * inside a blocking tile.
	 */
	private int returnX;
	private int savedY;
	/**
	 * Ticks state 10 has waited before it spawns its effect.
	 */
	private int waitTicks = 0;
	
	/**
	 * Ticks spent on the current frame, counted by tickFrame.
	 */
	private int frameTicks;
	/**
	 * Ticks added to the next frame's length by startShake; tickFrame clears it once that frame
	 * ends.
	 */
	public int shakeExtra = 0;
	
	/**
	 * Queues one floating text as three Vector entries; draw shows it and removes it when it has
	 * drifted far enough. A value of "-1" shows the label alone.
	 */
	public static void addText(String text1, String text2, String text3) {
		
		floatingTexts.addElement(text1);
		floatingTexts.addElement(text2);
		floatingTexts.addElement(text3);
	}
	
	/**
	 * Clears queued texts and the combo, counter, cooldown and skill flag; restart calls it after
	 * the stats are reloaded.
	 */
	public final void reset() {
		
		floatingTexts.removeAllElements();
		comboCount = 0;
		counter = 0;
		cooldown = 0;
		skillActive = false;
	}
	
	/**
	 * Adds count of an item and returns true, or returns false when the new total would go past
	 * itemMax. For example, with 8 of type 2 and a count of 2, 10 is more than 9, so nothing
	 * changes and false is returned. Types whose itemMax is -1 are never counted and always return
	 * true.
	 */
	public final boolean useItem(int type, int count) {
		
		if (itemMax[type] != -1 && itemCounts[type] + count <= itemMax[type]) {
			
			itemCounts[type] += count;
			
			// Other stackable types are only stored; their effect is applied later through
			// applyItemEffect.
			if (type != 0 && type != 9 && type != 10 && type != 11 && type != 12 && type != 14 && type != 15) { return true; }
			
			applyItemEffect( type, count );
			
			return true;
		}
		
		// Uncounted types succeed at once; of these, only type 15 has an immediate effect.
		if (itemMax[type] == -1) { 
			
			if (type == 15) { applyItemEffect(type, count); } return true; 
		}
		
		return false;
	}
	
	/**
	 * Applies the effect of count items of one type. Most types also queue a floating text.
	 * Healing types pass -1 to modifyStat for an absolute amount, or 100 for a full refill, which
	 * draws only the label because the value is "-1".
	 */
	public final void applyItemEffect(int type, int count) {
		
		String str;
		
		switch (type) {
		case 0:
			
			// Raises the attack column of every row, so the gain holds in both forms and at every
			// stage.
			for (int row = 0; row < stageStats.length; row++) {
				
				stageStats[row][2] += count * 500;
			}
			return;
		case 1:
			
			coins += count;
			str = String.valueOf(count);
			addText("金币", str, "黄");
			break;
		case 2:
			
			modifyStat("HP", -1, count * 200, false);
			str = String.valueOf(count * 200);
			addText("体力", str, "绿");
			break;
		case 3:
			
			modifyStat("HP", -1, count * 400, false);
			str = String.valueOf(count * 400);
			addText("体力", str, "绿");
			break;
		case 4:
			
			// A percent of 100 adds all of maxHp, so the clamp in modifyStat fills hp to the top.
			modifyStat("HP", 100, count * 100, false);
			str = String.valueOf(-1);
			addText("体力全满", str, "绿");
			break;
		case 5:
			
			modifyStat("MP", -1, count * 50, false);
			str = String.valueOf(count * 50);
			addText("狮魂", str, "蓝");
			break;
		case 6:
			
			modifyStat("MP", -1, count * 100, false);
			str = String.valueOf(count * 100);
			addText("狮魂", str, "蓝");
			break;
		case 7:
			
			modifyStat("MP", 100, count * 100, false);
			str = String.valueOf(-1);
			addText("狮魂全满", str, "蓝");
			break;
		case 8:
			
			// Lasts 300 updates, counted down at the start of update.
			invincibleTicks = 300;
			break;
		case 9:
			
			break;
		case 10:
			
			// The permanent call raises the maximum first, so the second call can heal by the same
			// amount without being clamped at the old maximum.
			modifyStat("HP", -1, count * 500, true);
			modifyStat("HP", -1, count * 500, false);
			break;
		case 11:
			
			// Raises maxMp and totalMp by the same amount, then adds that amount to current MP.
			modifyStat("MP", -1, count * 70, true);
			modifyStat("MP", -1, count * 70, false);
			break;
		case 12:
			
			shieldOn = true;
			break;
		case 15:
			
			stage = 3;
			break;
		case 13:
			
			for (int row = 0; row < stageStats.length; row += 1) {
				
				stageStats[row][2] += count * 500;
			}
			break;
		case 14:
			
			spellLearned = true;
			// Stores both records right away, using the store objects GameCanvas holds.
			GameCanvas.unlockStageGroup( GameCanvas.stage );
			saveItems(GameCanvas.assetLoader);
			saveAttributes(GameCanvas.backupData);
			break;
		}
		
	}
	
	/**
	 * hp holds current HP and maxHp max HP. mp holds current MP and totalMp
	 * total MP; maxMp is the base MP before segments. A percent of -1 means count is an absolute
	 * amount. Otherwise percent is a share of the maximum, and a percent of 0 does nothing.
	 */
	public final void modifyStat(String stat, int percent, int count, boolean permanent) {
		
		// Permanent changes raise the maximum and copy it into every stageStats row, so the next
		// loadStageStats keeps it at any stage or form. For example, maxHp 500 with percent 10
		// becomes 550.
		if (permanent) {
			
			if (stat.equals("HP")) {
				
				if (percent == -1) { maxHp += count; } else if (percent > 0) {
					
					maxHp += (maxHp * percent) / 100;
				}
				
				for (int row = 0; row < stageStats.length; row += 1) {
					
					stageStats[row][0] = maxHp;
				}
				
				return;
			}
			
			if (stat.equals("MP")) {
				
				// A percent gain raises only totalMp; maxMp, and so the stageStats column, stays
				// the same.
				if (percent == -1) { maxMp += count; totalMp += count; } else if (percent > 0) {
					
					totalMp += (totalMp * percent) / 100;
				}
				
				for (int row = 0; row < stageStats.length; row += 1) {
					
					stageStats[row][1] = maxMp;
				}
				
				return;
			}
		} else {
			
			if (stat.equals("HP")) {
				
				if (percent == -1) {
					
					// Absolute heal clamped to maxHp; for example, hp 450, count 200 and maxHp 500
					// gives 500.
					if (hp + count < maxHp) { hp += count; } else {
						
						hp = maxHp;
					}
					
					return;
				}
				
				if (percent > 0) {
					
					// Percent heal of the maximum; maxHp 500 at 10 percent adds 50.
					if (hp + (maxHp * percent) / 100 < maxHp) {
						
						hp += (maxHp * percent) / 100;
					} else {
						
						hp = maxHp;
					}
					
					return;
				}
			} else {
				
				if (stat.equals("MP")) {
					
					if (percent == -1) {
						
						// MP above the base value is split into full segments plus a remainder.
						// For example, MP 100 with base 70 gives segment (100 - 70) / 70 + 1 = 1
						// and remainder 30. The clamp to totalMp happens only after the
						// segment has been computed.
						if (mp + count > maxMp) {
							
							mp += count;
							mpSegment = (mp - maxMp) / mpPerSegment + 1;
							
							if (mpSegment >= mpSegments) { mpSegment = mpSegments; }
							
							mpRemainder = mp - mpSegment * mpPerSegment;
							
							if (mp > totalMp) { mp = totalMp; }
						} else {
							
							// While the total stays at or below maxMp, no segment is touched.
							mp += count;
						}
						
						return;
					}
					
					if (percent > 0) {
						
						// Percent gain measured against totalMp and clamped to it.
						if (mp + (totalMp * percent) / 100 < totalMp) {
							
							mp += (totalMp * percent) / 100;
						} else {
							
							mp = totalMp;
						}
						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Each hit restarts the pause window and adds to attackCount; update clears the count once the
	 * window runs out.
	 */
	public final void onAttack() {
		
		pauseTicks = pauseDuration;
		attackCount++;
	}
	
	/**
	 * Writes the progress record: a UTF header, hp, coins, stage, skillLevel, the canvas stage,
	 * lives, autoAttack and one int per cleared-scene entry. Record 1 is replaced once the store
	 * holds any record, otherwise one is appended. Returns false for a null store or an
	 * IOException. loadAttributes reads the fields back in this same order, so the two must change
	 * together.
	 */
	public final boolean saveAttributes(RecordStoreManager recordStore) {
		
		boolean result = false;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		
		if (recordStore == null) { return false; }
		
		byteStream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(byteStream);
		
		try {
			
			dataStream.writeUTF("存储属性");
			dataStream.writeInt(hp);
			dataStream.writeInt(coins);
			dataStream.writeInt(stage);
			dataStream.writeByte(skillLevel);
			dataStream.writeInt(GameCanvas.stage);
			dataStream.writeInt(lives);
			dataStream.writeBoolean(autoAttack);
			
			// Writes one int per clearedScenes entry. A change to that array's length breaks earlier
			// saves.
			for (int index = 0; index < GameCanvas.clearedScenes.length; index++) {
				
				dataStream.writeInt(GameCanvas.clearedScenes[index]);
			}
			
			// A store with no records gets its first record; from then on record 1 is overwritten.
			if (recordStore.countRecords() == 0) {
				
				recordStore.appendRecord(byteStream.toByteArray());
			} else {
				
				recordStore.replaceRecord(1, byteStream.toByteArray());
			}
			
			byteStream.close();
			dataStream.close();
			result = true;
		} catch (IOException ex) {
			
			result = false;
			ex.printStackTrace();
		} finally {
			
			try {
				
				byteStream.close();
				dataStream.close();
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the record written by saveAttributes in the same field order, skipping the header
	 * string. Returns false when the store is null or holds no records. Each cleared-scene value
	 * of 1 sets that row's flags on, and any other value sets them off.
	 */
	public final boolean loadAttributes(RecordStoreManager recordStore) {
		
		boolean result = false;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		byte[] data;
		
		if (recordStore == null) { return false; }
		
		if (recordStore.countRecords() == 0) { return false; }
		
		data = recordStore.readRecord(1);
		byteStream = new ByteArrayInputStream(data);
		dataStream = new DataInputStream(byteStream);
		
		try {
			
			// The header is read only to move past it and is never checked.
			dataStream.readUTF();
			hp = dataStream.readInt();
			coins = dataStream.readInt();
			stage = dataStream.readInt();
			skillLevel = dataStream.readByte();
			GameCanvas.stage = dataStream.readInt();
			lives = dataStream.readInt();
			autoAttack = dataStream.readBoolean();
			
			for (int index = 0; index < GameCanvas.clearedScenes.length; index++) {
				
				GameCanvas.clearedScenes[index] = dataStream.readInt();
				
				if (GameCanvas.clearedScenes[index] == 1) {
					
					GameCanvas.setRowFlags( index, true );
				} else {
					
					GameCanvas.setRowFlags( index, false );
				}
			}
			
			byteStream.close();
			dataStream.close();
			result = true;
		} catch (IOException ex) {
			
			result = false;
			ex.printStackTrace();
		} finally {
			
			try {
				
				byteStream.close();
				dataStream.close();
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the item record: a UTF header, one byte per itemCounts entry, the spell and shield
	 * flags, stage, maxHp, totalMp, skillLevel, mpSegments and all of stageStats row by row. It
	 * then writes the attributes record to GameCanvas.backupData as well. The return value reports
	 * only the item write.
	 */
	public final boolean saveItems(RecordStoreManager recordStore) {
		
		boolean result = false;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		
		if (recordStore == null) { return false; }
		
		byteStream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(byteStream);
		
		try {
			
			dataStream.writeUTF("存储道具");
			
			for (int index = 0; index < itemCounts.length; index++) { dataStream.writeByte(itemCounts[index]); }
			
			dataStream.writeBoolean(spellLearned);
			dataStream.writeBoolean(shieldOn);
			dataStream.writeInt(stage);
			dataStream.writeInt(maxHp);
			dataStream.writeInt(totalMp);
			dataStream.writeByte(skillLevel);
			dataStream.writeInt(mpSegments);
			
			for (int outer = 0; outer < stageStats.length; outer++) {
				
				for (int inner = 0; inner < stageStats[outer].length; inner++) {
					
					dataStream.writeInt(stageStats[outer][inner]);
				}
			}
			
			if (recordStore.countRecords() == 0) {
				
				recordStore.appendRecord(byteStream.toByteArray());
			} else {
				
				recordStore.replaceRecord(1, byteStream.toByteArray());
			}
			
			byteStream.close();
			dataStream.close();
			saveAttributes(GameCanvas.backupData);
			result = true;
		} catch (IOException ex) {
			
			result = false;
			ex.printStackTrace();
		} finally {
			
			try {
				
				byteStream.close();
				dataStream.close();
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the layout written by saveItems. It replaces stageStats and the maximums, but it
	 * leaves current hp and mp alone until loadStageStats runs again.
	 */
	public final boolean loadItems(RecordStoreManager recordStore) {
		
		boolean result = false;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		byte[] data;
		
		if (recordStore == null) { return false; }
		
		if (recordStore.countRecords() == 0) { return false; }
		
		data = recordStore.readRecord(1);
		byteStream = new ByteArrayInputStream(data);
		dataStream = new DataInputStream(byteStream);
		
		try {
			
			dataStream.readUTF();
			
			for (int index = 0; index < itemCounts.length; index++) { 
				
				itemCounts[index] = dataStream.readByte(); 
			}
			
			spellLearned = dataStream.readBoolean();
			shieldOn = dataStream.readBoolean();
			stage = dataStream.readInt();
			maxHp = dataStream.readInt();
			totalMp = dataStream.readInt();
			skillLevel = dataStream.readByte();
			mpSegments = dataStream.readInt();
			
			for (int outer = 0; outer < stageStats.length; outer++) {
				
				for (int inner = 0; inner < stageStats[outer].length; inner++) {
					
					stageStats[outer][inner] = dataStream.readInt();
				}
			}
			
			byteStream.close();
			dataStream.close();
			result = true;
		} catch (IOException ex) {
			
			result = false;
			ex.printStackTrace();
		} finally {
			
			try {
				
				byteStream.close();
				dataStream.close();
			} catch (IOException ex) {
				
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * The first Hero caches the GameCanvas instance in the static game field.
	 */
	public Hero() {
		
		// Only the first construction fetches the instance, because the field is static.
		if (game == null) { game = GameCanvas.getInstance(); }
		
		initRole();
	}
	
	/**
	 * Puts the hero in form 0: loads the two base sprite sheets, drops every form 1 sheet and
	 * image reference, and restarts. animData is reused as a temporary for each sheet.
	 */
	final void initRole() {
		form = 0;
		idleImage = GameCanvas.loadImage("/role_0.png");
		comboImage = GameCanvas.loadImage("/role_1.png");
		animData = SpriteSheet.load("/role_0.dat");
		idleAnim = new AnimationPlayer(animData);
		animData = SpriteSheet.load("/role_1.dat");
		comboAnim = new AnimationPlayer(animData);
		currentAnim = idleAnim;
		// Starting offsets; draw sets them again from the camera on every call.
		idleAnim.setOffsetX(posX);
		idleAnim.setOffsetY(posY);
		transformImage = null;
		moveImage = null;
		attackImage = null;
		transformAnim = null;
		moveAnim = null;
		attackAnim = null;
		restart();
	}
	
	/**
	 * setState does nothing when the state is already 0, so frameIndex is reset here directly.
	 * loadStageStats refills hp to the stage maximum and empties mp.
	 */
	public final void restart() {
		
		setState(0);
		frameIndex = 0;
		dying = false;
		invincible = false;
		facingRight = true;
		loadStageStats();
		reset();
	}
	
	/**
	 * Runs one game tick: it refreshes the MP segment values, counts down timers, runs the state
	 * machine, sets attackPower for attack states, moves the hero, handles transformation and
	 * clears attackCount after the pause window.
	 */
	protected final void update() {
		
		// Recomputed every tick from mp. For example, maxMp 70, mpSegments 2 and mp 200 give
		// segment 130 / 70 + 1 = 2 and remainder 200 - 140 = 60.
		if (mp <= maxMp) {
			
			mpRemainder = mp;
			mpSegment = 0;
		} else {
			
			mpSegment = (mp - maxMp) / mpPerSegment + 1;
			
			if (mpSegment >= mpSegments) { mpSegment = mpSegments; }
			
			mpRemainder = mp - mpSegment * mpPerSegment;
		}
		
		// Once the death animation has finished, the rest of the tick is skipped.
		if (isDeathFinished()) { return; }
		
		if (cooldown > 0) { cooldown--; }
		
		if (invincibleTicks > 0) { invincibleTicks--; }
		
		if (flashTicks > 0) { flashTicks--; }
		
		// Form 1 drains 1 MP every 20 ticks. This only happens while inputLocked is false.
		if (form == 1 && !GameCanvas.inputLocked && GameCanvas.animStep % 20 == 0) { mp--; }
		
		// States 0 to 4 are idle and walking, 5 is stagger, 6 is death, 7 and 8 are the form
		// changes, 10 to 13 are skills, 14 to 17 are combo hits, 18 starts a skill and 19 is the
		// MP finisher.
		switch (state) {
		case 0:
			
			comboCount = 0;
			holding = false;
			
			// touch selection of the skill icons
			if (GameCanvas.isPointerInside(GameCanvas.skillIconPos[0][0], GameCanvas.skillIconPos[0][1] + GameCanvas.hudBarY, 18, 18)) {
				
				selectedSkill = 10;
			} else if (GameCanvas.isPointerInside(GameCanvas.skillIconPos[1][0], GameCanvas.skillIconPos[1][1] + GameCanvas.hudBarY, 18, 18)) {
				
				if (skillLevel >= 11) { selectedSkill = 11; }
			} else if (GameCanvas.isPointerInside(GameCanvas.skillIconPos[2][0], GameCanvas.skillIconPos[2][1] + GameCanvas.hudBarY, 18, 18)) {
				
				if (skillLevel >= 12) { selectedSkill = 12; }
			} else if (GameCanvas.isPointerInside(GameCanvas.skillIconPos[3][0], GameCanvas.skillIconPos[3][1] + GameCanvas.hudBarY, 18, 18) && skillLevel >= 13) {
				
				selectedSkill = 13;
			}
			
			// Key 3 walks right, key 2 left, key 0 up and key 1 down; the movement block further
			// down moves the hero the same way.
			if (GameCanvas.keyStates[3] > 0) {
				
				setState(1);
			} else if (GameCanvas.keyStates[2] > 0) {
				
				setState(2);
			} else if (GameCanvas.keyStates[0] > 0) {
				
				setState(3);
			} else if (GameCanvas.keyStates[1] > 0) {
				
				setState(4);
			} else if (GameCanvas.keyStates[13] > 0) {
				
				if (++selectedSkill > skillLevel) { selectedSkill = 10; }
			} else if (GameCanvas.keyStates[4] > 0) {
				
				setState(14);
				
				if (comboCount == 0 && GameCanvas.soundEnabled) { SoundPlayer.play(1, true); }
				
				// The key state is cleared so one press starts only one combo step.
				GameCanvas.keyStates[4] = 0;
			}
			
			// In form 0, key 9 also starts the combo.
			if (form == 0 && GameCanvas.keyStates[9] > 0) {
				
				setState(14);
				GameCanvas.keyStates[9] = 0;
			}
			break;
		case 1:
			
			// While walking sideways, the opposite key turns the hero, releasing the key returns
			// to idle and an attack press starts the combo with one hit already buffered.
			if (GameCanvas.keyStates[2] > 0) {
				
				setState(2);
			} else if (GameCanvas.keyStates[3] <= 0) {
				
				setState(0);
			} else if (GameCanvas.keyStates[4] == 1) {
				
				setState(14);
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[4] = 0;
			}
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(0, true); }
			
			loopAnim = true;
			break;
		case 2:
			
			if (GameCanvas.keyStates[3] > 0) {
				
				setState(1);
			} else if (GameCanvas.keyStates[2] <= 0) {
				
				setState(0);
			} else if (GameCanvas.keyStates[4] == 1) {
				
				setState(14);
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[4] = 0;
			}
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(0, true); }
			
			loopAnim = true;
			break;
		case 3:
			
			// Vertical walking has no attack branch.
			if (GameCanvas.keyStates[1] > 0) {
				
				setState(4);
			} else if (GameCanvas.keyStates[0] <= 0) {
				
				setState(0);
			}
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(0, true); }
			
			loopAnim = true;
			break;
		case 4:
			
			if (GameCanvas.keyStates[0] > 0) {
				
				setState(3);
			} else if (GameCanvas.keyStates[1] <= 0) {
				
				setState(0);
			}
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(0, true); }
			
			loopAnim = true;
			break;
		case 5:
			
			// Holding the pause timer at 0 and setting holding keeps attackCount from being
			// cleared and blocks movement while the stagger plays.
			pauseTicks = 0;
			holding = true;
			
			if (animFinished) {
				
				counter = 0;
				holding = false;
				
				// A stagger that left no hp goes on to the death state.
				if (hp <= 0) { setState(6); } else { setState(0); }
				
				loopAnim = false;
			}
			break;
		case 6:
			
			// The death track stays on its last frame, which lets isDeathFinished report it.
			if (animFinished) { loopAnim = false; }
			break;
		case 7:
			
			if (animFinished) {
				
				if (GameCanvas.paused) { TutorialScreen.markStepDone(4, true); }
				loopAnim = true;
				comboCount = 0;
				invincible = false;
				GameCanvas.cameraLocked = false;
				
				if (GameCanvas.soundEnabled) { SoundPlayer.play(4, true); }
				
				setState(0);
				break;
			}
			
			// Keeps counting while the transform plays.
			transformTick++;
			
			if (transformTick >= 10) { transformTick = 1; }
			break;
		case 8:
			
			if (animFinished) {
				
				// form stays 1 until this point, so the form 1 transform track can play; the base
				// sheets were already reloaded in update before the hero entered state 8.
				transformImage = null;
				moveImage = null;
				attackImage = null;
				instantMoveImage1 = null;
				instantMoveImage2 = null;
				instantMoveImage3 = null;
				transformAnim = null;
				moveAnim = null;
				attackAnim = null;
				form = 0;
				setState(0);
				loopAnim = true;
				comboCount = 0;
				invincible = false;
				GameCanvas.cameraLocked = false;
				GameCanvas.skillFreeze = false;
				clearSummon();
			}
			break;
		case 10: {
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(5, true); }
			
			// Waits three ticks before spawning the effect 90 pixels ahead of the hero, on the
			// side it faces.
			if (waitTicks < 3) {
				
				waitTicks++;
				break;
			}
			
			int offset = facingRight ? 90 : -90;
			GameCanvas.spawnOwnedEffect(4, posX + offset, GameCanvas.cameraY2 + bodyBox[1] + 20, 0, 1, facingRight, this);
			setState(0);
			loopAnim = true;
			waitTicks = 0;
			endSkill();
			break;
		}
		case 11:
			
			if (animFinished) {
				
				invincible = false;
				loopAnim = false;
			}
			break;
		case 12:
			
			// When the skill animation ends, the hero goes back to idle and the skill flags are
			// cleared.
			if (animFinished) {
				
				setState(0);
				loopAnim = true;
				endSkill();
			}
			break;
		// State 13 is skill 13. Every other 10-tick window, it hits the next collected on-screen
		// enemy. It waits while any type 3 effect is still playing, and stops after 8 hits, when
		// no targets were collected or when none of them is left.
		case 13: {
			
			boolean ready = true;
			
			// Each pass of 20 ticks gives one 10-tick window in which a target can be struck.
			if (++summonTimer > 20) { summonTimer = 1; }
			
			if (summonTimer > 10 || summonIndex == 0) {
				
				// After the last target, it starts again from the first until 8 hits have landed.
				if (summonIndex >= summonCount && summoned < 8) { summonIndex = 0; }
				
				if (summonIndex < summonCount && !summonReady) { summonReady = true; }
				
				// wait until no type 3 effect is still running
				if (GameCanvas.attackEffects != null) {
					
					for (int index = 0; index < GameCanvas.attackEffects.length; index++) {
						
						if (GameCanvas.attackEffects[index] != null && GameCanvas.attackEffects[index].bossId == 3 && !GameCanvas.attackEffects[index].isInactive()) {
							
							ready = false;
							break;
						}
					}
				}
				
				if (ready) {
					
					// Only a target that still exists gets the effect at its mid-body and is set
					// to state 6.
					if (summonReady && GameCanvas.enemies[summonSlots[summonIndex]] != null && !GameCanvas.enemies[summonSlots[summonIndex]].removed) {
						
						GameCanvas.spawnEffect(3, GameCanvas.enemies[summonSlots[summonIndex]].posX,
								GameCanvas.cameraY2 + GameCanvas.enemies[summonSlots[summonIndex]].bodyBox[1] + (GameCanvas.enemies[summonSlots[summonIndex]].bodyBox[3] >> 1), 0, 1, facingRight);
						summonReady = false;
						GameCanvas.enemies[summonSlots[summonIndex]].setState(6);
						summoned++;
					}
					
					// The index moves on even when the slot's enemy is gone, so missing targets
					// are skipped.
					summonIndex++;
				}
			}
			
			boolean targetLeft = false;
			for (int index = 0; index < summonCount; index++) {
				if (GameCanvas.enemies[summonSlots[index]] != null && !GameCanvas.enemies[summonSlots[index]].removed) { targetLeft = true; }
			}
			
			if (summoned < 8 && summonCount != 0 && targetLeft) { break; }
			
			// Ends the skill: the hero returns to the position saved at the start and the skill
			// fields are cleared.
			loopAnim = true;
			posX = savedX;
			posY = groundY;
			clearSummon();
			setState(0);
			break;
		}
		case 14:
			
			if (GameCanvas.paused) { TutorialScreen.markStepDone(1, true); }
			// Only a key value of exactly 1 is buffered, and clearing it stops one press from
			// counting twice.
			if (GameCanvas.keyStates[4] == 1) {
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[4] = 0;
			}
			
			if (form == 0 && GameCanvas.keyStates[9] == 1) {
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[9] = 0;
			}
			
			if (animFinished) {
				
				if (comboCount > 0) {
					
					// Any buffered press leads to the second hit; the start position is saved so
					// setState can go back to it.
					setState(15);
					returnX = posX;
					savedY = posY;
					hitLanded = false;
					loopAnim = false;
					rushHit = false;
					targetIndex = -1;
					bestDist = -1;
					
					// Form 1 picks the overlapping enemy of type 1 to 14 that is farthest away in
					// x. Any distance beats the starting -1, and when two are equally far the
					// first one stays.
					if (form == 1) {
						
						// pick the farthest enemy in reach
						for (byte index = 0; index < GameCanvas.enemies.length; index++) {
							
							if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14
									&& SpriteSheet.overlaps(GameCanvas.player.attackRect, GameCanvas.enemies[index].bodyBox)) {
								
								short dist = (short) Math.abs(GameCanvas.enemies[index].posX - GameCanvas.player.posX);
								
								if (bestDist < dist) {
									
									bestDist = dist;
									targetIndex = index;
								}
							}
						}
						
						// With no enemy in reach the combo ends here.
						if (targetIndex == -1) {
							
							setState(0);
							break;
						}
						
						// The facing is flipped so the draw of state 15 can place the hero behind
						// the target. For example, hero x 100 and target x 160 give bestDist 60;
						// once facing left, the hero moves to 160 and the target to 110.
						facingRight = !facingRight;
					}
					break;
				}
				
				setState(0);
				loopAnim = true;
				comboCount = 0;
			}
			break;
		case 15:
			
			if (GameCanvas.keyStates[4] == 1) {
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[4] = 0;
			}
			
			if (form == 0 && GameCanvas.keyStates[9] == 1) {
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[9] = 0;
			}
			
			if (animFinished) {
				
				// A third hit needs at least two buffered presses.
				if (comboCount >= 2) {
					
					setState(16);
					loopAnim = false;
					hitLanded = false;
					
					if (form == 1) {
						
						for (byte index = 0; index < GameCanvas.enemies.length; index++) {
							
							if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14
									&& SpriteSheet.overlaps(GameCanvas.player.attackRect, GameCanvas.enemies[index].bodyBox)) {
								
								// Every overlapping enemy is thrown 60 pixels forward and 80 up,
								// clamped at 0, then staggered and marked as lifted.
								GameCanvas.enemies[index].posX += facingRight ? 60 : -60;
								GameCanvas.enemies[index].posY -= 80;
								
								if (!facingRight && GameCanvas.enemies[index].posX < 0) { GameCanvas.enemies[index].posX = 0; }
								
								if (GameCanvas.enemies[index].posY < 0) { GameCanvas.enemies[index].posY = 0; }
								
								GameCanvas.enemies[index].setState(6);
								GameCanvas.enemies[index].lifted = true;
								rushHit = true;
							}
						}
						
						// With nothing lifted, the rush ends the combo.
						if (!rushHit) {
							
							setState(0);
							loopAnim = true;
							comboCount = 0;
						}
					}
					break;
				}
				
				setState(0);
				loopAnim = true;
				comboCount = 0;
			}
			break;
		case 16:
			
			if (GameCanvas.keyStates[4] == 1) {
				
				if (comboCount < 4) { comboCount++; }
				
				GameCanvas.keyStates[4] = 0;
			} else if (comboCount >= 3 && GameCanvas.keyStates[9] == 1) {
				
				// With a third press buffered, key 9 asks for the finisher. It is granted with at
				// least 5 MP or by using up one segment; otherwise the combo is dropped and a
				// warning text is queued.
				if (mp >= 5) {
					
					comboCount = 1001;
				} else if (mpSegment > 0) {
					
					mpSegment--;
					comboCount = 1001;
				} else {
					
					comboCount = 0;
					addText("狮魂不足", "-1", "蓝");
				}
			}
			
			if (animFinished) {
				
				if (form == 0) {
					
					cooldown = 5;
					
					if (comboCount >= 1000) {
						
						setState(19);
						
						// The 5 MP are not spent while item 8's timer runs.
						if (invincibleTicks <= 0 && mp >= 5) { mp -= 5; }
						break;
					}
					
					if (comboCount >= 3) {
						
						setState(17);
						GameCanvas.screenShake = true;
						break;
					}
					
					setState(0);
					loopAnim = true;
					comboCount = 0;
					break;
				}
				
				// Form 1 plays the track four times: attackStep reaches 4 on the fourth finish.
				// animFinished is cleared so a single finish is not counted again on the next
				// tick.
				if (comboCount >= 3) {
					
					loopAnim = true;
					animFinished = false;
					attackStep++;
					
					if (attackStep > 3) {
						
						setState(17);
						hitLanded = false;
						attackStep = 0;
					}
					break;
				}
				
				// Without a third press, form 1 lands, puts lifted enemies of type 1 to 11 back on
				// the ground and goes idle.
				posY = groundY;
				
				for (byte index = 0; index < GameCanvas.enemies.length; index++) {
					
					if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 11 && GameCanvas.enemies[index].lifted) {
						
						GameCanvas.enemies[index].lifted = false;
						GameCanvas.enemies[index].posY = groundY;
					}
				}
				
				setState(0);
			}
			break;
		case 17:
			
			if (form == 0) {
				
				if (GameCanvas.paused) { TutorialScreen.markStepDone(2, true); }
				if (animFinished) {
					
					setState(0);
					loopAnim = true;
					comboCount = 0;
				}
				
				if (GameCanvas.soundEnabled) { SoundPlayer.play(2, true); }
				break;
			}
			
			if (form == 1) {
				
				if (GameCanvas.keyStates[4] == 1) {
					
					if (comboCount < 4) { comboCount++; }
					
					GameCanvas.keyStates[4] = 0;
				}
				
				// After the teleport in draw, the hero falls 30 pixels per tick until it reaches
				// landY.
				if (hitLanded) {
					
					// drop back down towards the landing height
					if (landY > posY) {
						
						posY += 30;
						
						if (landY < posY) { posY = landY; }
						break;
					}
					
					// fallTicks goes past 4 on the sixth tick on the ground; the hero then starts
					// its retreat and every lifted enemy drops to groundY.
					if (fallTicks++ > 4) {
						
						retreating = true;
						
						for (byte index = 0; index < GameCanvas.enemies.length; index++) {
							
							if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14 && GameCanvas.enemies[index].lifted) {
								
								GameCanvas.enemies[index].lifted = false;
								GameCanvas.enemies[index].posY = groundY;
							}
						}
						
						fallTicks = 0;
					}
				}
			}
			break;
		case 18:
			
			if (animFinished) {
				
				if (mp >= 20) {
					
					// Skill 13 is not started again while a skill is active. The state stays 18
					// and checks again each tick, without spending MP.
					if (selectedSkill != 10 && selectedSkill != 11 && selectedSkill != 12 && (selectedSkill != 13 || skillActive)) { break; }
					
					mp -= 20;
					
					if (selectedSkill != 11 && selectedSkill != 13) {
						
						setState(selectedSkill);
					} else {
						
						// The lion image is loaded on first use and kept until releaseImages.
						if (selectedSkill == 11 && flyLionImage == null) { flyLionImage = GameCanvas.loadImage("/flylion.png"); }
						
						if (selectedSkill == 11) {
							
							setState(0);
							flyW = flyLionImage.getWidth();
							flyH = flyLionImage.getHeight();
							flyX = new int[3];
							flyY = new int[3];
							flyRects = new int[3][4];
							
							// Lions start half a width outside the 240-pixel-wide screen on the
							// side they will fly from, stacked from y 40. For example, flyH 30
							// puts them at 40, 70 and 100.
							if (facingRight) {
								
								for (int index = 0; index < 3; index++) {
									
									flyX[index] = -(flyW >> 1);
									flyY[index] = 40 + index * flyH;
								}
							} else {
								
								for (int index = 0; index < 3; index++) {
									
									flyX[index] = 240 + (flyW >> 1);
									flyY[index] = 40 + index * flyH;
								}
							}
							
							for (int index = 0; index < 3; index++) {
								
								// The image is drawn centered on flyX, so the rectangle's left
								// edge is half a width to the left.
								flyRects[index][0] = flyX[index] - (flyW >> 1);
								flyRects[index][1] = flyY[index];
								flyRects[index][2] = flyW;
								flyRects[index][3] = flyH;
							}
							
							GameCanvas.skillFreeze = true;
						} else if (selectedSkill == 13) {
							
							setState(13);
							menuImage = GameCanvas.loadImage("/menuani/animenu.png");
							menuData = SpriteSheet.load("/menuani/animenu.dat");
							menuAnim = new AnimationPlayer(menuData);
							savedX = posX;
							groundY = posY;
							
							if (summonSlots == null) { summonSlots = new byte[10]; }
							
							// Collects enemies of type 1 to 11 whose x is on screen; draw shows
							// the menu animation in place of the hero until the skill ends.
							for (byte index = 0; index < GameCanvas.enemies.length; index++) {
								
								if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 11
										&& GameCanvas.isXInView(GameCanvas.enemies[index].posX)) {
									
									summonSlots[summonCount] = index;
									summonCount++;
								}
							}
						}
					}
					
					if (GameCanvas.paused) { TutorialScreen.markStepDone(5, true); }
					invincible = true;
					GameCanvas.cameraLocked = true;
					skillActive = true;
					GameCanvas.skillFreeze = true;
					break;
				}
				
				// Below 20 MP, no skill is cast; the early return skips attack power, movement and
				// transformation for this tick.
				comboCount = 0;
				addText("狮魂不足", "-1", "蓝");
				setState(0);
				return;
			}
			break;
		case 19:
			
			if (GameCanvas.paused) { TutorialScreen.markStepDone(3, true); }
			if (animFinished) {
				
				setState(0);
				loopAnim = true;
				comboCount = 0;
			}
			
			if (GameCanvas.soundEnabled) { SoundPlayer.play(3, true); }
			break;
		default:
			break;
		}
		
		// attack damage is a share of the current stage's attack value
		if (state == 14) {
			
			attackPower = stageStats[stage + (form == 1 ? 4 : 0)][2] * 10 / 100;
		} else if (state == 15) {
			
			attackPower = stageStats[stage + (form == 1 ? 4 : 0)][2] * 20 / 100;
		} else if (state == 16) {
			
			attackPower = stageStats[stage + (form == 1 ? 4 : 0)][2] * 30 / 100;
		} else if (state == 17) {
			
			attackPower = stageStats[stage + (form == 1 ? 4 : 0)][2] * 40 / 100;
		} else if (state == 19) {
			
			attackPower = stageStats[stage + (form == 1 ? 4 : 0)][2] * 60 / 100;
		}
		
		// Movement needs an unlocked camera, and in form 1 during states 16 and 17 it also needs
		// key 4 held down.
		if (!GameCanvas.cameraLocked && (form != 1 || state != 16 && state != 17 || GameCanvas.keyStates[4] > 0)) {
			
			int direction = 0;
			
			// Only one direction is taken per tick, in the order up, down, left, right; only left
			// and right change the facing.
			if (state != 6 && !holding) {
				
				if (GameCanvas.keyStates[0] > 0) {
					
					direction = 1;
				} else if (GameCanvas.keyStates[1] > 0) {
					
					direction = 2;
				} else if (GameCanvas.keyStates[2] > 0) {
					
					facingRight = false;
					direction = 4;
				} else if (GameCanvas.keyStates[3] > 0) {
					
					facingRight = true;
					direction = 8;
				}
			}
			
			if (direction != 0 && GameCanvas.paused) { TutorialScreen.markStepDone(0, true); }
			// tile type 2 blocks movement
			if ((direction & 1) != 0) {
				
				// Moving up into a blocking tile still moves, then clamps to one pixel below that
				// tile row. For example, tileHeight 16 and posY 40 give 30 and then 33.
				if (TileMap.getTileType(posX / TileMap.tileWidth, (posY - 10) / TileMap.tileHeight) != 2) {
					
					posY -= 10;
					setState(3);
				} else {
					
					posY -= 10;
					setState(3);
					int row = posY / TileMap.tileHeight;
					
					if (posY <= (row + 1) * TileMap.tileHeight) { posY = (row + 1) * TileMap.tileHeight + 1; }
				}
			} else if ((direction & 2) != 0) {
				
				// Moving down into a blocking tile clamps to the last pixel above the row reached.
				// For example, tileHeight 16 and posY 40 give 50 and then 47.
				if (TileMap.getTileType(posX / TileMap.tileWidth, (posY + 10) / TileMap.tileHeight) != 2) {
					
					setState(4);
					posY += 10;
				} else {
					
					setState(4);
					posY += 10;
					int row = posY / TileMap.tileHeight;
					
					if (posY >= row * TileMap.tileHeight) { posY = row * TileMap.tileHeight - 1; }
				}
			} else if ((direction & 4) != 0) {
				
				// Sideways moves into a blocking tile are simply refused.
				if (TileMap.getTileType((posX - 10) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2) {
					
					setState(2);
					posX -= 10;
				}
			} else if ((direction & 8) != 0 && TileMap.getTileType((posX + 10) / TileMap.tileWidth, posY / TileMap.tileHeight) != 2) {
				
				setState(1);
				posX += 10;
			}
		}
		
		// transform into the lion form and back
		if (form == 0 && GameCanvas.keyStates[11] > 0) {
			
			// The change needs at least 50 MP and spends 5 of it. It loads the form 1 sheets and
			// the three move images and drops the base ones.
			if (mp >= 50) {
				
				mp -= 5;
				transformImage = GameCanvas.loadImage("/role_2.png");
				animData = SpriteSheet.load("/role_2.dat");
				transformAnim = new AnimationPlayer(animData);
				moveImage = GameCanvas.loadImage("/role_3.png");
				animData = SpriteSheet.load("/role_3.dat");
				moveAnim = new AnimationPlayer(animData);
				attackImage = GameCanvas.loadImage("/role_4.png");
				animData = SpriteSheet.load("/role_4.dat");
				attackAnim = new AnimationPlayer(animData);
				instantMoveImage1 = GameCanvas.loadImage("/instantmove1.png");
				instantMoveImage2 = GameCanvas.loadImage("/instantmove2.png");
				instantMoveImage3 = GameCanvas.loadImage("/instantmove3.png");
				instantMoveW1 = instantMoveImage1.getWidth();
				instantMoveH1 = instantMoveImage1.getHeight();
				instantMoveW2 = instantMoveImage2.getWidth();
				instantMoveH2 = instantMoveImage2.getHeight();
				idleImage = null;
				comboImage = null;
				idleAnim = null;
				comboAnim = null;
				form = 1;
				setState(7);
				invincible = true;
				GameCanvas.cameraLocked = true;
				GameCanvas.screenShake = true;
			} else {
				
				addText("狮魂不足", "-1", "红");
			}
		} else if (form == 1 && (GameCanvas.keyStates[11] > 0 || mp < 20) && state < 10 && !GameCanvas.inputLocked) {
			
			idleImage = GameCanvas.loadImage("/role_0.png");
			comboImage = GameCanvas.loadImage("/role_1.png");
			animData = SpriteSheet.load("/role_0.dat");
			idleAnim = new AnimationPlayer(animData);
			animData = SpriteSheet.load("/role_1.dat");
			comboAnim = new AnimationPlayer(animData);
			setState(8);
			invincible = true;
			GameCanvas.cameraLocked = true;
			GameCanvas.screenShake = true;
		}
		
		// pauseTicks counts down only in game state 6; when it runs out, attackCount starts again
		// from 0.
		if (GameCanvas.gameState == 6 && pauseTicks-- <= 0) {
			
			attackCount = 0;
			pauseTicks = 0;
		}
	}
	
	/**
	 * Ends skill 13 and releases its menu animation; it also clears the camera lock and the skill
	 * freeze.
	 */
	private void clearSummon() {
		
		summonTimer = 0;
		summonIndex = 0;
		summonCount = 0;
		summoned = 0;
		summonSlots = null;
		summonReady = false;
		GameCanvas.skillFreeze = false;
		GameCanvas.cameraLocked = false;
		menuImage = null;
		menuData = null;
		menuAnim = null;
		skillActive = false;
	}
	
	/**
	 * Setting the same state again does nothing, so its animation is not restarted.
	 */
	public final void setState(int newState) {
		
		if (state == newState) { return; }
		
		state = newState;
		updateAnimation();
		
		// never stand idle inside a blocking tile
		if (form == 1 && state == 0 && TileMap.getTileType(posX / TileMap.tileWidth, posY / TileMap.tileHeight) == 2) {
			
			posX = returnX;
			posY = savedY;
		}
	}
	
	/**
	 * Restarts the animation chosen from form and state. setState calls it on a change of state;
	 * GameCanvas calls it to refresh the animation of an unchanged state.
	 */
	public final void updateAnimation() {
		
		frameIndex = 0;
		animFinished = false;
		
		if (form == 0) {
			
			if (state < 14) {
				
				currentAnim = idleAnim;
				return;
			}
			
			currentAnim = comboAnim;
			return;
		}
		
		if (form == 1) {
			
			if (state != 7 && state != 8 && state != 18) {
				
				// Any form 1 state not named here, such as 13 or 19, keeps the previous
				// currentAnim.
				if (state != 3 && state != 4 && state != 2 && state != 1) {
					
					if (state == 0 || state == 6 || state == 5 || state == 14 || state == 15 || state == 16
							|| state == 17 || state == 10 || state == 11 || state == 12) {
						
						currentAnim = attackAnim;
					}
				} else {
					
					currentAnim = moveAnim;
				}
			} else {
				
				currentAnim = transformAnim;
			}
		}
	}
	
	/**
	 * True only while the death state's track has finished and dying is set.
	 */
	protected final boolean isDeathFinished() {
		
		if (state == 6 && animFinished) { return dying; }
		
		return false;
	}
	
	/**
	 * Stretches the current frame by 3 extra ticks and restarts its timer.
	 */
	public final void startShake(int amount) {
		
		shakeExtra = 3;
		frameTicks = 0;
	}
	
	/**
	 * Returns true once every duration + shakeExtra + 1 calls. For example, duration 2 gives true
	 * on the third call, or on the sixth after startShake; the extra time is then cleared.
	 */
	private boolean tickFrame(int duration) {
		
		int limit = duration + shakeExtra;
		frameTicks++;
		
		if (frameTicks > limit) {
			
			frameTicks = 0;
			shakeExtra = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Draws one frame at the camera-relative position; advance decides whether frameIndex may move
	 * on. After drawing, it also handles the end of the track, floating texts, the stagger effect
	 * and death.
	 */
	protected final void draw(boolean advance) {
		
		screenX = posX - GameCanvas.cameraX;
		screenY = posY - GameCanvas.cameraY2;
		currentAnim.setOffsetX(screenX);
		currentAnim.setOffsetY(screenY);
		currentAnim.setMirrored(facingRight);
		boolean nextFrame = false;
		Image image = null;
		
		// The same choice as updateAnimation, so the image always matches the selected track.
		if (form == 0) {
			
			if (state < 14) { image = idleImage; } else { image = comboImage; }
		} else if (form == 1) {
			
			if (state != 7 && state != 8 && state != 18) {
				
				if (state != 3 && state != 4 && state != 2 && state != 1) {
					
					if (state == 0 || state == 6 || state == 5 || state == 14 || state == 15 || state == 16 || state == 17
							|| state == 12 || state == 10 || state == 11 || state == 12) {
						
						image = attackImage;
					}
				} else {
					
					image = moveImage;
				}
			} else {
				
				image = transformImage;
			}
		}
		
		switch (state) {
		case 0: {
			
			if (form == 0) { frameNo = 0; } else if (form == 1) { frameNo = 7; }
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex))) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4: {
			
			frameNo = form == 0 ? 1 : 0;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex))) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 5: {
			
			if (form == 0) {
				
				frameNo = 2;
				
				// Stagger frames use a fixed length of 5 ticks and do not use the track's own
				// timing.
				if (tickFrame(5)) { nextFrame = true; }
			} else if (form == 1) {
				
				frameNo = 5;
				
				if (tickFrame(5)) { nextFrame = true; }
			}
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 6: {
			
			if (form == 0) { frameNo = 3; } else if (form == 1) { frameNo = 7; }
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex))) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 7: {
			
			frameNo = 0;
			
			// One-shot tracks pass the frame duration minus one, so each of their frames lasts the
			// stored duration.
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 8: {
			
			frameNo = 1;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 10: {
			
			if (form == 0) { frameNo = 0; } else if (form == 1) { frameNo = 7; }
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 11: {
			
			frameNo = 9;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 12: {
			
			frameNo = 0;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 13:
			
			// The menu animation is drawn at the fixed screen point 120, 160 and the hero itself
			// is not drawn.
			menuAnim.drawAnimated(GameCanvas.screenGraphics, 120, 160, false, 0, menuImage);
			break;
		case 14: {
			
			if (form == 0) { frameNo = 0; } else if (form == 1) { frameNo = 1; }
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 15: {
			
			if (form == 0) { frameNo = 1; } else if (form == 1) { frameNo = 2; }
			
			// For three tickFrame calls, the first move image is drawn, mirrored with transform 2
			// when facing left. Then the hero jumps by bestDist and the target is pushed 50 pixels
			// the way the hero now faces.
			if (!hitLanded && form == 1) {
				
				if (facingRight) {
					
					GameCanvas.screenGraphics.drawImage(instantMoveImage1, screenX, -GameCanvas.cameraY2 + posY, 33);
				} else {
					
					GameCanvas.screenGraphics.drawRegion(instantMoveImage1, 0, 0, instantMoveW1, instantMoveH1, 2, screenX, -GameCanvas.cameraY2 + posY, 33);
				}
				
				// teleport behind the chosen target
				if (tickFrame(2)) {
					
					hitLanded = true;
					posX += facingRight ? -bestDist : bestDist;
					
					if (targetIndex >= 0 && GameCanvas.enemies[targetIndex] != null) {
						
						GameCanvas.enemies[targetIndex].posX += facingRight ? 50 : -50;
					}
					
					targetIndex = -1;
				}
				break;
			}
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 16: {
			
			if (form == 0) { frameNo = 2; } else if (form == 1) { frameNo = 3; }
			
			if (!hitLanded && form == 1) {
				
				if (facingRight) {
					
					GameCanvas.screenGraphics.drawRegion(instantMoveImage2, 0, 0, instantMoveW2, instantMoveH2, 2, screenX, -GameCanvas.cameraY2 + posY, 33);
				} else {
					
					GameCanvas.screenGraphics.drawImage(instantMoveImage2, screenX, -GameCanvas.cameraY2 + posY, 33);
				}
				
				// After the move image, if any enemy is lifted, the ground height is saved and the
				// hero jumps 60 forward and 80 up; landY is where update's fall stops.
				if (tickFrame(2)) {
					
					hitLanded = true;
					
					for (byte index = 0; index < GameCanvas.enemies.length; index++) {
						
						if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14 && GameCanvas.enemies[index].lifted) {
							
							groundY = posY;
							posX += facingRight ? 60 : -60;
							posY -= 80;
							landY = posY;
							
							if (!facingRight && posX < 0) { posX = 0; }
							
							if (posY < 0) { posY = 0; }
							
							hitActive = true;
							break;
						}
					}
				}
				
				// A shadow is drawn at groundY during the teleport.
				GameCanvas.drawImageClipped(GameCanvas.groundShadowImage, screenX, groundY, 33);
				break;
			}
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = true;
			break;
		}
		case 17: {
			
			if (form == 0) { frameNo = 3; } else if (form == 1) { frameNo = 4; }
			
			if (!hitLanded && form == 1) {
				
				if (facingRight) {
					
					GameCanvas.screenGraphics.drawImage(instantMoveImage2, screenX, -GameCanvas.cameraY2 + posY, 33);
				} else {
					
					GameCanvas.screenGraphics.drawRegion(instantMoveImage2, 0, 0, instantMoveW2, instantMoveH2, 2, screenX, -GameCanvas.cameraY2 + posY, 33);
				}
				
				// The hero moves to the first lifted enemy's x, at height 0, or at groundY when
				// that enemy is removed.
				if (tickFrame(2)) {
					
					hitLanded = true;
					
					for (byte index = 0; index < GameCanvas.enemies.length; index++) {
						
						if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14 && GameCanvas.enemies[index].lifted) {
							
							posX = GameCanvas.enemies[index].posX;
							posY = GameCanvas.enemies[index].removed ? groundY : 0;
							break;
						}
					}
				}
				
				GameCanvas.drawImageClipped(GameCanvas.groundShadowImage, screenX, groundY, 33);
				break;
			}
			
			if (retreating) {
				
				if (facingRight) {
					
					GameCanvas.screenGraphics.drawImage(instantMoveImage3, screenX, -GameCanvas.cameraY2 + posY, 33);
				} else {
					
					GameCanvas.screenGraphics.drawRegion(instantMoveImage3, 0, 0, instantMoveW2, instantMoveH2, 2, screenX, -GameCanvas.cameraY2 + posY, 33);
				}
				
				// Once the retreat image has shown, the hero is back on the ground and goes into
				// the skill-cast state. frameNo is set at once so the box copy below uses track 2.
				if (tickFrame(2)) {
					
					retreating = false;
					posY = groundY;
					hitActive = false;
					setState(18);
					frameNo = 2;
					GameCanvas.screenShake = true;
				}
				break;
			}
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 18: {
			
			frameNo = 2;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		case 19: {
			
			frameNo = 4;
			
			if (tickFrame(currentAnim.getFrameDuration(frameNo, frameIndex) - 1)) { nextFrame = true; }
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			currentAnim.draw(GameCanvas.screenGraphics, frameNo, frame, image);
			loopAnim = false;
			break;
		}
		default:
			break;
		}
		
		// copy the collision boxes of the current frame
		try {
			
			int frame = currentAnim.getFrameIndex(frameNo, frameIndex);
			int[] body = currentAnim.data.getBodyRect(frame);
			bodyBox[0] = body[0];
			bodyBox[1] = body[1];
			bodyBox[2] = body[2];
			bodyBox[3] = body[3];
			int[] attack = currentAnim.data.getAttackRect(frame);
			attackRect[0] = attack[0];
			attackRect[1] = attack[1];
			attackRect[2] = attack[2];
			attackRect[3] = attack[3];
		} catch (Exception ex) {
			
			System.out.println();
		}
		
		if (advance && nextFrame) { frameIndex++; }
		
		// animFinished stays true until the next updateAnimation. A looping track restarts; any
		// other holds its last frame.
		if (currentAnim != null && currentAnim.isFinished(frameNo, frameIndex)) {
			
			animFinished = true;
			
			if (loopAnim) {
				
				frameIndex = 0;
			} else {
				
				frameIndex = currentAnim.getFrameCount(frameNo) - 1;
			}
		}
		
		for (int index = 0; index < floatingTexts.size() / 3; index++) {
			
			String label = (String) floatingTexts.elementAt(index * 3);
			String value = (String) floatingTexts.elementAt(index * 3 + 1);
			String color = (String) floatingTexts.elementAt(index * 3 + 2);
			int rgb = 0;
			
			// The four colour-name strings map to fixed RGB values; any other string draws in 0.
			if (color.equals("绿")) {
				
				rgb = 32262;
			} else if (color.equals("蓝")) {
				
				rgb = 24512;
			} else if (color.equals("黄")) {
				
				rgb = 14991360;
			} else if (color.equals("红")) {
				
				rgb = 14552576;
			}
			
			// Texts drift up 2 pixels per draw and are removed past -30. Removing at index * 3
			// three times takes out the whole triple, because the Vector shifts after each
			// removal; the later offsets shift with their texts, and the next text takes this index.
			textOffsets[index] -= 2;
			
			if (textOffsets[index] < -30) {
				
				System.arraycopy(textOffsets, index + 1, textOffsets, index, textOffsets.length - index - 1);
				textOffsets[textOffsets.length - 1] = 0;
				floatingTexts.removeElementAt(index * 3);
				floatingTexts.removeElementAt(index * 3);
				floatingTexts.removeElementAt(index * 3);
				index--;
			} else if (value.equals("-1")) {
				
				// Anchor 40 is RIGHT plus BOTTOM and 36 is LEFT plus BOTTOM. A label too wide for
				// the space left of the 240-pixel edge is right-aligned at x 240; all texts sit 80
				// pixels above the hero.
				if (GameCanvas.font.stringWidth(label) > 240 - (posX - GameCanvas.cameraX)) {
					
					DrawUtil.drawOutlinedText(GameCanvas.screenGraphics, label, 240, posY + textOffsets[index] - GameCanvas.cameraY2 - 80, rgb, 16777215, 40);
				} else {
					
					DrawUtil.drawOutlinedText(GameCanvas.screenGraphics, label, posX - GameCanvas.cameraX, posY + textOffsets[index] - GameCanvas.cameraY2 - 80, rgb, 16777215, 36);
				}
			} else if (GameCanvas.font.stringWidth(label + "+" + value) > 240 - (posX - GameCanvas.cameraX)) {
				
				DrawUtil.drawOutlinedText(GameCanvas.screenGraphics, label + "+" + value, posX - GameCanvas.cameraX,
						posY + textOffsets[index] - GameCanvas.cameraY2 - 80, rgb, 16777215, 40);
			} else {
				
				DrawUtil.drawOutlinedText(GameCanvas.screenGraphics, label + "+" + value, posX - GameCanvas.cameraX,
						posY + textOffsets[index] - GameCanvas.cameraY2 - 80, rgb, 16777215, 36);
			}
		}
		
		// The stagger effect spawns once at the player's body centre; frameIndex is pushed to 1 so
		// the next draw does not spawn it again.
		if (state == 5 && frameIndex == 0 && cooldown == 0) {
			
			GameCanvas.spawnEffect(2, GameCanvas.player.bodyBox[0] + GameCanvas.cameraX + (GameCanvas.player.bodyBox[2] >> 1),
					GameCanvas.player.bodyBox[1] + GameCanvas.cameraY2 + (GameCanvas.player.bodyBox[3] >> 1), 0, 1, GameCanvas.player.facingRight);
			frameIndex = 1;
			
			if (cooldown == 0) { cooldown = 3; }
		}
		
		// The first draw with no hp starts death once: invincible, one life spent and state 6.
		if (hp <= 0 && !dying) {
			
			invincible = true;
			dying = true;
			
			if (lives > 0) { lives--; }
			
			setState(6);
		}
	}
	
	public static int getState() {
		
		return state;
	}
	
	/**
	 * Loads the stage's row for the base form, so stage 0 gives maxHp 500, maxMp 70, one segment
	 * and totalMp 70 + 70 = 140. hp starts full and mp empty.
	 */
	protected final void loadStageStats() {
		
		maxMp = stageStats[stage][1];
		maxHp = hp = stageStats[stage][0];
		totalMp = stageStats[stage][1] + stageStats[stage][3] * mpPerSegment;
		mp = 0;
		mpSegments = stageStats[stage][3];
	}
	
	protected final int nextCounter() {
		
		counter++;
		return counter;
	}
	
	/**
	 * Drops the static lion and cached images so they can be reclaimed.
	 */
	public static void releaseImages() {
		
		if (flyLionImage != null) { flyLionImage = null; }
		
		if (cachedImage != null) { cachedImage = null; }
	}
	
	/**
	 * Nulling the lion arrays stops drawFlyLions, and the camera and freeze are released.
	 */
	private void endSkill() {
		
		invincible = false;
		GameCanvas.cameraLocked = false;
		skillActive = false;
		flyTicks = 0;
		flyX = null;
		flyY = null;
		flyRects = null;
		GameCanvas.skillFreeze = false;
	}
	
	/**
	 * Draws the three lions from the last to the first, mirrored with transform 2 when facing
	 * right. While skillFreeze holds, they stay still; the seventh call clears it. After that,
	 * each call moves them 30 pixels until the first lion is a full width past the screen edge.
	 */
	public final void drawFlyLions() {
		
		GameCanvas.resetClip();
		
		if (flyX != null && flyLionImage != null) {
			
			for (int index = 2; index >= 0; index--) {
				
				if (facingRight) {
					
					GameCanvas.screenGraphics.drawRegion(flyLionImage, 0, 0, flyW, flyH, 2, flyX[index], flyY[index], 17);
				} else {
					
					GameCanvas.screenGraphics.drawImage(flyLionImage, flyX[index], flyY[index], 17);
				}
			}
		}
		
		if (flyX != null) {
			
			if (GameCanvas.skillFreeze) {
				
				if (flyTicks++ > 5) { GameCanvas.skillFreeze = false; }
				
				return;
			}
			
			if (facingRight) {
				
				if (flyX[0] > 240 + flyW) {
					
					endSkill();
					return;
				}
				
				for (int index = 0; index < 3; index++) { flyX[index] += 30; }
				
				// The rectangles are set back 30 pixels from the new x, so hits are tested where
				// the lions were just drawn.
				for (int index = 0; index < 3; index++) { flyRects[index][0] = flyX[index] - (flyW >> 1) - 30; }
				
				checkFlyLionHits();
				return;
			}
			
			if (flyX[0] < -flyW) {
				
				endSkill();
				return;
			}
			
			for (int index = 0; index < 3; index++) { flyX[index] -= 30; }
			
			for (int index = 0; index < 3; index++) { flyRects[index][0] = flyX[index] - (flyW >> 1) + 30; }
			
			checkFlyLionHits();
		}
	}
	
	/**
	 * Each lion overlapping an enemy removes 200 from that enemy's hp and counts as a hero
	 * attack. The stagger state and effect are applied only once per enemy.
	 */
	private void checkFlyLionHits() {
		
		for (byte index = 0; index < GameCanvas.enemies.length; index++) {
			
			if (GameCanvas.enemies[index] != null && GameCanvas.enemies[index].type > 0 && GameCanvas.enemies[index].type <= 14) {
				
				for (int lion = 0; lion < 3; lion++) {
					
					if (SpriteSheet.overlaps(flyRects[lion], GameCanvas.enemies[index].bodyBox)) {
						
						// Enemies already in state 7, 8 or 14 are not staggered again, but they
						// still lose hp.
						if (GameCanvas.enemies[index].state != 8 && GameCanvas.enemies[index].state != 14 && GameCanvas.enemies[index].state != 7) {
							
							GameCanvas.enemies[index].setState(8);
							GameCanvas.spawnEffect(2, GameCanvas.enemies[index].posX,
									GameCanvas.cameraY2 + GameCanvas.enemies[index].bodyBox[1] + (GameCanvas.enemies[index].bodyBox[3] >> 1), 0, 1, facingRight);
							GameCanvas.screenShake = true;
						}
						
						// The loss happens once for each overlapping lion on each call; two lions
						// over one enemy for three calls take 1200.
						GameCanvas.enemies[index].hp -= 200;
						GameCanvas.player.onAttack();
					}
				}
			}
		}
	}
	
}
