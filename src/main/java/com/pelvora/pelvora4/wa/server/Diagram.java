/*
 * Builds JFreeChart charts and renders them to BufferedImages of a requested size. createChartBar
 * turns arrays of TimeValue lists into a time-period dataset, with one series per name, and styles
 * a time-series chart with optional legend and area fill. createPieDiagram pairs names with
 * integer values for a 3D pie. One static label font is shared by all instances.
 */
package com.pelvora.pelvora4.wa.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.ui.RectangleEdge;

public class Diagram {

	/**
	 * Stays null if font creation failed; each use is then skipped and JFreeChart's default fonts
	 * apply.
	 */
	private static Font chartFont = null;

	/**
	 * The font is built only by the first construction that finds it null.
	 */
	public Diagram() {
		if (chartFont == null) {
			try {
			chartFont = new Font("Sans", Font.PLAIN, 8);
			} catch (Throwable e) { /* ignore */ }
		}
	}

	/**
	 * seriesName and values are paired by index.
	 */
	public BufferedImage createPieDiagram(int width, int height, String []seriesName, int []values) {
		PieDataset pieDataset = createPieDataset(seriesName, values);
	    JFreeChart chart = ChartFactory.createPieChart3D(
	    		"", 
	    		pieDataset, false, false, false);
	    // Null background paints leave the chart and plot backgrounds unpainted.
	    chart.setBackgroundPaint(null); 
	    
	    chart.setBorderVisible(false);
	    PiePlot3D plot = (PiePlot3D)chart.getPlot();
	    plot.setBackgroundPaint(null);
	    plot.setDarkerSides(true);
	    plot.setCircular(true);
	    plot.setLabelLinksVisible(false);
	    plot.setSimpleLabels(true);
	    plot.setLabelShadowPaint(null);
	    plot.setLabelBackgroundPaint(null);
	    if (chartFont != null) plot.setLabelFont(chartFont);
	    plot.setInteriorGap(0.0);
	    
	    BufferedImage image = chart.createBufferedImage(width, height, null);
	    return image;
	}	

    /**
     * values must be at least as long as seriesName, or indexing it throws.
     */
    private PieDataset createPieDataset(String[] seriesName, int[] values) {
    	DefaultPieDataset dataset = new DefaultPieDataset();
    	for(int i=0;i<seriesName.length;i++)
    		dataset.setValue(seriesName[i], values[i]);
        return dataset;        
    }	

	/**
	 * seriesName and values are matched by index, one series per name; the range axis uses integer
	 * tick units.
	 */
	protected BufferedImage createChartBar(int width, int height, String []seriesName, List<TimeValue>[] values, boolean showLegend, boolean fillArea) {
		IntervalXYDataset dataset = createDataset(values, seriesName);
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "",
			dataset, showLegend, false, false);
		chart.setBackgroundPaint(java.awt.Color.white);
		
		if (showLegend) {
			chart.getLegend().setPosition(RectangleEdge.RIGHT);
			if (chartFont != null) chart.getLegend().setItemFont(chartFont);
		}

		XYPlot plot = (XYPlot) chart.getPlot();

		plot.setBackgroundPaint(java.awt.Color.lightGray);
		plot.setDomainGridlinePaint(java.awt.Color.white);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinePaint(java.awt.Color.white);
		
		if (fillArea) {
			// The area renderer replaces the default renderer and fills series 0 with
			// half-transparent green (alpha 128 of 255).
			XYAreaRenderer2 renderer = new XYAreaRenderer2();
			renderer.setSeriesPaint(0, new Color(0,128,0,128));
			plot.setRenderer(renderer);
		}

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setNegativeArrowVisible(false);
	    rangeAxis.setAutoRangeStickyZero(true);
	    rangeAxis.setAutoRangeIncludesZero(true);
		ValueAxis domainAxis = plot.getDomainAxis();

	    if (chartFont != null) {
	    	rangeAxis.setLabelFont(chartFont);
	    	rangeAxis.setTickLabelFont(chartFont);
	    	domainAxis.setLabelFont(chartFont);
			domainAxis.setTickLabelFont(chartFont);
	    }
		
	    BufferedImage image = chart.createBufferedImage(width, height, null);
	    return image;
	}
	
	/**
	 * Each series with n points yields n-1 intervals: times 0, 60000 and 120000 with values a, b,
	 * c give [0,60000] at b and [60000,120000] at c.
	 */
	private IntervalXYDataset createDataset(List<TimeValue>[] values, String []seriesName) {
	    TimeTableXYDataset dataset = new TimeTableXYDataset();
	    
	    for (int n=0;n<seriesName.length;n++)
	    if (values[n].size() > 0) {
	    	// The first point only supplies the start time; its value is never drawn, so a series
	    	// with a single point adds nothing.
	    	TimeValue oldtv = values[n].get(0);
	    	for(int i=1;i<values[n].size();i++) {
	    		TimeValue tv = values[n].get(i);
	    		dataset.add(new SimpleTimePeriod(oldtv.getTime(), tv.getTime()),tv.getValue(),seriesName[n]);
	    		oldtv = tv;
	    	}
	    }
	  
	    return dataset;
	}	
	
	/**
	 * Holds a long time, which SimpleTimePeriod reads as milliseconds, and a double value; both
	 * are set once in the constructor.
	 */
	public static class TimeValue {
		private long time;
		private double value;
		
		public TimeValue(long time,double value) {
			this.time = time;
			this.value = value;
		}

		public long getTime() {
			return time;
		}

		public double getValue() {
			return value;
		}
	}
}
