/*
 * Stand-in for the maker's platform file access (com.noblemaster.lib), which cannot be had:
 * assets lie under one folder of the class path.
 */
package com.noblemaster.lib.base.app;

public final class Access {

	private final String assets;

	public Access(String assets) {
		this.assets = assets;
	}

	/** Returns the pointer to an asset, given by its path relative to the assets folder. */
	public FilePointer pathAssets(String path) {
		return new FilePointer(assets + path);
	}

}
