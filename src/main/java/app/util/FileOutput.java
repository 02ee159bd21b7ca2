package app.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileOutput {

	//key = filename | value = FileCreator for this filename
	private Map<String,FileCreator> creators;
		
	private static FileOutput out = null;
	
	private FileOutput(){
		creators = Collections.synchronizedMap(new HashMap<String,FileCreator>());
	}
	
	/**
	 * Lazily creates the single instance; synchronized, so threads starting together share it.
	 */
	public static synchronized FileOutput getInstance(){
		if(out==null){
			out = new FileOutput();
		}
		return out;
	}
	
	/**
	 * At most one FileCreator is kept per filename, so writes to one file go through one
	 * synchronized logToFile.
	 */
	public synchronized FileCreator getFileCreator(String filename){
		FileCreator creator = creators.get(filename);
		if(creator == null){
			creator = new FileCreator(filename);
			creators.put(filename,creator);
		}
		return creator;
	}
	
	public void logToFile(String filename, String contents){
		FileCreator creator = getFileCreator(filename);
		creator.logToFile(contents);
	}
}//FileOutput
