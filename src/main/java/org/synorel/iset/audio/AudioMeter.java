/*
 * Draws a vertical segmented level meter on a Swing panel. It lights sections from the bottom in
 * proportion to a 0–100 value and marks a held peak as one extra lit section. setValue, which
 * updatePeak also feeds, clamps the level, advances the peak hold and schedules a repaint.
 * setNumberOfSections lays out section rectangles and separator lines from the panel's current
 * size, and setBounds reruns it so the layout follows each resize. Bar colors come from percent
 * ranges mapped onto sections and are reapplied after every relayout.
 */
package org.synorel.iset.audio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public final class AudioMeter extends JPanel 
        implements AudioLevel.LevelListener {

    /**
     * bars[0] is the top section; painting counts from the end, so index numberOfSections-1 is the
     * bottom one.
     */
    private Rectangle bars[];
    private Color barColors[];
    /**
     * One more entry than there are sections, so both the top and bottom edges of the stack get a
     * separator line.
     */
    private int lines[];
    /**
     * Sections per percent point; for example 15 sections give 0.15, so a value of 100 lights all
     * 15.
     */
    private double _meterGranularity;
    // value is the current sample, peak is the highest sample in last N samples
    private int _value;
    private int _peak;
    /**
     * Counts updates since the peak was last forced to the current value; see updatePeakHold.
     */
    private int _peakHoldCounter;

    public AudioMeter() {
        this(0, 15);
    }
    
    public AudioMeter(int initialValue, int noSections) {
        Dimension d = new Dimension(20, 50);
        setMinimumSize(d);
        setPreferredSize(d);
        setValue(initialValue);
        // Sections must exist before the color ranges are added, because updateBarColors writes
        // into barColors, which only setNumberOfSections allocates.
        setNumberOfSections(noSections);
        addColorRange(Color.green, 0, 60);
        addColorRange(Color.yellow, 61, 80);
        addColorRange(Color.red, 81, 100);
    }

    /*
     * This is a method defined in the AudioLevel.LevelListener interface.
     */
    @Override
    public void updatePeak (int peakLevel) {
        setValue(peakLevel);
    }
    
    public int getValue() {
        return _value;
    }
    
    public void setValue(int value) {
        // Clamped to 0..100 so the section counts derived from it never exceed the number of
        // sections.
        _value = Math.max(0, Math.min(100, value));
        updatePeakHold(_value);
        repaint();
    }
    
    public int getPeak() {
        return _peak;
    }
    
    /**
     * The peak rises at once when a larger value arrives, and on every sixth call it is replaced
     * by the current value even if lower. A peak is therefore held for at most six updates before
     * the counter restarts from 0.
     */
    private void updatePeakHold(int value) {
        _peakHoldCounter += 1;
        value = Math.max(0, Math.min(100, value));
        if((_peakHoldCounter > 5) || (value > _peak)) {
            _peak = value;
        }
        if(_peakHoldCounter > 5) {
            _peakHoldCounter = 0;
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Section geometry depends on getWidth and getHeight, so the sections are rebuilt with the
        // same count after each bounds change.
        super.setBounds(x, y, w, h);
        setNumberOfSections(getNumberOfSections());
    }

    private int getNumberOfSections() {
        return _numberOfSections;
    }

    private void setNumberOfSections(int noSections) {
        _numberOfSections = noSections;
        _meterGranularity = _numberOfSections / 100.0;
        // Example: height 50 and 15 sections give (49/15 - 1) truncated to 2. The leftover (50 -
        // (15*2 + 16)) / 2 = 2 centers the stack, so lines fall at 2, 5, ..., 47.
        int sectionHeight = (int)((getHeight() - 1.0D) / noSections - 1.0D);
        int y = (getHeight() - (noSections * sectionHeight + (noSections + 1))) / 2;
        bars = new Rectangle[noSections];
        barColors = new Color[noSections];
        lines = new int[noSections + 1];
        for(int id = 0; id < noSections; id++) {
            lines[id] = y;
            Rectangle r = new Rectangle(0, y, getWidth(), sectionHeight);
            bars[id] = r;
            y += sectionHeight + 1;
            // Every section starts green; updateBarColors then paints the configured ranges over
            // these defaults.
            barColors[id] = Color.green;
        }
        lines[noSections] = y;
        updateBarColors();
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.black);
        int rx = 0;
        int ry = 0;
        int maxWidth = getWidth();
        int maxHeight = getHeight();
        g.fillRect(rx, ry, maxWidth, maxHeight);

        g.setColor(Color.white);
        for(int i = 0; i < _numberOfSections + 1; i++) {
            int y = lines[i] + ry;
            g.drawLine(rx, y, maxWidth, y);
        }

        if(_value != 0) {
            // draw the current value as a colored bar
            int no = roundToInt(_meterGranularity * _value);
            for(int i = 0; i < no; i++) {
                int id = _numberOfSections - 1 - i;
                Rectangle bar = bars[id];
                g.setColor(barColors[id]);
                int x = rx + bar.x;
                // The +1 starts the fill just below the separator line at bar.y, so it exactly
                // fills the gap before the next line.
                int y = ry + bar.y + 1;
                int w = bar.width;
                int h = bar.height;
                g.fillRect(x, y, w, h);
            }
        }
        
        if(_peak != 0) {
            // draw the peak as a single colored section
            int no = roundToInt(_meterGranularity * _peak);
            // This is the top lit section for the peak: peak 50 with 15 sections gives 15 - 8 = 7.
            // A small peak such as 3 rounds to 0 and gives id 15, which the next line clamps to
            // the bottom section 14.
            int id = _numberOfSections - no;
            id = Math.min(bars.length - 1, id);
            Rectangle bar = bars[id];
            g.setColor(barColors[id]);
            int x = rx + bar.x;
            int y = ry + bar.y + 1;
            int w = bar.width;
            int h = bar.height;
            g.fillRect(x, y, w, h);
        }
    }

    private void addColorRange(Color color, int low, int high) {
        // The color is the map key, so a second range for the same color replaces the first.
        _colorRangeMap.put(color, new ColorRange(low, high));
        updateBarColors();
    }

    private void updateBarColors() {
        for(Color color : _colorRangeMap.keySet()) {
            ColorRange colorRange = _colorRangeMap.get(color);
            // Percent bounds become section counts from the bottom: with 15 sections, green 0–60
            // gives low 0 and high 9, coloring i 0 to 8, which are ids 14 down to 6.
            int low = roundToInt(_meterGranularity * colorRange.getLow());
            int high = roundToInt(_meterGranularity * colorRange.getHigh());
            for(int i = Math.max(low - 1, 0); i < high; i++) {
                int id = _numberOfSections - 1 - i;
                barColors[id] = color;
            }
        }
    }

    private static int roundToInt(double d) {
        return (int)Math.round(d);
    }

    private int _numberOfSections = -1;
    private final Map<Color, ColorRange> _colorRangeMap = new HashMap<>();

    /**
     * Immutable pair of percent bounds for one color, read only by updateBarColors.
     */
    private static final class ColorRange {

        private final int low, high;

        private ColorRange(int low, int high) {
            this.low = low;
            this.high = high;
        }

        public int getLow() { return low; }
        public int getHigh() { return high; }
    }

    static final long serialVersionUID = -6755894426643074318L;
}
