/*
 * Wraps one GL buffer object. The constructor copies the array into a direct buffer, creates the
 * handle and uploads everything. Callers then edit getData and call update to push their changes.
 * A current GL context is needed for every call except getData and getSize.
 */
package com.torteno.core.render;

import java.nio.Buffer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;

/**
 * A GL buffer object (vertices or indices) with its direct backing buffer, uploaded on creation.
 */
public final class GLES20Buffer {

	private final int target;
	private final Buffer data;
	/** Bytes per element of the data. */
	private final int unit;
	private int handle;

	public GLES20Buffer(int target, float[] data, int usage) {
		// put leaves the position at the end. The main constructor clears it back to 0 before
		// uploading.
		this(target, BufferUtils.newFloatBuffer(data.length).put(data), Float.BYTES, usage);
	}

	public GLES20Buffer(int target, short[] data, int usage) {
		this(target, BufferUtils.newShortBuffer(data.length).put(data), Short.BYTES, usage);
	}

	private GLES20Buffer(int target, Buffer data, int unit, int usage) {
		this.target = target;
		this.data = data;
		this.unit = unit;
		// clear sets the position to 0 and the limit to the capacity, so glBufferData reads the
		// whole buffer.
		data.clear();
		handle = Gdx.gl20.glGenBuffer();
		bind();
		// Bind, upload, unbind: no buffer is left bound after construction.
		Gdx.gl20.glBufferData(target, getSize(), data, usage);
		unbind();
	}

	/** The backing buffer: a FloatBuffer or a ShortBuffer. */
	public final Buffer getData() {
		return data;
	}

	/** Size in bytes. */
	public final int getSize() {
		// Capacity times bytes per element, so 100 floats give 400 bytes.
		return data.capacity() * unit;
	}

	public final void bind() {
		Gdx.gl20.glBindBuffer(target, handle);
	}

	public final void unbind() {
		Gdx.gl20.glBindBuffer(target, 0);
	}

	/** Uploads the whole backing buffer. Leaves the buffer bound. */
	public final void update() {
		update(0, getSize());
	}

	/**
	 * Uploads byteLength bytes, taken from position 0 of the backing buffer, to byteOffset of the
	 * GL buffer. Leaves the buffer bound.
	 */
	public final void update(int byteOffset, int byteLength) {
		bind();
		// Works on a duplicate, cleared and limited, so the position and limit on getData are left
		// unchanged. byteLength / unit elements are sent, so 64 bytes of floats send 16 elements.
		// byteOffset only moves the destination; the source always starts at element 0.
		Gdx.gl20.glBufferSubData(target, byteOffset, byteLength, data.duplicate().clear().limit(byteLength / unit));
	}

	public final void dispose() {
		Gdx.gl20.glDeleteBuffer(handle);
		// After the reset, bind binds 0, which leaves no buffer bound.
		handle = 0;
	}

}
