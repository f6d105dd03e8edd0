/*
 * Accumulates integer values on a coarse grid of square cells over the map, stored row by row in
 * one array. AI clears the chart, adds each enemy's strength at its position, then asks for the
 * centre of the strongest cell.
 */
package com.torteno.core.control.ai.stat.impl;

import com.torteno.core.model.terrain.Location;

/**
 * A grid over the map in cells of a few tiles, holding one value per cell (the hostile strength).
 */
public final strictfp class Chart {

    private int cell;
    private int columns;
    private int[] values;


    /**
     * Creates a chart over a map of the given size in cells of cell x cell tiles.
     */
    public static Chart create(int width, int height, int cell) {
        Chart object = new Chart();
        object.cell = cell;
        // Rounds up so that a partial cell at the edge still gets a column: width 50 with cell 8
        // gives (50 + 7) / 8 = 7 columns.
        object.columns = (width + cell - 1) / cell;
        object.values = new int[object.columns * ((height + cell - 1) / cell)];
        return object;
    }


    /**
     * Sets every cell to 0.
     */
    public final void clear() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /**
     * Adds the value to the cell holding the location.
     */
    public final void add(Location location, int value) {
        // Location (17.5, 9) with cell 8 and 7 columns falls in row 1, column 2, which is index 1
        // * 7 + 2 = 9. Locations must lie within the size given to create.
        values[(int)location.getY() / cell * columns + (int)location.getX() / cell] += value;
    }

    /**
     * Returns the centre of the cell with the highest value, or null if no cell holds more than 0.
     */
    public final Location getMaximum() {
        // Only a strictly greater value replaces best, so ties go to the lowest index, and a chart
        // with no value above 0 gives null.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        // Index 9 with 7 columns and cell 8 gives the centre ((2 + 0.5) * 8, (1 + 0.5) * 8) = (20,
        // 12).
        return values[best] > 0 ? new Location((best % columns + 0.5f) * cell, (best / columns + 0.5f) * cell) : null;
    }
}
