/*
 * Plays game sounds from a fixed table: each id in effects is either a tone played through
 * Manager.playTone or a MIDI, WAV or AMR resource played through one shared Player. initEffects
 * must create the table before loadSounds fills ids 0 to 6. playSoundLooped is the direct path: it
 * turns disabled sound into id -1, lets stopSound stop the current player or resume it for the
 * same id, and only then starts the new effect. Run as a thread, the class instead blocks on its
 * instance monitor and plays pendingSound each time that monitor is notified. All of the state is
 * static, so both paths share one player and currentSound.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundManager        // waits for sounds to be requested, so they can be played
   implements Runnable        //  without delaying the main thread
{

////////////////////////////////////////////////////////////////////////////////////////
/////////////  static
////////////////////////////////////////////////////////////////////////////////////////
   public static int soundCount = 0;
   
   /**
    * Kept between 1 and 5 by setVolume; playTone scales it to a 0-100 level, so 5 gives 100 and 3
    * gives 60.
    */
   private static int volume = 5;

   private static boolean enabled = true;

/////////////////////////////////////////
//  Sound Effects
/////////////////////////////////////////
 	public static Player player = null;  

	/**
	 * Indexed by sound id; playEffect skips null slots.
	 */
	public static SoundEffect[] effects = null;
   
	/**
	 * Id for the sound thread to play; -1 means none, and waitForSound sets it back to -1 when it
	 * takes it.
	 */
	public static int pendingSound = -1;
   
	/**
	 * Loop flag that the sound thread applies to pendingSound.
	 */
	public static boolean looping;

   private static int lastSound = -1;
   
	/**
	 * Starts at -1. playEffect sets it after each attempt, and stopSound compares against it to
	 * decide whether to resume.
	 */
	public static int currentSound = lastSound;
   
/////////////////////////////////////////
//  Runnable
/////////////////////////////////////////
   
	public static SoundManager instance;

////////////////////////////////////////////////////////////////////////////////////////
/////////////  sound table and constructor
////////////////////////////////////////////////////////////////////////////////////////
    public static void loadSounds()
    {
       // Ids here must stay below the table size of 7 set in initEffects. Type 1 entries are MIDI
       // files. Ids 1 and 2 are type 0 tones, whose frequency value is passed to Manager.playTone
       // as its note number (0 to 127), with the duration in milliseconds.
       try {
           createSound(0, 1, "TitleMusic.mid");
           createTone( 1, 0, 96, 150);
           createTone( 2, 0, 112, 150);
           createSound(3, 1, "ExplosionC4.mid");
           createSound(4, 1, "ScanC3.mid");
           createSound(5, 1, "Sad.mid");
           createSound(6, 1, "Digging.mid");
        } catch (Exception _e) 
        {
        }
    }

    public SoundManager() 
    {
       // The sound thread waits and is notified on this object, so an instance must be constructed
       // before the thread runs.
       instance = this;
    }
 	/////////////////////////////////////////////////////////////////////////////////
	//  Name    : isSupported()
	//  Purpose : Returns true if the system supports sound
	//  Input   :
	//  Output  : True if sound is supported
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean isSupported() 
	{      
       return true;
	}
	public static boolean isMuted() {
      return false;
     }


	public static int getVolume() 
	{ 
	
		return volume; 		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	//  Name    : setVolume()
	//  Purpose : Sets volume - only values from 1 to 5 are accepted
	//  Input   :
	//  Output  :
	/////////////////////////////////////////////////////////////////////////////////
    public static void setVolume( int vol )    
    	 {    	
        // Values outside 1 to 5 are ignored and the old volume stays.
        if (vol > 0)
        {
        	if (vol <= 5)
        	{
            volume = vol;
         }
        }
    }
    
    public static boolean isEnabled()
    {        
        return enabled;
    }
    
    public static void setEnabled( boolean enable )
    {
        enabled = enable;
    }

	/////////////////////////////////////////////////////////////////////////////////
	/////    Sound Effects
	
   public static void stopPlayer()
   {
      // Stops, closes and drops the shared player so the next file builds a new one; errors are
      // ignored.
      try {         
         if(player != null)
         {
            player.stop();
            player.close();
            player = null;
         }
      }
      catch(Exception _e){}
   }
   /**
    * Identity mapping: a requested id is used directly as the table index.
    */
   public static int mapSound(int soundNum)
   {      
      return soundNum;
   }
    
	public static void initEffects() 
	{		
		// 7 slots, matching ids 0 to 6 used by loadSounds.
		effects = new SoundEffect[ 7 ];
	}

	/////////////////////////////////////////////////////////////////////////////////
	//  Name    : playFile()
	//  Purpose : Play a sound file
	//  Input   : 
	//  Output  : 
	/////////////////////////////////////////////////////////////////////////////////
	private static void playFile( String fileName, 
                                 int format,                              
                                 boolean loop) 
	{        
        // The type code picks the MIME type: 1 MIDI, 2 WAV, 3 AMR. The new player replaces the
        // static player reference, so callers stop the old one first, as stopSound and stopPlayer
        // do.
        try
		{            
			//check if the file is there
		    InputStream file = HostGame.game.openResource( fileName );	       			    
			if (file == null)
			{ 
           System.out.println("Error Playing sound");
           System.out.println("Could not find file "  + fileName  );
				return;
			}			
			switch ( format )
			{
				case 1:
				{ 
					player = Manager.createPlayer( file, "audio/midi");
                    
				} break;
				case 3:
				{
					player = Manager.createPlayer( file, "audio/amr");
				} break;
				case 2:
				{
					player = Manager.createPlayer( file, "audio/wav");			
				} break;
				default:
				{
					System.out.println( "Unknown file format " + format + " for file " + fileName );
					return;
				}
			}   
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats until the player is stopped.
			if (loop)
				player.setLoopCount(-1);
			player.start();
			
		}	
		
		catch (Exception e) 
		{		
         System.out.println(e.toString());   
         GameScreen2.lastSoundError = e.toString();
		}
	}


/////////////////////////////////////////////////////////////////////////////////
//  Name    : playTone()
//  Purpose : Play a tone
//  Input   : frequency     Just that
//          : durationMS    Duration in Mili Seconds
//  Output  :
/////////////////////////////////////////////////////////////////////////////////
	private  static void playTone( int frequency, int durationMS ) 
	{              
      try {
         Manager.playTone( frequency, durationMS, (volume*100)/5);
      } catch( Exception _e ) 
      {
         System.out.println( "Can't play tone" );
      }        
      
	}

	/**
	 * When the request equals the current sound and a player exists, it stops and starts that same
	 * player, which resumes from where it stopped. It then returns true even if start throws, so
	 * the caller builds no new player. Otherwise it stops any player; for a real id it also
	 * deallocates and closes it, while id -1 only stops it and keeps it.
	 */
	public static boolean stopSound( int sound )
   {        
      boolean restarted = false;
      
		try
      {
         if (( sound != -1) && (currentSound == sound ) && (player != null))
         {
            System.out.println("m_player != null");
            try {
               player.stop();
            }
            catch (Exception _e)
            {   
               System.out.println("m_player.stop() threw :" + _e.toString() );
            }
            
            try {         
               player.start();
               restarted = true;
               
            }
            catch (Exception _e)
            {   
               System.out.println("starting caused an exception");
               restarted = true;
            }
         }         
         if (!restarted)
         {
            if (player != null)
            {
               player.stop();

               if (sound != -1)
               {
                  player.deallocate();
                  player.close();
                  player = null;
               }
            }
         }         
      }
		catch (Exception _e)
		{
         System.out.println("Error stopping sound");
         System.out.println(_e.toString());
		}      
      return restarted;
	}

	public static void playSound( int sound ) 
	{
		playSoundLooped( sound, false );
	}

	/**
	 * Example: sound 0 is looping and 0 is requested again, so stopSound resumes the same player
	 * and nothing new is made. If 3 is requested instead, the old player is closed and effect 3
	 * plays. With sound disabled, the -1 request only stops the player.
	 */
	public static void playSoundLooped( int sound, boolean loop ) 
   {					
      boolean restarted = false;
		// game settings		
		if (! enabled)
      {
			sound = -1;
      }
		else if (volume == 0)
      {
			sound = -1;
      }
		int soundActual = mapSound(sound);
		try
      {
         restarted = stopSound( soundActual );
      }
		catch (Exception e)
		{
         System.out.println("Exception in stopping sound");
		}
        
        if (!restarted)
        {
           if (soundActual != -1)
           {
              try
              {
                 playEffect( soundActual, loop );
              } 
              catch (Exception _e)
              {
                 System.out.println( "Requested sound " + sound + " found effect " + soundActual + " loop = " + loop  );
                 System.out.println( "Exception = " + _e.toString() );
              }
           }
        }
	}

	/////////////////////////////////////////////////////////////////////////////////
	//  Name    : playEffect()
	//  Purpose : Play a sound effect
	//  Input   :
	//  Output  :
	/////////////////////////////////////////////////////////////////////////////////
	public static void playEffect( int soundNum, boolean loop )
   {         
      int loopCount;
      // loopCount is computed but not used below; playFile applies loop to the player itself.
      if (loop)
         loopCount = 0;
      else
         loopCount = 1;
             
		try
		{   
         // An empty slot returns before currentSound is updated, leaving the previous value.
         if (effects[soundNum] == null)
         {   
				return;
         }
         // Type 0 is a tone and ignores loop; types 1 to 3 are files; any other type plays nothing
         // but still becomes currentSound.
         if (effects[soundNum].type == 0)
         {   
				playTone( effects[ soundNum ].frequency, effects[ soundNum ].duration );
         }
			else if ((effects[soundNum].type == 2) ||
               (effects[soundNum].type == 1) ||
               (effects[soundNum].type == 3))
         {   
				playFile( effects[ soundNum ].fileName, effects[ soundNum ].type, loop );
         }
		}
		catch (Exception e)
		{
         System.out.println("PlaySoundEffect( int " + soundNum + ", boolean " + loop ); 
         System.out.println(e.toString());
		}
        currentSound = soundNum;
	}

	/////////    Sound Effect Creation

	public static void createSound( int id, int type, String data ) 
	{
      // -1 is rejected before counting. Other ids outside the table throw inside the try, print an
      // error and are still counted in soundCount, the same as in createTone.
      if (id == -1)
      {
         System.out.println( "Trying to create sound -1 from resource " + data );
         return;
      }                          
      try
			{
         effects[id] = new SoundEffect( type, data );
      }
      catch (Exception _e)
      {
         System.out.println( "Exception CreateSound " + id + " " + type + " " + data );
         System.out.println( _e.toString() );
		}
      
      soundCount++;
	}
	public static void createTone( int id, int type, int frequency, int duration ) 
	{
      try
      {
         effects[id] = new SoundEffect( type, frequency, duration );
      }
      catch (Exception e)
      {
         System.out.println( "Error in CreateSound " + type + " " + frequency + " " + duration );
		}
      soundCount++;
	}
   
    /**
     * Blocks until another thread notifies instance, then takes pendingSound once; a notify sent
     * while this thread is not waiting is not remembered. It calls playEffect directly, so the
     * enabled and volume checks of playSoundLooped do not apply on this path.
     */
    public void waitForSound()
   {
      try {
         synchronized( instance ) {   
            try {            
               instance.wait();
            } catch (InterruptedException _e){
               System.out.println("InterruptedException notifying" + _e.toString() );
            }
         }
         int sound = pendingSound;
         pendingSound = -1;
         
         if (sound != -1)
         {
            // stopPlayer runs first so the new player does not replace a running one.
            stopPlayer();
            playEffect( sound, looping );         
         }
      } 
      catch (Exception _e)
      {
         System.out.println("Exception in waitForSound()");
         System.out.println( _e.toString() );
      }
      
   }   
	/**
	 * Loops forever and handles one notification per pass; exceptions are printed and the loop
	 * goes on.
	 */
	public void run() 
	{		
      while (true)
      {
         try {
            waitForSound();
            
         } catch (Exception _e) {
            System.out.println( "exception waiting for sound" );
         }
		}
	}
}
