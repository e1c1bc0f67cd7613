package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's viewport events. */
public abstract class ViewportEvent extends Event {
    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        /**
         * Only the colour is carried, whereas NeoForge's event also gives the camera and partial
         * tick.
         */
        public ComputeFogColor(float red, float green, float blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float value) { red = value; }
        public void setGreen(float value) { green = value; }
        public void setBlue(float value) { blue = value; }
    }
}
