package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends BaseScreen implements CommandListener {

    private String wapLink = null;

    private String numberSample = null;

    private Menu2 mainMenu = null;

    private TextField2 numberField = null;

    private Menu2 contactsMenu = null;

    private Menu2 numbersMenu = null;

    private ContactStore contacts = new ContactStore((byte) 5, (byte) 5, 20);

    private static MenuScreen instance = null;

    private MenuScreen() {
        // Values in sms.ini are split on ':'.
        ConfigFile config = ConfigFile.load("sms.ini", ':');
        this.wapLink = config.get("WAP-Link");
        this.numberSample = config.get("WAP-Number-Sample");
        // application properties override the bundled configuration
        String appProperty = ((MIDlet) Globals.midlet).getAppProperty("WAP-Link");
        if (appProperty != null && !appProperty.equals("")) {
            this.wapLink = appProperty;
        }
        String appProperty2 = ((MIDlet) Globals.midlet).getAppProperty("WAP-Number-Sample");
        if (appProperty2 != null && !appProperty2.equals("")) {
            this.numberSample = appProperty2;
        }
    }

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    public final void show() {
        open(0);
        // The menu is built once and reused on later shows, so the number field keeps its text
        // between visits.
        if (this.mainMenu == null) {
            this.mainMenu = new Menu2(this, new TextItem(Resources.mainTitle));
            this.mainMenu.setSoftKey(Resources.selectLabel, 42, 0);
            TextItem textItem;
            (textItem = new TextItem(Resources.smsLabel)).append(new StringBuffer().append(' ').append(this.numberSample).toString());
            this.mainMenu.add(new InfoItem(textItem, 0));
            this.numberField = new TextField2(new TextItem(-1), new TextItem(Resources.numberHint).toString(), 18, (byte) 2, new TextItem(Resources.numberLabel));
            this.mainMenu.add(this.numberField);
            this.numberField.setText("+");
            // The contacts entry is offered only when a phone book can be loaded.
            if (ContactStore.loadPhoneBook() != null) {
                this.mainMenu.add(new IconButton(new TextItem(Resources.contactsTitle), new TextItem(Resources.helpText), 1));
            }
            this.mainMenu.add(new IconButton(new TextItem(Resources.sendLabel), new TextItem(Resources.helpText), 3));
            this.mainMenu.layout();
        }
    }

    protected final void update(long time) {
        // State 0 is the main menu, 1 the contact list and 2 the number list. paint uses the same
        // mapping.
        if (super.state == 0) {
            this.mainMenu.update(time);
        } else if (super.state == 1) {
            this.contactsMenu.update(time);
        } else if (super.state == 2) {
            this.numbersMenu.update(time);
        }
    }

    public final void onAction(Object obj, int action) {
        if (action == 0) {
            this.mainMenu.hide();
            super.done = true;
            return;
        }
        if (action == 1) {
            this.contacts = ContactStore.loadPhoneBook();
            if (this.contacts.count == 0) {
                this.mainMenu.showMessage(new TextItem(Resources.noContactsText), Resources.backLabel, 6, -1, -1);
                return;
            }
            this.contactsMenu = new Menu2(this, new TextItem(Resources.contactsTitle));
            // The soft key on this list sends action 2, which returns to the main menu.
            this.contactsMenu.setSoftKey(Resources.selectLabel, 42, 2);
            Object[] names = this.contacts.getNames();
            for (int index = 0; index < this.contacts.count; index++) {
                this.contactsMenu.add(new ActionButton(new TextItem((String) names[index]), 1, -1, new TextItem(Resources.itemLabel), 4));
            }
            setState(1);
            return;
        }
        if (action == 4) {
            String text = ((ActionButton) obj).label.toString();
            String[] numbers;
            // A contact with exactly one number fills the field directly. Any other count,
            // including none, opens a list of numbers.
            if ((numbers = (String[]) this.contacts.getNumbers(text)).length != 1) {
                this.numbersMenu = new Menu2(this, new TextItem(Resources.contactsTitle));
                // The soft key here sends action 1, which reloads the phone book and rebuilds the
                // contact list.
                this.numbersMenu.setSoftKey(Resources.selectLabel, 42, 1);
                for (int index = 0; index < numbers.length; index++) {
                    this.numbersMenu.add(new ActionButton(new TextItem(Engine.smsPrefix, numbers[index], null, null), 1, -1, new TextItem(Resources.itemLabel), 5));
                }
                setState(2);
                return;
            }
            this.numberField.setText(numbers[0]);
            setState(0);
            return;
        }
        if (action == 5) {
            // The button label text is used as the number.
            String number = ((ActionButton) obj).label.toString();
            this.numberField.setText(number);
            setState(0);
            return;
        }
        if (action == 3) {
            // The sending message is shown before the send call, and the screen switch then runs
            // on its own thread.
            this.mainMenu.showMessage(new TextItem(Resources.sendingText), -1, 6, -1, -1);
            SaveSerializer.send(this.numberField.getText().toString(), this.wapLink);
            (new Thread(new ScreenSwitcher(this))).start();
            return;
        }
        if (action == 2) {
            setState(0);
            return;
        }
        if (action == 6) {
            this.mainMenu.hide();
        }
    }

    protected final void paint(Graphics graphics) {
        if (super.state == 0) {
            Painter.paintBackground(graphics);
            this.mainMenu.paint(graphics);
        } else if (super.state == 1) {
            Painter.paintBackground(graphics);
            this.contactsMenu.paint(graphics);
        } else if (super.state == 2) {
            Painter.paintBackground(graphics);
            this.numbersMenu.paint(graphics);
        }
    }

    static Menu2 getMainMenu(MenuScreen menuScreen) {
        return menuScreen.mainMenu;
    }
}
