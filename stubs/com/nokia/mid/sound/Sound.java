package com.nokia.mid.sound;

/**
 * Stand-in for the handset's sound object behind AppCanvas.activeResource. No job plays sound;
 * release() only marks it released.
 */
public class Sound {
    public boolean released;

    public void release() {
        released = true;
    }
}
