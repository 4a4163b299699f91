package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BubbleGame extends GameScreen
{
	//--------------------------------------------------------------------------
	// CONSTANTS
	//--------------------------------------------------------------------------
	
	/**
	 * Identifier based on the action ids.
	 */
	public static final int bonusStateId = Actions.BASE_ID + 47;
	
	/**
	 * Achievement shown after a hundred finished rounds.
	 */
	private static int firstHitAchievementId = Actions.BASE_ID + 24;
	
	/**
	 * Achievement shown after ten wins in a row.
	 */
	private static int tenHitAchievementId = Actions.BASE_ID + 25;
	
	/**
	 * Thousand points achievement index.
	 */
	private static int thousandPointAchievementId = Actions.BASE_ID + 26;
	
	/**
	 * Table of game rules.
	 */
	private static int[][] gameRulesTable =
	{
		// Level, #ball, b15, b17, b19, Score
		{  1,      5,    30,  50,  40,  Integer.MAX_VALUE },
		{  2,      5,    40,  60,  60,  Integer.MAX_VALUE },
		{  3,      4,    40,  30,  0,   1500 },
		{  4,      4,    30,  0,   50,  2000 },
		{  5,      4,    0,   50,  40,  2500 },
		{  6,      5,    0,   30,  30,  3000 },
		{  7,      5,    30,  50,  40,  3500 },
		{  8,      5,    30,  0,   30,  4000 },
		{  9,      5,    30,  30,  30,  4500 },
		{  10,     6,    30,  50,  50,  5000 },
		{  11,     6,    30,  60,  30,  6000 },
		{  12,     6,    50,  40,  20,  7000 },
		{  13,     6,    20,  40,  0,   8000 },
		{  14,     6,    30,  50,  30,  9000 },
		{  15,     6,    30,  30,  30,  10000 }
	};
	
	/**
	 * Table of alternate game rules.
	 */
	private static int[][] alternateRulesTable =
	{
		// Level, #ball, b15, b17, b19, Score
		{  1,      5,    40,  60,  60,  Integer.MAX_VALUE },
		{  2,      0,    0,   0,   0,   1000000 },
		{  3,      0,    0,   0,   0,   1000000 },
		{  4,      0,    0,   0,   0,   1000000 },
		{  5,      0,    0,   0,   0,   1000000 },
		{  6,      0,    0,   0,   0,   1000000 },
		{  7,      0,    0,   0,   0,   1000000 },
		{  8,      0,    0,   0,   0,   1000000 },
		{  9,      0,    0,   0,   0,   1000000 },
		{  10,     0,    0,   0,   0,   1000000 },
		{  11,     0,    0,   0,   0,   1000000 },
		{  12,     0,    0,   0,   0,   1000000 },
		{  13,     0,    0,   0,   0,   1000000 },
		{  14,     0,    0,   0,   0,   1000000 },
		{  15,     0,    0,   0,   0,   1000000 }
	};
	
	//--------------------------------------------------------------------------
	// VARIABLES
	//--------------------------------------------------------------------------
	
	/**
	 * Board of current player.
	 */
	private BallBoard playerBoard;
	
	/**
	 * Board for AI solver.
	 */
	private BallBoard simulationBoard;
	
	/**
	 * Board for AI solver.
	 */
	private BallBoard snapshotBoard;
	
	/**
	 * Current win streak.
	 */
	public static int streak = 0;
	
	/**
	 * The number of finished rounds for achievements.
	 */
	public static int scoreEvents = 0;
	
	/**
	 * The number of rounds ended in round state 2.
	 */
	public static int retryCount2 = 0;
	
	/**
	 * Solver state.
	 */
	private static byte phase;
	
	/**
	 * Aim angle tested by the solver.
	 */
	private static int sweepValue;
	
	/**
	 * Flags of hint messages already shown.
	 */
	public static boolean[] achievementFlags = new boolean[6];
	
	/**
	 * Sprite for background rendering.
	 */
	private Sprite backgroundSprite;
	
	/**
	 * Sprite animation for background rendering.
	 */
	private Sprite cannonSprite;
	
	/**
	 * Time when holding an aim key started.
	 */
	private long holdStartTime = -1;
	
	/**
	 * Hold time per extra aim step.
	 */
	private long holdRepeatMillis = 250;
	
	/**
	 * Whether a replayed shot is still moving.
	 */
	private static boolean replayPending;
	
	//--------------------------------------------------------------------------
	// OPERATIONS
	//--------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public BubbleGame( int x, int y, int w, int h, byte id, GamePlay prev, GameScreen2 next )
	{
		super( x, y, w, h );
		playerBoard = new BallBoard( );
		simulationBoard = new BallBoard( );
		snapshotBoard = new BallBoard( );
	}
	
	/**
	 * Sends board or replay data.
	 */
	public final void setMode( int commandId )
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
		DataOutputStream stream = new DataOutputStream( buffer );
		try
		{
			// Layout: an int command, then for 1 the board, for 2 an int length followed by the
			// log bytes. onRecordReceived reads the same layout.
			stream.writeInt( commandId );
			
			if ( commandId == 1 )
			{
				// Save board data.
				playerBoard.writeBoard( stream );
			}
			else if ( commandId == 2 )
			{
				// Save extra input data.
				byte[] data = extraOutput.toByteArray( );
				stream.writeInt( data.length );
				stream.write( data );
			}
			
			stream.close( );
		
			byte[] bytes = buffer.toByteArray( );
			PacketSender.sendData( saveData.sessionId, GameConfig2.playerIds[ 0 ], bytes );
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
			
			throw new RuntimeException( e.toString( ) );
		}
	}
	
	/**
	 * Reads data from record.
	 */
	public final void onRecordReceived( byte[] data )
	{
		ByteArrayInputStream buffer = new ByteArrayInputStream( data );
		DataInputStream stream = new DataInputStream( buffer );
		try
		{
			int commandId = stream.readInt( );
			
			if ( commandId == 1 )
			{
				// Read board data.
				playerBoard.readBoard( stream );
			}
			else if ( commandId == 2 )
			{
				// Read extra input data.
				int len = stream.readInt( );
				// Rejects a negative length or one beyond the remaining bytes before allocating
				// the buffer.
				if ( len < 0 || len > stream.available( ) )
				{
					throw new IOException( "Invalid input length: " + len );
				}
				byte[] arr = new byte[ len ];
				for ( int i = 0; i < len; i++ ) arr[ i ] = stream.readByte( );
				// The received log becomes replay input, so the following turn re-enacts those
				// moves.
				extraInput = new ByteArrayInputStream( arr );
				optionB = true;
				optionA = false;
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
			
			throw new RuntimeException( e.toString( ) );
		}
	}
	
	/**
	 * Returns the record store book used by current state.
	 */
	public final String getRecordStoreName( )
	{
		return "minigame2";
	}
	
	/**
	 * Initializes the screen.
	 */
	protected final void initMenus( )
	{
		super.initMenus( );
		
		hintLine = null;
		footerLine = null;
		titleLine = null;
		subtitleLine = null;
		optionA = false;
		optionB = false;
		
		backgroundSprite = new Sprite( Globals.mainScreen.width, Globals.mainScreen.height );
		
		cannonSprite = backgroundSprite.copy( );
		
		playerBoard.startLevel( backgroundSprite );
		playerBoard.level = -1;
		advanceRow( playerBoard );
		
		simulationBoard.startLevel( backgroundSprite );
		snapshotBoard.startLevel( backgroundSprite );
		
		rollNextBall( playerBoard );
		
		playerBoard.setDeadline( -1 );
		
		waitingForInput = false;
		reloadPending = false;
	}
	
	/**
	 * Picks the next ball, or reads it from the replay buffer.
	 */
	private static void rollNextBall( BallBoard board )
	{
		byte count = ( byte )( useGameRules ? gameRulesTable[ board.level ][ 1 ] : alternateRulesTable[ board.level ][ 1 ] );
		// The >>> 1 clears the sign bit so the modulo is never negative. The type falls in
		// 1..count, e.g. count 5 gives 1..5.
		board.nextBall = ( byte )( 1 + ( Busy.random.nextInt( ) >>> 1 ) % count );
		
		// The random draw above is made even when replaying, so the generator advances the same
		// way in both modes. A recorded byte then overrides the drawn type.
		if ( optionB )
		{
			// Re-read next.
			board.nextBall = ( byte )GameScreen.extraInput.read( );
		}
		
		// Every ball type rolled here and in pushNewRow is appended to the move log, interleaved
		// with the shot and timeout entries. Replay stays in step only if the bytes are read back
		// at the same points.
		if ( optionA )
		{
			// Save next and balls.
			GameScreen.extraOutput.write( board.nextBall );
		}
	}
	
	/**
	 * Initializes the screen.
	 */
	public final void reset( )
	{
		useGameRules = true;
		
		initMenus( );
		
		playerBoard.score = 0;
		playerBoard.moves = 0;
		
		lastChoiceMatched = true;
		
		saveData.sessionId = -1;
		saveData.roundState = 0;
		saveData.leftChoice = GameConfig2.playerIds[ 0 ];
		saveData.rightChoice = -1;
		saveData.activePlayer = GameConfig2.playerIds[ 0 ];

		GameScreen.playerName = Globals.createOffsetWidget( 2 ).toString( );
		GameScreen.currentText = Globals.createOffsetWidget( 3 ).toString( );
		super.enterState( GameScreen.stateStep1 );
	}
	
	/**
	 * Initializes the screen.
	 */
	public final void saveState( )
	{
		useGameRules = true;
		
		initMenus( );
		
		super.enterState( GameScreen.stateStep1 );
		
		loadState( );
		
		// If the restored turn belonged to the left slot, it is moved to the local id, since the
		// local player takes the left slot just below.
		if ( saveData.activePlayer == saveData.leftChoice )
		{
			saveData.activePlayer = GameConfig2.playerIds[ 0 ];
		}
		
		saveData.leftChoice = GameConfig2.playerIds[ 0 ];
	}
	
	/**
	 * Starts alternate game.
	 */
	public final void startAlternateGame( )
	{
		useGameRules = false;
		
		initMenus( );
		
		playerBoard.level = 0;
		playerBoard.score = 0;
		playerBoard.moves = 0;
		
		if ( GameConfig2.playerIds[ 0 ] == 0 )
		{
			Globals.settings.load( );
			
			Globals.settings.save( );
			
			super.enterState( stateStep5 );
		}
		else
		{
			saveData.sessionId = -1;
			saveData.roundState = 0;
			saveData.leftChoice = -1;
			saveData.rightChoice = -1;
			
			GameScreen.playerName = GameConfig2.playerNames[ 0 ];
			GameScreen.currentText = Globals.createOffsetWidget( 3 ).toString( );
			
			super.enterState( stateStep6 );
		}
		
		PacketSender.sendAck( GameConfig2.playerIds[ 0 ] );
	}
	
	/**
	 * Attempts to advance board to next level.
	 */
	private void advanceRow( BallBoard board )
	{
		// If exit requested.
		if ( board.level != -1 && Globals.cursor.exitRequested )
		{
			// Save score.
			InputState.updateTrackers( );
			
			gotoState( GameScreen.stateStep2 );
			
			return;
		}
		
		// Check Level.
		if ( board.level + 1 < ( useGameRules ? gameRulesTable : alternateRulesTable ).length )
		{
			board.level++;

			board.shotCol = -1;
			board.clearBalls( );

			pushNewRow( board, 4 );

			board.combo = 0;
			
			if ( ( currentState == GameScreen.stateStep26 || 
				   currentState == GameScreen.stateStep27 || 
				   ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) || 
				   currentState == GameScreen.stateStep41 ) && board.level > 0 )
			{
				// Next level.
				if ( !achievementFlags[ 5 ] )
				{
					// Show this hint once.
					achievementFlags[ 5 ] = true;

					GameScreen.showMessage( 15 );
				}
				else
				{
					// Next level message.
					GameScreen.showMessage( 21 );
				}
			}
		}
	}
	
	/**
	 * Advances the board.
	 */
	private static boolean pushNewRow( BallBoard board, int lines )
	{
		for ( int line = 0; line < lines; line++ )
		{
			// Count the balls.
			int count = 0;
			for ( int col = 0; col < 9; col++ )
			{
				// A ball already in the last row (index 9) means another shift would push it off,
				// so the push fails and the caller ends the game.
				if ( board.balls[ col ][ 9 ] != 0 )
				{
					count++;
				}
			}
			
			// Is failure.
			if ( count > 0 ) return false;
			
			// Move the balls down.
			for ( int row = 9; row > 0; row-- )
			{
				for ( int col = 0; col < 9; col++ )
				{
					board.balls[ col ][ row ] = board.balls[ col ][ row - 1 ];
				}
			}
			
			// Column 1 of the rules table is the number of colours in play for the current level
			// index.
			byte count2 = ( byte )( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 1 ];
			for ( int col = 0; col < 9; col++ )
			{
				// Random ball.
				byte type = ( byte )( 1 + ( Busy.random.nextInt( ) >>> 1 ) % count2 );
				
				// Special ball.
				boolean b15 = ( ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 2 ] != 0 && ( Busy.random.nextInt( ) >>> 1 ) % ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 2 ] == 0 );
				
				// Special ball.
				boolean b17 = ( ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 3 ] != 0 && ( Busy.random.nextInt( ) >>> 1 ) % ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 3 ] == 0 );
				
				// Special ball.
				boolean b19 = ( ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 4 ] != 0 && ( Busy.random.nextInt( ) >>> 1 ) % ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 4 ] == 0 );
				
				if ( b15 )
				{
					type = 15;
				}
				else if ( b17 )
				{
					type = 17;
				}
				else if ( b19 )
				{
					type = 19;
				}
				
				if ( optionB )
				{
					// Re-read balls.
					type = ( byte )GameScreen.extraInput.read( );
				}
				
				if ( optionA )
				{
					// Save next and balls.
					GameScreen.extraOutput.write( type );
				}
				
				board.balls[ col ][ 0 ] = type;
			}
		}
		
		return true;
	}
	
	/**
	 * Renders the screen.
	 */
	public final void paint( Graphics graph )
	{
		if ( currentState == GameScreen.stateStep5 )
		{
			Painter.drawBackground( graph );
			
			GameScreen2.paintParticles( graph );
			
			Globals.settings.paint( graph );
			
			return;
		}
		
		BubbleGame screen = this;
		Graphics g = graph;
		
		// Low part.
		int barWidth = screen.backgroundSprite.getFrame( 0 ).size;
		int barHeight = screen.backgroundSprite.getFrame( 0 ).size;
		
		// Calculate dimensions.
		int numBars = GameConfig.screenRect.width / barWidth;
		// Rounds the bar count up so the tiles cover the full width, e.g. width 240 with 64-wide
		// tiles gives 4.
		if ( barWidth * numBars < GameConfig.screenRect.width ) numBars++;
		screen.backgroundSprite.frame = 0;
		screen.backgroundSprite.position.y = GameConfig.screenRect.height - 20 - barHeight;
		
		// For each bar.
		for ( int i = 0; i < numBars; i++ )
		{
			screen.backgroundSprite.position.x = barWidth * i;
			
			screen.backgroundSprite.paint( g );
		}
		
		// Fill the area.
		g.setColor( 7577298 );
		g.fillRect( 0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height - 20 - barHeight );
		g.setColor( 10998522 );
		g.fillRect( 0, GameConfig.screenRect.height - 20, GameConfig.screenRect.width, 20 );

		// Upper part.
		int middleInWidth = screen.backgroundSprite.getFrame( 3 ).size;
		if ( middleInWidth >= GameConfig.screenRect.width )
		{
			// Covers the whole width.
			screen.backgroundSprite.frame = 3;
			screen.backgroundSprite.position.x = 0;
			screen.backgroundSprite.position.y = 0;

			screen.backgroundSprite.paint( g );
		}
		else
		{
			// Paint middle part.
			screen.backgroundSprite.frame = 3;
			screen.backgroundSprite.position.x = ( GameConfig.screenRect.width >> 1 ) - middleInWidth;
			screen.backgroundSprite.position.y = 0;

			screen.backgroundSprite.paint( g );

			// Paint flipped part.
			screen.backgroundSprite.position.x = ( GameConfig.screenRect.width >> 1 ) + middleInWidth - 1;
			screen.backgroundSprite.flip = 2;

			screen.backgroundSprite.paint( g );

			// The sprite is shared, so the flip is reset after every flipped paint.
			screen.backgroundSprite.flip = 0;
		}

		// Cannons.
		int cannonWidth = screen.backgroundSprite.lookupFrame( 15, null ).size;
		if ( screen.cannonSprite.animation != 15 )
		{
			// Switch animation.
			screen.cannonSprite.setAnimation( 15 );
			screen.cannonSprite.reset( );
		}

		screen.cannonSprite.position.x = 0;
		screen.cannonSprite.position.y = GameConfig.screenRect.height - 1;

		screen.cannonSprite.paint( g );

		if ( cannonWidth < GameConfig.screenRect.width )
		{
			// Flip sprite.
			screen.cannonSprite.position.x = ( cannonWidth << 1 ) - 1;
			screen.cannonSprite.flip = 2;

			screen.cannonSprite.paint( g );

			screen.cannonSprite.flip = 0;
		}
		
		if ( currentState != GameScreen.stateStep1 )
		{
			if ( currentState == GameScreen.stateStep7 || currentState == GameScreen.stateStep8 )
			{
				drawTitle( graph );
			}
			else if ( currentState == stateStep9 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint indicator.
				drawStatus( graph );
			}
			else if ( currentState == stateStep14 )
			{
				drawFooter( graph );
			}
			else if ( currentState == GameScreen.stateStep6 || 
					  currentState == GameScreen.stateStep11 || 
					  currentState == GameScreen.stateStep12 || 
					  currentState == GameScreen.stateStep22 || 
					  currentState == GameScreen.stateStep42 || 
					  currentState == GameScreen.stateStep43 )
			{
				drawTitle( graph );
			}
			else if ( currentState == stateStep28 || 
					  currentState == stateStep30 || 
					  currentState == stateStep38 || 
					  currentState == GameScreen.stateStep40 || 
					  currentState == stateStep18 || 
					  currentState == stateStep32 || 
					  currentState == stateStep20 || 
					  currentState == stateStep24 || 
					  currentState == stateStep25 || 
					  currentState == stateStep29 || 
					  currentState == stateStep31 || 
					  currentState == stateStep37 || 
					  currentState == stateStep39 || 
					  currentState == stateStep15 || 
					  currentState == stateStep16 || 
					  currentState == stateStep17 || 
					  currentState == stateStep19 || 
					  currentState == stateStep21 || 
					  currentState == stateStep23 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				if ( ( currentState == stateStep23 || 
					   currentState == stateStep24 || 
					   currentState == stateStep25 ) && saveData.turn > 1 )
				{
					// Skip paint title.
				}
				else
				{
					drawTitle( graph );
				}
			}
			else if ( currentState == stateStep13 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint message.
				if ( nextState == stateStep35 )
				{
					drawHeader( graph );
				}
				else
				{
					drawTitle( graph );
				}
			}
			else if ( currentState == stateStep2 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				if ( saveData.roundState == 2 )
				{
					drawButton( graph );
				}
				else if ( saveData.roundState == 3 )
				{
					drawHint( graph );
				}
				else if ( saveData.roundState == 4 || 
						  saveData.roundState == 5 || 
						  saveData.roundState == 6 )
				{
					if ( saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
					{
						if ( playerBoard.score > playerBoard.moves )
						{
							drawHelp( graph );
						}
						else if ( playerBoard.score < playerBoard.moves )
						{
							drawAbout( graph );
						}
						else
						{
							drawScore( graph );
						}
					}
					else if ( saveData.rightChoice == GameConfig2.playerIds[ 0 ] )
					{
						if ( playerBoard.score > playerBoard.moves )
						{	
							drawAbout( graph );
						}
						else if ( playerBoard.score < playerBoard.moves )
						{
							drawHelp( graph );
						}
						else
						{
							drawScore( graph );
						}
					}
				}
				else
				{
					drawTitle( graph );
				}
			}
			else if ( currentState == stateStep26 || 
					  currentState == stateStep27 || 
					  currentState == stateStep41 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, true );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
			}
			else if ( currentState == stateStep33 || 
					  currentState == stateStep34 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				drawHeader( graph );
			}
			else if ( currentState == stateStep3 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint indicator.
				drawInfo( graph );
			}
			else if ( currentState == stateStep4 )
			{
				// Paint indicator.
				drawSubtitle( graph );
			}
			else if ( currentState == stateStep35 || 
					  currentState == stateStep36 )
			{
				// Paint board.
				playerBoard.drawBoard( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				drawHeader( graph );
			}
			else
			{
				// Every state needs a branch here. An unlisted state fails on the first paint.
				throw new RuntimeException( "Wrong currentState = " + currentState );
			}
		}
		
		if ( waitingForInput )
		{
			// Paint softkeys.
			settingsMenu.paint( graph );
		}
		else
		{
			// Soft2.
			backgroundSprite.frame = 1;
			backgroundSprite.position.x = GameConfig.screenRect.width - 1;
			backgroundSprite.position.y = GameConfig.screenRect.height - 1;

			backgroundSprite.paint( graph );
		}
		
		if ( loadingActive )
		{
			// Paint indicator.
			mainMenu.paint( graph );
		}
		
		if ( dialogActive )
		{
			// Paint indicator.
			dialogMenu.paint( graph );
		}
	}
	
	/**
	 * Displays the time meter, names and scores.
	 */
	private void drawScoreBar( Graphics g, BallBoard board )
	{
		int barWidth = backgroundSprite.getFrame( 4 ).size;
		int barHeight = backgroundSprite.getFrame( 4 ).size;
		
		// Prepare texts.
		if ( titleLine == null )
		{
			titleLine = new TextBlock( Integer.toString( board.score ) );
		}
		
		if ( subtitleLine == null )
		{
			subtitleLine = new TextBlock( Integer.toString( board.moves ) );
		}
		
		// Calculate dimensions.
		int meterWidth = GameConfig.screenRect.width / 3;
		int meterHeight = titleLine.getHeight( ) - 2;
		int positionX = ( GameConfig.screenRect.width - meterWidth ) >> 1;
		int positionY = ( barHeight - meterHeight ) >> 1;
		
		// Draw background.
		g.setColor( 0xFF9B37 );
		g.fillRect( positionX, positionY, meterWidth, meterHeight );
		
		// Draw border.
		g.setColor( 0x000000 );
		g.drawRect( positionX, positionY, meterWidth - 1, meterHeight - 1 );
		
		// Draw remaining time.
		g.setColor( 0x39D700 );
		
		long elapsedTime = board.deadline - Busy.currentTime;
		// The meter is always scaled to 60 s, so a 32 s turn starts at 53 percent. A -1 deadline
		// gives a negative value and clamps to empty.
		int percentProgress = ( int )( 100 * elapsedTime / 60000L );
		if ( percentProgress < 0 )
		{
			percentProgress = 0;
		}
		else if ( percentProgress > 100 )
		{
			percentProgress = 100;
		}
		
		g.fillRect( positionX + 1, positionY + 1, ( meterWidth - 2 ) * percentProgress / 100, meterHeight - 2 );
		
		// An indicator.
		backgroundSprite.frame = 110;
		
		backgroundSprite.position.x = ( positionX - barWidth - 1 );
		backgroundSprite.position.y = 1;
		
		backgroundSprite.paint( g );
		
		// Blinking timer text.
		if ( elapsedTime > 10000 || board.deadline == -1 || elapsedTime / 500 % 2 == 0 )
		{
			board.getTimerText( ).draw( g, GameConfig.screenRect.width - board.getTimerText( ).getLineWidth( 0 ) >> 1, barHeight - titleLine.getHeight( ) >> 1, 1 );
		}
		
		// Calculate positions.
		boolean player1 = ( GameConfig2.playerIds[ 0 ] == saveData.leftChoice );
		boolean player2 = ( GameConfig2.playerIds[ 0 ] == saveData.rightChoice );
		
		if ( saveData.activePlayer == saveData.leftChoice )
		{
			// Active background.
			backgroundSprite.frame = 5;
		}
		else
		{
			// Inactive background.
			backgroundSprite.frame = 4;
		}
		
		// Player's profile.
		backgroundSprite.position.x = ( ( player1 ) ? ( 0 ) : ( GameConfig.screenRect.width - barWidth - 1 ) );
		backgroundSprite.position.y = 0;
		
		backgroundSprite.paint( g );
		
		if ( saveData.activePlayer == saveData.rightChoice )
		{
			// Active background.
			backgroundSprite.frame = 5;
		}
		else
		{
			// Inactive background.
			backgroundSprite.frame = 4;
		}
		
		// Opponent's profile.
		backgroundSprite.position.x = ( ( player2 ) ? 0 : ( GameConfig.screenRect.width - barWidth - 1 ) );
		backgroundSprite.position.y = 0;
		
		backgroundSprite.paint( g );
		
		if ( hintLine == null )
		{
			// Prepare texts.
			hintLine = new TextBlock( ( saveData.leftChoice == GameConfig2.playerIds[ 0 ] ) ? GameScreen.playerName : currentText );
		}
		
		// Paint name.
		hintLine.draw( g, ( ( player1 ) ? ( 1 ) : ( GameConfig.screenRect.width - hintLine.getLineWidth( 0 ) - 2 ) ), barHeight, 1 );
		
		if ( footerLine == null )
		{
			// Prepare texts.
			footerLine = new TextBlock( ( saveData.rightChoice == GameConfig2.playerIds[ 0 ] ) ? GameScreen.playerName : currentText );
		}
		
		// Paint name.
		footerLine.draw( g, ( ( player2 ) ? ( 1 ) : ( GameConfig.screenRect.width - footerLine.getLineWidth( 0 ) - 2 ) ), barHeight, 1 );
		
		// Paint scores.
		titleLine.draw( g, ( ( player1 ) ? ( barWidth ) : ( GameConfig.screenRect.width - barWidth - titleLine.getLineWidth( 0 ) ) ), barHeight - titleLine.getHeight( ) >> 1, 1 );
		
		subtitleLine.draw( g, ( ( player2 ) ? ( barWidth ) : ( GameConfig.screenRect.width - barWidth - subtitleLine.getLineWidth( 0 ) ) ), barHeight - subtitleLine.getHeight( ) >> 1, 1 );
	}
	
	/**
	 * Called when key confirmed gameplay.
	 */
	public final void onConfirm( )
	{
		if ( playerBoard.gameOver )
		{
			// Store rules.
			boolean retry = useGameRules;
			
			// Save score.
			InputState.updateTrackers( );
			
			gotoState( GameScreen.stateStep2 );
			
			restartPending = false;

			Navigator.playSound( Actions.SOUND_GAME_OVER, 1 );
		}
		else
		{
			if ( !achievementFlags[ 0 ] )
			{
				// Show this hint once.
				achievementFlags[ 0 ] = true;
				
				GameScreen.showMessage( 16 );
			}
			
			optionB = false;
			optionA = false;
			playerBoard.lives--;
			
			if ( useGameRules )
			{
				if ( lastChoiceMatched )
				{
					if ( GameConfig2.playerIds[ 0 ] == saveData.leftChoice )
					{
						saveData.activePlayer = saveData.leftChoice;
					}
					else if ( GameConfig2.playerIds[ 0 ] == saveData.rightChoice )
					{
						saveData.activePlayer = saveData.rightChoice;
					}
				}
				else
				{
					if ( GameConfig2.playerIds[ 0 ] == saveData.leftChoice )
					{
						saveData.activePlayer = saveData.rightChoice;
					}
					else if ( GameConfig2.playerIds[ 0 ] == saveData.rightChoice )
					{
						saveData.activePlayer = saveData.leftChoice;
					}
				}
			}
			
			// When this flag is set the local player shoots next with a fresh log. Otherwise,
			// under the main rules, the AI solver starts from a copy of the player board.
			if ( lastChoiceMatched )
			{
				extraOutput = new ByteArrayOutputStream( );
				optionB = false;
				optionA = true;
				
				if ( useGameRules )
				{
					gotoState( stateStep24 );
				}
				else
				{
					gotoState( stateStep24 );
				}
			}
			else
			{
				if ( useGameRules )
				{
					extraOutput = new ByteArrayOutputStream( );
					optionB = false;
					optionA = true;
					
					phase = 0;
					
					// Synchronize boards.
					playerBoard.copyTo( simulationBoard );
					
					gotoState( GameScreen.stateStep33 );
				}
				else
				{
					gotoState( stateStep35 );
				}
			}
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void tick( long delta )
	{
		// Shift sprites.
		playerBoard.shiftSprites( delta );
		
		simulationBoard.shiftSprites( delta );
		
		snapshotBoard.shiftSprites( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		// If restart is requested.
		if ( reloadPending )
		{
			gotoState( stateStep42 );
			
			return;
		}
		
		// Set deadline.
		if ( playerBoard.getDeadline( ) == -1 )
		{
			// Turn time shrinks by 2 s per level: level index 0 allows 60 s, index 14 allows 32 s.
			long level = 60 - 2 * playerBoard.level;
			playerBoard.setDeadline( Busy.currentTime + level * 1000L );
		}
		
		
		// If time out reached.
		if ( Busy.currentTime > playerBoard.getDeadline( ) )
		{
			// Record timeout.
			extraOutput.write( 0 );
			
			if ( !useGameRules )
			{
				PacketSender.sendUse( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
			}
			
			// Clear deadline.
			playerBoard.setDeadline( -1 );
			
			// Flipping this flag hands the next turn to the other side.
			lastChoiceMatched = !lastChoiceMatched;
			
			gotoState( stateStep28 );
			
			return;
		}
		
		// If state is not running yet.
		if ( waitingForInput || loadingActive )
		{
			// Make no input.
			return;
		}
		
		if ( GameConfig.touchEnabled )
		{
			if ( InputState.lastEventType == 1 || 
				 InputState.lastEventType == 3 )
			{
				playerBoard.aimAngle = playerBoard.computeAim( InputState.lastX, InputState.lastY );
			}
			else if ( InputState.lastEventType == 2 )
			{
				InputState.lastEventType = 0;
				InputState.resetKeys( );
				
				if ( playerBoard.hitsShooter( InputState.lastX, InputState.lastY ) )
				{
					InputState.setKey( Canvas.KEY_NUM5, true );
				}
				
				// A tap within one and a half cells of the bottom-right corner acts as the second
				// softkey.
				if ( InputState.lastX > GameConfig.screenRect.width - Globals.board.cellSize - ( Globals.board.cellSize >> 1 ) && 
					 InputState.lastY > GameConfig.screenRect.height - Globals.board.cellSize - ( Globals.board.cellSize >> 1 ) )
				{
					InputState.setKey( GameConfig.softkey2Code, true );
				}
			}
		}
		
		if ( InputState.keySelect )
		{
			if ( holdStartTime == -1 )
			{
				holdStartTime = Busy.currentTime;
			}
			
			// Holding the key speeds aiming up by one extra degree per 250 ms held: a 1 s hold
			// moves 5 degrees per tick. The aim is clamped to 15..165.
			playerBoard.aimAngle += ( int )( 1 + ( Busy.currentTime - holdStartTime ) / holdRepeatMillis );
			
			if ( playerBoard.aimAngle > 165 )
			{
				playerBoard.aimAngle = 165;
			}
		}
		else if ( InputState.keyBack )
		{
			if ( holdStartTime == -1 )
			{
				holdStartTime = Busy.currentTime;
			}
			
			playerBoard.aimAngle -= ( int )( 1 + ( Busy.currentTime - holdStartTime ) / holdRepeatMillis );
			
			if ( playerBoard.aimAngle < 15 )
			{
				playerBoard.aimAngle = 15;
			}
		}
		else
		{
			holdStartTime = -1;
		}
		
		if ( InputState.keyDown )
		{
			InputState.resetKeys( );
			
			Navigator.playSound( Actions.SOUND_SHOOT, 1 );
			
			// Shoot!
			playerBoard.shotCol = playerBoard.aimAngle;
			playerBoard.queuedBall = playerBoard.nextBall;
			playerBoard.shotX = playerBoard.centerX;
			playerBoard.shotY = playerBoard.shooterBaseY;
			
			// Log entry for a shot: marker 1, then the aim as four bytes, low byte first (write
			// keeps only the low 8 bits of each argument). The replay in tickTertiary must read
			// them in exactly this order.
			extraOutput.write( 1 );
			extraOutput.write( playerBoard.aimAngle ) ;
			extraOutput.write( playerBoard.aimAngle >> 8 ) ;
			extraOutput.write( playerBoard.aimAngle >> 16 ) ;
			extraOutput.write( playerBoard.aimAngle >>> 24 ) ;
			
			// Next ball.
			rollNextBall( playerBoard );
			
			gotoState( stateStep27 );
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void tickSecondary( long delta )
	{
		// Shift sprites.
		playerBoard.shiftSprites( delta );
		
		simulationBoard.shiftSprites( delta );
		
		snapshotBoard.shiftSprites( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		// Wait for the shot to end.
		if ( stepFalling( playerBoard, false ) ) return;
		
		// Effects.
		checkRowLimit( playerBoard, true );
		
		if ( !useGameRules )
		{
			PacketSender.sendUse( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
		}
		
		// Clear deadline.
		playerBoard.setDeadline( -1 );
		
		lastChoiceMatched = !lastChoiceMatched;
		
		gotoState( stateStep28 );
	}
	
	/**
	 * Updates the screen.
	 */
	public final void onBack( )
	{
		// If on initialization mode.
		if ( phase == 0 )
		{
			// Clear array.
			GameScreen.intArrays.clear( );
			// The sweep tests aims 15, 18, ... 165, one angle per call, which is 51 calls before
			// the decision.
			sweepValue = 15;
			
			// Switch next stage.
			phase = 1;
			
			// Synchronize boards.
			playerBoard.copyTo( simulationBoard );
		}
		else if ( phase == 1 )
		{
			// Synchronize board.
			simulationBoard.copyTo( snapshotBoard );
			int oldScore = snapshotBoard.score;
			int oldMoves = snapshotBoard.moves;
			snapshotBoard.shotCol = sweepValue;
			snapshotBoard.queuedBall = snapshotBoard.nextBall;
			snapshotBoard.shotX = snapshotBoard.centerX;
			snapshotBoard.shotY = snapshotBoard.shooterBaseY;
			
			// Recording is switched off during the trial shot, so recolor choices made by a
			// simulated shot never reach the move log.
			optionA = false;
			
			// Perform solver.
			dropUntilStable( snapshotBoard, true );
			
			optionA = true;
			
			// Compare score with synchronized.
			if ( oldScore != snapshotBoard.score || oldMoves != snapshotBoard.moves )
			{
				// Save possible aim.
				GameScreen.intArrays.set( GameScreen.intArrays.writeIndex++, new int[ ]{ sweepValue } );
			}
			
			// Next aim.
			sweepValue += 3;
			
			// If search complete.
			if ( sweepValue > 165 )
			{
				// Next stage.
				phase = 2;
				
				// When no angle scored, one random aim in 15..165 is added so the draw below
				// always has an entry to pick from.
				if ( GameScreen.intArrays.count == 0 )
				{
					// Add random value.
					int value = 15 + ( Busy.random.nextInt( ) >>> 1 ) % 151;
					GameScreen.intArrays.set( GameScreen.intArrays.writeIndex++, new int[ ]{ value } );
				}
			}
		}
		else if ( phase == 2 )
		{
			// Complete mode.
			phase = 3;
		}
		
		// If solver finished.
		if ( phase == 2 )
		{
			// Decide.
			int index = ( Busy.random.nextInt( ) >>> 1 ) % GameScreen.intArrays.count;
			int[ ] arr = ( int[ ] )GameScreen.intArrays.items( )[ index ];
			
			simulationBoard.shotCol = arr[ 0 ];
			
			// Prepare.
			simulationBoard.queuedBall = simulationBoard.nextBall;
			simulationBoard.shotX = simulationBoard.centerX;
			simulationBoard.shotY = simulationBoard.shooterBaseY;
			
			// Shoot!
			extraOutput.write( 1 );
			extraOutput.write( arr[ 0 ] ) ;
			extraOutput.write( arr[ 0 ] >> 8 ) ;
			extraOutput.write( arr[ 0 ] >> 16 ) ;
			extraOutput.write( arr[ 0 ] >>> 24 ) ;
			
			// Next ball.
			rollNextBall( simulationBoard );
			
			gotoState( stateStep34 );
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void onSkip( )
	{
		// Plays the chosen AI shot to rest at once. The log then becomes replay input, so
		// tickTertiary re-enacts those moves on the player board.
		dropUntilStable( simulationBoard, true );
		
		checkRowLimit( simulationBoard, true );
		
		// Close output.
		try
		{
			extraOutput.close( );
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
		}
		
		// Open input.
		extraInput = new ByteArrayInputStream( extraOutput.toByteArray( ) );
		optionB = true;
		optionA = false;
		
		// Synchronize boards.
		playerBoard.copyTo( snapshotBoard );
		
		gotoState( GameScreen.stateStep41 );
		
		GameScreen.elapsedTime = -1;
	}
	
	/**
	 * Updates the screen.
	 */
	public final void tickTertiary( long delta )
	{
		// Shift sprites.
		playerBoard.shiftSprites( delta );
		
		simulationBoard.shiftSprites( delta );
		
		snapshotBoard.shiftSprites( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		if ( running )
		{
			replayPending = false;
		}
		
		// On shooting mode.
		if ( replayPending )
		{
			// Wait for the shot to end.
			if ( stepFalling( playerBoard, false ) ) return;
			
			// Row Up.
			checkRowLimit( playerBoard, false );
			
			// Completed.
			replayPending = false;
			
			return;
		}
		else if ( extraInput.available( ) == 0 )
		{
			if ( useGameRules )
			{
				lastChoiceMatched = !lastChoiceMatched;
				
				gotoState( GameScreen.stateStep23 );
			}
			else
			{
				// Completed.
				lastChoiceMatched = !lastChoiceMatched;
				
				gotoState( GameScreen.stateStep23 );
			}
		}
		else
		{
			// A byte of 0 is a timeout entry and carries no aim. Only 1 starts a shot.
			boolean shot = extraInput.read( ) == 1;
			
			if ( shot )
			{
				replayPending = true;
				
				// Read aim.
				int shotCol = extraInput.read( ) | extraInput.read( ) << 8 | extraInput.read( ) << 16 | extraInput.read( ) << 24;
				
				Navigator.playSound( Actions.SOUND_SHOOT, 1 );
				
				// Shoot ball.
				playerBoard.shotCol = shotCol;
				playerBoard.queuedBall = playerBoard.nextBall;
				playerBoard.shotX = playerBoard.centerX;
				playerBoard.shotY = playerBoard.shooterBaseY;
				
				// Next.
				rollNextBall( playerBoard );
			}
		}
	}
	
	/**
	 * Called when key reset gameplay.
	 */
	public final void onReset( )
	{
		if ( running )
		{
			if ( !useGameRules )
			{
				if ( !GameConfig2.isAchieved( 0 ) && 
					scoreEvents >= 100 )
				{
					GameConfig2.setAchieved( 0, true );
					
					// Show achievement.
					GameScreen.showDialog( firstHitAchievementId );
				}
				
				if ( saveData.roundState == 2 )
				{
					BubbleGame.retryCount2++;
					
					return;
				}
				
				if ( saveData.roundState == 3 )
				{
					BubbleGame.streak++;
					
					// Add win for this session.
					GameScreen.sessionCount++;
					
					BubbleGame.scoreEvents++;
					
					PacketSender.sendEquip( saveData.sessionId, GameConfig2.playerIds[ 0 ]  );
					
					if ( !GameConfig2.isAchieved( 1 ) && 
						BubbleGame.streak >= 10 )
					{
						// Lock this achievement.
						GameConfig2.setAchieved( 1, true );
						
						// Show achievement.
						GameScreen.showDialog( tenHitAchievementId );
					}
					
					Globals.viewport.advance( );
					
					if ( !GameConfig2.isAchieved( 2 ) )
					{
						if ( saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
						{
							if ( playerBoard.score >= 1000 )
							{
								// Lock this achievement.
								GameConfig2.setAchieved( 2, true );
								
								// Show achievement.
								GameScreen.showDialog( thousandPointAchievementId );
							}
						}
						else
						{
							if ( playerBoard.moves >= 1000 )
							{
								// Lock this achievement.
								GameConfig2.setAchieved( 2, true );
								
								// Show achievement.
								GameScreen.showDialog( thousandPointAchievementId );
							}
						}
					}
					
					return;
				}
				
				if ( saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
				{
					// The local side's field decides the result. The branch below swaps win and
					// loss because the right player's total is kept in moves.
					if ( playerBoard.score > playerBoard.moves )
					{
						// Higher score.
						GameScreen.sessionCount++;
						
						BubbleGame.scoreEvents++;
						
						BubbleGame.streak++;
						
						if ( !GameConfig2.isAchieved( 1 ) && 
							BubbleGame.streak >= 10 )
						{
							// Lock this achievement.
							GameConfig2.setAchieved( 1, true );
							
							// Show achievement.
							GameScreen.showDialog( tenHitAchievementId );
						}
						
						PacketSender.sendEquip( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
					}
					else if ( playerBoard.score < playerBoard.moves )
					{
						// Lower score.
						GameScreen.retryCount++;
						
						BubbleGame.scoreEvents++;
						
						BubbleGame.streak = 0;
						
						PacketSender.sendSkip( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
					}
					else
					{
						// Tied.
						PacketSender.sendRest( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
						
						GameScreen.errorCount++;
						
						BubbleGame.scoreEvents++;
					}
					
					if ( !GameConfig2.isAchieved( 2 ) )
					{
						if ( playerBoard.score >= 1000 )
						{
							// Lock this achievement.
							GameConfig2.setAchieved( 2, true );
							
							// Show achievement.
							GameScreen.showDialog( thousandPointAchievementId );
						}
					}
				}
				else if ( saveData.rightChoice == GameConfig2.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.moves )
					{
						// Lower score.
						GameScreen.retryCount++;
						
						BubbleGame.scoreEvents++;
						
						BubbleGame.streak = 0;
						
						PacketSender.sendSkip( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
					}
					else if ( playerBoard.score < playerBoard.moves )
					{
						// Higher score.
						GameScreen.sessionCount++;
						
						BubbleGame.scoreEvents++;
						
						BubbleGame.streak++;
						
						if ( !GameConfig2.isAchieved( 1 ) && 
							BubbleGame.streak >= 10 )
						{
							// Lock this achievement.
							GameConfig2.setAchieved( 1, true );
							
							// Show achievement.
							GameScreen.showDialog( tenHitAchievementId );
						}
						
						PacketSender.sendEquip( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
					}
					else
					{
						// Tied.
						PacketSender.sendRest( saveData.sessionId, GameConfig2.playerIds[ 0 ] );
						
						GameScreen.errorCount++;
						
						BubbleGame.scoreEvents++;
					}
					
					if ( !GameConfig2.isAchieved( 2 ) )
					{
						if ( playerBoard.moves >= 1000 )
						{
							// Lock this achievement.
							GameConfig2.setAchieved( 2, true );
							
							// Show achievement.
							GameScreen.showDialog( thousandPointAchievementId );
						}
					}
				}
			}
			else
			{
				if ( saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.moves )
					{
						// Here 4, 5 and 6 mean left ahead, right ahead and tie whichever side is
						// local. paint maps them back to the local view.
						saveData.roundState = 4;
					}
					else if ( playerBoard.score < playerBoard.moves )
					{
						saveData.roundState = 5;
					}
					else
					{
						saveData.roundState = 6;
					}
				}
				else if ( saveData.rightChoice == GameConfig2.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.moves )
					{
						saveData.roundState = 4;
					}
					else if ( playerBoard.score < playerBoard.moves )
					{
						saveData.roundState = 5;
					}
					else
					{
						saveData.roundState = 6;
					}
				}
			}
		}
		else
		{
			if ( !useGameRules )
			{
				byte[] arr = PacketSender.takeMessage( );
				if ( arr != null )
				{
					handleRecord( arr );
				}
			}
		}
	}
	
	/**
	 * Returns true if ball is colored.
	 */
	public static boolean isColorBall( byte type )
	{
		// If color ball.
		if ( type > 0 && type <= 7 ) return true;
		
		return false;
	}
	
	/**
	 * Returns true if ball is dimmed.
	 */
	public static boolean isDimmedBall( byte type )
	{
		// If dimmed ball.
		if ( type >= 8 && type <= 14 ) return true;
		
		return false;
	}
	
	/**
	 * Returns true if ball is colored or an active special ball.
	 */
	public static boolean isActiveBall( byte type )
	{
		// If active color.
		if ( type > 0 && type <= 7 ) return true;
		
		// If active special.
		if ( type == 15 || type == 17 || type == 19 ) return true;
		
		return false;
	}
	
	/**
	 * Pops all balls no longer connected to the ceiling.
	 */
	private void resolveBoard( BallBoard board, boolean events )
	{
		// Clear marks.
		for ( int col = 0; col < 9; col++ )
		{
			for ( int row = 0; row < 10; row++ )
			{
				board.marks[ col ][ row ] = -1;
			}
		}
		
		// Prepare ceiling.
		for ( int col = 0; col < 9; col++ )
		{
			// Only active balls in the top row seed the connection search. Unreached active balls
			// fall, while dimmed balls are never seeded or popped here.
			if ( isActiveBall( board.balls[ col ][ 0 ] ) )
			{
				board.marks[ col ][ 0 ] = 0;
			}
		}
		
		// Mark connected balls.
		board.markConnected( false, false );
		
		// For all balls.
		for ( int col = 0; col < 9; col++ )
		{
			for ( int row = 0; row < 10; row++ )
			{
				if ( board.marks[ col ][ row ] == -1 )
				{
					if ( isActiveBall( board.balls[ col ][ row ] ) )
					{
						// Drop unattached ball.
						popBall( board, col, row, events );
					}
				}
			}
		}
	}
	
	/**
	 * Shifts board.
	 */
	private void checkRowLimit( BallBoard board, boolean states )
	{
		if ( board.lives <= 0 )
		{
			// Every time the shot counter runs out, one new row is pushed and the counter restarts
			// at 5.
			board.lives = 5;
			
			if ( !pushNewRow( board, 1 ) )
			{
				// Game Over!
				board.gameOver = true;
			}
			
			resolveBoard( board, states );
		}
		
		// The level advances only under the main rules, and only when both sides beat the level's
		// threshold. Rows with Integer.MAX_VALUE never advance.
		if ( useGameRules && board.score > ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 5 ] && 
			board.moves > ( useGameRules ? gameRulesTable : alternateRulesTable )[ board.level ][ 5 ] )
		{
			advanceRow( board );
		}
	}
	
	/**
	 * Runs the ball motion until it settles.
	 */
	private void dropUntilStable( BallBoard board, boolean solver )
	{
		while ( stepBallMotion( board, true ) )
		{
			// Just keep looping.
		}
	}
	
	/**
	 * Updates ball state.
	 */
	private boolean stepFalling( BallBoard board, boolean states )
	{
		boolean falling = true;
		
		// Lazy init.
		if ( board.startTime == -1 )
		{
			board.startTime = Busy.currentTime;
		}
		
		// Advances the simulation in fixed 2 ms steps and catches up several steps in one frame,
		// so the ball path does not depend on frame rate. With 2 ms or less elapsed, no step runs
		// and true is returned.
		while ( Busy.currentTime - board.startTime > 2 )
		{
			board.startTime += 2;
			
			falling = stepBallMotion( board, false );
		}
		
		// Resetting to -1 makes the next shot start its clock fresh instead of replaying the idle
		// gap.
		if ( !falling )
		{
			board.startTime = -1;
		}
		
		return falling;
	}
	
	/**
	 * Tries to process board.
	 */
	private boolean stepBallMotion( BallBoard board, boolean solver )
	{
		// Whether anything is still moving.
		boolean waiting = false;
		
		// Destroyed balls are waited.
		if ( board.countBlockers( ) > 0 )
		{
			waiting = true;
		}
		
		if ( board.shotCol != -1 && !waiting )
		{
			// Ball in flight.
			waiting = true;
			
			// Calculate direction.
			board.shotX += FixedMath.fixmul( FixedMath.fixcos( FixedMath.fixmul( FixedMath.fixi2f( board.shotCol ), FixedMath.ONE_DEGREE ) ), BallBoard.timeStep );
			board.shotY -= FixedMath.fixmul( FixedMath.fixsin( FixedMath.fixmul( FixedMath.fixi2f( board.shotCol ), FixedMath.ONE_DEGREE ) ), BallBoard.timeStep );
			
			// Resolve walls.
			if ( board.shotX < FixedMath.HALF )
			{
				// Reflects the ball off a side wall by mirroring the position about the wall line
				// and the angle about vertical, e.g. 30 degrees becomes 150.
				board.shotX = ( ( FixedMath.HALF << 1 ) - board.shotX );
				board.shotCol = 180 - board.shotCol;
			}
			else if ( board.shotX > board.boardWidth - FixedMath.HALF )
			{
				board.shotX = ( ( board.boardWidth - FixedMath.HALF << 1 ) - board.shotX );
				board.shotCol = 180 - board.shotCol;
			}
			
			// Find a hit ball.
			boolean anyCol = false;
			boolean found = false;
			int collisionColumn = -1;
			int collisionRow = -1;
			for ( int col = 0; col < 9; col++ )
			{
				for ( int row = 0; row < 10; row++ )
				{
					if ( board.balls[ col ][ row ] != 0 )
					{
						// Hex layout in cell units: odd rows are shifted half a cell right, and
						// rows are sqrt(3)/2 apart.
						int positionX = FixedMath.HALF + FixedMath.fixi2f( col ) + ( ( row % 2 == 1 ) ? ( FixedMath.HALF ) : ( 0 ) );
						int positionY = FixedMath.HALF + FixedMath.fixmul( FixedMath.fixi2f( row ), FixedMath.SQRT3_HALF );
						
						int dx = positionX - board.shotX;
						int dy = positionY - board.shotY;
						int d = FixedMath.fixmul( dx, dx ) + FixedMath.fixmul( dy, dy );
						
						// The squared centre distance is below one cell squared, so the two balls
						// overlap. The scan stops at the first such ball in column order.
						if ( d < FixedMath.ONE )
						{
							collisionColumn = col;
							collisionRow = row;
							anyCol = true;
							found = true;
						}
					}
					
					if ( found ) break;
				}
				
				if ( found ) break;
			}
			
			if ( board.shotY < FixedMath.HALF )
			{
				// Top wall.
				anyCol = true;
			}
			
			if ( anyCol )
			{
				// Stop motion.
				int bestScore = FixedMath.ZERO;
				int bestColumn = -1;
				int bestRow = -1;
				
				// Try to find free spot.
				for ( int col = 0; col < 9; col++ )
				{
					for ( int row = 0; row < 10; row++ )
					{
						// If free.
						if ( board.balls[ col ][ row ] == 0 )
						{
							int positionX = FixedMath.HALF + FixedMath.fixi2f( col ) + ( ( row % 2 == 1 ) ? ( FixedMath.HALF ) : ( 0 ) );
							int positionY = FixedMath.HALF + FixedMath.fixmul( FixedMath.fixi2f( row ), FixedMath.SQRT3_HALF );
							
							// Store if nearest.
							int dx = positionX - board.shotX;
							int dy = positionY - board.shotY;
							int distanceSqr = FixedMath.fixmul( dx, dx ) + FixedMath.fixmul( dy, dy );
							
							if ( distanceSqr > FixedMath.SNAP_DISTANCE )
							{
								// Outside radius.
								continue;
							}
							
							// ZERO doubles as "nothing chosen yet".
							if ( bestScore == FixedMath.ZERO || bestScore > distanceSqr )
							{
								bestScore = distanceSqr;
								bestColumn = col;
								bestRow = row;
							}
						}
					}
				}
				
				// No free cell lies within snap range of the stopped ball, and that ends the game.
				if ( bestColumn == -1 || bestRow == -1 )
				{
					board.gameOver = true;
					board.shotCol = -1;
				}
				else
				{
					// Stuck.
					board.balls[ bestColumn ][ bestRow ] = board.queuedBall;
					
					// Shot finished.
					board.shotCol = -1;
					
					// Mark the group of the new ball.
					for ( int col = 0; col < 9; col++ )
					{
						for ( int row = 0; row < 10; row++ )
						{
							board.marks[ col ][ row ] = -1;
						}
					}
					
					board.marks[ bestColumn ][ bestRow ] = 0;
					
					board.markConnected( true, false );
					
					int groupSize = 0;
					for ( int col = 0; col < 9; col++ )
					{
						for ( int row = 0; row < 10; row++ )
						{
							if ( board.marks[ col ][ row ] >= 0 )
							{
								groupSize++;
							}
						}
					}
					
					// Pop groups of three and more.
					if ( groupSize >= 3 )
					{
						if ( ( currentState == GameScreen.stateStep26 || 
							   currentState == GameScreen.stateStep27 || 
							   ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) || 
							   currentState == GameScreen.stateStep41 ) && GameScreen.saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
						{
							Navigator.playSound( Actions.SOUND_COMBO, 1 );
						}
						
						if ( !achievementFlags[ 1 ] )
						{
							// Show this hint once.
							achievementFlags[ 1 ] = true;
							
							GameScreen.showMessage( 17 );
						}
						
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( board.marks[ col ][ row ] >= 0 )
								{
									popBall( board, col, row, states );
								}
							}
						}
					}
					
					// Resolve!
					resolveBoard( board, states );
				}
				
				if ( collisionColumn != -1 && collisionRow != -1 )
				{
					// The type is read after the group pop and resolve above. A special that was
					// already popped or dimmed there no longer matches 15, 17 or 19, and nothing
					// further happens.
					byte collisionType = board.balls[ collisionColumn ][ collisionRow ];
					
					if ( collisionType == 15 )
					{
						// Detonation.
						if ( currentState == GameScreen.stateStep26 || 
							 currentState == GameScreen.stateStep27 || 
							 ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) || 
							 currentState == GameScreen.stateStep41 )
						{
							if ( GameScreen.saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
							{
								Navigator.playSound( Actions.SOUND_SPECIAL, 1 );
							}
							
							if ( !achievementFlags[ 2 ] )
							{
								// Show this hint once.
								achievementFlags[ 2 ] = true;

								GameScreen.showMessage( 18 );
							}
						}
						
						// Clear all.
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								board.marks[ col ][ row ] = -1;
							}
						}
						
						board.marks[ collisionColumn ][ collisionRow ] = 0;

						board.markConnected( false, true );

						// The hit ball is unmarked so the loop skips it. It is popped on its own
						// afterwards.
						board.marks[ collisionColumn ][ collisionRow ] = -1;

						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( board.marks[ col ][ row ] >= 0 )
								{
									popBall( board, col, row, states );
								}
							}
						}
						
						// Kill hit ball.
						popBall( board, collisionColumn, collisionRow, states );
					}
					else if ( collisionType == 17 )
					{
						// Show effect.
						if ( currentState == GameScreen.stateStep26 || 
							 currentState == GameScreen.stateStep27 || 
							 ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) || 
							 currentState == GameScreen.stateStep41 )
						{
							if ( GameScreen.saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
							{
								Navigator.playSound( Actions.SOUND_SPECIAL, 1 );
							}
							
							if ( !achievementFlags[ 3 ] )
							{
								// Show this hint once.
								achievementFlags[ 3 ] = true;

								GameScreen.showMessage( 19 );
							}
						}

						// Mark colored balls.
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( isColorBall( board.balls[ col ][ row ] ) )
								{
									board.marks[ col ][ row ] = 1;
								}
								else
								{
									board.marks[ col ][ row ] = 0;
								}
							}
						}

						// Count balls.
						int count = 0;
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( isColorBall( board.balls[ col ][ row ] ) )
								{
									count++;
								}
							}
						}

						// Recolor balls.
						if ( count <= 5 )
						{
							// Transform all.
							for ( int col = 0; col < 9; col++ )
							{
								for ( int row = 0; row < 10; row++ )
								{
									if ( isColorBall( board.balls[ col ][ row ] ) )
									{
										board.balls[ col ][ row ] = board.queuedBall;
									}
								}
							}
						}
						else
						{
							// Recolors at most 5 coloured balls. With 12 coloured balls, 7 random
							// ones are unmarked and 5 change to the shot colour.
							while ( count > 5 )
							{
								int ax = 0;
								int ay = 0;

								do
								{
									// Unmark a random ball.
									ax = ( Busy.random.nextInt( ) >>> 1 ) % 9;
									ay = ( Busy.random.nextInt( ) >>> 1 ) % 10;
								}
								while ( board.marks[ ax ][ ay ] == 0 );

								if ( optionA )
								{
									// Save result.
									GameScreen.extraOutput.write( ax );
									GameScreen.extraOutput.write( ay );
								}
								
								if ( optionB )
								{
									// Read result.
									int rx = GameScreen.extraInput.read( );
									int ry = GameScreen.extraInput.read( );
									// During replay the recorded coordinates replace the drawn
									// ones, but only when they lie inside the 9 by 10 grid.
									if ( rx >= 0 && rx < 9 && ry >= 0 && ry < 10 )
									{
										ax = rx;
										ay = ry;
									}
								}
								
								board.marks[ ax ][ ay ] = 0;

								count--;
							}

							// Transform marked.
							for ( int col = 0; col < 9; col++ )
							{
								for ( int row = 0; row < 10; row++ )
								{
									if ( board.marks[ col ][ row ] == 1 )
									{
										board.balls[ col ][ row ] = board.queuedBall;
									}
								}
							}
						}
						
						// Kill hit ball.
						popBall( board, collisionColumn, collisionRow, states );
					}
					else if ( collisionType == 19 )
					{
						if ( currentState == GameScreen.stateStep26 || 
							 currentState == GameScreen.stateStep27 || 
							 ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) || 
							 currentState == GameScreen.stateStep41 )
						{
							if ( GameScreen.saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
							{
								Navigator.playSound( Actions.SOUND_SPECIAL, 1 );
							}
							
							if ( !achievementFlags[ 4 ] )
							{
								// Show this hint once.
								achievementFlags[ 4 ] = true;

								GameScreen.showMessage( 20 );
							}
						}
						
						// Pop the hit row.
						for ( int col = 0; col < 9; col++ )
						{
							if ( isActiveBall( board.balls[ col ][ collisionRow ] ) )
							{
								popBall( board, col, collisionRow, states );
							}
						}
					}
					else
					{
						return waiting;
					}
					
					resolveBoard( board, states );
				}
			}
		}
		
		return waiting;
	}
	
	/**
	 * Removes a ball or converts it to dimmed state.
	 */
	private void popBall( BallBoard board, int col, int row, boolean events )
	{
		// Cleanup ball.
		byte id = board.balls[ col ][ row ];
		if ( !isActiveBall( id ) )
		{
			throw new RuntimeException( "Ball type denied!" );
		}

		if ( events )
		{
			// Remove at once.
			board.balls[ col ][ row ] = 0;
		}
		else
		{
			if ( isColorBall( id ) )
			{
				// Without events, balls are dimmed instead of removed: colours 1..7 become 8..14,
				// and specials 15, 17 and 19 become 16, 18 and 20.
				board.balls[ col ][ row ] = ( byte )( 8 + ( board.balls[ col ][ row ] - 1 ) );
			}
			else if ( id == 15 )
			{
				board.balls[ col ][ row ] = 16;
			}
			else if ( id == 17 )
			{
				board.balls[ col ][ row ] = 18;
			}
			else if ( id == 19 )
			{
				board.balls[ col ][ row ] = 20;
			}
		}

		// Count points.
		if ( isColorBall( id ) )
		{
			addScore( board, 10 );
		}
		else if ( id == 15 || id == 17 || id == 19 )
		{
			addScore( board, 20 );
		}
	}

	/**
	 * Adds points.
	 */
	private void addScore( BallBoard board, int value )
	{
		// Increase score.
		if ( currentState == GameScreen.stateStep26 || 
			 currentState == GameScreen.stateStep27 || 
			 ( currentState == GameScreen.stateStep23 && GameScreen.saveData.activePlayer == GameConfig2.playerIds[ 0 ] ) )
		{
			// The score field is the left player's total and moves is the right player's. During
			// the local player's own shots the local side is credited, otherwise the other side.
			if ( GameScreen.saveData.leftChoice == GameConfig2.playerIds[ 0 ] )
			{
				board.score += value;
				
				if ( lastSavedValue < board.score ) lastSavedValue = board.score;
			}
			else if ( GameScreen.saveData.rightChoice == GameConfig2.playerIds[ 0 ] )
			{
				board.moves += value;
				
				if ( lastSavedValue < board.moves ) lastSavedValue = board.moves;
			}
		}
		else
		{
			// Points of the opponent.
			if ( GameScreen.saveData.leftChoice != GameConfig2.playerIds[ 0 ] )
			{
				board.score += value;
			}
			else if ( GameScreen.saveData.rightChoice != GameConfig2.playerIds[ 0 ] )
			{
				board.moves += value;
			}
		}

		// Clearing these makes drawScoreBar rebuild the score texts on the next paint.
		titleLine = null;
		subtitleLine = null;
	}
	
	/**
	 * Reads the state.
	 */
	protected final void readState( DataInputStream stream ) throws IOException
	{
		// Read data.
		playerBoard.readState( stream );
		
		simulationBoard.readState( stream );
		
		snapshotBoard.readState( stream );
		
		// Order must match writeState: three boards, phase byte, sweep int, state int. The state
		// is entered last, after all data is loaded.
		phase = stream.readByte( );
		sweepValue = stream.readInt( );
		
		// Enter cached state.
		super.enterState( stream.readInt( ) );
	}
	
	/**
	 * Writes the state.
	 */
	protected final void writeState( DataOutputStream stream ) throws IOException
	{
		// Write data.
		playerBoard.writeState( stream );
		
		simulationBoard.writeState( stream );
		
		snapshotBoard.writeState( stream );
		
		stream.writeByte( phase );
		stream.writeInt( sweepValue );
		stream.writeInt( currentState );
	}
	
	/**
	 * Evaluates the score.
	 */
	public static int computeScore( )
	{
		// Evaluate score.
		int score = ( 1000 + lastSavedValue ) / 10 * ( sessionCount ) + 30 * ( errorCount ) + 10 * ( retryCount );
		
		// Return score.
		return score;
	}
}
