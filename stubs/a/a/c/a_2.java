// Stands in for the MIDP Manager of the runtime's media layer (a.a.c): builds a player from the
// bytes of a sound, whose format (WAV, PCM) is read from the content.
package a.a.c;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class a_2 {

    /**
     * A player for the sound; a silent one where the machine has no audio line. Content that is
     * no sound Java Sound reads throws IllegalArgumentException.
     */
    public static c g(InputStream in) {
        AudioInputStream sound;
        try {
            sound = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        } catch (UnsupportedAudioFileException | IOException e) {
            throw new IllegalArgumentException("not a sound", e);
        }
        AudioFormat format = sound.getFormat();
        long length = (long) (sound.getFrameLength() * 1000 / format.getFrameRate());
        try {
            Clip clip = AudioSystem.getClip();
            clip.open(sound);
            return new c(clip, length);
        } catch (LineUnavailableException | IllegalArgumentException | IOException e) {
            return new c(null, length);
        }
    }
}
