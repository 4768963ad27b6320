/**
 * Holds one sound table entry: a type code together with either a tone's frequency and duration or
 * a resource file name, with placeholders in the fields that do not apply.
 */
class SoundEffect 
{
	public int type;
	public String fileName;
	public int frequency;
	public int duration;
    
    public SoundEffect( int type, int frequency, int duration )
    {
		this.type      = type;
		this.fileName  = "nullfile";
		this.frequency = frequency;
		this.duration  = duration;
    }        
    
    public SoundEffect( int type, String filename)
    {
		this.type       = type;
		this.fileName   = filename;
		this.frequency  = 0;
		this.duration   = 0;
    }        

};
