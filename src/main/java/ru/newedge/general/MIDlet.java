package ru.newedge.general;

/**
 * The maker's base MIDlet: it remembers the running instance, so that any class can reach the
 * MIDlet (and through its class, the jar's resources).
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet
{
    private static MIDlet instance;
    
    protected MIDlet() {
        // The most recently constructed MIDlet wins, and getInstance returns null until one
        // exists.
        MIDlet.instance = this;
    }
    
    public static final MIDlet getInstance() {
        return MIDlet.instance;
    }
}
