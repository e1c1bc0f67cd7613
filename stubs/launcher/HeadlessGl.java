package launcher;

import static org.lwjgl.egl.EGL10.*;
import static org.lwjgl.egl.EGL12.eglBindAPI;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_API;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_BIT;
import static org.lwjgl.egl.EGL15.*;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;

/**
 * Part of the stand-in game: the window's OpenGL context, made headless with EGL on Mesa's
 * surfaceless platform (an OpenGL 4.3 core context, drawn into framebuffer objects).
 */
public final class HeadlessGl {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
    private static boolean created;

    private HeadlessGl() {}

    public static synchronized void create() {
        if (created) return;
        Configuration.OPENGL_EXPLICIT_INIT.set(true);
        long display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, MemoryUtil.NULL, EGL.getCapabilities().eglGetPlatformDisplay);
        int[] major = new int[1], minor = new int[1];
        if (display == 0 || !eglInitialize(display, major, minor)) throw new IllegalStateException("No EGL display: " + Integer.toHexString(eglGetError()));
        EGL.createDisplayCapabilities(display, major[0], minor[0]);
        eglBindAPI(EGL_OPENGL_API);
        PointerBuffer configs = PointerBuffer.allocateDirect(1);
        int[] count = new int[1];
        int[] attributes = { EGL_SURFACE_TYPE, 0, EGL_RENDERABLE_TYPE, EGL_OPENGL_BIT, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8, EGL_NONE };
        if (!eglChooseConfig(display, attributes, configs, count) || count[0] == 0) throw new IllegalStateException("No EGL config");
        // The game's window asks GLFW for a visible window with an OpenGL 3.2 core context; here
        // there is no surface at all and the context is 4.3 core.
        int[] context = { EGL_CONTEXT_MAJOR_VERSION, 4, EGL_CONTEXT_MINOR_VERSION, 3, EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL_NONE };
        long ctx = eglCreateContext(display, configs.get(0), EGL_NO_CONTEXT, context);
        if (ctx == 0 || !eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, ctx)) throw new IllegalStateException("No OpenGL context: " + Integer.toHexString(eglGetError()));
        GL.create(name -> eglGetProcAddress(name));
        GL.createCapabilities();
        created = true;
    }
}
