/*
 * Holds the application's user-facing message texts as static strings, filled once by the static
 * initializer from the appmessages.properties resource beside the class. Each declared field
 * receives the property whose key equals the field's name, so adding a message takes both a field
 * and a key of the same name. A field with no matching key stays null.
 */
package com.brarovia.sqlshark.framework;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class SSAppMessages {
	
	public static String progress_message1;
    public static String progress_message2;
    public static String progress_message3;
    public static String progress_message4;
    public static String progress_message5;
    public static String progress_message6;
    public static String progress_message7;
    public static String progress_message8;
    public static String progress_message9;
    public static String progress_message10;

    public static String exception1;
    


    static{
    	Properties props = new Properties();
    	try (InputStream stream=SSAppMessages.class.getResourceAsStream("appmessages.properties")) {
			props.load(stream);
		} catch (IOException e) {
			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE,"",e);
		}
    	Field[] fields=SSAppMessages.class.getDeclaredFields();
    	for (int i=0;i<fields.length;i++){
        	try {
        		// Field.set ignores its object argument for a static field, so passing the Class
        		// object has no effect.
        		fields[i].set(SSAppMessages.class,props.getProperty(fields[i].getName()));
    		} catch (IllegalArgumentException e) {
    			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE,"",e);
    		} catch (IllegalAccessException e) {
    			Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE,"",e);
    		}
    	}
     	
    }
}
