/*
 * Runs a single shared menu screen for entering a phone number and starting a send to a configured
 * link. The constructor reads the link and a sample number from sms.ini, then lets application
 * properties replace them. show builds the main form once; after that, mode 0, 1 or 2 picks
 * whether the main, contact or number form is updated and painted. onCommand switches between the
 * forms by action code, writes the chosen number into the number field and, on send, calls
 * SaveSerializer.send and starts a ScreenSwitcher thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen implements CommandListener {

    private String wapLink = null;

    private String numberSample = null;

    private MenuForm mainMenu = null;

    private ScrollBarItem numberField = null;

    private MenuForm contactsMenu = null;

    private MenuForm numbersMenu = null;

    private ContactStore contacts = new ContactStore((byte) 5, (byte) 5, 20);

    private static MenuScreen instance = null;

    /**
     * The file is read only once, because getInstance caches the single instance.
     */
    private MenuScreen() {
        ConfigFile config = ConfigFile.loadUnicode("sms.ini", ':');
        this.wapLink = config.getParam("WAP-Link");
        this.numberSample = config.getParam("WAP-Number-Sample");
        // application properties override the bundled configuration
        String wapLinkProperty = Globals.app.getAppProperty("WAP-Link");
        // An empty or missing property keeps the value from the file.
        if (wapLinkProperty != null && !wapLinkProperty.equals("")) {
            this.wapLink = wapLinkProperty;
        }
        String numberSampleProperty = Globals.app.getAppProperty("WAP-Number-Sample");
        if (numberSampleProperty != null && !numberSampleProperty.equals("")) {
            this.numberSample = numberSampleProperty;
        }
    }

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * open(0) starts in mode 0 on every call, but the forms are built only on the first call and
     * reused afterwards.
     */
    public final void show() {
        open(0);
        if (this.mainMenu == null) {
            this.mainMenu = new MenuForm(this, new TextBlock(Resources.mainTitle));
            this.mainMenu.addAction(Resources.selectLabel, 42, 0);
            TextBlock textItem;
            (textItem = new TextBlock(Resources.smsLabel)).appendText(new StringBuffer().append(' ').append(this.numberSample).toString());
            this.mainMenu.addItem(new ScrollBar(textItem, 0));
            this.numberField = new ScrollBarItem(new TextBlock(-1), new TextBlock(Resources.numberHint).toString(), 18, (byte) 2, new TextBlock(Resources.numberLabel));
            this.mainMenu.addItem(this.numberField);
            // The contacts entry appears only if a phone book loads at this moment.
            if (ContactStore.loadPhoneBook() != null) {
                this.mainMenu.addItem(new IconButton(new TextBlock(Resources.contactsTitle), new TextBlock(Resources.helpText), 1));
            }
            this.mainMenu.addItem(new IconButton(new TextBlock(Resources.sendLabel), new TextBlock(Resources.helpText), 3));
            this.mainMenu.build();
            // The number field starts with a plus sign.
            this.numberField.setText("+");
        }
    }

    protected final void update(long time) {
        if (super.mode == 0) {
            this.mainMenu.update(time);
        } else if (super.mode == 1) {
            this.contactsMenu.update(time);
        } else if (super.mode == 2) {
            this.numbersMenu.update(time);
        }
    }

    /**
     * The trailing numbers passed to addAction and to the buttons match the action codes handled
     * here.
     */
    public final void onCommand(Object obj, int action) {
        if (action == 0) {
            this.mainMenu.hideOverlay();
            super.finished = true;
            return;
        }
        if (action == 1) {
            // The contact list is reloaded each time, replacing the store made at construction; an
            // empty result shows an overlay whose action 6 hides it again.
            this.contacts = ContactStore.loadPhoneBook();
            if (this.contacts.size == 0) {
                this.mainMenu.showOverlay(new TextBlock(Resources.noContactsText), Resources.backLabel, 6, -1, -1);
                return;
            }
            this.contactsMenu = new MenuForm(this, new TextBlock(Resources.contactsTitle));
            this.contactsMenu.addAction(Resources.selectLabel, 42, 2);
            Object[] names = this.contacts.getNames();
            for (int index = 0; index < this.contacts.size; index++) {
                this.contactsMenu.addItem(new ActionButton(new TextBlock((String) names[index]), 1, -1, new TextBlock(Resources.itemLabel), 4));
            }
            this.contactsMenu.build();
            setMode(1);
            return;
        }
        if (action == 4) {
            String text = ((ActionButton) obj).label.toString();
            String[] numbers;
            // A contact with exactly one number fills the field directly; otherwise a second form
            // lists each of its numbers, and each entry raises action 5.
            if ((numbers = this.contacts.getNumbers(text)).length != 1) {
                this.numbersMenu = new MenuForm(this, new TextBlock(Resources.contactsTitle));
                this.numbersMenu.addAction(Resources.selectLabel, 42, 1);
                for (int index = 0; index < numbers.length; index++) {
                    this.numbersMenu.addItem(new ActionButton(new TextBlock(Engine.fallbackFont, numbers[index], null, null), 1, -1, new TextBlock(Resources.itemLabel), 5));
                }
                this.numbersMenu.build();
                setMode(2);
                return;
            }
            this.numberField.setText(numbers[0]);
            setMode(0);
            return;
        }
        if (action == 5) {
            String number = ((ActionButton) obj).label.toString();
            this.numberField.setText(number);
            setMode(0);
            return;
        }
        if (action == 3) {
            // The sending overlay is shown, the send is called, and then a ScreenSwitcher thread
            // is started with this screen.
            this.mainMenu.showOverlay(new TextBlock(Resources.sendingText), -1, 6, -1, -1);
            SaveSerializer.send(this.numberField.getText().toString(), this.wapLink);
            (new Thread(new ScreenSwitcher(this))).start();
            return;
        }
        // Action 2 comes from the contact form's action and returns to the main form.
        if (action == 2) {
            setMode(0);
            return;
        }
        if (action == 6) {
            this.mainMenu.hideOverlay();
        }
    }

    /**
     * Modes other than 0, 1 and 2 paint nothing.
     */
    protected final void paint(Graphics graphics) {
        if (super.mode == 0) {
            Painter.drawBackground(graphics);
            this.mainMenu.paint(graphics);
        } else if (super.mode == 1) {
            Painter.drawBackground(graphics);
            this.contactsMenu.paint(graphics);
        } else if (super.mode == 2) {
            Painter.drawBackground(graphics);
            this.numbersMenu.paint(graphics);
        }
    }

    /**
     * Static access to the main form of a given instance.
     */
    static MenuForm getMainMenu(MenuScreen menuScreen) {
        return menuScreen.mainMenu;
    }
}
