/**
 * Shared base for sprite-driven entities; bodyBox and attackRect hold four ints each,
 * allocated once here and handed out by reference, never copied.
 */
public abstract class AnimatedEntity {
    protected boolean facingRight;

    public boolean invincible;

    protected int hp;
    protected int maxHp;
    protected int mp;
    protected int totalMp;
    protected int attackPower;
    protected int posX;
    protected int posY;
    protected int screenX;
    protected int screenY;

    protected int[] bodyBox;
    protected int[] attackRect;

    protected AnimatedEntity() {
        bodyBox = new int[4];
        attackRect = new int[4];
    }

    protected final int[] getBodyRect() {
        return bodyBox;
    }

    protected final int[] getAttackRect() {
        return attackRect;
    }
}
