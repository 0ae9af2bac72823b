/**
 * Shared base for sprite-driven entities; frameBuffer and attributeBuffer hold four ints each,
 * allocated once here and handed out by reference, never copied.
 */
public abstract class AnimatedEntity {
    protected boolean active;

    public boolean mirrored;

    protected int offsetX;
    protected int offsetY;
    protected int frameTimer;
    protected int frameCounter;
    protected int phase;
    protected int width;
    protected int elapsed;
    protected int repeatCount;
    protected int loopLimit;

    protected int[] frameBuffer;
    protected int[] attributeBuffer;

    protected AnimatedEntity() {
        frameBuffer = new int[4];
        attributeBuffer = new int[4];
    }

    protected final int[] getFrameBuffer() {
        return frameBuffer;
    }

    protected final int[] getAttributeBuffer() {
        return attributeBuffer;
    }
}
