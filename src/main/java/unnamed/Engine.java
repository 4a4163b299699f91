package unnamed;

import com.peldetra.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared state: the frame time, the random source, the fonts and texts of the language, and the
 * resource queue. A .png resource is an Image, any other file its bytes (byte[]).
 */
public final class Engine {

	public static long now = 0L;
	public static Random random = null;
	public static TextRenderer font = null;
	public static FontTextEncoder fallbackFont = null;
	public static short[][] texts = null;
	public static String[] labels = null;
	public static long startTime = 0L;

	private static Vector queue = new Vector();
	private static Hashtable loaded = new Hashtable();
	private static int loadIndex = 0;

	/**
	 * Reads localized/<key>.txt, lines "<text id>:<text>". Ids run from 0 to below 1000.
	 */
	public static void initLanguage() throws IOException {
		String key = GameConfig.languageCodes[GameConfig.languageIndex];
		ConfigFile file = ConfigFile.loadUnicode("localized/" + key + ".txt", ':');
		String[] found = new String[1000];
		int count = 0;
		for (int i = 0; i < found.length; i++) {
			if ((found[i] = file.getParam(Integer.toString(i))) != null) {
				count = i + 1;
			}
		}
		if (count == 0) {
			throw new IOException(key);
		}
		labels = new String[count];
		texts = new short[count][];
		System.arraycopy(found, 0, labels, 0, count);
		for (int i = 0; i < count; i++) {
			if (labels[i] != null) {
				texts[i] = font.toGlyphs(labels[i]);
			}
		}
		// GlyphFont codes with the loaded fonts, device-font chars with the fallback font.
		TextRenderer.setFontStyle((byte) (font instanceof GlyphFont ? 0 : Font.STYLE_BOLD));
	}

	public static void resetQueue() {
		queue.removeAllElements();
		loadIndex = 0;
	}

	public static void enqueue(String name) {
		if (!queue.contains(name)) {
			queue.addElement(name);
		}
	}

	public static void enqueueAll(String[] names) {
		for (int i = 0; i < names.length; i++) {
			enqueue(names[i]);
		}
	}

	public static void loadQueued() {
		while (getProgress() < 100) {
		}
	}

	/**
	 * Loads the next queued item and returns the percent done. The first call after resetQueue
	 * drops what is loaded and not queued. A missing file counts as done and stays absent.
	 */
	public static int getProgress() {
		if (loadIndex == 0) {
			Hashtable kept = new Hashtable();
			for (int i = 0; i < queue.size(); i++) {
				Object value = loaded.get(queue.elementAt(i));
				if (value != null) {
					kept.put(queue.elementAt(i), value);
				}
			}
			loaded = kept;
		}
		if (loadIndex < queue.size()) {
			load((String) queue.elementAt(loadIndex++));
		}
		return queue.size() == 0 ? 100 : loadIndex * 100 / queue.size();
	}

	private static void load(String name) {
		if (loaded.containsKey(name)) {
			return;
		}
		try {
			if (name.endsWith(".png")) {
				loaded.put(name, Image.createImage(Application.openRawResource(name)));
			} else {
				InputStream in = Application.openResource(name);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				in.close();
				loaded.put(name, out.toByteArray());
			}
		} catch (Exception e) {
			// a missing file stays absent
		}
	}

	public static Object getResource(String name) {
		return loaded.get(name);
	}

	public static void release() {
		resetQueue();
		loaded.clear();
	}

	public static Image decodeImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * The busy message around a blocking load: begin marks the start, end leaves the elapsed
	 * time in startTime.
	 */
	public static void begin() {
		startTime = System.currentTimeMillis();
	}

	public static void show(int textId) {
		Globals.log(labels[textId]);
	}

	public static void end() {
		startTime = System.currentTimeMillis() - startTime;
	}
}
