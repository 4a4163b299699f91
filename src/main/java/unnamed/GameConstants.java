/*
 * Loads fixed layout and tile constants for the game from const_grp.ini under
 * Globals.assets.constPath and keeps them in final fields. Each key is read once, and the
 * constructor has no fallback: any absent or malformed entry makes construction throw.
 */
package unnamed;

/**
* Подгрузка игровых констант из файла const_grp.ini
*/
public final class GameConstants 
{
    public final int gestureHoldMaxDeltaSquared;

    public final byte headerBottomOffset;
    public final byte formSideOffset;
    public final byte formTopOffset;
    public final byte formBottomOffset;
    public final byte scrollSideOffset;
    public final byte itemOffset;
    public final byte softKeyTextOffset;
    public final byte fadeTileSize;
    public final int formMaxWidth;
    public final int formMaxHeight;
    public final int selectorThickness;

    public final int baseBackgroundColor;
    public final int tileSize;
    public final int halfTileSize;
    
    private int mapTileSize;

    public GameConstants()
    {
	// Globals.assets must be set first. Every key below must exist and parse: a missing key
	// reaches parseInt or parseByte as null and throws NumberFormatException, and a byte value
	// above 127 throws too. Keys whose value is discarded are still checked.
	ConfigFile cf = ConfigFile.load(Globals.assets.constPath + "const_grp.ini", '=');
	gestureHoldMaxDeltaSquared =  Integer.parseInt(cf.getParam("GESTURE_HOLD_MAX_DELTA_SQUARED"));

	// Byte.parseByte accepts only -128 to 127, so these offsets must fit in a signed byte.
	headerBottomOffset = Byte.parseByte(cf.getParam("OFFSET_FROM_FORM_HEADER_TEXT_TO_HEADER_BOTTOM_BORDER"));
	formSideOffset = Byte.parseByte(cf.getParam("OFFSET_FROM_FORM_ITEMS_TO_SIDE_BORDER"));
	formTopOffset = Byte.parseByte(cf.getParam("OFFSET_FROM_FORM_ITEMS_TO_TOP_BORDER"));
	formBottomOffset = Byte.parseByte(cf.getParam("OFFSET_FROM_FORM_ITEMS_TO_BOTTOM_BORDER"));
	scrollSideOffset = Byte.parseByte(cf.getParam("OFFSET_FROM_FORM_SCROLL_TO_SIDE_BORDER"));
	itemOffset = Byte.parseByte(cf.getParam("OFFSET_BETWEEN_FORM_ITEMS"));
	softKeyTextOffset = Byte.parseByte(cf.getParam("OFFSET_SOFT_KEY_TEXT"));
	fadeTileSize = Byte.parseByte(cf.getParam("FADE_TILE_SIZE"));
	formMaxWidth = Integer.parseInt(cf.getParam("FORM_MAX_WIDTH"));
	formMaxHeight = Integer.parseInt(cf.getParam("FORM_MAX_HEIGHT"));
	selectorThickness =  Integer.parseInt(cf.getParam("SELECTOR_THICKNESS"));
	Integer.parseInt(cf.getParam("LINE_SEPARATOR_THICKNESS"));

	// The color is parsed as bare hexadecimal, so "FF8000" gives 0xFF8000, while a "0x" or "#"
	// prefix is rejected.
	baseBackgroundColor =  Integer.parseInt(cf.getParam("BASE_BACK_GROUND_COLOR"), 16);
	tileSize =  Integer.parseInt(cf.getParam("TILE_SIZE"));
	// Halving by shift rounds down: a tile size of 16 gives 8, and 15 gives 7.
	halfTileSize = tileSize >> 1;
	mapTileSize =  Integer.parseInt(cf.getParam("MAP_TILE_SIZE"));
	Byte.parseByte(cf.getParam("MAP_WIDTH"));
	Byte.parseByte(cf.getParam("MAP_HEIGHT"));
	Byte.parseByte(cf.getParam("RAMKA_TILE_SIZE"));
    }
}
