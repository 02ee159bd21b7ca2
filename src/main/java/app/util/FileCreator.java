/*
 * Appends lines to one named file, reopening it in append mode for every call and starting each
 * line with the current time.
 */
package app.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileCreator {

	private String filename;
	private SimpleDateFormat format;
	
	public FileCreator(String filename){
		this.filename = filename;
		// The pattern puts the local time, down to milliseconds, in square brackets ahead of the "
		// - " separator.
		format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss,SSS]");
	}

	public synchronized void logToFile(String contents){
		try{
			FileWriter out = new FileWriter(filename,true);
			try{
				out.write(getDate() + " - " + contents + "\n");
				out.flush();
			}finally{
				out.close();
			}
		}catch (IOException e){
			e.printStackTrace();
		}
	}//logToFile
	
	private String getDate(){return format.format(new Date());}
	
}//FileCreator
