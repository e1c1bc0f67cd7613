/*
 * Times GPU work between begin and end using three GL_TIME_ELAPSED queries in rotation, reading
 * only results that are already available so no call waits on the GPU. milliseconds holds the
 * latest finished result, and -1 until one arrives. Without OpenGL 3.3 no queries are created and
 * every call does nothing.
 */
package com.github.prinevo.cosmicentropy.client.gpu;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public final class GpuTimer implements AutoCloseable {
    private final int[] queries = new int[3];
    private final boolean[] pending = new boolean[3];
    private int next;
    private int active = -1;
    public double milliseconds = -1.0D;

    public GpuTimer() {
        if (GL.getCapabilities().OpenGL33) {
            for (int i = 0; i < queries.length; i++) {
                queries[i] = GL33C.glGenQueries();
            }
        }
    }

    public void begin() {
        // A zero first query means the constructor found no OpenGL 3.3 support.
        if (queries[0] == 0) return;
        for (int i = 0; i < queries.length; i++) {
            // Slots not pending or not yet ready are skipped instead of blocking.
            if (!pending[i]
                    || GL33C.glGetQueryObjecti(queries[i], GL33C.GL_QUERY_RESULT_AVAILABLE) == 0) {
                continue;
            }
            milliseconds =
                    GL33C.glGetQueryObjecti64(queries[i], GL33C.GL_QUERY_RESULT) / 1_000_000.0D;
            pending[i] = false;
        }
        // Skips timing while the next slot awaits its result or another elapsed-time query is
        // open; active stays -1, so end does nothing.
        if (pending[next]
                || GL33C.glGetQueryi(GL33C.GL_TIME_ELAPSED, GL33C.GL_CURRENT_QUERY) != 0) {
            return;
        }
        active = next;
        GL33C.glBeginQuery(GL33C.GL_TIME_ELAPSED, queries[active]);
    }

    public void end() {
        if (active < 0) return;
        GL33C.glEndQuery(GL33C.GL_TIME_ELAPSED);
        pending[active] = true;
        // Rotates slots, so after slot 2 the next is 0.
        next = (active + 1) % queries.length;
        active = -1;
    }

    @Override
    public void close() {
        // Ends any open query before the queries are deleted.
        end();
        for (int query : queries) {
            if (query != 0) GL33C.glDeleteQueries(query);
        }
    }
}
