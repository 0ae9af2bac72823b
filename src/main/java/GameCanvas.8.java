/*
 * Runs the in-game screen logic for an MIDP canvas. layoutSprites moves enemies between the live
 * enemies array and the shared SpawnTable/SpawnPoints rows as the camera moves, using slot ranges
 * that depend on enemy type. wrapText, drawDialogueBox, updateSpeakerPortrait and slidePanelIn
 * together drive a typewriter-style dialogue: the panel slides up, the portrait slides in, and
 * only then does text appear, one character per frame. advanceStage, switchSoundSlot and the
 * release methods handle stage progression, one-at-a-time sound playback and freeing images. Most
 * state is static and shared with Hero, Enemy and the other game classes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

final class GameCanvas extends Canvas implements Runnable {

	/**
	 * The first layer0Bound enemy slots are reserved for types 1 to 10; the later bounds split the
	 * rest of the array by type in layoutSprites.
	 */
	private static int layer0Bound = 3;

	private static int layer1Bound;
	private static int layer2Bound;
	private static int enemyCount;

	private static int enemyEnd;

	private static int limitE;

	public static final Font font;
	/**
	 * The blank final font is assigned inside this initializer, so it is set before getHeight
	 * reads it; the arguments are the system face, plain style and small size.
	 */
	private static int fontHeight = (font = Font.getFont(0,0,8)).getHeight();
	private String[] lines,credits;
	private int[][] objectPositions;
	private byte[][] objectData;
	private String[] currentSpeakers;
	private boolean panelOpen,cutsceneActive,pendingReturn;
	private Image portraitImage;
	private int aimY,portraitX;
	private Image cursorImage2;
	private Font bodyFont;

	public static int stage;
	private boolean active;
	private boolean confirmed;
	private Image borderImage;

	private boolean guardButton;

	private boolean bossSpawned;

	private boolean clickPending;
	private boolean dialogOpen;
	private boolean actionPending;
	private Image buttonImage;
	public static Graphics screenGraphics;

	public static int gameState;

	private Image backImage,eyeImage;
	private Image backgroundImage,backImage2;

	private int charCount;
	private int chainCount;
	private String currentLine;
	private int dialogStep;
	private static int textColor = 0xffffff;
	public static int animStep;

	private int lastKey,menuOffset2,charPos;
	private int currentSoundSlot;
	private static int animTick2 = 0;
	private int hintIndex;
	public static int selectedIndex = -1;
	private boolean creditsMode,headReady,actionRunning;

	private static  long startTime  = 0L;


	public static int cameraY2 ,cameraX;
	private static SoundClip[] effects = new SoundClip[4];
	public static Enemy[] enemies;
	public static Hero player;

	private byte buttonState;
	private Image blockImage;
	private Image gameOverImage;
	private Image arrowImage;
	/**
	 * Holds the finished rows of the current dialogue page; the row still being typed lives in
	 * currentLine.
	 */
	private Vector messageQueue;
	public static GameRecord assetLoader,backupData;
	private String cutsceneTitle;
	public static boolean soundOn;
	private Image[] cachedImages;
	public static byte lives = 0;
	private int beatFrames;
	private int counter;
	private Image bigImage;
	private String speakerName;
	private Image backgroundImage2;
	private Image[] arrowImages;
	private boolean beatDone;

	/**
	 * 按层刷新敌人：把远离镜头的敌人存回数据表，再把镜头附近的敌人放入空槽
	 */
	private void layoutSprites(int layer,int frameIndex){
		// Each layer's records start at a fixed offset in the tables, so layer 2 with frameIndex 1
		// reads row 10.
		int recordIndex = 0;
		if(layer == 0){
			recordIndex = 0 + frameIndex;
		}else if(layer == 1){
			recordIndex = 4 + frameIndex;
		}else if(layer == 2){
			recordIndex = 9 + frameIndex;
		}else if(layer == 3){
			recordIndex = 15 + frameIndex;
		}
		// These rows are the arrays held in the tables, not copies, so the writes below persist
		// for later calls.
		objectData = SpawnTable.records[recordIndex];
		objectPositions = SpawnPoints.rects[recordIndex];
		for(int i = 0;i < enemies.length;i ++ ){
			// Only live, non-queued enemies of types 1 to 11 are despawned; others keep their
			// slot.
			if( enemies[i] !=  null && enemies[i].type > 0 && enemies[i].type <= 11 && !enemies[i].respawnQueued && enemies[i].health > 0){
				// An enemy is kept while near the camera or while it stands on a tile of type 2.
				if( !isNearCamera(  enemies[i].posX , enemies[i].posY  ) && TileMap.getTileType(enemies[i].posX / TileMap.tileWidth ,  enemies[i].posY / TileMap.tileHeight) != 2  ){
					int index = enemies[i].getLevel();
					// Column 10 back to 0 marks the record as out of play so the spawn loop below
					// can bring it back, with position and health restored from columns 0 to 2.
					objectData[index][10] = 0;
					objectPositions[index][0] = enemies[i].posX;
					objectPositions[index][1] = enemies[i].posY;
					objectPositions[index][2] = enemies[i].health;
					enemies[i] = null;
				}
			}
		}
		for(int i = 0;i < objectData.length ;i ++ ){
			// Columns 10 and 11 must both be 0; the first free slot in the type's range is used,
			// and if none is free the record waits for a later call.
			if( objectData[i][0] > 0 && objectData[i][0] < 11 && objectData[i][10] == 0 && objectData[i][11] == 0
				 && isNearCamera(   objectPositions[i][0]  ,  objectPositions[i][1])){
				for(int j = 0;j< layer0Bound ;j ++ ){
						if(enemies[j] == null){
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							// A spawn point already inside the 240x320 view is moved 20 px past
							// the nearer side edge, so the enemy walks in rather than popping up.
							// With cameraX 100 and spawnX 250, 250 >= 220 so it moves to 360.
							if( spawnX >= cameraX  &&  spawnX <= cameraX + 240  && spawnY >= cameraY2 && spawnY <= cameraY2 + 320){
								spawnX = spawnX >= cameraX + 120   ?  cameraX + 240 + 20  :  cameraX  - 20;
								// If the left-side position lands at x 10 or less it goes to the
								// right side instead, and near the right map edge it goes left.
								if(spawnX <= 10){
									spawnX = cameraX + 240 + 20;
								}else if(spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10){
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0],i, spawnX, spawnY,objectPositions[i][2],objectPositions[i][3],
									objectData[i][1],objectData[i][2],objectData[i][3],objectData[i][4],
									objectData[i][5],objectData[i][6],objectData[i][7],objectData[i][8],
									objectData[i][9],objectData[i][10],objectData[i][11]);
							break;
						}
				}
			}else {
				// Types 11 to 14 use slots layer0Bound up to layer1Bound.
				if (objectData[i][0] >= 11 && objectData[i][0] <= 14 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					for (int j = layer0Bound; j < layer1Bound; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				} else if (objectData[i][0] >= 31 && objectData[i][0] <= 32 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					for (int j = layer1Bound; j < layer2Bound; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				} else if (objectData[i][0] >= 15 && objectData[i][0] <= 99 && objectData[i][10] == 0
						&& objectData[i][11] == 0 && isNearCamera(objectPositions[i][0], objectPositions[i][1])) {
					// Other types from 15 to 99 may use any slot from layer1Bound to enemyCount,
					// which overlaps the range used by types 31 and 32.
					for (int j = layer1Bound; j < enemyCount; j++) {
						if (enemies[j] == null) {
							objectData[i][10] = 1;
							int spawnX = objectPositions[i][0];
							int spawnY = objectPositions[i][1];
							if (spawnX >= cameraX && spawnX <= cameraX + 240 && spawnY >= cameraY2 && spawnY <= cameraY2 + 320) {
								spawnX = spawnX >= cameraX + 120 ? cameraX + 240 + 20 : cameraX - 20;
								if (spawnX <= 10) {
									spawnX = cameraX + 240 + 20;
								} else if (spawnX >= TileMap.mapWidth * TileMap.tileWidth - 10) {
									spawnX = cameraX - 20;
								}
							}
							enemies[j] = new Enemy(objectData[i][0], i, spawnX, spawnY, objectPositions[i][2], objectPositions[i][3],
									objectData[i][1], objectData[i][2], objectData[i][3], objectData[i][4],
									objectData[i][5], objectData[i][6], objectData[i][7], objectData[i][8],
									objectData[i][9], objectData[i][10], objectData[i][11]);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a 1 px vertical track and a 5 px wide bar. Callers must keep a + b + filledValue and a
	 * + b above zero, since both are divisors.
	 */
	private static void drawStatBar(int x, int y, int y2, int y3, int a, int b, int filledValue) {
		// With y3 60, a 10, b 10 and filledValue 20, the bar is 60*20/40 = 30 px tall and starts
		// (60-30)*10/20 = 15 px below y.
		int fillHeight = y3 * filledValue / (a + b + filledValue);
		screenGraphics.setColor(0x72908D);
		screenGraphics.drawLine(x + 2, y, x + 2, y + y3 - 1);
		screenGraphics.setColor(0x756C64);
		screenGraphics.fillRect(x, y + ((y3 - fillHeight) * a / (a + b)), 5, fillHeight);
	}

	/**
	 *  换行工具
	 * @param text 长文本
	 */
		private static String[] wrapText(String text, int lineWidth) {
		// Each newline gives a break, and a run is cut once its width passes lineWidth. For
		// "ab\ncd" with a wide line the result is "ab" and "cd"; a leading newline gives an empty
		// line.
		Vector vector = new Vector();
		int charLength = text.length();
		int index = 0;
		while(index < charLength) {
			if(text.charAt(index) == '\n') {
				vector.addElement("");
				++index;
			} else {
				boolean assigned = false;
				// Starts at i = 1, so the first width test measures two characters; a single last
				// character skips the loop and is taken as the rest.
				for (int i = 1; index + i < charLength; i++) {
					if (text.charAt(index + i) == '\n') {
						String line = text.substring(index, index + i);
						vector.addElement(line);
						index += i + 1;
						assigned = true;
						break;
					}
					// Measures characters index to index+i inclusive, so on overflow the line ends
					// just before the character at index+i.
					if (font.charsWidth(text.toCharArray(), index, i + 1) > lineWidth) {
						String segment = text.substring(index + i, index + i + 1);

						// 标点不放到行首
						if (!segment.equals("，") && !segment.equals(",") &&
								!segment.equals("。") && !segment.equals(".") &&
								!segment.equals("？") && !segment.equals("?") &&
								!segment.equals("！") && !segment.equals("!") &&
								!segment.equals("……") && !segment.equals("…") &&
								!segment.equals("：") && !segment.equals(":")) {
							String line = text.substring(index, index + i);
							vector.addElement(line);
							index += i;
						} else {
							// The break moves one character back, so the character before the
							// punctuation goes to the next line with it.
							String line = text.substring(index, index + i - 1);
							vector.addElement(line);
							index += i - 1;
						}

						assigned = true;
						break;
					}
				}

				// No newline and no overflow up to the end of the text: the remainder is the last
				// line.
				if (!assigned) {
					String rest = text.substring(index);
					vector.addElement(rest);
					break;
				}
			}
		}
		String[] result = new String[vector.size()];

		for(int i = 0; i < result.length; i++) {
			result[i] = (String)vector.elementAt(i);
		}

		return result;
	}

	/**
	 * Used before a new dialogue starts so typing restarts at the first line with an empty page.
	 */
	private void resetTextState() {
		this.dialogStep = 0;
		this.currentLine = "";
		this.charCount = 0;
		this.chainCount = 0;
		this.charPos = 0;
		this.messageQueue.removeAllElements();
		this.clickPending = false;
		this.actionRunning = false;
		this.hintIndex = 0;
	}

	/**
	 * 绘制对话框，逐字显示当前台词
	 */
	private void drawDialogueBox(int x, int y, int width, int height) {
		// The overlay image is built once and shared through Hero, then tiled 4x4 from the
		// top-left corner to dim the screen.
		if(Hero.cachedImage == null) {
			Hero.cachedImage = GfxUtil.createMaskedImage("trans.png", "transt.png");
		}

		for(int i = 0; i < 4; ++i) {
			for(int j = 0; j < 4; ++j) {
				screenGraphics.drawImage(Hero.cachedImage, i * Hero.cachedImage.getWidth(), j * Hero.cachedImage.getHeight(), 20);
			}
		}

		if(portraitImage != null) {
			// Anchor 36 is bottom-left, so the portrait stands on the top edge of the text box at
			// y.
			screenGraphics.drawImage(portraitImage, portraitX, y, 36);
		}

		screenGraphics.setColor(textColor);
		int nameBoxWidth = bodyFont.stringWidth(speakerName) + 20;
		drawFrame(screenGraphics, this.menuOffset2, y - 30, nameBoxWidth, 42);
		screenGraphics.drawString(speakerName, this.menuOffset2 + (nameBoxWidth - bodyFont.stringWidth(speakerName)) / 2, y, 36);
		drawFrame(screenGraphics, 0, y, 240, fontHeight * 3);

		// Text only advances after the panel has slid into place and the portrait has stopped
		// moving.
		if(this.panelOpen && this.headReady) {
			try {
				int lineHeight = fontHeight + 4;
				this.currentLine = this.lines[this.dialogStep];
				// hintIndex above 0 means a pause is running, so no new character is revealed
				// during it.
				if(this.hintIndex == 0) {
					++this.charCount;
				}

				if(this.charPos < this.currentLine.length()) {
					// chainCount is where the current row starts in the line and charCount is how
					// many characters of it are shown.
					if(this.currentLine.length() >= this.chainCount + this.charCount) {
						this.currentLine = this.currentLine.substring(this.chainCount, this.chainCount + this.charCount);
					}

					// When the visible row gets wider than width minus fontHeight it is moved to
					// messageQueue and a new row starts after charPos.
					if(font.stringWidth(this.currentLine) > width - fontHeight) {
						this.charCount = 0;
						this.chainCount = this.charPos + 1;
						this.messageQueue.addElement(this.currentLine);
						this.currentLine = "";
					}

					if(this.hintIndex == 0) {
						++this.charPos;
					}

					// With two full rows showing, the page is held for 10 frames, then
					// clickPending clears it and typing goes on.
					if(this.messageQueue.size() >= 2) {
						++this.hintIndex;
						if(this.hintIndex == 10) {
							this.hintIndex = 0;
							this.charCount = 0;
							this.currentLine = "";
							this.clickPending = true;
						}
					}
				} else {
					// The whole line is shown: after 9 frames of pause either the next line starts
					// or, on the last line, the dialogue ends.
					++this.hintIndex;
					if(!this.currentLine.equals("")) {
						if(this.chainCount >= 0 && this.currentLine.length() >= this.chainCount + this.charCount - 1 && this.chainCount <= this.chainCount + this.charCount - 1) {
							this.currentLine = this.currentLine.substring(this.chainCount, this.chainCount + this.charCount - 1);
						} else {
							this.currentLine = "";
						}
					}

					if(this.hintIndex == 9) {
						this.hintIndex = 0;
						if(this.dialogStep < this.lines.length - 1) {
							 this.charCount = 0;
								this.charPos = 0;
								this.chainCount = 0;
								this.currentLine = "";
								this.clickPending = true;
								++this.dialogStep;
						} else {
							// bossSpawned set means the last line of this dialogue also moves to
							// the next stage.
							if(this.bossSpawned) {
								advanceStage();
							}

							// Whether confirmed or guardButton flips depends on the stage and on
							// animTick2; each branch also zeroes the typing counters.
							switch(stage) {
								case 0:
									if(animTick2 == 1) {
										if(this.guardButton) {
											this.guardButton = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
									break;
								case 1:
									if(animTick2 == 0) {
										if(this.confirmed) {
											this.confirmed = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
									break;
								case 2:
									if(animTick2 == 0 || animTick2 == 4 && this.bossSpawned) {
										if(this.confirmed) {
											this.confirmed = false;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										} else {
											this.confirmed = true;
											this.charCount = 0;
											this.chainCount = 0;
											this.charPos = 0;
										}
									}
							}

							// Clearing actionRunning marks the dialogue as finished.
							this.actionRunning = false;
						}
					}
				}

				if(this.clickPending) {
					this.clickPending = false;
					this.messageQueue.removeAllElements();
				}

				for(int i = 0; i < this.messageQueue.size(); ++i) {
					GfxUtil.drawShadowText(screenGraphics, (String)this.messageQueue.elementAt(i), x, y + 8 + i * lineHeight);
				}

				GfxUtil.drawShadowText(screenGraphics, this.currentLine, x, y + 8 + this.messageQueue.size() * lineHeight);
			} catch (Exception ex) {
				ex.printStackTrace();
				this.actionRunning = false;
			}

			screenGraphics.setColor(0xffffff);
			// The clip is left at this bottom strip after the method returns, so later drawing in
			// the same frame is limited to it unless the caller resets it.
			screenGraphics.setClip(0, 315 - fontHeight, 240, 5 + fontHeight);
			if(this.bigImage == null) {
				this.bigImage = loadImage("skip.png");
			}

			// Anchor 40 is bottom-right, so the image sits 5 px in from the bottom-right corner.
			screenGraphics.drawImage(bigImage, 235, 315, 40);
		}
  }

	/**
	 * 关卡推进
	 */
	private void advanceStage() {
		// Stage 3 is the last: the game goes to state 22 with a wrapped title, the player
		// restarts, stage goes back to 0 and progress is saved before images are freed.
		if(stage == 3) {
			gameState = 22;
			player.autoAttack = true;
			credits = wrapText(this.cutsceneTitle, 200);
			player.restart();
			stage = 0;
			selectedIndex = -1;
			animTick2 = 0;
			player.saveItems(assetLoader);
			player.saveAttributes(backupData);
			releaseImages2();
		} else {
			++stage;
			// player.stage only goes up while it is below 4, and skillLevel goes up with it.
			if(player.stage < 4) {
				++player.stage;
				++player.skillLevel;
			}

			player.loadStageStats();
			creditsMode = true;
			animTick2 = 0;
			// Items and attributes are saved to two separate records after the new stage stats are
			// loaded.
			player.saveItems(assetLoader);
			player.saveAttributes(backupData);
			gameState = 20;
			resetPlayerPosition();
			updatePlayerFacing();
		}
	}

	/**
	 * 更新立绘
	 */
	private void updateSpeakerPortrait() {
		// The portrait file is loaded again only when the speaker changes (lastKey) or no portrait
		// is held. A name that matches none of the branches leaves the previous portrait and name
		// in place.
		if(this.currentSpeakers[this.dialogStep].equals("谢逊")) {
			if(this.lastKey != 0 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_0.png");
				// This speaker enters from the left: the portrait starts just off screen and moves
				// 10 px each frame until it is within 10 px of 0, then snaps to 0.
				this.portraitX = 0 - this.portraitImage.getWidth();
				this.headReady = false;
			}

			this.lastKey = 0;
			this.speakerName = "谢逊";
			// The name box goes on the opposite (right) side from the portrait.
			this.menuOffset2 = 240 - (bodyFont.stringWidth(this.speakerName) + 20);
			if(this.panelOpen) {
				if(this.portraitX < -10) {
					this.portraitX += 10;
				} else {
					this.portraitX = 0;
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("张莉")) {
			// The other speakers enter from the right. For an 80 px image the portrait goes 240,
			// 230 … 170, then snaps to 160 and sets headReady.
			if(this.lastKey != 1 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_1.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.lastKey = 1;
			this.speakerName = "张莉";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("空见大师")) {
			if(this.lastKey != 2 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_2.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.lastKey = 2;
			this.speakerName = "空见大师";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("灭绝师太")) {
			if(this.lastKey != 3 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_3.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.lastKey = 3;
			this.speakerName = "灭绝师太";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("陈友谅")) {
			if(this.lastKey != 4 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_4.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.lastKey = 4;
			this.speakerName = "陈友谅";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		} else if(this.currentSpeakers[this.dialogStep].equals("成昆")) {
			if(this.lastKey != 5 || this.portraitImage == null) {
				this.portraitImage = loadResourceImage("/head_5.png");
				this.portraitX = 240;
				this.headReady = false;
			}

			this.lastKey = 5;
			this.speakerName = "成昆";
			this.menuOffset2 = 0;
			if(this.panelOpen) {
				if(this.portraitX > 240 - this.portraitImage.getWidth() + 10) {
					this.portraitX -= 10;
				} else {
					this.portraitX = 240 - this.portraitImage.getWidth();
					this.headReady = true;
				}
			}
		}

	}

	private void slidePanelIn() {
			// Raises the panel 10 px a call until it is within 10 px of its resting top, 320 -
			// 3*fontHeight; with fontHeight 14 it goes 320, 310 … 280, then snaps to 278 and
			// opens.
			if(this.aimY > 320 - fontHeight * 3 + 10) {
				this.aimY -= 10;
			} else {
				this.aimY = 320 - fontHeight * 3;
				this.panelOpen = true;
			}
	}

	/**
	 * Runs only once for each time active is set: the player goes to state 0 and a fresh dialogue
	 * is flagged as running.
	 */
	private void finishSelection() {
		if(active) {
			player.setState(0);
			this.active = false;
			resetTextState();

			this.dialogOpen = true;
			this.actionPending = true;
			this.actionRunning = true;
		}
	}

	/**
	 * Same as finishSelection, but starts the cutscene path, guarded by pendingReturn.
	 */
	private void finishPanel() {
		if(this.pendingReturn) {
			this.pendingReturn = false;
			resetTextState();

			this.cutsceneActive = true;
			this.actionPending = true;
			this.actionRunning = true;
		}
	}

	private void drawBeatFlash() {
		++this.beatFrames;
		// The flash lasts 50 calls; after that sound is turned off and the cutscene is handed on
		// through finishPanel.
		if(this.beatFrames > 50) {
			soundOn = false;
			this.beatDone = false;
			finishPanel();
		} else {
			soundOn = true;
			if(Hero.cachedImage == null) {
				Hero.cachedImage = GfxUtil.createMaskedImage("trans.png", "transt.png");
			}

			// Frames are loaded lazily by index; arrowImages must hold at least two, since
			// animStep % 2 picks between 0 and 1.
			for(int i = 0; i < this.arrowImages.length; ++i) {
				if(this.arrowImages[i] == null) {
					this.arrowImages[i] = loadImage(new StringBuffer().append("/beat_").append(i).append(".png").toString());
				}
			}

			for(int i = 0; i < 4; ++i) {
				for(int j = 0; j < 4; ++j) {
					screenGraphics.drawImage(Hero.cachedImage, i * Hero.cachedImage.getWidth(), j * Hero.cachedImage.getHeight(), 20);
				}
			}

			screenGraphics.drawImage(this.arrowImages[animStep % 2], 160, 80, 20);
		}
	}

	/**
	 *  释放
	 */
	private void releaseImages() {
		// Drops the references and then asks for a garbage collection so the images can be
		// reclaimed before the next screen loads.
		for(int i = 0; i < this.cachedImages.length; ++i) {
			this.cachedImages[i] = null;
		}

		this.backImage = null;
		this.eyeImage = null;
		this.backgroundImage = null;
		this.backImage2 = null;
		this.buttonImage = null;
		this.backgroundImage2 = null;
		System.gc();
	}

	private void switchSoundSlot(int slot) {
		// Only one slot plays at a time: choosing a different slot first stops and releases every
		// playing clip.
		if(currentSoundSlot != slot) {
			releaseAllSounds();
			currentSoundSlot = slot;
		}

		// The volume control is fetched once, on the first play, and set to lives * 7, so lives 5
		// gives 35.
		if(effects[slot] != null && effects[slot].state == SoundClip.STATE_STOPPED) {
			effects[slot].play();
			if(effects[slot].volumeControl == null) {
				effects[slot].volumeControl = (VolumeControl)effects[slot].player.getControl("VolumeControl");
				effects[slot].setVolume(lives * 7);
			}
		}

		// buttonState holds the last applied level, so the volume is set again only when lives
		// changes.
		if(effects[slot] != null && effects[slot].state == SoundClip.STATE_PLAYING && lives != buttonState) {
			effects[slot].setVolume(lives * 7);
			buttonState = lives;
		}

	}

	private static void releaseSoundSlot(int slot) {
		// Only a playing clip is stopped, released and nulled; a nulled slot stays silent in
		// switchSoundSlot until effects[slot] is filled again.
		if(effects[slot] != null && effects[slot].state == SoundClip.STATE_PLAYING) {
			effects[slot].stop();
			effects[slot].release();
			effects[slot] = null;
		}
	}

	public final void releaseAllSounds() {
		for(int i = 0; i < effects.length; ++i) {
			releaseSoundSlot(i);
		}
	}

	/**
	 * The softkey image holds both labels side by side: the left half is drawn at the bottom-left
	 * only when hasLeft is true, and the right half is always drawn at the bottom-right.
	 */
	private void drawSoftkeys(Graphics g, boolean hasLeft, boolean hasRight) {
		if(cursorImage2 == null) {
			cursorImage2 = loadImage("softkey.png");
		}

		if(hasLeft) {
			GfxUtil.drawAligned(g, cursorImage2, 0, 0, cursorImage2.getWidth() >> 1, cursorImage2.getHeight(), 0, 0, 320 - cursorImage2.getHeight(), 20);
		}

		GfxUtil.drawAligned(g, cursorImage2, cursorImage2.getWidth() >> 1, 0, cursorImage2.getWidth() >> 1, cursorImage2.getHeight(), 0, 240 - (cursorImage2.getWidth() >> 1), 320 - cursorImage2.getHeight(), 20);
	}

}
