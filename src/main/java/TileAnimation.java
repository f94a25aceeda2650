import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages a single animation sequence
 */
public class TileAnimation
{		
	/** Contains all the state information for the animation:
	 *  
	 *  Bits 8-15: Index of the current frame
	 *  Bits 2-7:  Current animation sequence
	 *  Bit 1:     Is playing (1/0)
	 *  Bit 0:     Repeat (1/0)
	 * 
	 */
	int state;
	
	// The width and height of an animation frame in a tile
	int frameSize;
	
	/** 
	 * The within-tile offset of the top-left corner of the
	 * source image within the animation sequence stored in this
	 * animation
	 */
	private int offset;
	
	/**
	 * For each animation sequence, beginning frame of the sequence, end 
	 * frame, and tick speed
	 */
	private int[] frameTable;
	
	// Whether the animation stops on the last frame, or is removed
	private boolean stopAtEnd;
	
	// Whether the animation is mirrored by default
	private boolean mirrored;

	// The tick of the last time the animation was updated
	long lastTick;
	
	/**
	 * Each pair is packed into 16-bit halves, so every value must be 0 to 65535. A negative low
	 * half would overwrite the high half.
	 */
	public TileAnimation( int xOffset, int yOffset, int frameWidth, int frameHeight, int sequences, boolean mirror )
	{
		offset = ( xOffset << 16 ) | yOffset;
				
		// Initialize the structures for holding the frame data
		frameTable     = new int[sequences];
		frameSize      = ( frameWidth << 16 ) | frameHeight;
		
		mirrored = mirror;
	}
	
	/**
	 * After this, advance, setSequence and getFrameCount fail, since frameTable is null.
	 */
	public void release()
	{
		frameTable = null;
	}


	/**
	 * Assigns a value to a row of the frame table
	 */
	public void setFrameData( int index, int start, int end, int speed )
	{
    	// Example: start 2, end 5, speed 100 packs to 0x00640205. A speed of 0 holds the current
    	// frame.
    	frameTable[index] = ( ( speed & 0xFFFF ) << 16 ) | 
                            ( ( ( start & 0xFF ) << 8 ) | ( end & 0xFF ) );
	}

	/**
	 * Sets the current state and last tick for the animation
	 */
	public void setStateAndTick( int currentState, long currentTick )
	{
		state 		 = currentState;
		lastTick 	 = currentTick;
	}
	
	/**
	 * Returns the current frame for this animation
	 */
	public int getFrame()
	{
		return ( ( state >> 8 ) & 0xFF );
	}
	
    
	/**
     * Get the sequence for the current animation
     */
    public int getSequence()
    {
    	return ( ( state & 0xFC ) >> 2 );
    }
    
    /**
     * Returns 1 if the animation is playing, 0 otherwise
     */
    public int isPlaying()
    {
    	return ( ( state & 0x2 ) >> 1 );
    }
    
    /**
     * Get the last frame of the given animation sequence
     */
    public int getFrameCount( int sequence )
    {
    	// Returns the last frame index, not a count. An unknown sequence gives 0.
    	if ( sequence < frameTable.length )
    	{
    		return ( ( frameTable[sequence] ) & 0xFF );
    	}
    	
    	return 0;
    }
    
    /**
     * Set the sequence for the current animation
     */
    public int setSequence( int newSequence, int playing, int repeat, boolean destroyOnStop )
    {
    	// Store the current animation sequence for checking if it's changed
    	int oldSequence = (( state & 0xFC ) >> 2 );
    	
    	int isPlaying = (( state & 0x2 ) >> 1 );
    	
    	// Calling again with the same sequence and playing flag keeps the current frame and leaves
    	// repeat and destroyOnStop unchanged. newSequence must be 0 to 63 and inside frameTable,
    	// and playing and repeat must be 0 or 1, since they are ORed into state bits.
    	if ( oldSequence != newSequence || isPlaying != playing )
    	{    		
    		if ( playing == 1 )
    		{
    			lastTick = System.currentTimeMillis();
    		}
    		
    		// Start the new animation    		
	    	state = ( ( ( frameTable[newSequence] >> 8) & 0xFF ) << 8 ) | ( newSequence << 2 ) | ( playing << 1 ) | repeat;
	    	
	    	stopAtEnd = destroyOnStop;
    	}
    	
		return state;
    }
    
	public void advance()
	{
		int sequence = getSequence();
		
		// Advance the frame based on elapsed time since last call
		if ( sequence < frameTable.length && ( state & 0x2 ) == 2 )
		{
			long currentTick = System.currentTimeMillis();
			
			// How long must pass before frame advances
			int speed = ( frameTable[sequence] >> 16 ) & 0xFFFF;
				
			// Frames move only after more than speed milliseconds. Several frames may be skipped
			// at once, and leftover time is dropped when lastTick is reset.
			if ( speed > 0 && currentTick - lastTick > speed )
			{
				// Number of frames the animation should advance
				int frameAdvance = ( int )( ( currentTick - lastTick ) / speed );
		
				// Store the current tick for this tile
				lastTick = currentTick;
				
				int currentFrame = ( ( state >> 8 ) & 0xFF ) + frameAdvance;
				
				// If we've reached the last frame of the animation
				if ( currentFrame > ( frameTable[sequence] & 0xFF ) )
				{
					// If the animation repeats, restart
					if ( ( state & 0x1 ) == 1 )
					{
						// Restarts at the start frame. Frames that overshoot the end are not
						// carried over.
						currentFrame = ( ( frameTable[sequence] >> 8 ) & 0xFF );
					}
						
					// Otherwise the animation stops here
					else
					{						
						// Finished displaying the animation, mark it as complete
						if ( stopAtEnd )
						{
							// Clearing the whole state also clears the playing bit, so advance
							// stops until setSequence is called.
							state = 0x0;
						}
						
						// Without stopAtEnd the frame is left as it was and the playing bit stays
						// set.
						return;
					}
				}
				
				// Apply the new frame to the animation
				state = currentFrame << 8 | (state & 0xFF);		
			}
		}
	}
	
	/**
	 * Draws the current frame of the animation
	 */
	public void draw(Graphics g, Image sourceImage, int x, int y, boolean flip )
	{		    
        if ( sourceImage == null )
        {
        	return;
        }
        
        // Current frame of the animation
        int currentFrame = ( state >> 8 ) & 0xFF;
		        
        // Width and height of a frame 
        int frameWidth = frameSize >> 16;        	
        int frameHeight = frameSize & 0xFFFF;
        
        int sourceWidth = sourceImage.getWidth();
        
        // Number of frames across for the source image
        int numFramesX = sourceWidth / frameWidth;
        
        // Frame X and Y for current frame
        int frameX = currentFrame % numFramesX;
        // Frames run left to right, then top to bottom, in frameWidth by frameHeight cells.
        // Example: a 64-pixel source with 16-pixel frames puts frame 5 at column 1, row 1.
        int frameY = currentFrame / numFramesX;

        // Where in the source image to start drawing from
        int sourceX = ( frameX * frameWidth );        	
        int sourceY = ( frameY * frameHeight );
        
        // Skip frames that are entirely off screen
        if ( x <= -frameWidth  || y <= -frameHeight || 
        	 x >= GolfGame.screenWidth || y >= GolfGame.screenHeight )
		{
			return;
		}
        
        // Clip the draw area so it doesn't go beyond the bounds of the frame
        else
		if ( x < 0 && y < 0 )
		{
			// The clip stays set after return, so later drawing on g is limited by it.
			g.setClip( 0, 0, frameWidth + x, frameHeight + y );
		}
		
		else
		if ( x < 0 )
		{
			g.setClip( 0, y, frameWidth + x, frameHeight );
		}
        
		else
		if ( y < 0 )
		{
			g.setClip( x, 0, frameWidth, frameHeight + y );
		}
		
		else
		{
			g.setClip( x, y, frameWidth, frameHeight );	
		}
		
		// Account for mirroring of the tile
		if ( mirrored != flip )
		{
			// In the flipped image, column frameX starts at sourceWidth - (frameX + 1) *
			// frameWidth. Example: sourceWidth 64, frameWidth 16, frameX 1 and zero offset shift x
			// left by 32.
			x -= ( sourceWidth - ( offset >> 16 ) - ( frameX + 1 ) * frameWidth );	
		}
		
		else
		{
			x -= ( sourceX + ( offset >> 16 ) );
		}
		
		
    	y -= ( sourceY + ( offset & 0xFFFF ) );

		
		// The image is drawn flipped exactly when flip differs from mirrored.
		if ( flip )
		{
			// Use direct graphics to mirror an image that isn't mirrored already
			if ( !mirrored )
			{
				DirectUtils.getDirectGraphics(g).drawImage (sourceImage, x, y,
				            Graphics.TOP | Graphics.LEFT,
				            DirectGraphics.FLIP_HORIZONTAL);	
			}
			
			else
			{
				g.drawImage( sourceImage, x, y, Graphics.TOP | Graphics.LEFT );	
			}
		}
				
		else
		{
			// Mirrored by default, so flip it back
			if ( mirrored )
			{
				DirectUtils.getDirectGraphics(g).drawImage (sourceImage, x, y,
			            		Graphics.TOP | Graphics.LEFT,
			            		DirectGraphics.FLIP_HORIZONTAL);
			}
		
			else
			{
				// Draw normally
				g.drawImage( sourceImage, x, y, Graphics.TOP | Graphics.LEFT );	
			}
		}
	}

}
