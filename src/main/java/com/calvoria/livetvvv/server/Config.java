package com.calvoria.livetvvv.server;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Holds settings read from config.json beside the code location; getInstance returns whichever
 * instance was constructed last, or null before the first one.
 */
public class Config {
	private static Config INSTANCE = null;	
    private String pwd = new File(URI.create(Config.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
	private JSONObject jConfig = new JSONObject();

	public Config() {
		INSTANCE = this;
		// load config
		File file;

		try {			
			// Config Setting
			String filename = new File(pwd).getParentFile().getPath() + "/config.json";
			file = new File(filename);
			
			// A missing, empty or malformed file leaves an empty object, so getString returns null for every key.
			if(file.exists()) {
				Scanner scan = new Scanner(file);// reading file.
				//read the lines in file
				String jStr = scan.useDelimiter("\\Z").hasNext() ? scan.next() : "{}";
				scan.close();
				//create json object
				jConfig = new JSONObject(jStr);				
			} else {
				jConfig = new JSONObject("{}");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    //thread safe singleton
	public static synchronized Config getInstance() 
    { 
        return INSTANCE;
    }


	/**
	 * Returns null for an absent key rather than throwing.
	 */
	public String getString(String key) {
		String rtn = null;
		if(jConfig.has(key))
			rtn = jConfig.getString(key);
		return rtn;
	}

	public void setKeyValue(String key, String value) {
		jConfig.put(key,value);
	}
	
	/**
	 * Rewrites the whole file with the current object; failures are only printed.
	 */
	public void commit() {


		try {
			//write to a file			
			String filename = new File(pwd).getParentFile().getPath() + "/config.json";
			FileOutputStream output = new FileOutputStream(filename);
			output.write(jConfig.toString().getBytes());
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
}
