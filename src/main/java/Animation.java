/*
 * Plays frame sequences from a sprite sheet laid out as a grid of equal cells. Each sequence is
 * packed into one int by setFrame. play picks a sequence and packs its index, its play and loop
 * flags and its current frame into state. update moves that frame forward by elapsed wall-clock
 * time. draw clips to one cell and draws the whole sheet offset so that cell shows, mirroring it
 * when needed. Callers size the sequence table in the constructor and fill it before calling play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Animation {
  /**
   * Bit 0 is the loop flag, bit 1 the playing flag, bits 2-7 the sequence index and bits 8-15 the
   * current frame.
   */
  int state;
  int frameSize;
  long timestamp;
  /**
   * One entry per sequence: bits 0-7 hold the last frame, bits 8-15 the first frame and bits 16-31
   * the delay per frame in milliseconds.
   */
  private int[] frameData;
  /**
   * Anchor x sits in the upper 16 bits and y in the lower; draw subtracts it from the position,
   * but adds x when the sheet is drawn mirrored.
   */
  private int anchor;
  /**
   * When set, a non-looping sequence that runs past its last frame zeroes state, which stops
   * playback on sequence 0, frame 0.
   */
  private boolean resetOnEnd;
  /**
   * draw mirrors the sheet exactly when this differs from its flipped argument.
   */
  private boolean mirrored;
  
  public Animation(final int anchorX, final int anchorY, final int frameWidth, final int frameHeight, final int sequenceCount, final boolean mirrored) {
    this.anchor = (anchorX << 16 | anchorY);
    this.frameData = new int[sequenceCount];
    this.frameSize = (frameWidth << 16 | frameHeight);
    this.mirrored = mirrored;
  }
  
  public void clearFrames() {
    this.frameData = null;
  }
  
  public void setFrame(final int index, final int firstFrame, final int lastFrame, final int delay) {
    // Example: setFrame(0, 2, 5, 100) stores 100<<16 | 2<<8 | 5 = 6554117; values wider than their
    // fields are masked, so a delay over 65535 ms wraps.
    this.frameData[index] = (((firstFrame & 0xFF) << 8 | (lastFrame & 0xFF)) | (delay & 0xFFFF) << 16);
  }
  
  public void setState(final int state, final long timestamp) {
    this.state = state;
    this.timestamp = timestamp;
  }
  
  public int getFrame() {
    return this.state >> 8 & 0xFF;
  }
  
  public int getAnimIndex() {
    return (this.state & 0xFC) >> 2;
  }
  
  public int isPlaying() {
    return (this.state & 0x2) >> 1;
  }
  
  /**
   * Returns the sequence's last frame, or 0 when index is past the table.
   */
  public int getMaxFrame(final int index) {
    if (index < this.frameData.length) {
      return this.frameData[index] & 0xFF;
    }
    return 0;
  }
  
  /**
   * Restarts only when the sequence index or the playing flag differs from the current state, so
   * calling this every tick with the same arguments keeps the animation running; a call that
   * differs only in loop or resetOnEnd changes nothing. index must be below the sequence count and
   * fit in six bits.
   */
  public int play(final int index, final int playing, final int loop, final boolean resetOnEnd) {
    final int currentIndex = (this.state & 0xFC) >> 2;
    final int currentPlaying = (this.state & 0x2) >> 1;
    if (currentIndex != index || currentPlaying != playing) {
      if (playing == 1) {
        // The timer restarts only when playback starts; a paused state keeps its old timestamp.
        this.timestamp = System.currentTimeMillis();
      }
      // The frame resets to the sequence's first frame.
      this.state = ((this.frameData[index] >> 8 & 0xFF) << 8 | (index << 2 | playing << 1 | loop));
      this.resetOnEnd = resetOnEnd;
    }
    return this.state;
  }
  
  /**
   * Advances by whole delay periods since timestamp and drops the remainder, because timestamp is
   * set to now. Example: first frame 2, last 5, delay 100 ms, frame 4 and 250 ms elapsed give 2
   * steps and frame 6, which is past 5; looping wraps to 2, otherwise the frame stays 4, or state
   * becomes 0 with resetOnEnd.
   */
  public void update() {
    final int index = (this.state & 0xFC) >> 2;
    if (index < this.frameData.length) {
      if ((this.state & 0x2) == 0x2) {
        final long currentTimeMillis = System.currentTimeMillis();
        final int delay = this.frameData[index] >> 16 & 0xFFFF;
        // A zero delay never advances.
        if (delay > 0 && currentTimeMillis - this.timestamp > delay) {
          final int steps = (int)((currentTimeMillis - this.timestamp) / delay);
          this.timestamp = currentTimeMillis;
          int frame = (this.state >> 8 & 0xFF) + steps;
          if (frame > (this.frameData[index] & 0xFF)) {
            if ((this.state & 0x1) == 0x1) {
              frame = (this.frameData[index] >> 8 & 0xFF);
            } else {
              if (this.resetOnEnd) {
                this.state = 0;
              }
              return;
            }
          }
          // Keeps the low byte, which holds the index and flags, and replaces the frame byte.
          this.state = (frame << 8 | (this.state & 0xFF));
        }
      }
    }
  }
  
  /**
   * The cell is found in row-major order: a 96-pixel-wide sheet of 32-pixel frames has 3 columns,
   * so frame 4 is column 1, row 1. The clip set here stays on graphics after return.
   */
  public void draw(final Graphics graphics, final Image image, int x, int y, final boolean flipped) {
    if (image == null) {
      return;
    }
    final int frame = this.state >> 8 & 0xFF;
    final int frameWidth = this.frameSize >> 16;
    final int frameHeight = this.frameSize & 0xFFFF;
    final int width = image.getWidth();
    final int columns = width / frameWidth;
    final int column = frame % columns;
    final int row = frame / columns;
    // Skips drawing when the frame lies wholly off screen.
    if (x > -frameWidth && y > -frameHeight && x < GolfGame.screenWidth && y < GolfGame.screenHeight) {
        // Clip to the part of the frame that lies on screen
        if(x < 0 && y < 0){
        	graphics.setClip(0, 0, frameWidth+x, frameHeight+y);
        }
        else if(x < 0){
    		graphics.setClip(0, y, frameWidth+x, frameHeight);
    	}
    	else if(y<0){
    		graphics.setClip(x, 0, frameWidth, frameHeight+y);
    	}
    	else{    	
    		graphics.setClip(x, y, frameWidth, frameHeight);
    	}
        
      // In a mirrored sheet, column c starts at width - (c+1)*frameWidth and the anchor x is
      // added; with width 96 and frameWidth 32, column 0 begins at 64.
      final int drawX = (this.mirrored != flipped) ? (x - (width - (this.anchor >> 16) - (column + 1) * frameWidth)) : (x - (column * frameWidth + (this.anchor >> 16)));
      final int drawY = y - (row * frameHeight + (this.anchor & 0xFFFF));
      // These branches mirror the sheet exactly when mirrored and flipped differ, which matches
      // the drawX choice above.
      if (flipped) {
        if (!this.mirrored) {
          graphics.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          
        } 
       		else {
          	graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          	
        	} 
      }
      	else if (this.mirrored) {
        graphics.drawRegion(image, 0, 0, width, image.getHeight(), Sprite.TRANS_MIRROR, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      } else { 
        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
