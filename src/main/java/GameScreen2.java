/*
 * Provides the shared base for a MIDP game canvas: it turns raw key events into per-frame key
 * flags with auto-repeat, loads UI strings and images from packed resources, draws single frames
 * from sprite sheets, and saves game state to a record store. keyPressed and keyReleased only set
 * raw flags, holding the canvas lock. endFrame, called once per frame under the same lock, folds
 * those flags into held, pending and repeat flags and then clears the raw ones. Images are found
 * through imageTable and are either decoded straight from their own resource or cut from one pak
 * file cached in imageBuffer. That same buffer receives the saved record in loadRecord, so loading
 * a game discards the cached pak. Subclasses supply the store name, state serialization and an
 * onInit hook.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

abstract class GameScreen2 extends Canvas
{  

////////////////////////////////////////////////////////////////////////////////////////////
////////SCREEN SIZE//
////////////////////////////////////////////////////////////////////////////////////////////
  
    public static int screenWidth  = 0;	
    public static int screenHeight = 0;

////////////////////////////////////////////////////////////////////////////////////////////
////////RESOURCE HANDLING/
//////////////////////////////////////////////////////////////////////////////////////////// 

    //This is the resource table: pak file, offset and length of every image
    public static final short[] imageTable = { 
    0    ,0    ,2502 , //pak0 0pak0.dati 2502 9454 - where 9454 is the 
    0    ,2502 ,1438 , //pak0 1pak0.dati 1438 9454 - pak size found in pakSizes array
    0    ,3940 ,1782 , //pak0 2pak0.dati 1782 9454
    0    ,5722 ,1161 , //pak0 3pak0.dati 1161 9454
    0    ,6883 ,1189 , //pak0 4pak0.dati 1189 9454
    0    ,8072 ,1172 , //pak0 5pak0.dati 1172 9454
    0    ,9244 ,210  , //pak0 6pak0.dati 210 9454
    1    ,0    ,521  , //pak1 7pak1.dati 521 10754
    1    ,521  ,724  , //pak1 8pak1.dati 724 10754
    1    ,1245 ,652  , //pak1 9pak1.dati 652 10754
    1    ,1897 ,497  , //pak1 10pak1.dati 497 10754
    1    ,2394 ,781  , //pak1 11pak1.dati 781 10754
    1    ,3175 ,625  , //pak1 12pak1.dati 625 10754
    1    ,3800 ,696  , //pak1 13pak1.dati 696 10754
    1    ,4496 ,770  , //pak1 14pak1.dati 770 10754
    1    ,5266 ,634  , //pak1 15pak1.dati 634 10754
    1    ,5900 ,477  , //pak1 16pak1.dati 477 10754
    1    ,6377 ,621  , //pak1 17pak1.dati 621 10754
    1    ,6998 ,579  , //pak1 18pak1.dati 579 10754
    1    ,7577 ,480  , //pak1 19pak1.dati 480 10754
    1    ,8057 ,678  , //pak1 20pak1.dati 678 10754
    1    ,8735 ,548  , //pak1 21pak1.dati 548 10754
    1    ,9283 ,383  , //pak1 22pak1.dati 383 10754
    1    ,9666 ,584  , //pak1 23pak1.dati 584 10754
    1    ,10250,504  , //pak1 24pak1.dati 504 10754
    2    ,0    ,135  , //pak2 25pak2.dati 135 2073
    2    ,135  ,134  , //pak2 26pak2.dati 134 2073
    2    ,269  ,133  , //pak2 27pak2.dati 133 2073
    2    ,402  ,139  , //pak2 28pak2.dati 139 2073
    2    ,541  ,128  , //pak2 29pak2.dati 128 2073
    2    ,669  ,136  , //pak2 30pak2.dati 136 2073
    2    ,805  ,128  , //pak2 31pak2.dati 128 2073
    2    ,933  ,130  , //pak2 32pak2.dati 130 2073
    2    ,1063 ,110  , //pak2 33pak2.dati 110 2073
    2    ,1173 ,180  , //pak2 34pak2.dati 180 2073
    2    ,1353 ,236  , //pak2 35pak2.dati 236 2073
    2    ,1589 ,206  , //pak2 36pak2.dati 206 2073
    2    ,1795 ,278  , //pak2 37pak2.dati 278 2073
    3    ,0    ,1855 , //pak3 38pak3.dati 1855 1855
    4    ,0    ,1456 , //pak4 39pak4.dati 1456 1456
    5    ,0    ,3410 , //pak5 40pak5.dati 3410 3410
    6    ,0    ,2204 , //pak6 41pak6.dati 2204 2204
    7    ,0    ,2735 , //pak7 42pak7.dati 2735 2735
    8    ,0    ,1844 , //pak8 43pak8.dati 1844 1844
    9    ,0    ,2284 , //pak9 44pak9.dati 2284 2284
    10   ,0    ,2014 , //pak10 45pak10.dati 2014 2014
    11   ,0    ,2541 , //pak11 46pak11.dati 2541 2541
    12   ,0    ,223  , //pak12 47pak12.dati 223 223
    13   ,0    ,2346 , //pak13 48pak13.dati 2346 2346
    14   ,0    ,138  , //pak14 49pak14.dati 138 138
    15   ,0    ,2562 , //pak15 50pak15.dati 2562 2562
    16   ,0    ,143  , //pak16 51pak16.dati 143 143
    17   ,0    ,275  , //pak17 52pak17.dati 275 275
    18   ,0    ,275  , //pak18 53pak18.dati 275 275
    19   ,0    ,331  , //pak19 54pak19.dati 331 331
    20   ,0    ,243  , //pak20 55pak20.dati 243 243
    21   ,0    ,101  , //pak21 56pak21.dati 101 101
    22   ,0    ,101  , //pak22 57pak22.dati 101 101
    23   ,0    ,6693 , //pak23 58pak23.dati 6693 6693
    24   ,0    ,160  , //pak24 59pak24.dati 160 160
    25   ,0    ,240  , //pak25 60pak25.dati 240 240
    26   ,0    ,444  , //pak26 61pak26.dati 444 444

};

    /**
     * Indexed by the pak number that starts each imageTable triple. loadImage compares an entry's
     * length with this size to tell a whole-file image from a slice: image 39 has length 1456,
     * equal to pakSizes[4], so it is loaded directly, while image 8 (pak1, offset 521, length 724)
     * is cut from the 10754-byte pak1. Within each pak the last offset plus length equals this
     * size, e.g. 9244 + 210 = 9454 for pak0.
     */
    public static final short[] pakSizes = { // this has the same element count as the number of pak files. It gives the size of the pak file.
     9454, 10754, 2073, 1855, 1456, 3410, 2204, 2735, 1844, 2284, 2014, 2541, 223, 2346, 138, 2562, 143, 275, 275, 331, 243, 101, 101, 6693, 160, 240, 444
    };

////////////////////////////////////////////////////////////////////////////////////////////
////////KEY HANDLING//
////////////////////////////////////////////////////////////////////////////////////////////

    // key slots: 0 up, 1 right, 2 down, 3 left, 4 select, 5 left soft, 6 right soft, 7 key 3, 8 key 7, 9 key 0
    public static boolean[] keyDown        = new boolean[10];
	/**
	 * clearKeys sets this for every slot, so in practice it marks a clear: on the next endFrame it
	 * raises keyUp and cancels actionPending for that slot.
	 */
	public static boolean[] keyJustPressed = new boolean[10];
	/**
	 * True only for the frame in which endFrame saw keyDown; it forces fireKey on for that frame.
	 */
	public static boolean[] keyHeld        = new boolean[10];
	/**
	 * Latches true when a press is seen and stays true across frames until a clear, which drives
	 * the auto-repeat counter.
	 */
	public static boolean[] actionPending = new boolean[10];
	/**
	 * True for the one frame after a clear was recorded for the slot.
	 */
	public static boolean[] keyUp          = new boolean[10];
	/**
	 * Per-frame trigger for game actions: on at the press frame, then after 6 more frames, then
	 * every 3 frames while the key stays pending.
	 */
	public static boolean[] fireKey        = new boolean[10];

    
	/**
	 * Whether the first 6-frame repeat delay has passed; after it the shorter 3-frame interval
	 * applies.
	 */
	public static boolean[] repeatStarted  = new boolean[10];
	/**
	 * Frames counted since the last fire while a key stays pending; reset to 0 on every fire or
	 * clear.
	 */
	public static int[]     repeatCount    = new int    [10];

	/**
	 * -1 when no digit is active, otherwise keyCode minus KEY_NUM0; reset to -1 at the start of
	 * every press and on every release.
	 */
	public static int digitKey;

   // text handling
	public static int lastKeyCode = 0;

    public static String pendingText = null;
    
	/**
	 * Set only when a game-action key maps to UP or DOWN, and cleared only on entry to the default
	 * branch of keyPressed, so number-key and soft-key presses leave the previous value.
	 */
	public static boolean softKeyAction;

///////////////////////////////////////////////////////
/// TEXT
///////////////////////////////////////////////////////
	
	public static String[] strings;

	/**
	 * Rebuilt on each endFrame: true if any slot had keyDown in that frame.
	 */
	public static boolean anyKeyDown    = false;	
	/**
	 * Rebuilt on each endFrame: true if any slot still had actionPending, which includes keys held
	 * over from earlier frames.
	 */
	public static boolean anyKeyPending = false;	

  
	/** holds a copy of the image place in the pak file. There's just enough memory for the biggest pak file */
	public static byte[] imageBuffer;	
	/**
	 * -1 means no pak is cached, which forces the next loadPak to read its file.
	 */
	public static int    loadedPak; 	/** holds the id of the loaded pak file at the moment */    	

	/** loads the strings and sets up the image buffer */

	public void initialize()
	{
		digitKey = -1;
			
		// Strings are loaded before onInit runs, so a subclass hook can already use them.
		loadStrings();

		// 10754 is the largest value in pakSizes (pak1), so loadPak can read any pak into this
		// buffer; a saved record read by loadRecord must also fit in this length.
		imageBuffer = new byte[10754];	// size of the biggest pak file

        loadedPak = -1;
        
        // The image buffer and string table are ready here, but textItems is allocated only after
        // this hook returns.
        onInit();

        textItems = new String[20];
       
	}

	/**
	 * Folds one slot's raw flags into its frame flags. Trace for a key pressed and then held:
	 * frame 0 sees keyDown, so keyHeld fires and the count resets to 0; frames 1 to 5 count 1 to 5
	 * with fireKey off; frame 6 reaches 6, fires and sets repeatStarted; after that it fires at
	 * frames 9, 12 and so on, each after 3 counts, until a clear cancels actionPending and the
	 * repeat state resets.
	 */
	private void updateKeyState( int keyIndex )
    {
		if (keyJustPressed[keyIndex])
		{
			// The clear ends the pending state before keyDown is checked, so a press recorded in
			// the same frame as the clear re-arms it just below.
			keyUp[keyIndex] = true;
			actionPending[keyIndex] = false;
		} else
		{
			keyUp[keyIndex] = false;
		}		
        if (keyDown[keyIndex])
		{			
			keyHeld[keyIndex] = true;
			actionPending[keyIndex] = true;			
			anyKeyDown = true;
		} else
		{
			keyHeld[keyIndex] = false;
		}		
	
        if (actionPending[keyIndex])
		{
			repeatCount[keyIndex]++;						
			anyKeyPending = true;					
			if (!repeatStarted[keyIndex])
			{								

					// The first repeat needs 6 pending frames after the press frame; later repeats
					// below need only 3.
					if (repeatCount[keyIndex] >= 6)
					{						
						fireKey[keyIndex] = true;
						repeatCount[keyIndex] = 0;
						repeatStarted[keyIndex] = true;
					} else
					{
						fireKey[keyIndex] = false;
					}

			} else
			{
					if (repeatCount[keyIndex] >= 3)
					{
						fireKey[keyIndex] = true;
						repeatCount[keyIndex] = 0;
						
					} else
					{
						fireKey[keyIndex] = false;
					}				
			}
		} else
		{
			// With no pending action the repeat state returns to its starting values, so the next
			// press begins the 6-frame delay again.
			fireKey[keyIndex] = false;
			repeatCount[keyIndex] = 0;
			repeatStarted[keyIndex] = false;
		}		
		
		// A fresh press overrides the counter result: it fires at once and restarts the delay.
		if (keyHeld[keyIndex])
        {
			fireKey[keyIndex] = true;
			repeatCount[keyIndex] = 0;
			repeatStarted[keyIndex] = false;
        }	
		// Raw flags are one-shot, so each keyPressed or clearKeys is seen by the next endFrame
		// only.
		keyDown[keyIndex]        = false;
		keyJustPressed[keyIndex] = false;
    }

	/**
	 * The any-key summaries are reset first so that updateKeyState can set them again for this
	 * frame. The flags computed here are what the game reads until the next call.
	 */
	protected void endFrame()
    {		
        anyKeyDown    = false;
        anyKeyPending = false;

        synchronized (this)
		{
			for (int i=0; i < 10; i++)
            {
                updateKeyState( i );
            }			
		}		
    }

	/////////////////////////////////////////////////////////////////////////////////
	//  Name    : keyPressed() keyReleased() clearKeys()
	//  Purpose : Key press handlers
	//  Input   : keyCode    from keypad
	//  Output  :
	/////////////////////////////////////////////////////////////////////////////////
	public void keyPressed( int keyCode )
	{
	    synchronized (this)
		{
			digitKey = -1;

            // Clearing first marks every slot as cleared, so any other key that was repeating
            // stops, and only the key set below becomes active.
            clearKeys();
			GameScreen2.lastKeyCode	= keyCode;

            // KEY_NUM0 through KEY_NUM9 are consecutive codes, so the difference is the digit,
            // e.g. KEY_NUM7 gives 7.
            if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9+1))
			{
				digitKey = keyCode - Canvas.KEY_NUM0;
			}

			// Device codes and number keys map straight to slots: -7 and -21 both set slot 6, -6
			// and -20 set slot 5, and -5, 8, KEY_NUM1 and KEY_NUM5 all set select (slot 4).
			switch( keyCode )
			{
				case -21: {keyDown[6] = true;	} break;
				case -20: {keyDown[5] = true;	} break;
				case -7:  {keyDown[6] = true; keyJustPressed[6] = true; } break;
				case -6:  {keyDown[5] = true; keyJustPressed[5] = true; } break;
				case -5:  {keyDown[4] = true;	} break;
				case 8:   {keyDown[4] = true;	} break;
				case KEY_NUM0: 	{keyDown[9] = true; } break;	
				case KEY_NUM1:  {keyDown[4] = true; } break;	
				case KEY_NUM2:	{keyDown[0] = true; } break;							
				case KEY_NUM3:	{keyDown[7] = true; } break;							
				case KEY_NUM4:	{keyDown[3] = true; } break;					
                case KEY_NUM5:  {keyDown[4] = true; } break;	
				case KEY_NUM6:	{keyDown[1] = true; } break;							
                case KEY_NUM7:  {keyDown[8] = true; } break;	
                case KEY_NUM8:	{keyDown[2] = true; } break;					
                                                    
                // Any other code goes through the platform's game-action mapping; only UP, DOWN,
                // LEFT and RIGHT set a slot, so FIRE and unmapped codes set none.
                default:	
                    int action;
	                softKeyAction = false;
                    
                    try
                    {
                        // getGameAction throws IllegalArgumentException for a code that is not a
                        // valid key; that becomes action 0, which matches no case below.
                        action = getGameAction(keyCode);
                        
                    } catch (Exception _e){
                        action = 0;
                    }
                    
					switch (action)
					{
						case Canvas.UP: 
						{ 
							softKeyAction = true;
							keyDown[0] = true;                                  
							break; 
						}						
						case Canvas.LEFT: 
						{
							keyDown[3] = true;                           
							break;
						}						
						case Canvas.RIGHT: 
						{
							keyDown[1] = true;                           
							break;
						}						
						case Canvas.DOWN: 
						{
							softKeyAction = true;
							keyDown[2] = true;
							break;
						}
					}					
			} // end switch
		}
	
    }
	/**
	 * Sets a press without taking the lock and without clearKeys, so other slots keep their
	 * pending state; gameKey must be 0 to 9.
	 */
	public void pressKey( int gameKey )
	{
			keyDown[gameKey]		 = true;
			keyJustPressed[gameKey]  = true;
	}
	/**
	 * Drops all raw presses and marks every slot as cleared for the next endFrame.
	 */
	public void clearKeys()
	{		
		for (int i=0; i<10; i++)
		{
			keyDown        [i]  = false;			
            keyJustPressed [i]  = true;            
		}
	}	

	public void keyReleased( int keyCode )    
	{	
		// Holds the lock that keyPressed and endFrame hold, so the release is not lost mid-update.
		synchronized (this)
		{
			// All slots are cleared, not just the released one, so releasing any key stops the
			// repeat of every key.
			clearKeys();
			digitKey = -1;
		}
	}

//////////////////////////////////////////////////////////////
//// TEXT LOADER
//////////////////////////////////////////////////////////////

	public void loadStrings()
	{
		String par  = "/GameStringsRes.utf";
		int    pos  = 0;
		// Exactly 77 entries are read in order, each in DataOutputStream.writeUTF form (a 2-byte
		// length, then modified UTF-8).
		int    size = 77;
		strings     = new String[size];
		
		DataInputStream datainputstream   = null;
		InputStream     resourceinputstream = null;
		try
		{			
			resourceinputstream = getClass().getResourceAsStream( par );
			datainputstream       = new DataInputStream( resourceinputstream );

			// read the utf strings one after the other into the string array
            for ( pos = 0; pos < size; pos++)
			{				
				try {					
					// A failed read, such as end of stream when the resource holds fewer entries,
					// leaves that slot as an empty string and the loop goes on.
					strings[pos] = datainputstream.readUTF();					
				} catch(Exception e) {
					strings[pos] = "";
				}				
			}		
		}
		
		catch(Exception exception)
		{
			System.out.println("Error reading strings " + exception.toString());
		}
		
		try
		{
			try {if (datainputstream != null)   datainputstream.close();   } catch(Exception f) {}
		}
		catch(Exception exception)
		{

		}
	}

	/**
	 * Returns null if loading or decoding throws, so callers must handle a null image.
	 */
	public Image loadImage( int id )
    {       
 		Image b = null;
        // Each image takes three shorts in imageTable, so id n starts at index 3n; id 8 reads from
        // index 24.
        int  o = id * 3;
        
		short file = imageTable[o];
        short offset = imageTable[o + 1];
        short length = imageTable[o + 2];
        
		try
        {
            // An entry as long as its whole pak is a file holding one image. It is decoded
            // straight from its resource, leaving imageBuffer and loadedPak untouched.
            if (pakSizes[file] == length)
            {
                b = Image.createImage("/pak" + file + ".dat" );
            } else
            {                                
            	// Otherwise the pak is read into imageBuffer, or the read is skipped if that pak
            	// is already cached, and the image is decoded from its slice of the buffer.
            	loadPak( id );                                
       		    b = Image.createImage(imageBuffer, offset, length );
            }
		}   
		catch (Exception _e)
        {			
			System.out.println( "error creating image " + id + ": " + _e.toString() );
		}
        
		return b;
	}

	/**
	 * Always false here; subclasses can override it.
	 */
	public boolean isPaused()
	{
        return false;
	}   
    
    	/**
    	 * Draws cell curframe of row row from a sheet split into frameWidth columns and
    	 * frameHeight rows. The cell size is the image size divided by those counts, and the sheet
    	 * is shifted left and up so the wanted cell sits at x, y under a clip of that size.
    	 * Example: a 120x40 sheet with 4 columns and 2 rows gives 30x20 cells, and curframe 2, row
    	 * 1 draws the sheet at x-60, y-20. The clip replaces the current graphics clip and stays
    	 * set on return.
    	 */
    	public static void drawFrame( Graphics g, int x, int y, int frameWidth, int frameHeight, int curframe, int row, Image img )
	{
		int w = (img.getWidth() / frameWidth);
		int h = (img.getHeight() / frameHeight);

		int rectX = x;
        int rectW = w;
        int rectY = y;
        int rectH = h;
       
        // A cell partly off the left or top edge gets a clip that starts at 0 and is shrunk by the
        // overhang, e.g. x = -10 with w = 30 clips 20 pixels.
        if (x < 0)
        {            
            rectW += x;
            rectX  = 0;
        }
        if (y < 0)
        {            
            rectH += y;
            rectY  = 0;
        }

		g.setClip( rectX,rectY, rectW, rectH);
        
		g.drawImage(img, x - (curframe * w), y - (row * h), Graphics.TOP|Graphics.LEFT);
	}
   
    	/**
    	 * Uses the same cell arithmetic as drawFrame, but when x is not negative the clip size
    	 * comes from imgw and imgh instead of the cell size. Only a left overhang is trimmed; y is
    	 * used as given.
    	 */
    	public static void drawFrameClipped( Graphics g, int x, int y, int frameWidth, int frameHeight,
                                             int curframe, int row, Image img, int imgw, int imgh)
	{	
        int w = (img.getWidth() / frameWidth);
		int h = (img.getHeight() / frameHeight);
      
        if (x < 0)
        {
            g.setClip( 0, y, w + x, h);
        } else
        {
            g.setClip( x,y, imgw, imgh );
		}		

		g.drawImage(img, x - (curframe * w), y - (row * h), Graphics.TOP|Graphics.LEFT);
	}

	public static Random random = new Random();
   
	// random value from 0 to maxValue - 1; gives 0 if ten draws in a row came out as zero
	public static int randomInt( int maxValue )
	{                
        int retryCount = 0;
		int value = 0;
        // Draws from 0 to maxValue inclusive and draws again on 0, so the final value minus 1 lies
        // in 0 to maxValue - 1; maxValue 3 takes draws in 0..3 and returns 0, 1 or 2.
        while ((value == 0) && (retryCount < 10))
        {            
			value = random.nextInt();
			if (value < 0) value = -value;
			value = value % (maxValue+1);
            retryCount++;
            // The check follows the draw, so on the tenth pass 0 is returned even if that draw was
            // nonzero.
            if (retryCount == 10)
            {
            	System.out.println("hmm");
            	return 0;
            }            
        }                
		return value-1;
	}

	/**
	 * Text of the last exception caught in SoundManager.playFile; null until such a failure.
	 */
	public static String lastSoundError = null;

	/**
	 * Name of the record store used by every open, save, load and delete call here.
	 */
	public abstract String getStoreName();
	/**
	 * Shared by openStore, loadRecord, saveRecord and closeStore. closeStore does not reset it, so
	 * it keeps the last opened store.
	 */
	private static RecordStore recordStore = null;
    /**
     * Bytes written as the single save record.
     */
    public abstract byte[] saveState();
    /**
     * Receives imageBuffer, which is 10754 bytes whatever the record length, so the state format
     * must carry its own length or have a fixed size.
     */
    public abstract boolean loadState( byte[] buffer );    
    /**
     * Called only after the store was deleted without an exception.
     */
    public abstract void onStoreDeleted();
    public void onInit(){}
    
    /**
     * Reads the first record of the already opened store into imageBuffer and passes it to
     * loadState. Every exception is swallowed, including the one getRecord throws for a record
     * larger than imageBuffer, so a bad load does nothing.
     */
    private void loadRecord()
    {    	
        
        try
        {		
		        if (recordStore.getNumRecords() > 0)
		        {   
		        	// clear old image buffers out so whats loaded gets loaded again
		                loadedPak = -1;
		               
		        	// saveRecord adds a record only to an empty store, so the store holds one
		        	// record and the enumeration order does not matter.
		        	RecordEnumeration recordEnumeration = recordStore.enumerateRecords( null,null,false );
		            if (recordEnumeration.hasNextElement())
		            {
		            	int recordId = recordEnumeration.nextRecordId();
		                recordStore.getRecord( recordId, imageBuffer, 0 );                   
		                if (!loadState( imageBuffer ))
		                {                  
		                    System.out.println("Something was wrong with the data");                                 
		                }
		            }
		        }
		} catch (Exception _e)
		{			
		}
    }

    /**
     * Overwrites the first record if one exists and otherwise adds one, which keeps the store at a
     * single record. saveState runs before the store is touched.
     */
    private void saveRecord()
    {    	
        byte[] b = saveState();
        try
        {		
		        if (recordStore.getNumRecords() > 0)
		        {                	
		            RecordEnumeration recordEnumeration = recordStore.enumerateRecords( null,null,false );
		            if (recordEnumeration.hasNextElement())
		            {
		            	int recordId = recordEnumeration.nextRecordId();            
		                recordStore.setRecord( recordId, b, 0, b.length);                                   
		            }
		        } else
		        {                                                    
		        	recordStore.addRecord( b, 0, b.length );
		        }           
        } catch (Exception _e)
        {
        	System.out.println("Error Writing record");
        	System.err.println(_e.toString());            
        }        
    }

	/**
	 * Returns true whenever the store opened, even if it held no record or loadState rejected the
	 * data.
	 */
	public boolean loadGame()
	{
		// recordStore keeps its last value when opening fails, so the open's own result is checked.
		if (openStore( false ))
		{
			loadRecord();
			closeStore();
			return true;
		}
		return false;
	}

	public void saveGame()
	{
		// Opening with create set makes the store on the first save.
		openStore( true );
		if (recordStore != null)
		{
			saveRecord();
			closeStore();
		}
	}

	/**
	 * recordStore is assigned only when the open succeeds. Any exception returns false, e.g.
	 * RecordStoreNotFoundException when create is false and no save exists yet.
	 */
	public boolean openStore( boolean create )
	{
		try
		{
			recordStore = RecordStore.openRecordStore( getStoreName(), create );
			return true;
		} catch (Exception _e)
		{	
			return false;
		}
	}
	
	/**
	 * Errors are ignored, including when no store was ever opened.
	 */
	public static void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * deleteRecordStore throws if the store does not exist or is still open; in that case
	 * onStoreDeleted is not called.
	 */
	public void deleteStore()
	{
		try
		{
			RecordStore.deleteRecordStore( getStoreName() );
            onStoreDeleted();
		} catch (Exception _e)
        {
			System.out.println("Error deleting saves");
		}
	}

    /**
     * Reads the whole pak that holds image id into imageBuffer. The read is skipped when loadedPak
     * already names that pak, so several images from one pak cost one read, and loading from
     * another pak replaces the cache.
     */
    public void loadPak(int id) 
    {
        final String file_name;
        short file = imageTable[ id * 3 ];
        short size = pakSizes[file];

        file_name = "/pak" + file + ".dat";
        try {
            
            if (loadedPak != file)
            {
                loadedPak = file;              
                
                InputStream    in = getClass().getResourceAsStream( file_name );
                DataInputStream d = new DataInputStream(in);                
            
                try {
                    // Reads exactly the pak's size from pakSizes into the start of the buffer.
                    d.readFully( imageBuffer, 0, size );                                            
                } catch ( Exception _e ) {
                }                
                d.close();
            } 
        } catch (Exception _e) {
            System.out.println(  "some sort of exception 2 in loading the data " + id );
            System.out.println(  _e.toString());
            _e.printStackTrace();
            try{
                // After a failure the thread pauses five seconds before returning.
                Thread.sleep(5000);		
            } catch (Exception _ee) {}
             
        }
        loadedPak = file;
	}

  	/**
  	 * Allocated with 20 slots in initialize.
  	 */
  	public static String[] textItems;

    public static int selection = 0;
};
