package com.torteno.core.model.player;

import java.io.Serializable;

import com.torteno.core.model.element.Unit;
import com.torteno.core.model.terrain.Position;

/*
 * Encapsulates information for detecting, for example detecting units on a map.
 * 
 * Note that a position node is a point where tiles meet. So each tile touches
 * four position nodes, one at each corner.
 */
public final strictfp class Detection implements Serializable {
	
	/* One node more than the map due to there being an additional row and column of
	 * position nodes. */
	private int nodesWidth, nodesHeight;
	
	/* Whether position nodes are explored. */
	private boolean[] exploredNodes;
	
	/* Whether position nodes are visible. */
	private boolean[] visibleNodes;

	/**
	 * Each tile corner is a node, so a map of width by height tiles needs (width + 1) by (height +
	 * 1) nodes. For example, a 10 by 8 map gets 11 by 9 = 99 nodes. Nodes are stored row by row,
	 * and node (x, y) is at index nodesWidth * y + x.
	 */
	public Detection(int width, int height) {
		this.nodesWidth = width + 1;
		this.nodesHeight = height + 1;
		this.exploredNodes = new boolean[nodesHeight * nodesWidth];
		this.visibleNodes = new boolean[nodesHeight * nodesWidth];
	}
	
	/**
	 * Returns whether a unit can be rendered at all. This is true for units in explored
	 * territory that are either fixed or visible.
	 */
	public final boolean canSee(Unit unit) {
		// Explored is checked first, so no unit in unexplored territory is ever shown. A fixed
		// unit stays shown after its position stops being visible. Any other unit also needs
		// current visibility.
		return isExplored(unit) && (unit.isFixed() || isVisible(unit));
	}
	
	/**
	 * Returns whether a unit can been seen in all its details.
	 */
	public final boolean canSeeDetail(Unit unit) {
		return isVisible(unit);
	}
	
	/**
	 * Returns whether a position of a unit is explored.
	 */
	private final boolean isExplored(Unit unit) {
		return isExplored(unit.getPosition());
	}
	
	/**
	 * Returns whether a position on the map is explored.
	 */
	public final boolean isExplored(Position position) {
		// The cast truncates, so a point inside a tile maps to that tile. For example, (3.7, 2.2)
		// maps to tile (3, 2).
		return isExplored((int)position.getX(), (int)position.getY());
	}
	
	/**
	 * Returns whether a position of a tile is explored.
	 */
	public final boolean isExplored(int x, int y) {
		// A tile counts as explored if any of its four corner nodes is. The tile's x must lie in
		// 0..getWidth()-1 and y in 0..getHeight()-1; outside that, the index leaves the array or
		// lands in another row.
		return exploredNodes[nodesWidth * y + x] || exploredNodes[nodesWidth * y + (x + 1)] || 
		       exploredNodes[(y + 1) * nodesWidth + x] || exploredNodes[(y + 1) * nodesWidth + (x + 1)];
	}
	
	/**
	 * Sets whether a tile position is explored.
	 */
	public final void setExplored(Position position, boolean explored) {
		setExplored((int)position.getX(), (int)position.getY(), explored);
	}
	
	/**
	 * Sets whether a tile position is explored.
	 */
	public final void setExplored(int x, int y, boolean explored) {
		// Neighbouring tiles share corner nodes. Clearing one tile therefore also clears corners
		// that adjacent tiles test, which can change their result.
		exploredNodes[nodesWidth * y + x] = explored;
		exploredNodes[nodesWidth * y + (x + 1)] = explored;
		exploredNodes[(y + 1) * nodesWidth + x] = explored;
		exploredNodes[(y + 1) * nodesWidth + x + 1] = explored;
	}

	/*
	 * Returns whether the position of a unit is visible.
	 */
	private final boolean isVisible(Unit unit) {
		return isVisible(unit.getPosition());
	}
	
	/**
	 * Returns whether a tile position is visible.
	 */
	public final boolean isVisible(Position position) {
		return isVisible((int)position.getX(), (int)position.getY());
	}
	
	/**
	 * Returns whether a tile position is visible.
	 */
	public final boolean isVisible(int x, int y) {
		return visibleNodes[nodesWidth * y + x] || visibleNodes[nodesWidth * y + (x + 1)] ||
			   visibleNodes[(y + 1) * nodesWidth + x] || visibleNodes[(y + 1) * nodesWidth + x + 1];
	}
	
	/**
	 * Sets whether a tile position is visible.
	 */
	public final void setVisible(Position position, boolean visible) {
		setVisible((int)position.getX(), (int)position.getY(), visible);
	}
	
	/**
	 * Sets whether a tile position is visible.
	 */
	public final void setVisible(int x, int y, boolean visible) {
		visibleNodes[nodesWidth * y + x] = visible;
		visibleNodes[nodesWidth * y + (x + 1)] = visible;
		visibleNodes[(y + 1) * nodesWidth + x] = visible;
		visibleNodes[(y + 1) * nodesWidth + x + 1] = visible;
	}
	
	/**
	 * Sets whether all position nodes are explored.
	 */
	public final void setExplored(boolean explored) {
		// This also covers the extra row and column of nodes.
		for (int y = 0; y < nodesHeight; y++)
			for (int x = 0; x < nodesWidth; x++)
				exploredNodes[nodesWidth * y + x] = explored;
	}
	
	/**
	 * Sets whether all position nodes are visible.
	 */
	public final void setVisible(boolean visible) {
		for (int y = 0; y < nodesHeight; y++)
			for (int x = 0; x < nodesWidth; x++)
				visibleNodes[nodesWidth * y + x] = visible;
	}
	
	/**
	 * Returns whether a certain position node is explored.
	 */
	public final boolean isExploredNode(int nodeX, int nodeY) {
		// Node coordinates range over 0..getWidth() and 0..getHeight(), one more than tile
		// coordinates.
		return exploredNodes[nodesWidth * nodeY + nodeX];
	}
	
	/**
	 * Sets whether a certain position node is explored.
	 */
	public final void setExploredNode(int nodeX, int nodeY, boolean explored) {
		exploredNodes[nodesWidth * nodeY + nodeX] = explored;
	}
	
	/**
	 * Returns whether a position node is visible.
	 */
	public final boolean isVisibleNode(int nodeX, int nodeY) {
		return visibleNodes[nodesWidth * nodeY + nodeX];
	}
	
	/**
	 * Sets whether a position node is visible.
	 */
	public final void setVisibleNode(int nodeX, int nodeY, boolean visible) {
		visibleNodes[nodesWidth * nodeY + nodeX] = visible;
	}
	
	/**
	 * Returns the tile width.
	 */
	public int getWidth() {
		return nodesWidth - 1;
	}
	
	/**
	 * Returns the tile height.
	 */
	public int getHeight() {
		return nodesHeight - 1;
	}
	
}
