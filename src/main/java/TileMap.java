/*
 * Holds one golf hole as a grid of 16-pixel tiles, loads it from a stream, scrolls a camera over
 * it and draws the visible part. load fills the tile and flag grids, the cup and tee positions and
 * the rectangular zones, and it resets the camera. updateCamera, panCamera and followTarget move
 * cameraX and cameraY, and each refreshes the first visible row and column that render starts
 * from. render draws the chosen background image as a backdrop and then cuts tiles from the same
 * image, so setBackground has to run before render.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    public TileMap(int screenW, int height)
    {
        // Screen size in tiles plus two covers the partial tiles at both edges when the camera is
        // not tile-aligned; a 240-pixel-wide screen gives 17 columns.
        viewRows = (byte)((height / 16) + 2);
        viewColumns = (byte)((screenW / 16) + 2);
        // Dead-zone edges for followTarget: the target is kept 20 px from each side and 48 px from
        // the top and bottom.
        boundLeft = Golf.toFixed(20);
        boundRight = Golf.toFixed(screenW - 20);
        boundTop = Golf.toFixed(48);
        boundBottom = Golf.toFixed(height - 48);
        try
        {
            background1Image = Image.createImage("/bg1.png");
            background2Image = Image.createImage("/bg2.png");
            background3Image = Image.createImage("/bg3.png");
        }
        catch(Exception e) { }
    }

    public void setBackground(int index)
    {
        // Any index other than 1 or 2 selects the third image. tilesPerRow is static, so all
        // instances share it and it follows the last call.
        if(index == 1)
            background = background1Image;
        else if(index == 2)
            background = background2Image;
        else
            background = background3Image;
        tilesPerRow = (byte)(background.getWidth() / 16);
    }

    public void load(DataInputStream stream)
        throws Exception
    {
        tiles = null;
        tileFlags = null;
        System.gc();
        // The leading short is read and discarded; the row and column counts follow.
        stream.readShort();
        rows = stream.readByte();
        columns = stream.readByte();
        tiles = new byte[rows][columns];
        tileFlags = new byte[rows][columns];
        int total = 0;
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < columns; col++)
            {
                // Each byte holds the tile index in its upper 5 bits (0-31; render skips 0) and
                // flags in its low 3. Flag 7 marks the cup, placed at the tile's horizontal centre
                // and top edge. For example, 0x5F gives tile 11 with flag 7.
                int value = stream.readByte() & 0xff;
                tiles[row][col] = (byte)Math.abs(value >> 3);
                tileFlags[row][col] = (byte)(value & 7);
                if(tileFlags[row][col] == 7)
                {
                    cupX = Golf.toFixed(col * 16 + 8);
                    cupY = Golf.toFixed(row * 16);
                }
            }

        }

        // The tee row is read before its column; the tee sits 4 px above the bottom of its tile
        // and is centred horizontally.
        teeY = Golf.toFixed((stream.readByte() + 1) * 16 - 4);
        teeX = Golf.toFixed(stream.readByte() * 16 + 8);
        
        zoneCount = stream.readByte();
        // When the count is 0 or less, the previous zones array is left in place; findZone reads
        // only the first zoneCount entries.
        if(zoneCount > 0)
        {
            zones = new int[zoneCount][6];
            for(int i = 0; i < zoneCount; i++)
            {
                // The int carries four 6-bit values at bits 18, 12, 6 and 0, which findZone reads
                // as left, top, right and bottom. The following short adds two more 6-bit values,
                // stored in slots 4 and 5.
                int bounds = stream.readInt();
                zones[i][0] = bounds >> 18 & 0x3f;
                zones[i][1] = bounds >> 12 & 0x3f;
                zones[i][2] = bounds >> 6 & 0x3f;
                zones[i][3] = bounds & 0x3f;
                short extra = stream.readShort();
                zones[i][4] = extra >> 6 & 0x3f;
                zones[i][5] = extra & 0x3f;
            }

        }
        pixelWidth = columns * 16;
        pixelHeight = rows * 16;
        // These limits sit 10 px short of the far-edge limit that updateCamera clamps to;
        // panCamera and followTarget use them.
        minCameraX = Golf.toFixed((GolfCanvas.screenW - pixelWidth) + 10);
        minCameraY = Golf.toFixed((GolfCanvas.screenHeight - pixelHeight) + 10);
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        cameraY = 0;
        cameraX = 0;
    }

    /**
     * Returns the first zone whose inclusive rectangle contains the point, or -1 if none does. The
     * arguments come y first and are compared directly with the 6-bit zone values.
     */
    public int findZone(int y, int x)
    {
        int pos = -1;
        for(int i = 0; i < zoneCount; i++)
            if(x >= zones[i][0] && x <= zones[i][2] && y >= zones[i][1] && y <= zones[i][3])
            {
                pos = i;
                break;
            }

        return pos;
    }

    private void updateVisibleTiles()
    {
        // Camera offsets are 0 or negative, so the first visible tile is the offset's magnitude
        // divided by 16; an offset of -40 px gives tile 2.
        column = (byte)Math.abs(Golf.fixedToInt(cameraX) / 16);
        row = (byte)Math.abs(Golf.fixedToInt(cameraY) / 16);
    }

    public void updateCamera()
    {
        // Scrolls by the current speeds, then clamps so the map's near edge never moves past the
        // screen edge and its far edge never moves inside the screen.
        cameraX += scrollSpeedX;
        if(cameraX > 0)
            cameraX = 0;
        else if(cameraX < Golf.toFixed(GolfCanvas.screenW - pixelWidth))
            cameraX = Golf.toFixed(GolfCanvas.screenW - pixelWidth);
        cameraY += scrollSpeedY;
        if(cameraY > 0)
            cameraY = 0;
        else if(cameraY < Golf.toFixed(GolfCanvas.screenHeight - pixelHeight))
            cameraY = Golf.toFixed(GolfCanvas.screenHeight - pixelHeight);
        updateVisibleTiles();
    }

    /**
     * Called repeatedly with the same startX, this moves the camera 10 px per call and returns
     * true on the call that reaches the target. The target shifts screen point screenX to 20 px
     * from the left edge when toLeft, otherwise to 20 px from the right edge. For example, screenX
     * 200 panning left moves the view by 180 px.
     */
    public boolean panCamera(int startX, int screenX, boolean toLeft)
    {
        boolean completed = false;
        int target;
        if(toLeft)
        {
            target = startX - (Golf.toFixed(GolfCanvas.screenW - 40) - Golf.toFixed((GolfCanvas.screenW - 20) - screenX));
            if(target < minCameraX)
                target = minCameraX;
            cameraX -= Golf.toFixed(10);
            if(cameraX <= target)
            {
                cameraX = target;
                completed = true;
            }
        } else
        {
            target = startX + (Golf.toFixed(GolfCanvas.screenW - 40) - Golf.toFixed(screenX - 20));
            if(target > 0)
                target = 0;
            cameraX += Golf.toFixed(10);
            if(cameraX >= target)
            {
                cameraX = target;
                completed = true;
            }
        }
        updateVisibleTiles();
        return completed;
    }

    public void followTarget(int targetX, int targetY, int angle, boolean follow)
    {
        int boundary = 0;
        // Follow mode sets the camera so the target lands exactly 20 px from the left edge when
        // angle is at most 90 degrees, otherwise 20 px from the right edge, and then clamps.
        if(follow)
        {
            if(angle <= Golf.toFixed(90))
                boundary = Golf.toFixed(20);
            else
                boundary = Golf.toFixed(GolfCanvas.screenW - 20);
            cameraX -= (cameraX + targetX) - boundary;
            if(cameraX < minCameraX)
                cameraX = minCameraX;
            else if(cameraX > 0)
                cameraX = 0;
        } else
        if(cameraX + targetX > boundRight)
        {
            cameraX -= (cameraX + targetX) - boundRight;
            if(cameraX < minCameraX)
                cameraX = minCameraX;
        } else
        if(cameraX + targetX < boundLeft)
        {
            cameraX += boundLeft - (targetX + cameraX);
            if(cameraX > 0)
                cameraX = 0;
        }
        // The vertical dead zone applies in both modes.
        if(cameraY + targetY > boundBottom)
        {
            cameraY -= (cameraY + targetY) - boundBottom;
            if(cameraY < minCameraY)
                cameraY = minCameraY;
        } else
        if(cameraY + targetY < boundTop)
        {
            cameraY += boundTop - (targetY + cameraY);
            if(cameraY > 0)
                cameraY = 0;
        }
        updateVisibleTiles();
    }

    public void render(Graphics graphics)
    {
        int pixelCameraX = Golf.fixedToInt(cameraX);
        int pixelCameraY = Golf.fixedToInt(cameraY);
        int rowEnd = row + viewRows;
        int colEnd = column + viewColumns;
        if(rowEnd > rows)
            rowEnd = rows;
        if(colEnd > columns)
            colEnd = columns;
        int height = GolfCanvas.screenHeight;
        // Tiles are drawn column by column; drawX starts at the screen position of the first
        // visible column.
        int drawX = pixelCameraX + (column << 4);
        // The backdrop is the screen-sized area at the image's top-left. Tile graphics lie below
        // it, which is why the tile blit also subtracts the screen height.
        graphics.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP);
        for(int c = column; c < colEnd; c++)
        {
            int drawY = pixelCameraY + (row << 4);
            for(int r = this.row; r < rowEnd; r++)
            {
                if(tiles[r][c] != 0)
                {
                    // Tile indices run row-major across the tile area; with 8 tiles per row, index
                    // 11 sits at (48, 16) within it. The 16x16 clip means drawing the whole image
                    // shows just that tile.
                    int imageX = (tiles[r][c] % tilesPerRow) << 4;
                    int imageY = (tiles[r][c] / tilesPerRow) << 4;
                    graphics.setClip(drawX, drawY, 16, 16);
                    graphics.drawImage(background, drawX - imageX, (drawY - imageY) - height, Graphics.LEFT|Graphics.TOP);
                }
                drawY += 16;
            }

            drawX += 16;
        }

    }

    /**
     * Offset of the map's top-left corner from the screen's, fixed-point, kept at 0 or below by
     * the camera methods.
     */
    public int cameraX;
    public int cameraY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public byte rows;
    public byte columns;
    public int pixelWidth;
    public int pixelHeight;
    private final byte viewRows;
    private final byte viewColumns;
    private byte row;
    private byte column;
    private int minCameraX;
    private int minCameraY;
    private final int boundLeft;
    private final int boundRight;
    private final int boundTop;
    private final int boundBottom;
    public byte tiles[][];
    public byte tileFlags[][];
    public int teeX;
    public int teeY;
    public int cupX;
    public int cupY;
    private static byte tilesPerRow;
    public int zoneCount;
    public int zones[][];
    public Image background;
    private Image background1Image;
    private Image background2Image;
    private Image background3Image;
}
