package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The player's profile: name, avatar and achievements, kept in the record store "profile". It is
 * created in Globals' static block, so the constructor touches no font, text or record store; init
 * runs once the texts are loaded and show builds the form. Leaving it with a name gives the player
 * the non-zero id that online play needs.
 */
public final class ProfileScreen extends BaseScreen implements CommandListener {

	public static int[] playerIds = new int[1];
	public static String[] playerNames = { "" };
	/** Sent on joining: the name (UTF), avatarsId + the avatar, seriesId. */
	public static byte[][] payloads = new byte[1][];
	public static int seriesId = 0;
	public static int avatarsId = 100;
	private static int avatar = 0;
	/** Bit 0: 100 rounds, bit 1: ten wins in a row, bit 2: 1000 points. */
	private static int achievements = 0;

	private Sprite icons = null;
	private MenuForm form = null;
	private ScrollBarItem nameField = null;
	private GridSelector avatarGrid = null;

	public static boolean isAchieved(int index) {
		return (achievements >> index & 1) != 0;
	}

	public static void setAchieved(int index, boolean achieved) {
		if (achieved) {
			achievements |= 1 << index;
		} else {
			achievements &= ~(1 << index);
		}
	}

	/**
	 * The medals bank gives the achievement icons (frames 0..7) and the avatars (frames 1..20).
	 */
	public final void init() {
		this.icons = new Sprite(Globals.assets.medalsBinPath, Globals.assets.medalsPngPath);
		BitFlagRow.textPainter = this.icons;
		BitFlagRow.checkIcon = this.icons;
	}

	public final void show() {
		this.form = new MenuForm(this, new TextBlock(Resources.profileLabel));
		this.form.addAction(Resources.backLabel, 42, 0);
		this.nameField = new ScrollBarItem(new TextBlock(Resources.playerTitle), new TextBlock(playerNames[0]), new TextBlock(Resources.playerTitle).toString(), 12, (byte) 1, new TextBlock(Resources.selectLabel));
		this.form.addItem(this.nameField);
		this.avatarGrid = new GridSelector(this.icons, 0, 0, new TextBlock(Resources.selectLabel), 4);
		this.form.addItem(this.avatarGrid);
		this.form.addItem(new BitFlagRow(new TextBlock(-1), new TextBlock(playerNames[0]), avatar + 1, achievements, new TextBlock(-1)));
		this.form.build();
		open(0);
	}

	public final void onCommand(Object source, int id) {
		if (id == 16) {
			avatar = this.avatarGrid.selectedIndex;
		} else if (id == 0) {
			playerNames[0] = this.nameField.getText().trim();
			if (playerIds[0] == 0 && playerNames[0].length() > 0) {
				playerIds[0] = Math.abs(Engine.random.nextInt() % 1000000) + 1;
			}
			makePayload();
			save(false);
			super.finished = true;
		}
	}

	protected final void update(long time) {
		this.form.update(time);
	}

	protected final void paint(Graphics g) {
		this.form.paint(g);
	}

	private static void makePayload() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeUTF(playerNames[0]);
			output.writeInt(avatarsId + avatar);
			output.writeInt(seriesId);
			output.close();
			payloads[0] = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing store keeps the defaults. The callers pass false; the flag changes nothing.
	 */
	public final void load(boolean flag) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("profile", false);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			playerIds[0] = input.readInt();
			playerNames[0] = input.readUTF();
			avatar = input.readInt();
			achievements = input.readInt();
		} catch (RecordStoreNotFoundException notFound) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
		makePayload();
	}

	public final void save(boolean flag) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(playerIds[0]);
			output.writeUTF(playerNames[0]);
			output.writeInt(avatar);
			output.writeInt(achievements);
			byte[] record = bytes.toByteArray();
			store = RecordStore.openRecordStore("profile", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
