/*
 * Collects dashboard samples from a remote backend once a minute and renders them as PNG time
 * charts for logged-in users. A timer calls getDashboard, which decodes an XML list of
 * obj4_unidata and files each item into an ItemList chosen by its mod key. Each ItemList keeps
 * per-minute points and folds the oldest hour of them into one averaged hourly point. doGet picks
 * the lists for the requested image, filters them to the startTime..endTime window, and hands them
 * to Diagram for drawing.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ChartServlet extends PelvoraServlet {
	
    /**
     * Mod keys of the three series that doGet reads from the map; items arriving under any other
     * key are stored but never drawn.
     */
    private static final String TRAFFIC_OUT = "js_traffic_out";
    private static final String TRAFFIC_IN = "js_traffic_in";
    private static final String ACTIVE_UNIT = "js_billing_active";

	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ChartServlet.class);
	
	/**
	 * Minute points kept per series: 1440, which is 24 hours if one item arrives per minute.
	 */
	private static final int LIST_SIZE = 24 * 60;
	/**
	 * Hourly points kept per series: 168, which is 7 days.
	 */
	private static final int HOUR_LIST_SIZE = 24 * 7;
	
	/**
	 * Shared by the timer thread that writes it and the request threads that read it.
	 */
	private HashMap<String,ItemList> map;
	private String rpc_path;
	
	public void init() throws ServletException {
		super.init();
		rpc_path = getRpcPath();
		map = new HashMap<String,ItemList>();
		
		// started Timer for reading dashboard from netamsd
		Timer timer = new Timer();
		// First poll runs 60 s after init, then every 60 s, so charts are empty for the first
		// minute.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				getDashboard();
			}
		}, 60000, 60000); // run every 1 minute
	}
	
	/**
	 * Any exception, whether from the remote call, the cast or the XML decoding, is dropped, so a
	 * failed poll just adds no points that minute.
	 */
	private void getDashboard() {
		try {
			Object rpc = Remote.getItem(rpc_path);
			String res = (String) Remote.invoke(rpc, "get_dashboard",new Object[] { "chartinfo" });
			XStream xs = new XStream();
			Vector<obj4_unidata> list = (Vector<obj4_unidata>) xs.fromXML(res);		
			for(obj4_unidata obj : list) {
				addObject(obj);
			}
		}
		catch(Exception e) {} // ignore exceptions
	}
	
	/**
	 * Creates the list for a mod key on its first appearance; later items with the same key are
	 * appended in arrival order.
	 */
	private void addObject(obj4_unidata obj) {		
		ItemList list = map.get(obj.getMod_key()); // get item list by chart ID
		if (list == null) { // new item list required!
			list = new ItemList();
			map.put(obj.getMod_key(), list);
		}		
		list.addItem(obj);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
	        IOException {
		// Verify the session
		Object user = req.getSession().getAttribute("user");
		// Requests from a session without a "user" attribute get an exception and no image.
		if (user == null)
			throw new ServletException("Unauthorized user. Access is denied.");
		
		String path = extractLastPath(req.getServletPath());
		
	    BufferedImage image = null;
	    // A missing or non-numeric width, height, startTime or endTime makes the parse throw
	    // NumberFormatException.
	    if ("units.img".equals(path)) {
	    	Diagram diagram = new Diagram();
		    int width = Integer.parseInt(req.getParameter("width"));
		    int height = Integer.parseInt(req.getParameter("height"));

		    long startTime = Long.parseLong(req.getParameter("startTime"));
		    long endTime = Long.parseLong(req.getParameter("endTime"));
		    
		    List<Diagram.TimeValue> activeList = new ArrayList<Diagram.TimeValue>();
		    ItemList items = map.get(ACTIVE_UNIT);
		    if (items != null) {
		    	List<obj4_unidata> in = items.getItems(startTime, endTime);
		    	for(obj4_unidata obj : in)
		    		activeList.add(new Diagram.TimeValue(Long.parseLong(obj.getAttribute_name()),Long.parseLong(obj.getAttribute_value())));
		    }
		    
		    // One filled series with no legend; each item's attribute name is read as its time and
		    // its attribute value as a whole number.
		    image = diagram.createChartBar(width, height, new String[]{"Active Units"}, new List[]{activeList}, false, true);
	    }
		else if ("traffic.img".equals(path)) {
	    	Diagram diagram = new Diagram();
		    int width = Integer.parseInt(req.getParameter("width"));
		    int height = Integer.parseInt(req.getParameter("height"));

		    long startTime = Long.parseLong(req.getParameter("startTime"));
		    long endTime = Long.parseLong(req.getParameter("endTime"));
		    
		    List<Diagram.TimeValue> inList = new ArrayList<Diagram.TimeValue>();
		    List<Diagram.TimeValue> outList = new ArrayList<Diagram.TimeValue>();
		    // Traffic values are divided by 1024*1024, so 5242880 is charted as 5.0.
		    ItemList inItems = map.get(TRAFFIC_IN);
		    if (inItems != null) {
		    	List<obj4_unidata> in = inItems.getItems(startTime, endTime);
		    	for(obj4_unidata obj : in)
		    		inList.add(new Diagram.TimeValue(Long.parseLong(obj.getAttribute_name()),Double.parseDouble(obj.getAttribute_value())/(1024*1024)));
		    }
		    ItemList outItems = map.get(TRAFFIC_OUT);
		    if (outItems != null) {
		    	List<obj4_unidata> out = outItems.getItems(startTime, endTime);
		    	for(obj4_unidata obj : out)
		    		outList.add(new Diagram.TimeValue(Long.parseLong(obj.getAttribute_name()),Double.parseDouble(obj.getAttribute_value())/(1024*1024)));
		    }
		    
		    // Two series with a legend and no fill.
		    image = diagram.createChartBar(width, height, new String[]{"In","Out"}, new List[]{inList,outList}, true, false);
	    }
	    
	    // Any other path leaves image null, and the response gets no body.
	    if (image != null) {	    
		    ServletOutputStream out = resp.getOutputStream();
		    try {
		        ImageIO.write(image, "png", out);
		    }
		    finally {
		        out.close();
		    }
	    }
	}
	
	  /**
	   * Holds one series as two lists, each oldest first: hourly averages for the older data,
	   * followed by the latest minute points.
	   */
	  private static class ItemList {
		private List<obj4_unidata> minutesList; // last 24 hours with step 1 minute
		private List<obj4_unidata> hoursList;   // last 7 days with step 1 hour
		
		public ItemList() {
			minutesList = new Vector<obj4_unidata>();
			hoursList = new Vector<obj4_unidata>();		
		}
		
		public void addItem(obj4_unidata item) {
			minutesList.add(item);
			// With LIST_SIZE 1440, this fires when the 1500th minute point arrives; the oldest 60
			// are removed and 1440 are left.
			if (minutesList.size() == LIST_SIZE + 60) { // generate next item for hoursList
				long val = 0;
				obj4_unidata hobj = new obj4_unidata();
				// The hourly point is stamped with the time of the 60th, the newest, of the points
				// it replaces.
				hobj.setAttribute_name(minutesList.get(59).getAttribute_name());
				for(int i=0;i<60;i++) {
					obj4_unidata obj = minutesList.remove(0);
					val += Long.parseLong(obj.getAttribute_value());
				}
				// The average uses integer division, so values summing to 6059 give 100.
				hobj.setAttribute_value(Math.round(val/60) + "");
				hoursList.add(hobj);
			}
			// control size of hours list
			while(hoursList.size()>HOUR_LIST_SIZE) {
				// Drops the oldest hourly points once there are more than 168.
				hoursList.remove(0); 
			}
		}
		
		/**
		 * Bounds are inclusive and times are parsed from attribute names; hourly points come
		 * first, then minute points, so the result stays in time order.
		 */
		public List<obj4_unidata> getItems(long startTime,long endTime) {
			List<obj4_unidata> result = new ArrayList<obj4_unidata>();
			
			for (int i=0;i<hoursList.size();i++) {
				obj4_unidata obj = hoursList.get(i);
				long time = Long.parseLong(obj.getAttribute_name());
				if (time >= startTime && time <= endTime) result.add(obj);
			}
			
			for (int i=0;i<minutesList.size();i++) {
				obj4_unidata obj = minutesList.get(i);
				long time = Long.parseLong(obj.getAttribute_name());
				if (time >= startTime && time <= endTime) result.add(obj);
			}
			
			return result;
		}
	  }	
}
