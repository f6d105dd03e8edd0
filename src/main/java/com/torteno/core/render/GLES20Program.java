/*
 * A thin wrapper over libGDX ShaderProgram that compiles and links on construction. A bad shader
 * throws IllegalArgumentException carrying the compile log, so an uncompiled program never escapes
 * the constructor.
 */
package com.torteno.core.render;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * A vertex and fragment shader linked into one program.
 */
public final class GLES20Program {

	private final ShaderProgram program;

	public GLES20Program(String vertexShader, String fragmentShader) {
		program = new ShaderProgram(vertexShader, fragmentShader);
		if (!program.isCompiled()) throw new IllegalArgumentException("Shader: " + program.getLog());
	}

	/** Makes this the current program (glUseProgram). */
	public final void use() {
		program.bind();
	}

	public final int getAttribLocation(String name) {
		return program.getAttributeLocation(name);
	}

	public final int getUniformLocation(String name) {
		return program.getUniformLocation(name);
	}

	public final void dispose() {
		program.dispose();
	}

}
