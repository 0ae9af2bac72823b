/*
 * Runs a step-by-step control tutorial as a small state machine, advanced once per tick by update
 * and painted by draw. Each step types a hint into a bottom text box (phase 0). It then shows the
 * step's keys above the player until markStepDone flags the step (phase 1). Finally it tops up the
 * player's mp before certain steps and advances (phase 2). stepDone is created only by the
 * constructor, so markStepDone needs a constructed instance. After the last step the tutorial
 * unpauses the game, releases the camera, zeroes the hp of qualifying enemies and clears
 * GameCanvas.tutorial.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TutorialScreen {

    public static boolean enabled = true;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static int lineHeight = 0;
    private static int charWidth = 0;
    private Image teachButtonImage;
    private Image teachNumberImage;

    /**
     * Current phase: 0 types the hint, 1 waits for the step to be done, 2 reports success and
     * advances.
     */
    private static int stepPhase = 0;
    /**
     * Position in stepOrder, bounded by stepCount, which is the number of key sequences.
     */
    private static int stepIndex = 0;
    private static int stepCount = 0;
    public static int playTicks = 0;
    public static boolean lockCamera = true;
    /**
     * One flag per step, indexed by the values in stepOrder and set through markStepDone.
     */
    private static boolean[] stepDone;
    /**
     * Ticks spent in phase 1 after the step is flagged. Ten must pass before phase 2.
     */
    private static int holdTicks = 0;
    private static int tickCounter = 0;

    private static final String[] stepTexts = {
            "按2、4、6、8进行移动",
            "按5进行攻击。",
            "按5-5-5-5进行霹雳斩。",
            "按3-3-3-3进行屠龙挑，进行浮空攻击，会消耗少量的狮魂。",
            "狮魂值已经满足变身，按9进行变身狮王，变身状态会慢慢的消耗狮魂。",
            "在狮王状态下，选择下方技能后，按5-5-5-5，释放连续技和狮王技，会消耗一定量的狮魂。",
            "当学会两个技能后，用#键进行切换狮王技。"
    };

    private static final String[] stepResults = {
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功",
            "操作成功"
    };

    /**
     * Keys drawn as buttons in phase 1 for each step. Its length sets stepCount, and draw indexes
     * it by stepIndex directly.
     */
    private int[][] stepKeys = {
            {2, 4, 6, 8},
            {5},
            {5, 5, 5, 5},
            {3, 3, 3, 3},
            {9},
            {5, 5, 5, 5}
    };

    /**
     * Maps a step position to the index used for hint texts, result texts and stepDone.
     */
    private static int[] stepOrder = {
            0, 1, 2, 3, 4, 5
    };

    private static int charsPerLine = 0;
    private static int boxLines = 0;
    private static int boxWidth = 0;
    private static int boxHeight = 0;
    private static int pageStart = 0;
    private static int pageEnd = 0;
    private static int pageLength = 0;
    private static int maxCharsPerPage = 0;
    private static int pageIndex = 0;
    private static int charIndex = 0;
    private static int charTick = 0;
    public static boolean typing = false;
    /**
     * typeText consumes this flag. At a page end it turns the page, and at the end of the text it
     * starts the 5-call finish. Nothing in this class sets it true.
     */
    public static boolean advance = false;
    public static boolean textFinished = false;

    public TutorialScreen() {
        init();
    }

    private void init() {
        enabled = true;
        stepIndex = 0;
        lockCamera = true;
        tickCounter = 0;
        holdTicks = 0;
        advance = false;
        // stepDone is rebuilt here with one false flag per key sequence. charWidth is the width of
        // a single CJK glyph and sets the column width of the text grid.
        stepDone = new boolean[stepCount = stepKeys.length];
        playTicks = 0;
        for (int i = 0; i < stepDone.length; i++) {
            stepDone[i] = false;
        }
        lineHeight = font.getHeight() + 2;
        charWidth = font.stringWidth("赵");
        // Entering phase 0 here starts typing the first hint immediately.
        setPhase(0);

        if (teachButtonImage == null) {
            teachButtonImage = GameCanvas.loadResourceImage("/teachbutton.png");
        }

        if (teachNumberImage == null) {
            teachNumberImage = GameCanvas.loadResourceImage("/teachnumber.png");
        }

    }

    /**
     * Resets progress fields but leaves stepDone, the phase and the typewriter as they are.
     */
    public static void resetState() {
        enabled = true;
        stepIndex = 0;
        lockCamera = true;
        tickCounter = 0;
        holdTicks = 0;
        advance = false;
    }

    /**
     * The direct argument is not read. stepId must be 0 to 5.
     */
    public static void markStepDone(int stepId, boolean direct) {
        stepDone[stepId] = true;
    }

    private void setPhase(int phase) {
        stepPhase = phase;
        switch (phase) {

            case 0:// 打印引导内容
                beginTyping();
                typeText(stepTexts[stepOrder[stepIndex]]);
                break;
            case 1:// 等待按键
                break;
            case 2:// 发奖励
                beginTyping();
                typeText(stepResults[stepOrder[stepIndex]]);
                int idx = stepOrder[stepIndex];
                // With six steps this check admits stepIndex 0 to 3. So mp becomes 20 when step 2
                // finishes, and totalMp when step 3 finishes.
                if (stepDone[idx] && stepIndex + 1 < stepOrder.length - 1) {
                    if (stepOrder[stepIndex + 1] == 3) {
                        GameCanvas.player.mp = 20;
                    }

                    if (stepOrder[stepIndex + 1] == 4) {
                        GameCanvas.player.mp = ((Hero) GameCanvas.player).totalMp;
                    }
                }

                holdTicks = 0;
                // Past the last step the index is held at the final step and the tutorial ends,
                // with GameCanvas.tutorial cleared last.
                if (++stepIndex >= stepCount) {
                    stepIndex = stepCount - 1;
                    enabled = false;
                    typing = false;
                    GameCanvas.paused = false;
                    lockCamera = false;
                    for (int i = 0; i < GameCanvas.enemies.length; i++) {
                        if (GameCanvas.enemies[i] != null) {
                            // Only enemies that are alive, not invincible and of type 1 to 10 are
                            // set to hp 0.
                            if (GameCanvas.enemies[i].invincible == false
                                    && GameCanvas.enemies[i].hp > 0
                                    && GameCanvas.enemies[i].type > 0 && GameCanvas.enemies[i].type <= 10) {
                                GameCanvas.enemies[i].hp = 0;
                            }
                        }
                    }
                    playTicks = 0;
                    Hero.addText("教学完成", "-1", "黄");
                    GameCanvas.tutorial = null;
                }
                break;
        }
    }

    /**
     * Example: with charWidth 12, a line holds (240 - 20) / 12 = 18 characters and a page holds
     * 54.
     */
    private static void beginTyping() {
        typing = true;
        /**
         * 显示打字机效果的行数
         */
        boxLines = 3;

        /**
         * 打字机对话框宽度，默认屏幕边框宽度
         */
        boxWidth = 240;

        /**
         * 打字机对话框高度，根据行数和lineHeight自动计算
         */
        boxHeight = (lineHeight + 4) * boxLines;

        /**
         * 自动根据行宽度计算每一行能打印多少个字
         */
        charsPerLine = (boxWidth - 20) / charWidth;

        /**
         * 当前页面字的开始位置
         */
        pageStart = 0;

        /**
         * 当前页面字的结束位置
         */
        pageEnd = 0;

        /**
         * 下一页字的开始位置到结束位置的总长度
         */
        pageLength = 0;

        /**
         * 当前打印到多少页面
         */
        pageIndex = 0;

        /**
         * 一个页面能最多能放多少个字，根据行数自动计算
         */
        maxCharsPerPage = boxLines * charsPerLine;

        // 重置
        charIndex = 0;
        charTick = 0;
    }

    /**
     * Called once per tick with the same text. Each call reveals at most one character.
     */
    private static void typeText(String text) {
        if (!typing) {
            return;
        }

        int textLength = text.length();

        // A text shorter than a page uses a single page. A longer one recomputes the window of the
        // current page from pageIndex. Example: 60 characters at 54 per page give pages 0..54 and
        // 54..60.
        if (textLength < maxCharsPerPage) {
            pageStart = 0;
            pageEnd = textLength;
            pageLength = 0;
            pageIndex = 0;
        } else {

            if (pageEnd < textLength) {
                pageStart = pageIndex * maxCharsPerPage;
                pageLength = textLength - pageStart;
                if (pageLength > maxCharsPerPage) {
                    pageEnd = pageStart + maxCharsPerPage;
                } else {
                    pageEnd = textLength;
                }
            }
        }

        if (charIndex >= textLength) {

            // At the end of the text, advance starts a countdown of 5 calls on charTick. When it
            // runs out, typing stops, which lets update move to phase 1.
            if (advance) {
                charIndex = textLength;
                if (advance) {
                    if (++charTick >= 5) {
                        charTick = 0;
                        typing = false;
                        advance = false;
                    }
                }
            }

            textFinished = true;
            return;
        }

        // Typing pauses at a page end until advance turns the page.
        if (charIndex >= pageEnd) {
            // 整页结束
            if (advance) {
                pageIndex++;// 进入下一页
                charIndex = pageEnd;// 下一页开始
                advance = false;
            }

            textFinished = true;
            return;
        }

        // charTick is 0 here, so every call that reaches this line reveals a character.
        if (++charTick > 0) {
            charTick = 0;
            charIndex++;
            textFinished = false;
        }
    }

    public final void update() {
        if (++tickCounter > 100) {
            tickCounter = 0;
        }
        switch (stepPhase) {
            case 0:
                typeText(stepTexts[stepOrder[stepIndex]]);
                if (!typing) {
                    setPhase(1);
                }
                break;
            case 1: {

                int idx = stepOrder[stepIndex];

                // Once the step is flagged, 10 more ticks pass before setPhase(2) advances the
                // step.
                if (stepDone[idx]) {
                    if (holdTicks < 10) {
                        holdTicks++;
                    } else {
                        setPhase(2);
                    }
                    return;
                }
            }
            break;
            case 2:
                // setPhase(2) has already advanced stepIndex, so returning to phase 0 types the
                // next step's hint.
                Hero.addText("操作成功", "-1", "黄");
                setPhase(0);
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g) {
        g.setColor(0x000000);
        g.setFont(font);

        switch (stepPhase) {

            case 0: {
                g.setColor(0xFFFFFF);

                // The box sits on the bottom edge: its top is 320 minus boxHeight.
                int top = 320 - (lineHeight + 4) * boxLines;
                int textY = top + 5;

                GameCanvas.drawFrame(g, 0, top, boxWidth, boxHeight);

                // stepPhase is 0 here, so only the hint text is ever drawn; the result-text
                // branch does not run.
                switch (stepPhase) {
                    case 0:
                        // Characters are laid out on a grid from the page start. Example: with 18
                        // per line, offset 20 lands in column 2 of row 1.
                        for (int i = pageStart; i < charIndex; i++) {
                            g.drawString(stepTexts[stepOrder[stepIndex]].substring(i, i + 1),
                                    10 + (i - pageStart) % charsPerLine * charWidth,
                                    textY + (i - pageStart) / charsPerLine * lineHeight,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    case 2:
                        for (int i = pageStart; i < charIndex; i++) {
                            g.drawString(stepResults[stepOrder[stepIndex]].substring(i, i + 1),
                                    10 + (i - pageStart) % charsPerLine * charWidth,
                                    textY + (i - pageStart) / charsPerLine * lineHeight,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    default:
                        break;
                }
                g.setColor(0xFFFF00);
                break;
            }

            case 1: {
                // teachButtonImage holds two button frames side by side, each half its width, and
                // the row of buttons is centred on the player. Example: a 40 pixel image and 4
                // keys give x = screenX - 40.
                int x = GameCanvas.player.screenX - teachButtonImage.getWidth() / 2 * stepKeys[stepIndex].length / 2;
                int y = GameCanvas.player.posY - GameCanvas.cameraY2 - 100;
                for (int i = 0; i < stepKeys[stepIndex].length; i++) {
                    // animStep values 4 and 5 of every 6 show the left frame with its digit 2
                    // pixels higher. Values 0 to 3 show the right frame.
                    if (GameCanvas.animStep % 6 > 3) {

                        DrawUtil.drawAligned(g, teachButtonImage,
                                0, 0,
                                teachButtonImage.getWidth() >> 1, teachButtonImage.getHeight(),
                                Sprite.TRANS_NONE,
                                x + i * teachButtonImage.getWidth() / 2, y,
                                20);

                        // teachNumberImage is a strip of 11 equal glyph cells, and the key's digit
                        // is centred in its button.
                        GameCanvas.drawDigits(g, teachNumberImage, 11, stepKeys[stepIndex][i],
                                x + i * teachButtonImage.getWidth() / 2 + ((teachButtonImage.getWidth() / 2) - (teachNumberImage.getWidth() / 11)) / 2,
                                y + ((teachButtonImage.getHeight() - teachNumberImage.getHeight()) / 2) - 2, 0);

                    } else {

                        DrawUtil.drawAligned(g, teachButtonImage,
                                0 + (teachButtonImage.getWidth() >> 1), 0,
                                teachButtonImage.getWidth() >> 1, teachButtonImage.getHeight(),
                                Sprite.TRANS_NONE,
                                x + i * teachButtonImage.getWidth() / 2, y,
                                20);

                        GameCanvas.drawDigits(g, teachNumberImage, 11, stepKeys[stepIndex][i],
                                x + i * teachButtonImage.getWidth() / 2 + ((teachButtonImage.getWidth() / 2) - (teachNumberImage.getWidth() / 11)) / 2,
                                y + ((teachButtonImage.getHeight() - teachNumberImage.getHeight()) / 2), 0);
                    }
                }
                break;
            }
        }
    }
}
