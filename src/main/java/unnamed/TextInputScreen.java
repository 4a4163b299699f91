/*
 * Edits a TextItem in a native form with a text field, outside the game canvas. setup stores the
 * title, initial text, size and type and drops any built form; show builds the form if needed,
 * fills the field with the item's text, pauses the game and makes the form current. isValid checks
 * input against the characters allowed for the type. The getters give the command handler set on
 * the form the field, commands, item and texts it needs.
 */
package unnamed;

import com.peldetra.Application;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen
{
  /**
   * Allowed for type 1: lowercase letters and digits only. Type 2 uses symbolChars and type 3 uses
   * digitChars.
   */
  private static final char[] alphaChars = {
      'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
      'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 
      'z', 'x', 'c', 'v', 'b', 'n', 'm', 
      '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
    };
  
  private static final char[] symbolChars = {
      '+', '#', '*', 
      '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
    };
  
  private static final char[] digitChars = {
      '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' 
};
  
  /**
   * Both commands are created on the first build and reused by every later form.
   */
  private static Command okCommand = null;
  private static Command cancelCommand = null;
  private static TextField field = null;
  private static Form form = null;
  
  private static String hint = null;
  private static String label = null;
  private static String initialText = null;
  private static int maxSize = 0;
  private static byte inputType = 0;
  
  private static String helpText = null;
  private static TextItem editedItem;
  
  /**
   * Must run before show, which reads these values. Type 1 gets the alpha help, type 3 the numeric
   * help, type 2 the phone help, and every other type an empty string. The hint is built only once.
   */
  public static void setup(String title, String text, int size, byte type) {
    label = title;
    initialText = text;
    maxSize = size;
    inputType = type;
    form = null;
    if(inputType == 1)   helpText = new TextBlock( Resources.ALPHA_INPUT_HELP).toString();
    else if(inputType == 3)   helpText = new TextBlock( Resources.NUMERIC_INPUT_HELP).toString();
    else if(inputType == 2)   helpText = new TextBlock( Resources.NUMERIC_INPUT_HELP_ALT).toString();
    else helpText = new String();
      
    if(hint == null)  hint = new TextBlock( Resources.INPUT_HINT).toString();
   
  }
  
  public static void show(TextItem item) {
    editedItem = item;
    // setup drops the form, so the next show builds it with that setup's label, type and size.
    if(form == null) {
      form = new Form(label.toString());
      // Types 0 and 1 both accept any input in the field; type 2 asks for a phone number and type
      // 3 for a decimal.
      if(inputType == 0)    field = new TextField (label.toString(), initialText.toString(), maxSize, TextField.ANY);
      else if(inputType == 1) field = new TextField(label.toString(), initialText.toString(), maxSize, TextField.ANY);
      else if(inputType == 2)    field = new TextField(label.toString(), initialText.toString(), maxSize, TextField.PHONENUMBER);
      else if(inputType == 3)  field = new TextField(label.toString(), initialText.toString(), maxSize, TextField.DECIMAL);
      
      if(okCommand == null)  {
        okCommand = new Command(new TextBlock( Resources.okLabel).toString(), Command.OK, 1);
        cancelCommand = new Command(new TextBlock( Resources.backLabel).toString(), Command.BACK, 1);
      }
      
      form.append(field);
      form.append(new StringItem(null, helpText));
      
      form.addCommand(okCommand);
      form.addCommand(cancelCommand);
      form.setCommandListener(new TextInputCommandHandler());
    }
    // The field is refilled from the item on every show, so a reused form shows the item's current
    // text.
    field.setString(editedItem.getText());
    // The game is paused before the form replaces the canvas.
    Application.pauseGame();
    Application.display.setCurrent(form);
  }
  
  static Command getOkCommand() {
    return okCommand; 
}
  
  static TextField getField() {
    return field; 
}
  
  /**
   * Types other than 1, 2 and 3 accept anything, and an empty string is always valid. With type 3,
   * "ab1" fails at 'a'.
   */
  static boolean isValid(String input) {
    char[] allowed = null;
    if(inputType == 1) allowed = alphaChars;
    else if(inputType == 2) allowed = symbolChars;
    else if(inputType == 3) allowed = digitChars;
    
    if(allowed != null) {
      for(int i = 0; i < input.length(); i++) {
        char ch = input.charAt(i);
        boolean found = false;
        for(int j = 0; j < allowed.length; j++) {
          if(ch == allowed[j]) {
            found = true;
            break;
          }
        }
        if(!found) return false;
      }
    }
    return  true;
  }
  
  /**
   * Takes effect only when the next form is built; a form that already exists keeps its field.
   */
  static String setInitialText(String text) {
    initialText = text;
    return text;
  }
  
  static TextItem getEditedItem() {
    return editedItem;
  }
  
  static String getHint() {
    return hint;
  }
  
  static String getHelpText() {
    return helpText;
  }
  
  static Form getForm() {
    return  form;
  }
  
  static Command getCancelCommand() {
    return  cancelCommand;
  }

}
