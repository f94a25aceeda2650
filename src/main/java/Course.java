/*
 * Holds one course: a tile grid and per-cell flags read from a packed stream, the tee and cup
 * positions, rectangular regions, and a camera offset in 20.12 fixed point. load fills the grid,
 * and loadBackground must run before render, because render takes both the backdrop and the tile
 * art from the background image, whose width sets the shared tiles-per-row count. scroll, nudgeX
 * and clampCamera move the camera. Each of them ends by recomputing the first visible tile row and
 * column, which render starts from.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Course {
  /**
   * Camera offset in fixed point, added to world positions to get screen positions; it runs from 0
   * down to negative values as the view moves right or down.
   */
  public int scrollX;
  public int scrollY;
  public int velocityX;
  public int velocityY;
  public byte rows;
  public byte columns;
  public int pixelWidth;
  public int pixelHeight;
  /**
   * Screen size in tiles plus two, so partly shown tiles at both edges get drawn.
   */
  private final byte visibleRows;
  private final byte visibleColumns;
  private byte firstRow;
  private byte firstColumn;
  /**
   * Set 10 pixels short of the furthest offset that scroll allows, since scroll clamps to screen
   * size minus course size.
   */
  private int minScrollX;
  private int minScrollY;
  /**
   * Screen margins in fixed point: the camera keeps a tracked point at least 20 pixels from the
   * sides and 48 from the top and bottom.
   */
  private final int leftLimit;
  private final int rightLimit;
  private final int topLimit;
  private final int bottomLimit;
  /**
   * Indexed [row][column]; tile 0 is empty and is not drawn.
   */
  public byte[][] tiles;
  /**
   * Flag 7 marks the cup.
   */
  public byte[][] flags;
  public int teeX;
  public int teeY;
  public int cupX;
  public int cupY;
  /**
   * Static, so it is shared by every Course; it is set from the background width.
   */
  private static byte tilesPerRow;
  public int regionCount;
  /**
   * Each row holds the left column, top row, right column and bottom row, then two more 6-bit
   * values.
   */
  public int[][] regions;
  public Image background;
  
  public Course(final int width, final int height) {
    super();
    this.visibleRows = (byte)(height / 16 + 2);
    this.visibleColumns = (byte)(width / 16 + 2);
    this.leftLimit = Golf.toFixed(20);
    this.rightLimit = Golf.toFixed(width - 20);
    this.topLimit = Golf.toFixed(48);
    this.bottomLimit = Golf.toFixed(height - 48);
  }
  
  public void loadBackground(final int index) {
    this.background = null;
    System.gc();
    try {
      this.background = Image.createImage("/bg" + index + ".png");
    }
    catch (Exception ex) {}
    Course.tilesPerRow = (byte)(this.background.getWidth() / 16);
  }
  
  /**
   * Stream layout: a skipped short, the row and column counts as bytes, one byte per cell in
   * row-major order, the tee row and column, a region count, then for each region an int with four
   * 6-bit fields and a short with two. Counts are signed bytes, so at most 127. Scroll and
   * velocity are reset at the end.
   */
  public void load(final DataInputStream dataInputStream) throws Exception {
    this.tiles = null;
    this.flags = null;
    System.gc();
    dataInputStream.readShort();
    this.rows = dataInputStream.readByte();
    this.columns = dataInputStream.readByte();
    this.tiles = new byte[this.rows][this.columns];
    this.flags = new byte[this.rows][this.columns];
    int cell = 0;
    for (int i = 0; i < this.rows; ++i) {
      for (int j = 0; j < this.columns; ++j) {
        // Upper five bits are the tile, lower three the flag
        cell = (dataInputStream.readByte() & 0xFF);
        this.tiles[i][j] = (byte)Math.abs(cell >> 3);
        this.flags[i][j] = (byte)(cell & 0x7);
        // If several cells carry flag 7, the last one read sets the cup; cup x is the cell centre
        // and cup y its top edge.
        if (this.flags[i][j] == 7) {
          this.cupX = Golf.toFixed(j * 16 + 8);
          this.cupY = Golf.toFixed(i * 16);
        }
      }
    }
    // The tee sits 4 pixels above the bottom of its row, centred in its column: row 3, column 5
    // gives (88, 60) pixels.
    this.teeY = Golf.toFixed((dataInputStream.readByte() + 1) * 16 - 4);
    this.teeX = Golf.toFixed(dataInputStream.readByte() * 16 + 8);
    this.regionCount = dataInputStream.readByte();
    // With no regions the previous regions array is kept, but findRegion only looks at regionCount
    // entries.
    if (this.regionCount > 0) {
      this.regions = new int[this.regionCount][6];
      for (int k = 0; k < this.regionCount; ++k) {
        final int packedBounds = dataInputStream.readInt();
        this.regions[k][0] = (packedBounds >> 18 & 0x3F);
        this.regions[k][1] = (packedBounds >> 12 & 0x3F);
        this.regions[k][2] = (packedBounds >> 6 & 0x3F);
        this.regions[k][3] = (packedBounds & 0x3F);
        final short packedExtra = dataInputStream.readShort();
        this.regions[k][4] = (packedExtra >> 6 & 0x3F);
        this.regions[k][5] = (packedExtra & 0x3F);
      }
    }
    this.pixelWidth = this.columns * 16;
    this.pixelHeight = this.rows * 16;
    // Example: a 240-pixel-wide screen and 40 columns (640 pixels) give a minScrollX of -390
    // pixels in fixed point.
    this.minScrollX = Golf.toFixed(GolfGame.screenWidth - this.pixelWidth + 10);
    this.minScrollY = Golf.toFixed(GolfGame.screenHeight - this.pixelHeight + 10);
    this.velocityY = 0;
    this.velocityX = 0;
    this.scrollY = 0;
    this.scrollX = 0;
  }
  
  /**
   * Bounds are inclusive; returns the first matching region's index, or -1.
   */
  public int findRegion(final int row, final int col) {
    for (int i = 0; i < this.regionCount; ++i) {
      if (col >= this.regions[i][0] && col <= this.regions[i][2] && row >= this.regions[i][1] && row <= this.regions[i][3]) {
        return i;
      }
    }
    return -1;
  }
  
  private void updateTileRange() {
    // Example: a scrollX of -400 pixels gives first column 25.
    this.firstColumn = (byte)Math.abs(Golf.fixedToInt(this.scrollX) / 16);
    this.firstRow = (byte)Math.abs(Golf.fixedToInt(this.scrollY) / 16);
  }
  
  /**
   * Applies velocity, then clamps so the course always covers the screen; in the example above,
   * scrollX stays within -400 to 0 pixels.
   */
  public void scroll() {
    this.scrollX += this.velocityX;
    if (this.scrollX > 0) {
      this.scrollX = 0;
    }
    else if (this.scrollX < Golf.toFixed(GolfGame.screenWidth - this.pixelWidth)) {
      this.scrollX = Golf.toFixed(GolfGame.screenWidth - this.pixelWidth);
    }
    this.scrollY += this.velocityY;
    if (this.scrollY > 0) {
      this.scrollY = 0;
    }
    else if (this.scrollY < Golf.toFixed(GolfGame.screenHeight - this.pixelHeight)) {
      this.scrollY = Golf.toFixed(GolfGame.screenHeight - this.pixelHeight);
    }
    this.updateTileRange();
  }
  
  /**
   * Steps the camera 10 pixels per call toward a limit and returns true on the call that reaches
   * it; target is in fixed point and screenX in pixels. Going forward the limit works out to
   * target - toFixed(screenX - 20), going back to target + toFixed(screenWidth - 20 - screenX),
   * clamped to minScrollX or to 0.
   */
  public boolean nudgeX(final int target, final int screenX, final boolean forward) {
    boolean reached = false;
    int limit = target;
    if (forward) {
      limit -= Golf.toFixed(GolfGame.screenWidth - 40) - Golf.toFixed(GolfGame.screenWidth - 20 - screenX);
      if (limit < this.minScrollX) {
        limit = this.minScrollX;
      }
      this.scrollX -= Golf.toFixed(10);
      if (this.scrollX <= limit) {
        this.scrollX = limit;
        reached = true;
      }
    }
    else {
      limit += Golf.toFixed(GolfGame.screenWidth - 40) - Golf.toFixed(screenX - 20);
      if (limit > 0) {
        limit = 0;
      }
      this.scrollX += Golf.toFixed(10);
      if (this.scrollX >= limit) {
        this.scrollX = limit;
        reached = true;
      }
    }
    this.updateTileRange();
    return reached;
  }
  
  /**
   * With follow, the camera jumps so x sits 20 pixels from the left edge when angle is at most 90
   * degrees in fixed point, otherwise 20 pixels from the right; scrollX becomes edge - x, clamped
   * to the range minScrollX to 0. Without follow, it moves only as far as needed to keep x between
   * the side limits. Vertical tracking applies in both cases.
   */
  public void clampCamera(final int x, final int y, final int angle, final boolean follow) {
    if (follow) {
      int offset = 0;
      int edge;
      if (angle <= Golf.toFixed(90)) {
        edge = Golf.toFixed(20);
      }
      else {
        edge = Golf.toFixed(GolfGame.screenWidth - 20);
      }
      final int shifted = this.scrollX + x;
      this.scrollX -= shifted - edge;
      if (this.scrollX < this.minScrollX) {
        this.scrollX = this.minScrollX;
      }
      else if (this.scrollX > 0) {
        this.scrollX = 0;
      }
    }
    else if (this.scrollX + x > this.rightLimit) {
      final int shiftedRight = this.scrollX + x;
      this.scrollX -= shiftedRight - this.rightLimit;
      if (this.scrollX < this.minScrollX) {
        this.scrollX = this.minScrollX;
      }
    }
    else if (this.scrollX + x < this.leftLimit) {
      final int shiftedLeft = this.scrollX + x;
      this.scrollX += this.leftLimit - shiftedLeft;
      if (this.scrollX > 0) {
        this.scrollX = 0;
      }
    }
    if (this.scrollY + y > this.bottomLimit) {
      final int shiftedDown = this.scrollY + y;
      this.scrollY -= shiftedDown - this.bottomLimit;
      if (this.scrollY < this.minScrollY) {
        this.scrollY = this.minScrollY;
      }
    }
    else if (this.scrollY + y < this.topLimit) {
      final int shiftedUp = this.scrollY + y;
      this.scrollY += this.topLimit - shiftedUp;
      if (this.scrollY > 0) {
        this.scrollY = 0;
      }
    }
    this.updateTileRange();
  }
  
  /**
   * Draws the backdrop first, then each non-empty visible tile column by column, clipping each to
   * its 16-by-16 cell; the clip is left on the last tile drawn.
   */
  public void render(final Graphics graphics) {
    final int offsetX = Golf.fixedToInt(this.scrollX);
    final int offsetY = Golf.fixedToInt(this.scrollY);
    // Both ranges stop at the grid edge, so the visible window never reads outside tiles.
    int lastRow = this.firstRow + this.visibleRows;
    int lastColumn = this.firstColumn + this.visibleColumns;
    if (lastRow > this.rows) {
      lastRow = this.rows;
    }
    if (lastColumn > this.columns) {
      lastColumn = this.columns;
    }
    int screenHeight = GolfGame.screenHeight;
    int drawX = offsetX + (this.firstColumn << 4);
    
    graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    
    // Tiles sit in the background image below the first screen height
    for (int i = this.firstColumn; i < lastColumn; ++i) {
        int drawY = offsetY + (this.firstRow << 4);
        for (int j = this.firstRow; j < lastRow; ++j) {
          if (this.tiles[j][i] != 0) {
            // Tile n sits at column n mod tilesPerRow and row n div tilesPerRow of the tile area;
            // with 15 tiles per row, tile 17 is at (32, 16) in that area.
            final int tileX = this.tiles[j][i] % Course.tilesPerRow << 4;
            final int tileY = this.tiles[j][i] / Course.tilesPerRow << 4;
            graphics.setClip(drawX, drawY, 16, 16);
            // The sheet is shifted so that source pixel (tileX, screenHeight + tileY) lands at
            // (drawX, drawY).
            graphics.drawImage(this.background, drawX - tileX, drawY - tileY - screenHeight, Graphics.TOP | Graphics.LEFT);
          }
          drawY += 16;
        }
        drawX += 16;
   }
  }
}
