/*
 * Plays a frame sequence from a PakReader and draws its current frame. setSequence resets to the
 * first frame. advance steps forward and sets finished at the last frame, while advanceLooping
 * restarts the sequence instead. draw maps each part of the frame through the reader's tables to a
 * sheet image and a clip rectangle, shifted by offsetX and offsetY.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    public int offsetX;
    public int offsetY;
    public int sequence;
    public int frame;
    public int lastFrame;
    public boolean finished;
    /**
     * Must be set through setSource before setSequence or draw, since the no-argument constructor
     * leaves it null.
     */
    public PakReader pak;
    public boolean visible = true;

    public SpriteAnimator() {
        super();
    }

    public SpriteAnimator(PakReader source) {
        super();
        setSource(source);
    }

    public final void setSource(PakReader source) {
        pak = source;
        setSequence(0);
    }

    public final void setSequence(int seq) {
        finished = false;
        sequence = seq;
        // frame starts at -1 so the advance below moves it to 0. A three-frame sequence gives
        // lastFrame 2.
        frame = -1;
        lastFrame = pak.frameBounds[seq].length - 1;
        advance();
    }

    public final void advance() {
        // At the last frame, frame stays put and finished is set, so the final frame keeps
        // showing.
        if (frame < lastFrame) {
            frame++;
        } else {
            finished = true;
        }
    }

    public final void advanceLooping() {
        if (frame < lastFrame) {
            frame++;
        } else {
            // Restarting through setSequence also clears finished and returns to frame 0.
            setSequence(sequence);
        }
    }

    public final void draw(Graphics g) {
        if (!visible) return;
        int partCount = pak.frameParts[sequence][frame].length;
        for (int part = 0; part < partCount; part++) {
            // With a nonzero palette index, each part's image id is shifted by that table's offset
            // for the part's position.
            char partOffset = pak.paletteIndex > '\0' ? pak.partOffsets[pak.paletteIndex][part] : '\0';
            int imageIndex = pak.frameParts[sequence][frame][part][0] + partOffset;
            short partX = pak.frameParts[sequence][frame][part][1];
            short partY = pak.frameParts[sequence][frame][part][2];
            short sheet = pak.indexTable[imageIndex][0];
            short sheetIndex = pak.indexTable[imageIndex][1];
            short drawOffsetX = pak.spriteData[sheet][sheetIndex][2];
            short drawOffsetY = pak.spriteData[sheet][sheetIndex][3];
            short clipWidth = pak.spriteData[sheet][sheetIndex][4];
            short clipHeight = pak.spriteData[sheet][sheetIndex][5];
            int screenX = partX + offsetX;
            int screenY = partY + offsetY;
            // Parts wholly off screen are skipped. For example, a part 16 wide at screenX -16 has
            // its right edge at 0 and is not drawn.
            if (screenX < GameCanvas.instance.screenWidth && screenY < GameCanvas.instance.screenHeight && screenX + clipWidth > 0 && screenY + clipHeight > 0) {
                // clipRect only narrows the current clip, so the clip is reset to the full screen
                // first.
                g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                g.clipRect(screenX, screenY, clipWidth, clipHeight);
                // The sheet is shifted so the clip shows only this sprite's rectangle.
                g.drawImage(pak.images[sheet], screenX - drawOffsetX, screenY - drawOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
