/*
 * Stand-in for a sound card, for machines that have none (Java SE side, not part of the game):
 * a mixer whose one line accepts audio and drops it at the pace it would play, so that
 * MicroEmulator's MIDI players can be made and started. Registered through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package nullaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class NullMixer extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Null mixer", "game", "No sound card", "1") { };
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    /**
     * The info argument is ignored and a new device is returned each time. The MixerProvider
     * contract throws IllegalArgumentException for an unknown info.
     */
    public Mixer getMixer(Mixer.Info info) { return new Device(); }

    /** The mixer and its lines at once. */
    static final class Device implements Mixer, SourceDataLine {
    private AudioFormat format = LINE.getFormats()[0];
    private boolean open;
    private boolean running;
    private long frames;

    // Mixer
    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
    /**
     * Any info gets a new device here, even one that isLineSupported rejects.
     */
    public Line getLine(Line.Info info) { return new Device(); }
    public int getMaxLines(Line.Info info) { return -1; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // Line
    public Line.Info getLineInfo() { return LINE; }
    public void open() { open = true; }
    public void close() { open = false; running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type type) { return false; }
    public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
    /**
     * Listeners are dropped, so no open, start or stop events are ever sent.
     */
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    // SourceDataLine
    public void open(AudioFormat f, int bufferSize) { format = f; open = true; }
    public void open(AudioFormat f) { open(f, 0); }

    /** Takes the bytes and waits as long as they would take to play. */
    public int write(byte[] b, int off, int len) {
        long n = len / format.getFrameSize();
        frames += n;
        try {
            // Sleeping for the bytes' play time stands in for a full buffer, so a writer is held
            // back at playback pace.
            Thread.sleep((long) (n * 1000 / format.getFrameRate()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    /**
     * Returns at once, whereas drain in Java Sound blocks until queued data has played.
     */
    public void drain() { }
    public void flush() { }
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return 4096; }
    public int available() { return 4096; }
    public int getFramePosition() { return (int) frames; }
    public long getLongFramePosition() { return frames; }
    public long getMicrosecondPosition() { return (long) (frames * 1000000 / format.getFrameRate()); }
    public float getLevel() { return -1; }
    }
}
