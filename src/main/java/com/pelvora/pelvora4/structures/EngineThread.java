/*
 * Base class for named worker loops. run() sleeps 100 ms and calls the subclass's loop()
 * repeatedly until stop() clears is_running, then calls finish() once. stop() also interrupts the
 * worker and waits up to one second for it to end.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class EngineThread implements Runnable {
	public static final int MAX_QUEUE_CAPACITY = 10000;
	static Logger logger = Logger.getLogger(EngineThread.class);
	
	private Database db;

    private String name;
    protected boolean is_running = true;	
    protected Thread thread;
    protected long loop_count;
    protected long exception_count;


    /**
     * Constructor
     *
     */
    public EngineThread(String n, Database database) {
    	name = n;
    	db = database;
    	loop_count = 0;
    	exception_count = 0;
    }
    
   /* loop() is called after a 100 msec pause on every pass */ 
   @Override
   public final void run(){
       // thread is set only once run() starts. Calling stop() before the worker runs would
       // therefore call interrupt() on null.
       thread = Thread.currentThread();
       thread.setName(name);
       logger.info("PELVORA4 " + name + " starting");
       while (is_running) {
	      try {
	    	 Thread.sleep(100);
	         loop();
	      } catch (InterruptedException e) {
	    	  logger.debug(name+" interrupted");
	    	  // there can be exception on exception, and we may stop innormally while exiting
	    	  if (is_running) {
	    		  ExceptionManager.handleError("is_running && interrupted",e); 
	    		  continue;	
	    	  }
	      }
       }
       finish();
       logger.info(name+" stopped");
   }
    
   public abstract void loop();
   public abstract void finish();
   
   public final void stop(){
	   is_running = false;
       logger.info(name+" sent stop signal");
       thread.interrupt();
       try { thread.join(1000); }
       catch (InterruptedException e) {
       }	
   }

   public abstract Vector<obj4_unidata> getDashBoardInfo();
}
