/*
 * Serves as the MIDlet entry point. The constructor records the single instance for the static
 * helpers, builds the GolfGame canvas and creates the MIDI players, and startApp shows the canvas.
 * The static sound methods share currentPlayer, so each new effect first stops whatever is
 * playing. The rest is 20.12 fixed-point arithmetic, where 4096 is 1.0, with sine and cosine read
 * from a quarter-wave table and interpolated by tenths of a degree.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Golf extends MIDlet {
  private GolfGame gameCanvas;
  private static Golf instance;
  static String helpText;
  static String aboutText;
  static String windLockedText;
  static String courseLockedText;
  private static Player themePlayer;
  private static Player explosionPlayer;
  private static Player swingPlayer;
  /**
   * The player last started, or null; stopSound stops it.
   */
  private static Player currentPlayer;
  // Sine of 0..90 degrees in 20.12 fixed point
  private static final int[] sineTable = {
    0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 
    711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 
    1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 
    2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 
    2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 
    3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 
    3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 
    3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 
    4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
   };
  
  public Golf() {
    super();
    instance = this;
    gameCanvas = new GolfGame();
    loadSounds();
  }
  
  private void releaseResources() {
    gameCanvas.saveData();
    gameCanvas.releaseThread();
  }
  
  public void startApp() {
    Display.getDisplay(this).setCurrent(gameCanvas);
  }
  
  public void pauseApp() {
  }
  
  public void destroyApp(boolean unconditional) {
    gameCanvas.running = false;
    releaseResources();
  }
   
  /**
   * Calls destroyApp itself, because notifyDestroyed only reports the MIDlet as destroyed and does
   * not invoke destroyApp, so saving would otherwise be skipped.
   */
  public static void exitGame() {
    instance.destroyApp(false);
    instance.notifyDestroyed();
  }
   
  public static void playBounce() {
  }
  
  
  
  public static void playHoleEffect() {
         // Vibrates for 1000 ms.
         Display.getDisplay(instance).vibrate(1000);
  }
  
  /**
   * The first exception stops creation there, leaving that player and every later one null; the
   * play methods check for null.
   */
  private void loadSounds(){
  	try
        { 
        
          explosionPlayer=createPlayer("/explosion.mid");
                themePlayer=createPlayer("/theme.mid");
		swingPlayer=createPlayer("/swinghit.mid");
                
                   
                 
        }
        catch( Exception e )
        {
        }
  
  }
  
  private Player createPlayer(String fileName) throws Exception
  {

	return Manager.createPlayer(  super.getClass().getResourceAsStream(fileName), "audio/midi");
  }
  
  /**
   * Stopping the theme also deallocates it and clears themePlayer, after which playTheme does
   * nothing. It then readies the explosion and swing players so they can start without loading.
   */
  public static void stopSound()
  {
    if(currentPlayer!=null)
    {
    try {
	currentPlayer.stop();
                       
                     if(currentPlayer==themePlayer)
                     {
                 	themePlayer.deallocate();
                        themePlayer=null;
			explosionPlayer.realize();
                	explosionPlayer.prefetch();
			swingPlayer.realize();
                	swingPlayer.prefetch();
                     }
                     
		} catch (Exception e) {
			
		}
    }
                currentPlayer=null;
  }
  
  public static void playTheme() {

    
        // This is gated by soundOn, whereas the effect methods below check musicOn; a loop count
        // of -1 repeats until the theme is stopped.
        if(themePlayer!=null && GolfGame.soundOn)
     	{
                   try {
                       themePlayer.realize();
                       themePlayer.prefetch();
                       themePlayer.setLoopCount(-1);
      		       themePlayer.start();
                       currentPlayer=themePlayer;
		   } catch (Exception e) {
		   
		   }
     	} 

  }
  
 
  
  public static void playExplosion() {
   
          if (GolfGame.musicOn)
	 {
           
                stopSound();              
		if(explosionPlayer!=null)
		{
		 try
		 {
		  explosionPlayer.start();
                  currentPlayer=explosionPlayer;
		  
		   } 
                    catch (Exception e)
		{
		
		}
		}
              
	 }

  }
  
  
   public static void playSwingHit() {
        
          if (GolfGame.musicOn)
 	 {
           
                 stopSound();              
		if(swingPlayer!=null)
		{
		 try
		 {
		  swingPlayer.start();
                  currentPlayer=swingPlayer;
		 } catch (Exception e)
		{
		
		}
		}
               
	 }
        

  }
  
  /**
   * Returns a on a tie.
   */
  public static int max(int a, int b) {
        return a >= b ? a : b;
  }
 
  public static int toFixed(final int i) {
        return i << 12;
  }
    
  /**
   * Reads up to four fraction digits, padding shorter ones with zeros and cutting longer ones.
   * Example: "1.5" gives integer 1 and fraction 5000, so 4096 + (5001 << 12) / 10000 = 4096 + 2048
   * = 6144. s must not be empty.
   */
  public static int parseFixed(final String s) {
        int start = 0;
        if (s.charAt(0) == '-') {
            start = 1;
        }
        // With no decimal point this stays "-1", so the 1 + ... term below becomes 0 and adds no
        // fraction.
        String substring = "-1";
        int index = s.indexOf('.');
        if (index >= 0) {
            substring = s.substring(index + 1, s.length());
            while (substring.length() < 4) {
                substring = substring + "0";
            }
            if (substring.length() > 4) {
                substring = substring.substring(0, 4);
            }
        }
        else {
            index = s.length();
        }
        int parseInt = 0;
        // Allows forms such as ".5" or "-.5" that have no integer digits.
        if (start != index) {
            parseInt = Integer.parseInt(s.substring(start, index));
        }
        int result = (parseInt << 12) + (1 + Integer.parseInt(substring) << 12) / 10000;
        if (start == 1) {
            result = -result;
        }
        return result;
  }
  
  public static int fixedToInt(final int i) {
        // Rounds half away from zero: 6144 (1.5) + 2048 = 8192 gives 2, and -6144 - 2048 gives -2.
        return roundToDecimals(i, 0) / 4096;
  }
    
  /**
   * Adds half a unit at the given decimal place: decimals 0 adds 0.5 (2048) and decimals 1 adds
   * 0.05; the sign follows value.
   */
  public static int roundToDecimals(final int value, final int decimals) {
        int divisor = 10;
        for (int i = 0; i < decimals; ++i) {
            divisor *= 10;
        }
        int half = fixedDiv(toFixed(5), toFixed(divisor));
        if (value < 0) {
            half = -half;
        }
        return value + half;
  }
  
  /**
   * Always prints four fraction digits: 6144 becomes "1.5000".
   */
  public static String fixedToString(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        final int whole = value >> 12;
        String s;
        for (s = Integer.toString(10000 * (value & 0xFFF) >> 12); s.length() < 4; s = "0" + s) {}
        return (negative ? "-" : "") + whole + "." + s;
  }
   
  /**
   * Multiplies two 20.12 values without a 64-bit product. If either has no fraction, it multiplies
   * by that value's integer part directly; otherwise it splits both into integer and fraction
   * parts and sums the cross products. Example: 1.5 × 1.5 gives 4096 + 1024 + 2048 + 2048 = 9216,
   * which is 2.25.
   */
  public static int fixedMul(int x, int y) {
        boolean negative = false;
        int shift = 12;
        int mask = 4095;
        if ((x & mask) == 0) {
            return (x >> shift) * y;
        }
        if ((y & mask) == 0) {
            return x * (y >> shift);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // Large operands are halved, losing one bit of precision each time, until both fit below
        // 2^(31 - shift).
        while (max(x, y) >= 1 << 31 - shift) {
            x >>= 1;
            y >>= 1;
            mask >>= 1;
            --shift;
        }
        int result = ((x >> shift) * (y >> shift) << shift) + (((x & mask) * (y & mask) >> shift) + ((x & ~mask) * (y & mask) >> shift)) + ((x & mask) * (y & ~mask) >> shift) << 12 - shift;
        if (result < 0) {
            return 0;
        }
        if (negative) {
            result = -result;
        }
        return result;
  }
  
  /**
   * Dividing by 1.0 or by a whole value takes a short path; otherwise x is shifted up by shift
   * bits before the integer division. Example: 1 / 1.5 = (4096 << 12) / 6144 = 2730, about 0.6665.
   */
  public static int fixedDiv(int x, int y) {
        boolean negative = false;
        int shift = 12;
        if (y == 4096) {
            return x;
        }
        if ((y & 0xFFF) == 0x0) {
            return x / (y >> shift);
        }
        if ((x < 0 && y > 0) || (x > 0 && y < 0)) {
            negative = true;
        }
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        while (max(x, y) >= 1 << 31 - shift) {
            x >>= 1;
            y >>= 1;
            --shift;
        }
        int result = (x << shift) / y << 12 - shift;
        if (negative) {
            result = -result;
        }
        return result;
  }
  
  // Angle is in fixed-point radians; 25736 is a full turn
  public static int sinFixed(int angle) {
        // Wraps the angle into one turn and converts it to whole degrees, at about 71.4 fixed
        // units per degree, plus tenths. It then folds the angle into 0..90 by quadrant. Example:
        // 3217 (π/4) gives 45 degrees with 0 tenths, and table value 2896, about 0.707.
        int tenths = 0;
        while (angle < 0) {
            angle += 25736;
        }
        if (angle > 25736) {
            angle %= 25736;
        }
        int degrees = angle * 10 / 714;
        // Tenths are skipped at the quadrant boundaries.
        if (angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736) {
            tenths = angle * 100 / 714 - degrees * 10;
        }
        if (degrees <= 90) {
            return interpolateSine(degrees, tenths);
        }
        if (degrees <= 180) {
            return interpolateSine(180 - degrees, tenths);
        }
        if (degrees <= 270) {
            return -interpolateSine(degrees - 180, tenths);
        }
        return -interpolateSine(360 - degrees, tenths);
  }
   
  private static int interpolateSine(int degrees, int tenths) {
        if (tenths > 0 && tenths < 10 && degrees < 90) {
            // The step between entries is divided by 10 before it is multiplied, so the
            // interpolation moves in equal integer steps.
            return sineTable[degrees] + (sineTable[degrees + 1] - sineTable[degrees]) / 10 * tenths;
        }
        return sineTable[degrees];
  }
  
  public static int cosFixed(final int angle) {
        // Shifts by a quarter turn, since cos a = sin(a + π/2).
        return sinFixed(angle + 6435);
  }
  
  /**
   * degrees is a fixed-point angle and length a whole number; 12868 is π, so toFixed(45) becomes
   * 3217 radians and the result is length × cos.
   */
  public static int scaleByCos(final int length, final int degrees) {
        final int radians = fixedDiv(fixedMul(degrees, 12868), toFixed(180));
        return fixedMul(toFixed(length), cosFixed(radians));
  }
   
  public static int scaleBySin(final int length, final int degrees) {
        final int radians = fixedDiv(fixedMul(degrees, 12868), toFixed(180));
        // The sine is negated, so a positive angle yields a negative y component.
        return fixedMul(toFixed(length), -sinFixed(radians));
  }
  
}
