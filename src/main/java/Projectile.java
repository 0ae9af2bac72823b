/*
 * Moves one projectile horizontally each frame and tests it against the player. The constructor
 * turns the start and target points into a signed horizontal step and picks an image and size by
 * id. updateAndRender then moves it by that step and ends it when it hits the player's bodyBox,
 * which subtracts damage and sets player state 5, or when it leaves the area around the camera.
 * posY never changes after construction, and once active is false every call does nothing.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Projectile {

    /**
     * Set false at construction when start and target coincide, on a hit, or on leaving the camera
     * margin.
     */
    public boolean active = false;
    private int posX, posY;
    private int width = 61;
    private int height = 10;
    private int targetX = 0;
    private int targetY = 0;
    private int velocityX;
    private int damage;

    private int speed;
    private Image image;
    private int tick = 0;
    private int[] collisionBox = new int[4];

    public Projectile(int x, int y, int targetX, int targetY, int atk, int speed, int id) {
        active = true;

        this.posX = x;
        this.posY = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.damage = atk;
        this.speed = speed;

        int dx, dy;


        dx = this.targetX - posX;
        dy = this.targetY - posY;

// X、Y方向都无变化
        if (dx == 0 && dy == 0) {
            this.active = false;
        }

// X、Y方向都有变化，根据角度进行计算
        else if (dx != 0 && dy != 0) {
            // Only a horizontal step is kept, and integer division truncates it. For speed 4 and
            // dx 30 the step is 4. For speed 8, dx -5 and dy 20 it is |-40 / 20| = 2, signed by dx
            // to -2. With dx 1 it truncates to 0, so the projectile stays put and render draws
            // nothing.
            if (Math.abs(dx) > Math.abs(dy)) {
                // x轴移动较大
                velocityX = (speed * dx)
                        / Math.abs(dx);
                int moveY = Math.abs((dy * speed) / dx);
                int ty = Math.abs(dy);
            } else {
                // y轴移动较大
                velocityX = Math.abs((dx * speed) / dy)
                        * dx / Math.abs(dx);
                int moveY = Math.abs(dy);
            }
        }
// X方向无变化Y方向有变化
        else if (dx == 0) {
            // With no horizontal distance velocityX stays 0, so the projectile never moves.
            int ty = Math.abs(dy);
        }

// X方向有变化Y方向无变化
        else if (dy == 0) {
            velocityX = (speed * dx)
                    / Math.abs(dx);
        }

        if (image == null) {

            // Ids other than 0 and 1 load no image and keep the 61 by 10 default size.
            if (id == 0) {
                this.image = GameCanvas.loadImage("/arrow.png");
                this.width = 61;
                this.height = 10;
            } else if (id == 1) {
                this.image = GameCanvas.loadImage("/wood.png");
                this.width = 15;
                this.height = 10;
            }

        }
    }

    public final void updateAndRender() {
        if (!active) {
            return;
        }

        update();

        render();
    }

    private void update() {

        if (!active) {
            return;
        }

        tick++;
        if (tick > Integer.MAX_VALUE) {
            tick = 0;
        }

        posX += velocityX;

        // Screen-space rectangle centred on the projectile, in world coordinates minus the camera.
        int[] box = new int[]{
                (posX - width / 2 ) - GameCanvas.cameraX,
                (posY - height / 2) - GameCanvas.cameraY2,
                width,
                height
        };

        collisionBox = GameCanvas.player.bodyBox;// 主角碰撞框

        boolean checkCollision = SpriteSheet.overlaps(collisionBox, box);
        // A hit retires the projectile at once, so damage lands a single time. Otherwise, leaving
        // the camera-relative range -10..250 horizontally or -10..330 vertically retires it
        // without damage.
        if (checkCollision) {
            active = false;
            GameCanvas.player.hp -= damage;
            GameCanvas.player.setState(5);
        } else if (posX < (-10) + GameCanvas.cameraX || posX > (250) + GameCanvas.cameraX
                || posY < (-10) + GameCanvas.cameraY2 || posY > 330 + GameCanvas.cameraY2) {
            active = false;
        }



    }

    // drawn once more in the frame the projectile is deactivated
    private void render() {

        int clipX = GameCanvas.screenGraphics.getClipX();
        int clipY = GameCanvas.screenGraphics.getClipY();
        int clipWidth = GameCanvas.screenGraphics.getClipWidth();
        int clipHeight = GameCanvas.screenGraphics.getClipHeight();

        // Confines drawing to the projectile's own rectangle. The clip saved above is restored
        // afterwards so that later drawing is not cut off.
        GameCanvas.screenGraphics.setClip((posX - width / 2) - GameCanvas.cameraX, (posY - height / 2) - GameCanvas.cameraY2, width, height);

        // Zero velocity draws nothing. A leftward step uses the image as stored, and a rightward
        // step mirrors it.
        if (velocityX < 0) {
            GameCanvas.screenGraphics.drawImage(image, (posX - width / 2) - GameCanvas.cameraX, (posY - height / 2) - GameCanvas.cameraY2, 20);
        } else if (velocityX > 0) {

            int transform = Sprite.TRANS_MIRROR;
            GameCanvas.screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, (posX - width / 2) - GameCanvas.cameraX, (posY - height / 2) - GameCanvas.cameraY2, 20);

        }

        GameCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
