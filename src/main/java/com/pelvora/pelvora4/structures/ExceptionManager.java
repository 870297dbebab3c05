/*
 * Central error reporting. Each handleError call submits an "exception" alarm event owned by
 * "{system}" with the message, then logs it at error level, with the throwable when one is given.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.AlarmEventManager;

import org.apache.log4j.Logger;

public class ExceptionManager{	 
    /**
     * The logger is obtained for Utils.class, so messages appear under that category.
     */
    private static Logger logger = Logger.getLogger(Utils.class);
    
    private static ExceptionManager instance = new ExceptionManager();

    
    public static void handleError(String message, Throwable t){
        AlarmEventManager.submitEvent("exception", "{system}", message);

        // log it
    	logger.error(message, t);
    }
    public static void handleError(String message){
        AlarmEventManager.submitEvent("exception", "{system}", message);

        // log it
    	logger.error(message);
    }

    public static ExceptionManager getInstance() {
        return instance;
    }

}
