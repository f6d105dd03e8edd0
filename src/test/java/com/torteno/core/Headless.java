/*
 * Gives tests a libGDX environment with no window or GPU. init creates the application once and
 * installs a GL20 proxy built by zero. zero fills in a default return value for any interface, so
 * a handler only has to deal with the calls a test cares about. The static draws and arrayBuffer
 * fields are shared by every test in the JVM, so tests compare draws before and after a call
 * rather than against zero.
 */
package com.torteno.core;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.IntBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

/**
 * Starts one headless libGDX application per test JVM; its preferences lie under target/home. GL
 * is a proxy answering zeros (compile and link status and created names 1) that counts the draw calls
 * and throws on a client-side attribute array while an array buffer is bound (GL would read it as an offset).
 */
public final class Headless {

	/** Number of glDraw… calls so far. */
	public static int draws;
	/** The buffer object bound to GL_ARRAY_BUFFER. */
	private static int arrayBuffer;

	private Headless() {
	}

	/**
	 * This is synchronized and guarded by Gdx.app so that every test class calling init shares one
	 * application. A repeated call does nothing.
	 */
	public static synchronized void init() {
		if (Gdx.app == null) {
			System.setProperty("user.home", new File("target/home").getAbsolutePath());
			new HeadlessApplication(new ApplicationAdapter() {});
			Gdx.gl = Gdx.gl20 = zero(GL20.class, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					String name = method.getName();
					if (name.startsWith("glDraw")) draws++;
					// Index 0 of the params buffer is where glGetShaderiv and glGetProgramiv
					// report status, so compile and link checks read success.
					if (name.matches("glGet(Shader|Program)iv")) ((IntBuffer) args[2]).put(0, 1);
					if (name.equals("glBindBuffer") && (Integer) args[0] == GL20.GL_ARRAY_BUFFER) arrayBuffer = (Integer) args[1];
					if (name.equals("glVertexAttribPointer") && args[5] instanceof Buffer && arrayBuffer != 0) {
						throw new IllegalStateException("client-side attribute array while buffer " + arrayBuffer + " is bound");
					}
					// Returning null lets zero substitute the default for the method's return
					// type.
					return name.matches("glCreate.*|glGenBuffer") ? 1 : null;
				}
			});
		}
	}

	/** A proxy of the interface that runs the handler (may be null) and answers zero, false, "" or null. */
	public static <T> T zero(Class<T> type, final InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object result = handler != null ? handler.invoke(proxy, method, args) : null;
				Class<?> r = method.getReturnType();
				// A non-null handler result is passed through unchanged, and so is null for
				// reference return types other than String.
				if (result != null || !r.isPrimitive() && r != String.class) return result;
				// For example, a null from the handler becomes 0 for an int method, false for a
				// boolean method and an empty string for a String method.
				return r == boolean.class ? (Object) false : r == String.class ? "" : r == void.class ? null
						: r == float.class ? (Object) 0f : r == long.class ? (Object) 0L : r == double.class ? (Object) 0d : (Object) 0;
			}
		}));
	}

}
