/*
 * Stand-in for the maker's file pointer (com.noblemaster.lib), which cannot be had: the path of
 * an asset, opened by own code with Gdx.files.internal(getPath()).
 */
package com.noblemaster.lib.base.app;

public final class FilePointer {

	private final String path;

	public FilePointer(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
