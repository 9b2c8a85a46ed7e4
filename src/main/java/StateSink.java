/**
 * Receives a reset, an on/off flag, a speed and an x,y position.
 */
public interface StateSink {
    void reset();

    void setActive(final boolean p0);

    void setSpeed(final int p0);

    void setPosition(final int p0, final int p1);
}
