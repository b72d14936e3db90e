import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

// Stand-in for a sound card, for the tests and the start on machines without one: a Java Sound mixer
// whose clips take their data and keep their open and running state, and play nothing but print a line
// when one starts, loops or stops. MicroEmulator's MMAPI players are built on such clips; the tests read
// the list of clips made.
public class NullSoundCard extends MixerProvider {
	static final List<Clip> clips = new ArrayList<>();
	private static final Mixer.Info INFO = new Mixer.Info("Null sound card", "Program tests", "no output", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) proxy(Mixer.class);
	}

	private static Object proxy(Class<?> type) {
		boolean[] state = new boolean[2];
		return Proxy.newProxyInstance(NullSoundCard.class.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			switch (m.getName()) {
			case "getMixerInfo":
				return INFO;
			case "isLineSupported":
				return ((Line.Info) args[0]).getLineClass() == Clip.class;
			case "getSourceLineInfo":
				return new Line.Info[] { new DataLine.Info(Clip.class, null) };
			case "getTargetLineInfo":
			case "getSourceLines":
			case "getTargetLines":
				return m.getReturnType() == Line.Info[].class ? new Line.Info[0] : new Line[0];
			case "getLine":
				clips.add((Clip) proxy(Clip.class));
				return clips.get(clips.size() - 1);
			case "open":
				state[0] = true;
				return null;
			case "close":
				state[0] = state[1] = false;
				return null;
			case "start":
			case "loop":
			case "stop":
				state[1] = !m.getName().equals("stop");
				System.out.println("Null sound card: clip " + clips.indexOf(p) + " " + m.getName()
						+ (args == null ? "" : " " + args[0]));
				return null;
			case "isOpen":
				return state[0];
			case "isRunning":
			case "isActive":
				return state[1];
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == args[0];
			default:
				Class<?> r = m.getReturnType();
				return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
						: r == float.class ? (Object) 0f : null;
			}
		});
	}
}
