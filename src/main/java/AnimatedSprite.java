/*
 * Plays frame animations from a sprite sheet laid out as a grid of equal cells, keeping playback
 * state packed into ints. Each animation has a frame-table entry set through setFrameEntry.
 * setAnimation picks an entry and writes its first frame into state, updateFrame advances the
 * frame from elapsed wall-clock time, and draw clips to the frame's screen rectangle and offsets
 * the whole sheet so only the current cell shows. state holds the frame in bits 8-15, the
 * animation id in bits 2-7, a playing bit at bit 1 and a repeat bit at bit 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    long frameStartTime;
    int state;
    /**
     * Packs the origin x in the high 16 bits and y in the low 16; both are subtracted from the
     * drawing position.
     */
    private int origin;
    /**
     * Frame width in the high 16 bits, height in the low 16.
     */
    int frameSize;
    private int[] frameTable;
    private boolean clearOnEnd;
    private boolean mirrored;

    public AnimatedSprite(int originX, int originY, int frameWidth, int frameHeight, int totalFrames, boolean mirrored) {
        this.origin = (originX << 16) | originY;
        this.frameTable = new int[totalFrames];
        this.frameSize = (frameWidth << 16) | frameHeight;
        this.mirrored = mirrored;
    }

    public void clearFrames() {
        this.frameTable = null;
    }

    /**
     * Packs duration (milliseconds per frame) into bits 16-31, startFrame into bits 8-15 and
     * loopStart into bits 0-7. updateFrame treats the low byte as the last frame before ending or
     * wrapping, and the middle byte as the frame it wraps back to. Values are masked to their
     * fields, so a frame above 255 wraps around.
     */
    public void setFrameEntry(int index, int startFrame, int loopStart, int duration) {
        frameTable[index] = ((duration & 0xFFFF) << 16)
                | (((startFrame & 0xFF) << 8) | (loopStart & 0xFF));
    }

    public void setState(int newState, long time) {
        this.state = newState;
        this.frameStartTime = time;
    }

    public int getFrameIndex() {
        return (state >> 8) & 0xFF;
    }

    public int getAnimationId() {
        return (state & 0xFC) >> 2;
    }

    public int isPlaying() {
        return (state & 2) >> 1;
    }

    public int getFrameCount(int animationIndex) {
        if (animationIndex < frameTable.length) {
            return frameTable[animationIndex] & 0xFF;
        }
        return 0;
    }

    /**
     * Rebuilds state only when the animation id or playing bit differs from the current one, so
     * calling this every tick with the same arguments keeps the animation running instead of
     * restarting it. The timer is reset only when starting to play.
     */
    public int setAnimation(int animationId, int loopEnabled, int flag, boolean clearOnEnd) {
        int storedId = (state & 0xFC) >> 2;
        int loopFlag = (state & 2) >> 1;
        if (storedId != animationId || loopFlag != loopEnabled) {
            if (loopEnabled == 1) {
                this.frameStartTime = System.currentTimeMillis();
            }
            this.state = ((((frameTable[animationId] >> 8) & 0xFF) << 8)
                    | (animationId << 2)
                    | (loopEnabled << 1)
                    | flag);
            this.clearOnEnd = clearOnEnd;
        }
        return this.state;
    }

    public void updateFrame() {
        int animationId = (state & 0xFC) >> 2;
        if (animationId < frameTable.length && (state & 2) == 2) {
            long now = System.currentTimeMillis();
            int goalDelay = (frameTable[animationId] >> 16) & 0xFFFF;
            if (goalDelay > 0 && now - frameStartTime > goalDelay) {
                // With a 100 ms duration and 250 ms elapsed this steps 2 frames; the 50 ms
                // remainder is dropped because the timer restarts at now.
                int frameDelta = (int) ((now - frameStartTime) / goalDelay);
                frameStartTime = now;
                int nextFrame = ((state >> 8) & 0xFF) + frameDelta;
                // Past the last frame: with bit 0 set, playback restarts at the entry's
                // middle-byte frame whatever the overshoot. Otherwise the frame stays where it was
                // and, if clearOnEnd was given, state is zeroed, which stops playback.
                if (nextFrame > (frameTable[animationId] & 0xFF)) {
                    if ((state & 1) == 1) {
                        nextFrame = (frameTable[animationId] >> 8) & 0xFF;
                    } else {
                        if (clearOnEnd) {
                            state = 0;
                        }
                        return;
                    }
                }
                state = (nextFrame << 8) | (state & 0xFF);
            }
        }
    }

    public void draw(Graphics graphics, Image spriteSheet, int destX, int destY, boolean forceMirror) {
        if (spriteSheet == null) {
            return;
        }
        int frameIndex = (state >> 8) & 0xFF;
        int frameWidth = frameSize >> 16;
        int frameHeight = frameSize & 0xFFFF;
        int sheetWidth = spriteSheet.getWidth();
        // Cells are numbered row-major; a 64-pixel-wide sheet of 16-pixel frames holds 4 per row,
        // so frame 5 is column 1, row 1.
        int framesPerRow = sheetWidth / frameWidth;
        int frameCol = frameIndex % framesPerRow;
        int frameRow = frameIndex / framesPerRow;
        // Frames entirely off screen are skipped. When a frame overhangs the left or top edge, the
        // clip is trimmed to its visible part; the clip is left set after drawing.
        if (destX > -frameWidth && destY > -frameHeight && destX < GolfCanvas.screenW
                && destY < GolfCanvas.screenHeight) {
            if (destX < 0 && destY < 0) {
                graphics.setClip(0, 0, frameWidth + destX, frameHeight + destY);
            } else if (destX < 0) {
                graphics.setClip(0, destY, frameWidth + destX, frameHeight);
            } else if (destY < 0) {
                graphics.setClip(destX, 0, frameWidth, frameHeight + destY);
            } else {
                graphics.setClip(destX, destY, frameWidth, frameHeight);
            }
            int drawX;
            // When exactly one of mirrored and forceMirror is set, columns are counted from the
            // sheet's right edge, so column 0 is the rightmost cell.
            if (mirrored != forceMirror) {
                drawX = destX - (sheetWidth - (origin >> 16) - (frameCol + 1) * frameWidth);
            } else {
                drawX = destX - (frameCol * frameWidth + (origin >> 16));
            }
            graphics.drawImage(spriteSheet, drawX, destY - (frameRow * frameHeight + (origin & 0xFFFF)),
                    Graphics.LEFT | Graphics.TOP);
        }
    }
}
