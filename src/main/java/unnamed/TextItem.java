package unnamed;

/**
 * Text that a text box edits.
 */
public interface TextItem {
	String getText();

	void setText(String text);
}
