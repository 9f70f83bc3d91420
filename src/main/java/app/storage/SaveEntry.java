package app.storage;

/**
 * Plain holder for one save entry: type, level id, title and description.
 */
public final class SaveEntry 
{
	
    /** Title of save data */
    String title;
    /** Description text of save data */
    String description;
    /** Entry type */
    byte type;
  
    byte level;
    
    SaveEntry(byte type, byte levelId, String title, String description)
    {
    	this.type = type;
    	this.level = levelId;
    	this.title = title;
    	this.description = description;
    }
}
