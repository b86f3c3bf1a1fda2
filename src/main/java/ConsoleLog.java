import java.applet.AudioClip;

/**
 * Plays the named sound clip (af10 ... af20). Failures are thrown to Start.playSound, which reports
 * once and stops playing.
 */
public class ConsoleLog {

	public static void play(String name) throws Exception {
		AudioClip clip = (AudioClip) Start.imageCache.get(name + ".au");
		if (clip == null) clip = Start.activeApplet.loadAudio(name + ".au");
		clip.play();
	}
}
