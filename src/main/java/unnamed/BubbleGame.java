/*
 * Runs a turn-based bubble-shooting round on a 9-column by 10-row hex board, against a phone
 * opponent or a remote one, and draws it. Each turn starts in startNextTurn. The local player aims
 * and fires in updateAim, updateFlight steps the ball in real time, and stepBallMotion places it,
 * pops groups, triggers special balls and drops unattached balls. The phone opponent tries aim
 * angles on copies of the board in updatePhoneThink, and playPhoneShot turns its logged shot into
 * replay input that updateReplay re-enacts on the shown board. A byte log held in extraOutput and
 * extraInput records shots, next balls, new rows and recolor picks, so a replay reads them back in
 * the order they were written; finishGame settles totals, achievements and the result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Rows of both rule tables are chosen by board.level, 0 to 14, and their first column is not read.
 * Columns 1 to 5 give the colour count, the odds for bomb, recolor and row-pop balls, and the
 * score both sides must pass to leave the level. offlineGame picks gameRulesTable, otherwise
 * alternateRulesTable. The counters, hint flags and solver state are static and so are shared by
 * every instance.
 */
public final class BubbleGame extends GameScreen
{
	//--------------------------------------------------------------------------
	// CONSTANTS
	//--------------------------------------------------------------------------
	
	/**
	 * Identifier based on the action ids.
	 */
	public static final int titleTextId = Resources.baseId + 47;
	
	/**
	 * Achievement shown after a hundred finished rounds.
	 */
	private static int hundredGamesAchievementId = Resources.baseId + 24;
	
	/**
	 * Achievement shown after ten wins in a row.
	 */
	private static int tenWinStreakAchievementId = Resources.baseId + 25;
	
	/**
	 * Thousand points achievement index.
	 */
	private static int thousandPointAchievementId = Resources.baseId + 26;
	
	/**
	 * Table of game rules.
	 */
	private static int[][] gameRulesTable =
	{
		// Level, #ball, bomb, recolor, rowPop, Score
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
		// Level, #ball, bomb, recolor, rowPop, Score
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
	public static int gamesPlayed = 0;
	
	/**
	 * The number of rounds cancelled (saveData.flags 2).
	 */
	public static int cancelCount = 0;
	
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
	public static boolean[] hintsShown = new boolean[6];
	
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
	public BubbleGame( int x, int y, int w, int h, byte id, GamePlay prev, AppScreen next )
	{
		// The three boards are separate instances: playerBoard is the one drawn and scored, while
		// simulationBoard and snapshotBoard receive copies through copyTo so the phone opponent
		// can try shots without changing the shown board.
		super( x, y, w, h );
		playerBoard = new BallBoard( );
		simulationBoard = new BallBoard( );
		snapshotBoard = new BallBoard( );
	}
	
	/**
	 * Sends board or replay data.
	 */
	public final void sendToOpponent( int commandId )
	{
		// The whole packet is built in this buffer and handed to PacketSender.sendData in one
		// call, so nothing is sent when a write fails part way.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( );
		DataOutputStream stream = new DataOutputStream( buffer );
		try
		{
			// Layout: an int command, then for 1 the board, for 2 an int length followed by the
			// log bytes. receiveFromOpponent reads the same layout.
			stream.writeInt( commandId );
			
			// Only ids 1 and 2 add a body; any other id sends the bare command int.
			if ( commandId == 1 )
			{
				// Save board data.
				playerBoard.saveLevel( stream );
			}
			else if ( commandId == 2 )
			{
				// Save extra input data.
				byte[] data = extraOutput.toByteArray( );
				// The length prefix lets receiveFromOpponent check the size before it allocates
				// its array.
				stream.writeInt( data.length );
				stream.write( data );
			}
			
			stream.close( );
		
			// The byte array is taken after close, which flushes the data stream into the buffer.
			PacketSender.sendData( saveData.key, ProfileScreen.playerIds[ 0 ], buffer.toByteArray( ) );
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
			
			// Write failures are rethrown unchecked, so the caller sees them rather than a packet
			// being dropped quietly.
			throw new RuntimeException( e.toString( ) );
		}
	}
	
	/**
	 * Reads data from record.
	 */
	public final void receiveFromOpponent( byte[] data )
	{
		ByteArrayInputStream buffer = new ByteArrayInputStream( data );
		DataInputStream stream = new DataInputStream( buffer );
		try
		{
			// Reads the layout written by sendToOpponent, command int first.
			int commandId = stream.readInt( );
			
			if ( commandId == 1 )
			{
				// Read board data.
				playerBoard.loadLevel( stream );
			}
			else if ( commandId == 2 )
			{
				// Read extra input data.
				int len = stream.readInt( );
				// A negative length, or one larger than the bytes left, is rejected before
				// allocating; a claimed length of 500 with 40 bytes remaining throws.
				if ( len < 0 || len > stream.available( ) )
				{
					throw new IOException( "Invalid input length: " + len );
				}
				byte[] arr = new byte[ len ];
				for ( int i = 0; i < len; i++ ) arr[ i ] = stream.readByte( );
				// The received log becomes replay input, and recording is switched off, so
				// rollNextBall and pushNewRow read logged values instead of writing new ones.
				extraInput = new ByteArrayInputStream( arr );
				replayingMoves = true;
				recordingMoves = false;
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
	public final String getStoreName( )
	{
		return "minigame2";
	}
	
	/**
	 * No saved game could be read: starts a new one.
	 */
	public final void onLoadFailed( )
	{
		// A failed load falls back to a fresh phone game.
		reset( );
	}
	
	/**
	 * Initializes the screen.
	 */
	protected final void initMenus( )
	{
		super.initMenus( );
		
		// Nulling the cached name and score texts makes drawScoreBar rebuild them from the current
		// names and scores on its next call.
		leftNameText = null;
		rightNameText = null;
		leftScoreText = null;
		rightScoreText = null;
		// Both log flags start off; startNextTurn, playPhoneShot or receiveFromOpponent switch one
		// on later.
		recordingMoves = false;
		replayingMoves = false;
		
		backgroundSprite = new Sprite( Globals.assets.minigameBinPath, Globals.assets.minigamePngPath );
		
		// The cannon uses its own sprite, so paint can keep setting backgroundSprite.frame for
		// bars, panels and the soft key while the cannon stays on frame 15 and its animation.
		cannonSprite = backgroundSprite.copy( );
		
		playerBoard.init( backgroundSprite );
		// Level -1 makes advanceRow step to level 0, clear the board and push four starting rows;
		// its exit check is skipped while the level is -1.
		playerBoard.level = -1;
		advanceRow( playerBoard );
		
		simulationBoard.init( backgroundSprite );
		snapshotBoard.init( backgroundSprite );
		
		// The first next ball is drawn only after advanceRow, because rollNextBall indexes the
		// rule table by board.level and -1 is not a valid row.
		rollNextBall( playerBoard );
		
		// An end time of -1 means no deadline yet; updateAim sets the real one on its first call
		// of the turn.
		playerBoard.setEndTime( -1 );
		
		leaveConfirmShown = false;
		leaveRequested = false;
	}
	
	/**
	 * Picks the next ball, or reads it from the replay buffer.
	 */
	private static void rollNextBall( BallBoard board )
	{
		// The unsigned shift makes the random int non-negative, so the ball is 1 to count; on
		// level 0 with 5 colours that is 1 to 5.
		byte count = ( byte )( offlineGame ? gameRulesTable[ board.level ][ 1 ] : alternateRulesTable[ board.level ][ 1 ] );
		board.nextBall = ( byte )( 1 + ( Engine.random.nextInt( ) >>> 1 ) % count );
		
		// During replay the random draw is still made but then replaced by the logged byte, so the
		// log decides the ball.
		if ( replayingMoves )
		{
			// Re-read next.
			board.nextBall = ( byte )GameScreen.extraInput.read( );
		}
		
		// While recording, the chosen ball is logged right after any shot bytes, which is where
		// updateReplay's call to this method reads it back.
		if ( recordingMoves )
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
		// Phone game: the local player takes the left slot and moves first.
		offlineGame = true;
		
		initMenus( );
		
		playerBoard.score = 0;
		playerBoard.rightScore = 0;
		
		localTurn = true;
		
		// The key and the right player id are set to -1, and flags 0 is none of the result codes 2
		// to 6 that paint and finishGame test.
		saveData.key = -1;
		saveData.flags = 0;
		saveData.leftPlayerId = ProfileScreen.playerIds[ 0 ];
		saveData.rightPlayerId = -1;
		saveData.turnPlayerId = ProfileScreen.playerIds[ 0 ];

		// Both names come from game texts, not from profiles.
		GameScreen.playerName = Globals.createGameText( 2 ).toString( );
		GameScreen.opponentName = Globals.createGameText( 3 ).toString( );
		super.open( GameScreen.stateStartVsPhone );
	}
	
	/**
	 * Initializes the screen.
	 */
	public final void resumeGame( )
	{
		offlineGame = true;
		
		initMenus( );
		
		// The start state is opened before loadState, and the loaded data then overwrites the
		// fresh round built by initMenus.
		super.open( GameScreen.stateStartVsPhone );
		
		loadState( );
		
		// If the saved turn belonged to the left slot it is moved to the current local id, and the
		// left slot itself is then given that id, so the local player resumes on the left.
		if ( saveData.turnPlayerId == saveData.leftPlayerId )
		{
			saveData.turnPlayerId = ProfileScreen.playerIds[ 0 ];
		}
		
		saveData.leftPlayerId = ProfileScreen.playerIds[ 0 ];
	}
	
	/**
	 * Starts alternate game.
	 */
	public final void startOnlineGame( )
	{
		// From here on offlineGame is false, so every rule lookup uses alternateRulesTable and the
		// level only changes through advanceRow.
		offlineGame = false;
		
		initMenus( );
		
		playerBoard.level = 0;
		playerBoard.score = 0;
		playerBoard.rightScore = 0;
		
		// A local id of 0 means no profile exists yet: the profile editor is shown first, and
		// paint draws only the editor while mode is stateEditProfile.
		if ( ProfileScreen.playerIds[ 0 ] == 0 )
		{
			Globals.profile.load( false );
			
			Globals.profile.save( false );
			Globals.profile.show( );
			
			super.open( stateEditProfile );
		}
		else
		{
			// Both player ids stay -1 until a match is formed.
			saveData.key = -1;
			saveData.flags = 0;
			saveData.leftPlayerId = -1;
			saveData.rightPlayerId = -1;
			
			GameScreen.playerName = ProfileScreen.playerNames[ 0 ];
			GameScreen.opponentName = Globals.createGameText( 3 ).toString( );
			
			super.open( stateOnlineStart );
		}
		
		// The session is started in both branches.
		PacketSender.startSession( ProfileScreen.playerIds[ 0 ] );
	}
	
	/**
	 * Attempts to advance board to next level.
	 */
	private void advanceRow( BallBoard board )
	{
		// If exit requested.
		if ( board.level != -1 && Globals.appScreen.exitRequested )
		{
			// Save score.
			InputState.consumeTrackers( );
			
			// An exit request ends the round here instead of moving to the next level.
			setMode( GameScreen.stateGameOver );
			
			return;
		}
		
		// Check Level.
		if ( board.level + 1 < ( offlineGame ? gameRulesTable : alternateRulesTable ).length )
		{
			// Runs only when another table row exists; on the last row, index 14, level and board
			// stay as they are.
			board.level++;

			// -1 stops any ball in flight, since stepBallMotion moves a ball only while
			// flightAngle is not -1.
			board.flightAngle = -1;
			board.clear( );

			// Every level starts with four fresh rows pushed onto the cleared board.
			pushNewRow( board, 4 );

			board.streak = 0;
			
			// The level message appears only in play states or on the local player's next turn,
			// and not for level 0, so the start of a round set up by initMenus shows nothing.
			if ( ( mode == GameScreen.statePlayerAim || 
				   mode == GameScreen.stateBallFlight || 
				   ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) || 
				   mode == GameScreen.stateReplayMoves ) && board.level > 0 )
			{
				// Next level.
				if ( !hintsShown[ 5 ] )
				{
					// Show this hint once.
					hintsShown[ 5 ] = true;

					// hintsShown[5] makes message 15 appear on the first level change only; later
					// level changes show message 21.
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
		// Each pass needs the bottom row, index 9, empty; one occupied cell returns false before
		// anything moves, which checkRowLimit treats as game over, while rows pushed in earlier
		// passes stay.
		for ( int line = 0; line < lines; line++ )
		{
			// Count the balls.
			int count = 0;
			for ( int col = 0; col < 9; col++ )
			{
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
				// Copying from the bottom up moves each row down by one without overwriting a row
				// before it is copied; row 0 keeps its old values until refilled below.
				for ( int col = 0; col < 9; col++ )
				{
					board.balls[ col ][ row ] = board.balls[ col ][ row - 1 ];
				}
			}
			
			byte colorCount = ( byte )( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 1 ];
			for ( int col = 0; col < 9; col++ )
			{
				// Random ball.
				byte type = ( byte )( 1 + ( Engine.random.nextInt( ) >>> 1 ) % colorCount );
				
				// Special ball.
				boolean bomb = ( ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 2 ] != 0 && ( Engine.random.nextInt( ) >>> 1 ) % ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 2 ] == 0 );
				
				// Special ball.
				boolean recolor = ( ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 3 ] != 0 && ( Engine.random.nextInt( ) >>> 1 ) % ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 3 ] == 0 );
				
				// Special ball.
				boolean rowPop = ( ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 4 ] != 0 && ( Engine.random.nextInt( ) >>> 1 ) % ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 4 ] == 0 );
				
				// Three separate draws give each special a chance of 1 in its table value, for
				// example 1 in 30 for a bomb on level 0, and a value of 0 turns that special off.
				// When several hit, bomb wins over recolor, which wins over row-pop.
				if ( bomb )
				{
					type = 15;
				}
				else if ( recolor )
				{
					type = 17;
				}
				else if ( rowPop )
				{
					type = 19;
				}
				
				// The draws above are made even during replay, so each cell uses the same number
				// of random calls; the logged byte then replaces the type.
				if ( replayingMoves )
				{
					// Re-read balls.
					type = ( byte )GameScreen.extraInput.read( );
				}
				
				// Recording writes nine bytes per pushed row, column 0 first, the order in which
				// replay reads them.
				if ( recordingMoves )
				{
					// Save next and balls.
					GameScreen.extraOutput.write( type );
				}
				
				board.balls[ col ][ 0 ] = type;
			}
		}
		
		// True when each requested row was pushed.
		return true;
	}
	
	/**
	 * Renders the screen.
	 */
	public final void paint( Graphics graph )
	{
		// The profile editor replaces the whole game picture.
		if ( mode == GameScreen.stateEditProfile )
		{
			Painter.drawBackground( graph );
			
			AppScreen.paintParticles( graph );
			
			Globals.profile.paint( graph );
			
			return;
		}
		
		// Low part.
		int barWidth = backgroundSprite.getFrameRect( 0 ).width;
		// Frame 0 is the tile of the lower bar.
		int barHeight = backgroundSprite.getFrameRect( 0 ).height;
		
		// Calculate dimensions.
		int numBars = GameConfig.screenRect.width / barWidth;
		// Rounds up so the tiles cover the width: a 240 pixel screen with 50 pixel tiles gives 4,
		// and 200 < 240 makes it 5.
		if ( barWidth * numBars < GameConfig.screenRect.width ) numBars++;
		backgroundSprite.frame = 0;
		// The bar sits just above the 20 pixel strip filled at the bottom.
		backgroundSprite.position.y = GameConfig.screenRect.height - 20 - barHeight;
		
		// For each bar.
		for ( int i = 0; i < numBars; i++ )
		{
			backgroundSprite.position.x = barWidth * i;
			
			backgroundSprite.paint( graph );
		}
		
		// Fill the area.
		graph.setColor( 7577298 );
		// This fill ends where the tiled bar begins, so painting it after the tiles does not cover
		// them.
		graph.fillRect( 0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height - 20 - barHeight );
		graph.setColor( 10998522 );
		graph.fillRect( 0, GameConfig.screenRect.height - 20, GameConfig.screenRect.width, 20 );

		// Upper part.
		int middleInWidth = backgroundSprite.getFrameRect( 3 ).width;
		// A panel at least as wide as the screen is drawn once at the top left.
		if ( middleInWidth >= GameConfig.screenRect.width )
		{
			// Covers the whole width.
			backgroundSprite.frame = 3;
			backgroundSprite.position.x = 0;
			backgroundSprite.position.y = 0;

			backgroundSprite.paint( graph );
		}
		else
		{
			// Paint middle part.
			backgroundSprite.frame = 3;
			// A narrower panel is drawn twice about the centre, the second time mirrored with flip
			// 2.
			backgroundSprite.position.x = ( GameConfig.screenRect.width >> 1 ) - middleInWidth;
			backgroundSprite.position.y = 0;

			backgroundSprite.paint( graph );

			// Paint flipped part.
			backgroundSprite.position.x = ( GameConfig.screenRect.width >> 1 ) + middleInWidth - 1;
			backgroundSprite.flip = 2;

			backgroundSprite.paint( graph );

			// Flip is reset so later draws of this shared sprite are not mirrored.
			backgroundSprite.flip = 0;
		}

		// Cannons.
		int cannonWidth = backgroundSprite.getFrameRect( 15 ).width;
		// The cannon animation restarts only when its frame is not already 15, so it keeps playing
		// across calls.
		if ( cannonSprite.frame != 15 )
		{
			// Switch animation.
			cannonSprite.setFrame( 15 );
			cannonSprite.reset( );
		}

		cannonSprite.position.x = 0;
		cannonSprite.position.y = GameConfig.screenRect.height - 1;

		cannonSprite.paint( graph );

		// A second, mirrored cannon is drawn when one does not span the screen.
		if ( cannonWidth < GameConfig.screenRect.width )
		{
			// Flip sprite.
			cannonSprite.position.x = ( cannonWidth << 1 ) - 1;
			cannonSprite.flip = 2;

			cannonSprite.paint( graph );

			cannonSprite.flip = 0;
		}
		
		// In stateStartVsPhone only the background, cannons, soft key and overlays are drawn.
		if ( mode != GameScreen.stateStartVsPhone )
		{
			if ( mode == GameScreen.stateSendVersionQuery || mode == GameScreen.stateWaitVersionReply )
			{
				paintWaitingBar( graph );
			}
			else if ( mode == stateWrongVersion )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint indicator.
				paintVersionErrorBar( graph );
			}
			else if ( mode == stateFindOpponent )
			{
				paintSearchingBar( graph );
			}
			else if ( mode == GameScreen.stateOnlineStart || 
					  mode == GameScreen.stateSendJoin || 
					  mode == GameScreen.stateWaitJoinReply || 
					  mode == GameScreen.stateWaitOpponentBoardFetched || 
					  mode == GameScreen.stateSendLeave || 
					  mode == GameScreen.stateWaitLeaveReply )
			{
				paintWaitingBar( graph );
			}
			else if ( mode == stateWaitEndTurnReply || 
					  mode == stateWaitMoveLogSent || 
					  mode == stateWaitOpponentLog || 
					  mode == GameScreen.stateWaitOpponentLogFetched || 
					  mode == stateWaitBoardCollected || 
					  mode == stateWaitMoveLogCollected || 
					  mode == stateWaitOpponentBoard || 
					  mode == statePollMyTurn || 
					  mode == stateWaitMyTurn || 
					  mode == stateSendMoveLog || 
					  mode == statePollMoveLogCollected || 
					  mode == statePollOpponentLog || 
					  mode == stateFetchOpponentLog || 
					  mode == stateSendBoard || 
					  mode == stateWaitBoardSent || 
					  mode == statePollBoardCollected || 
					  mode == statePollOpponentBoard || 
					  mode == stateFetchOpponentBoard || 
					  mode == stateNextTurn )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// In these turn-passing states the waiting bar is left out when saveData.mode is
				// above 1.
				if ( ( mode == stateNextTurn || 
					   mode == statePollMyTurn || 
					   mode == stateWaitMyTurn ) && saveData.mode > 1 )
				{
					// Skip paint title.
				}
				else
				{
					paintWaitingBar( graph );
				}
			}
			else if ( mode == stateWaitResponse )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint message.
				if ( nextState == statePollOpponentTurn )
				{
					// A wait that leads into the opponent's turn shows the opponent bar rather
					// than the generic waiting bar.
					paintOpponentTurnBar( graph );
				}
				else
				{
					paintWaitingBar( graph );
				}
			}
			else if ( mode == stateGameOver )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Result codes: 2 cancelled, 3 opponent left, 4 to 6 a finished round; any other
				// value still shows the waiting bar.
				if ( saveData.flags == 2 )
				{
					paintCancelledBar( graph );
				}
				else if ( saveData.flags == 3 )
				{
					paintOpponentLeftBar( graph );
				}
				else if ( saveData.flags == 4 || 
						  saveData.flags == 5 || 
						  saveData.flags == 6 )
				{
					// Scores stay per slot, score for left and rightScore for right, so the same
					// comparison is a win for a left-side local player and a loss for a right-side
					// one.
					if ( saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
					{
						if ( playerBoard.score > playerBoard.rightScore )
						{
							paintWinMenu( graph );
						}
						else if ( playerBoard.score < playerBoard.rightScore )
						{
							paintLoseMenu( graph );
						}
						else
						{
							paintTieMenu( graph );
						}
					}
					else if ( saveData.rightPlayerId == ProfileScreen.playerIds[ 0 ] )
					{
						if ( playerBoard.score > playerBoard.rightScore )
						{	
							paintLoseMenu( graph );
						}
						else if ( playerBoard.score < playerBoard.rightScore )
						{
							paintWinMenu( graph );
						}
						else
						{
							paintTieMenu( graph );
						}
					}
				}
				else
				{
					paintWaitingBar( graph );
				}
			}
			else if ( mode == statePlayerAim || 
					  mode == stateBallFlight || 
					  mode == stateReplayMoves )
			{
				// Paint board.
				playerBoard.paint( graph, true );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
			}
			else if ( mode == statePhoneThink || 
					  mode == statePhoneShot )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				paintOpponentTurnBar( graph );
			}
			else if ( mode == statePressOk )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				// Paint indicator.
				paintPressOkBar( graph );
			}
			else if ( mode == stateConnectionError )
			{
				// Paint indicator.
				paintConnectionErrorBar( graph );
			}
			else if ( mode == statePollOpponentTurn || 
					  mode == stateWaitOpponentTurn )
			{
				// Paint board.
				playerBoard.paint( graph, false );
				
				// Paint time.
				drawScoreBar( graph, playerBoard );
				
				paintOpponentTurnBar( graph );
			}
			else
			{
				// Any mode not listed throws, so each new state needs a branch here.
				throw new RuntimeException( "Wrong currentState = " + mode );
			}
		}
		
		// The soft key icon is drawn only when the leave confirmation is not open.
		if ( leaveConfirmShown )
		{
			// Paint softkeys.
			leaveConfirmMenu.paint( graph );
		}
		else
		{
			// Soft2.
			backgroundSprite.frame = 1;
			backgroundSprite.position.x = GameConfig.screenRect.width - 1;
			backgroundSprite.position.y = GameConfig.screenRect.height - 1;

			backgroundSprite.paint( graph );
		}
		
		// Messages and dialogs are painted last, so they lie over the board and bars.
		if ( messageShown )
		{
			// Paint indicator.
			messageMenu.paint( graph );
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
		int barWidth = backgroundSprite.getFrameRect( 4 ).width;
		int barHeight = backgroundSprite.getFrameRect( 4 ).height;
		
		// Prepare texts.
		if ( leftScoreText == null )
		{
			// Score texts are built only when null; initMenus and addScore set them to null, so
			// the text is rebuilt only after a change.
			leftScoreText = new TextBlock( Integer.toString( board.score ) );
		}
		
		if ( rightScoreText == null )
		{
			rightScoreText = new TextBlock( Integer.toString( board.rightScore ) );
		}
		
		// Calculate dimensions.
		int meterWidth = GameConfig.screenRect.width / 3;
		// The meter is a third of the screen wide, centred, and 2 pixels shorter than a line of
		// score text.
		int meterHeight = leftScoreText.getHeight( ) - 2;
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
		
		// The meter measures remaining time against a fixed 60 seconds, so shorter turns start
		// partly full: 32 s on level 14 gives 100 * 32000 / 60000 = 53.
		long remainingTime = board.endTime - Engine.now;
		long percentProgress = 100 * remainingTime / 60000L;
		// With no deadline, endTime -1 gives a negative value that clamps to 0, an empty meter.
		if ( percentProgress < 0 )
		{
			percentProgress = 0;
		}
		else if ( percentProgress > 100 )
		{
			percentProgress = 100;
		}
		
		// The fill sits inside the border; with an 80 pixel meter at 50 percent it is 78 * 50 /
		// 100 = 39 pixels wide.
		g.fillRect( positionX + 1, positionY + 1, ( meterWidth - 2 ) * ( int )percentProgress / 100, meterHeight - 2 );
		
		// An indicator.
		backgroundSprite.frame = 110;
		
		backgroundSprite.position.x = ( positionX - barWidth - 1 );
		backgroundSprite.position.y = 1;
		
		backgroundSprite.paint( g );
		
		// Blinking timer text.
		if ( remainingTime > 10000 || board.endTime == -1 || remainingTime / 500 % 2 == 0 )
		{
			// The timer text stays on while more than 10 s remain or no deadline is set; in the
			// last 10 s it shows for 500 ms and hides for 500 ms, so 9.7 s left gives 19, odd, and
			// the text is hidden.
			board.getTimerText( ).draw( g, GameConfig.screenRect.width - board.getTimerText( ).getLineWidth( 0 ) >> 1, barHeight - leftScoreText.getHeight( ) >> 1, 1 );
		}
		
		// Calculate positions.
		boolean localIsLeft = ( ProfileScreen.playerIds[ 0 ] == saveData.leftPlayerId );
		// The local side is drawn at the left edge and the other side at the right edge, whichever
		// slot of saveData the local id holds.
		boolean localIsRight = ( ProfileScreen.playerIds[ 0 ] == saveData.rightPlayerId );
		
		// Frame 5 marks the panel of the side whose turn it is, frame 4 the other.
		if ( saveData.turnPlayerId == saveData.leftPlayerId )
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
		backgroundSprite.position.x = ( ( localIsLeft ) ? ( 0 ) : ( GameConfig.screenRect.width - barWidth - 1 ) );
		backgroundSprite.position.y = 0;
		
		backgroundSprite.paint( g );
		
		if ( saveData.turnPlayerId == saveData.rightPlayerId )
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
		backgroundSprite.position.x = ( ( localIsRight ) ? 0 : ( GameConfig.screenRect.width - barWidth - 1 ) );
		backgroundSprite.position.y = 0;
		
		backgroundSprite.paint( g );
		
		// Name texts are cached until initMenus clears them, since names do not change during a
		// round.
		if ( leftNameText == null )
		{
			// Prepare texts.
			leftNameText = new TextBlock( ( saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] ) ? GameScreen.playerName : opponentName );
		}
		
		// Paint name.
		leftNameText.draw( g, ( ( localIsLeft ) ? ( 1 ) : ( GameConfig.screenRect.width - leftNameText.getLineWidth( 0 ) - 2 ) ), barHeight, 1 );
		
		if ( rightNameText == null )
		{
			// Prepare texts.
			rightNameText = new TextBlock( ( saveData.rightPlayerId == ProfileScreen.playerIds[ 0 ] ) ? GameScreen.playerName : opponentName );
		}
		
		// Paint name.
		rightNameText.draw( g, ( ( localIsRight ) ? ( 1 ) : ( GameConfig.screenRect.width - rightNameText.getLineWidth( 0 ) - 2 ) ), barHeight, 1 );
		
		// Paint scores.
		leftScoreText.draw( g, ( ( localIsLeft ) ? ( barWidth ) : ( GameConfig.screenRect.width - barWidth - leftScoreText.getLineWidth( 0 ) ) ), barHeight - leftScoreText.getHeight( ) >> 1, 1 );
		
		// Each score is drawn next to its panel, on the same side as its name.
		rightScoreText.draw( g, ( ( localIsRight ) ? ( barWidth ) : ( GameConfig.screenRect.width - barWidth - rightScoreText.getLineWidth( 0 ) ) ), barHeight - rightScoreText.getHeight( ) >> 1, 1 );
	}
	
	/**
	 * Called when key confirmed gameplay.
	 */
	public final void startNextTurn( )
	{
		// A completed board ends the round here, at the start of the next turn, not at the moment
		// the ball lands.
		if ( playerBoard.completed )
		{
			// Save score.
			InputState.consumeTrackers( );
			
			setMode( GameScreen.stateGameOver );
			
			// The finished round can no longer be resumed.
			resumeAvailable = false;

			AudioController.play( Resources.SOUND_GAME_OVER, 1 );
		}
		else
		{
			if ( !hintsShown[ 0 ] )
			{
				// Show this hint once.
				hintsShown[ 0 ] = true;
				
				GameScreen.showMessage( 16 );
			}
			
			// Both log flags are cleared first; the branches below switch recording back on for
			// the side that plays.
			replayingMoves = false;
			recordingMoves = false;
			// The new-row countdown drops once per turn, for either side; checkRowLimit pushes a
			// row once it reaches 0 and resets it to 5.
			playerBoard.shotsUntilNewRow--;
			
			// Offline, turnPlayerId follows localTurn: the local id's slot on the local turn, the
			// other slot on the phone's turn.
			if ( offlineGame )
			{
				if ( localTurn )
				{
					if ( ProfileScreen.playerIds[ 0 ] == saveData.leftPlayerId )
					{
						saveData.turnPlayerId = saveData.leftPlayerId;
					}
					else if ( ProfileScreen.playerIds[ 0 ] == saveData.rightPlayerId )
					{
						saveData.turnPlayerId = saveData.rightPlayerId;
					}
				}
				else
				{
					if ( ProfileScreen.playerIds[ 0 ] == saveData.leftPlayerId )
					{
						saveData.turnPlayerId = saveData.rightPlayerId;
					}
					else if ( ProfileScreen.playerIds[ 0 ] == saveData.rightPlayerId )
					{
						saveData.turnPlayerId = saveData.leftPlayerId;
					}
				}
			}
			
			if ( localTurn )
			{
				// Each turn gets a fresh log, which updateAim and updateFlight append to.
				extraOutput = new ByteArrayOutputStream( );
				replayingMoves = false;
				recordingMoves = true;
				
				// Both modes go to statePollMyTurn.
				if ( offlineGame )
				{
					setMode( statePollMyTurn );
				}
				else
				{
					setMode( statePollMyTurn );
				}
			}
			else
			{
				if ( offlineGame )
				{
					extraOutput = new ByteArrayOutputStream( );
					replayingMoves = false;
					recordingMoves = true;
					
					// Phase 0 makes updatePhoneThink clear its candidate list and start a new
					// sweep.
					phase = 0;
					
					// Synchronize boards.
					playerBoard.copyTo( simulationBoard );
					
					setMode( GameScreen.statePhoneThink );
				}
				else
				{
					// Online, the remote move arrives through the polling states and
					// receiveFromOpponent.
					setMode( statePollOpponentTurn );
				}
			}
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void updateAim( long delta )
	{
		// Shift sprites.
		playerBoard.update( delta );
		
		// All three boards and the cannon are advanced each frame, the two solver boards too.
		simulationBoard.update( delta );
		
		snapshotBoard.update( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		// If restart is requested.
		if ( leaveRequested )
		{
			// A leave request takes priority over aiming and the turn clock.
			setMode( stateSendLeave );
			
			return;
		}
		
		// Set deadline.
		if ( playerBoard.getEndTime( ) == -1 )
		{
			// Turn length shrinks by 2 s a level: 60 s on level 0, 32 s on level 14.
			long turnSeconds = 60 - 2 * playerBoard.level;
			playerBoard.setEndTime( Engine.now + turnSeconds * 1000L );
		}
		
		
		// If time out reached.
		if ( Engine.now > playerBoard.getEndTime( ) )
		{
			// Record timeout.
			extraOutput.write( 0 );
			
			// The 0 written above is a non-shot entry; updateReplay reads it, finds it is not 1
			// and moves on. Online, the server is also told the turn ended.
			if ( !offlineGame )
			{
				PacketSender.sendEndTurn( saveData.key, ProfileScreen.playerIds[ 0 ] );
			}
			
			// Clear deadline.
			playerBoard.setEndTime( -1 );
			
			// Clearing the deadline and flipping localTurn hand the turn over, as updateFlight
			// does after a shot.
			localTurn = !localTurn;
			
			setMode( stateWaitEndTurnReply );
			
			return;
		}
		
		// If state is not running yet.
		if ( leaveConfirmShown || messageShown )
		{
			// Make no input.
			return;
		}
		
		// Input is read only after the deadline check, so the turn clock keeps running while a
		// message or the leave confirmation blocks input.
		if ( GameConfig.touchEnabled )
		{
			// Event types 1 and 3 aim at the touch point; type 2 becomes key presses, where a tap
			// on the launcher acts as key 5 and a tap near the bottom-right corner as the second
			// soft key.
			if ( InputState.lastEventType == 1 || 
				 InputState.lastEventType == 3 )
			{
				playerBoard.aimAngle = playerBoard.aimAt( InputState.lastX, InputState.lastY );
			}
			else if ( InputState.lastEventType == 2 )
			{
				// The event is cleared so one release is handled once.
				InputState.lastEventType = 0;
				InputState.resetKeys( );
				
				if ( playerBoard.isOnLauncher( InputState.lastX, InputState.lastY ) )
				{
					InputState.setKey( Canvas.KEY_NUM5, true );
				}
				
				// The corner zone reaches 1.5 soft key offsets from the right and bottom edges; an
				// offset of 20 gives the last 30 pixels.
				if ( InputState.lastX > GameConfig.screenRect.width - Globals.constants.softKeyTextOffset - ( Globals.constants.softKeyTextOffset >> 1 ) && 
					 InputState.lastY > GameConfig.screenRect.height - Globals.constants.softKeyTextOffset - ( Globals.constants.softKeyTextOffset >> 1 ) )
				{
					InputState.setKey( GameConfig.softkey2Code, true );
				}
			}
		}
		
		// Holding speeds up aiming: each update adds 1 + held ms / 250, so after 600 ms it moves 3
		// degrees a call, and the angle is clamped to 15..165.
		if ( InputState.keySelect )
		{
			if ( holdStartTime == -1 )
			{
				holdStartTime = Engine.now;
			}
			
			playerBoard.aimAngle += ( int )( 1 + ( Engine.now - holdStartTime ) / holdRepeatMillis );
			
			if ( playerBoard.aimAngle > 165 )
			{
				playerBoard.aimAngle = 165;
			}
		}
		else if ( InputState.keyBack )
		{
			if ( holdStartTime == -1 )
			{
				holdStartTime = Engine.now;
			}
			
			playerBoard.aimAngle -= ( int )( 1 + ( Engine.now - holdStartTime ) / holdRepeatMillis );
			
			if ( playerBoard.aimAngle < 15 )
			{
				playerBoard.aimAngle = 15;
			}
		}
		else
		{
			// Releasing resets the hold start, so the next press begins at 1 degree per update.
			holdStartTime = -1;
		}
		
		// keyDown fires the ball; keys are reset so this press is consumed.
		if ( InputState.keyDown )
		{
			InputState.resetKeys( );
			
			AudioController.play( Resources.SOUND_SHOOT, 1 );
			
			// Shoot!
			playerBoard.flightAngle = playerBoard.aimAngle;
			// The launched ball is the current next ball, starting at the launcher point; a
			// flightAngle other than -1 is what makes stepBallMotion move it.
			playerBoard.flyingBall = playerBoard.nextBall;
			playerBoard.flightX = playerBoard.launcherX;
			playerBoard.flightY = playerBoard.launcherY;
			
			// Log entry for a shot: marker 1, then the aim as four bytes, low byte first (write
			// keeps only the low 8 bits of each argument). The replay in updateReplay must read
			// them in exactly this order.
			extraOutput.write( 1 );
			// For an aim of 90 the entry is 1, 90, 0, 0, 0.
			extraOutput.write( playerBoard.aimAngle ) ;
			extraOutput.write( playerBoard.aimAngle >> 8 ) ;
			extraOutput.write( playerBoard.aimAngle >> 16 ) ;
			extraOutput.write( playerBoard.aimAngle >>> 24 ) ;
			
			// Next ball.
			rollNextBall( playerBoard );
			
			// The next ball is rolled before the state change, so its log byte follows the angle
			// bytes, the order in which updateReplay reads them.
			setMode( stateBallFlight );
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void updateFlight( long delta )
	{
		// Shift sprites.
		playerBoard.update( delta );
		
		// The code after the stepFalling check runs on the first frame after everything settles.
		simulationBoard.update( delta );
		
		snapshotBoard.update( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		// Wait for the shot to end.
		if ( stepFalling( playerBoard, false ) ) return;
		
		// Effects.
		checkRowLimit( playerBoard, true );
		
		// checkRowLimit runs with instant true, so a pushed row and the balls it cuts loose are
		// removed at once, not dimmed.
		if ( !offlineGame )
		{
			PacketSender.sendEndTurn( saveData.key, ProfileScreen.playerIds[ 0 ] );
		}
		
		// Clear deadline.
		playerBoard.setEndTime( -1 );
		
		// The turn passes to the other side, and stateWaitEndTurnReply follows.
		localTurn = !localTurn;
		
		setMode( stateWaitEndTurnReply );
	}
	
	/**
	 * Updates the screen.
	 */
	public final void updatePhoneThink( )
	{
		// If on initialization mode.
		if ( phase == 0 )
		{
			// Clear array.
			GameScreen.intArrays.clear( );
			// The sweep starts at 15, the lowest aim updateAim allows.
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
			// Both score fields are saved before the trial; a change in either shows that the
			// angle popped or dropped something.
			int oldScore = snapshotBoard.score;
			int oldMoves = snapshotBoard.rightScore;
			// Each call tests one angle on snapshotBoard, a fresh copy of simulationBoard, so
			// trials do not affect one another.
			snapshotBoard.flightAngle = sweepValue;
			snapshotBoard.flyingBall = snapshotBoard.nextBall;
			snapshotBoard.flightX = snapshotBoard.launcherX;
			snapshotBoard.flightY = snapshotBoard.launcherY;
			
			// Recording is off during the trial, so recolor picks made by trial shots do not enter
			// the log; it is back on before the real shot.
			recordingMoves = false;
			
			// Perform solver.
			dropUntilStable( snapshotBoard, true );
			
			recordingMoves = true;
			
			// Compare score with synchronized.
			if ( oldScore != snapshotBoard.score || oldMoves != snapshotBoard.rightScore )
			{
				// Save possible aim.
				GameScreen.intArrays.put( GameScreen.intArrays.counter++, new int[ ]{ sweepValue } );
			}
			
			// Next aim.
			sweepValue += 3;
			
			// If search complete.
			if ( sweepValue > 165 )
			{
				// Next stage.
				phase = 2;
				
				// Angles 15, 18 and so on to 165 give 51 trials, one per call, and 168 ends the
				// sweep; if none changed a score, one random angle becomes the only candidate.
				if ( GameScreen.intArrays.size == 0 )
				{
					// Add random value.
					int value = 15 + ( Engine.random.nextInt( ) >>> 1 ) % 151;
					// The remainder 0..150 plus 15 gives an angle from 15 to 165.
					GameScreen.intArrays.put( GameScreen.intArrays.counter++, new int[ ]{ value } );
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
			int index = ( Engine.random.nextInt( ) >>> 1 ) % GameScreen.intArrays.size;
			// This runs only in the call where phase 1 set phase 2; a later call finds phase 2 in
			// the else branch and moves it to 3 first. The candidate is picked uniformly at
			// random.
			int[ ] arr = ( int[ ] )GameScreen.intArrays.getItems( )[ index ];
			
			// The real shot is set up on simulationBoard, which the trials left as it was.
			simulationBoard.flightAngle = arr[ 0 ];
			
			// Prepare.
			simulationBoard.flyingBall = simulationBoard.nextBall;
			simulationBoard.flightX = simulationBoard.launcherX;
			simulationBoard.flightY = simulationBoard.launcherY;
			
			// Shoot!
			extraOutput.write( 1 );
			// Same layout as a player shot in updateAim: marker 1, then the angle low byte first.
			extraOutput.write( arr[ 0 ] ) ;
			extraOutput.write( arr[ 0 ] >> 8 ) ;
			extraOutput.write( arr[ 0 ] >> 16 ) ;
			extraOutput.write( arr[ 0 ] >>> 24 ) ;
			
			// Next ball.
			rollNextBall( simulationBoard );
			
			// The next ball was rolled with recording on, so its byte follows the angle in the
			// log.
			setMode( statePhoneShot );
		}
	}
	
	/**
	 * Updates the screen.
	 */
	public final void playPhoneShot( )
	{
		// Plays the chosen AI shot to rest at once. The log then becomes replay input, so
		// updateReplay re-enacts those moves on the player board.
		dropUntilStable( simulationBoard, true );
		
		// checkRowLimit runs while recording is still on, so any pushed row's nine bytes follow
		// the shot and recolor bytes in the log.
		checkRowLimit( simulationBoard, true );
		
		// Close output.
		try
		{
			// A close failure is only printed; the bytes already written are still used below.
			extraOutput.close( );
		}
		catch ( IOException e )
		{
			e.printStackTrace( );
		}
		
		// Open input.
		extraInput = new ByteArrayInputStream( extraOutput.toByteArray( ) );
		// The log is now read back, so rollNextBall, pushNewRow and recolor picks take logged
		// values during the replay.
		replayingMoves = true;
		recordingMoves = false;
		
		// Synchronize boards.
		playerBoard.copyTo( snapshotBoard );
		
		// snapshotBoard receives a copy of playerBoard, which still shows the board before the
		// phone's move.
		setMode( GameScreen.stateReplayMoves );
		
		GameScreen.elapsedTime = -1;
	}
	
	/**
	 * Updates the screen.
	 */
	public final void updateReplay( long delta )
	{
		// Shift sprites.
		playerBoard.update( delta );
		
		simulationBoard.update( delta );
		
		snapshotBoard.update( delta );
		
		// Update animation.
		cannonSprite.update( delta );
		
		// needsRedraw cancels a pending replayed shot.
		if ( needsRedraw )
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
			
			// checkRowLimit here uses instant false, so balls removed on the shown board are
			// dimmed rather than cleared.
			return;
		}
		else if ( extraInput.available( ) == 0 )
		{
			// An empty log ends the replay and the turn passes back, in both modes.
			if ( offlineGame )
			{
				localTurn = !localTurn;
				
				setMode( GameScreen.stateNextTurn );
			}
			else
			{
				// Completed.
				localTurn = !localTurn;
				
				setMode( GameScreen.stateNextTurn );
			}
		}
		else
		{
			// Each entry starts with one byte: 1 begins a shot, and any other value, such as the 0
			// written on timeout, is consumed and skipped.
			boolean shot = extraInput.read( ) == 1;
			
			if ( shot )
			{
				// The flag holds the replay on this shot until stepFalling reports it settled.
				replayPending = true;
				
				// Read aim.
				int shotAngle = extraInput.read( ) | extraInput.read( ) << 8 | extraInput.read( ) << 16 | extraInput.read( ) << 24;
				
				AudioController.play( Resources.SOUND_SHOOT, 1 );
				
				// Shoot ball.
				playerBoard.flightAngle = shotAngle;
				// rollNextBall then reads the logged next ball, because replayingMoves is on.
				playerBoard.flyingBall = playerBoard.nextBall;
				playerBoard.flightX = playerBoard.launcherX;
				playerBoard.flightY = playerBoard.launcherY;
				
				// Next.
				rollNextBall( playerBoard );
			}
		}
	}
	
	/**
	 * Called when key reset gameplay.
	 */
	public final void finishGame( )
	{
		// needsRedraw selects settling the result; otherwise, online, one queued server message is
		// taken and handled per call.
		if ( needsRedraw )
		{
			if ( !offlineGame )
			{
				// The 100-game check runs before this round is counted, so it uses the previous
				// total.
				if ( !ProfileScreen.isAchieved( 0 ) && 
					gamesPlayed >= 100 )
				{
					ProfileScreen.setAchieved( 0, true );
					
					// Show achievement.
					GameScreen.showDialog( hundredGamesAchievementId );
				}
				
				if ( saveData.flags == 2 )
				{
					// A cancelled round only raises the cancel count; results, streak and the
					// other achievements stay unchanged.
					BubbleGame.cancelCount++;
					
					return;
				}
				
				if ( saveData.flags == 3 )
				{
					// Code 3 counts as a win: streak, wins and games are raised and the server is
					// told.
					BubbleGame.streak++;
					
					// Add win for this session.
					GameScreen.winCount++;
					
					BubbleGame.gamesPlayed++;
					
					PacketSender.sendWon( saveData.key, ProfileScreen.playerIds[ 0 ]  );
					
					if ( !ProfileScreen.isAchieved( 1 ) && 
						BubbleGame.streak >= 10 )
					{
						// Lock this achievement.
						ProfileScreen.setAchieved( 1, true );
						
						// Show achievement.
						GameScreen.showDialog( tenWinStreakAchievementId );
					}
					
					Globals.gamePlay.advance( );
					
					if ( !ProfileScreen.isAchieved( 2 ) )
					{
						// The 1000-point check reads the local side's field: score when the local
						// player is on the left, rightScore otherwise.
						if ( saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
						{
							if ( playerBoard.score >= 1000 )
							{
								// Lock this achievement.
								ProfileScreen.setAchieved( 2, true );
								
								// Show achievement.
								GameScreen.showDialog( thousandPointAchievementId );
							}
						}
						else
						{
							if ( playerBoard.rightScore >= 1000 )
							{
								// Lock this achievement.
								ProfileScreen.setAchieved( 2, true );
								
								// Show achievement.
								GameScreen.showDialog( thousandPointAchievementId );
							}
						}
					}
					
					return;
				}
				
				if ( saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
				{
					// The local side's field decides the result. The branch below swaps win and
					// loss because the right player's total is kept in rightScore.
					if ( playerBoard.score > playerBoard.rightScore )
					{
						// Higher score.
						GameScreen.winCount++;
						
						BubbleGame.gamesPlayed++;
						
						BubbleGame.streak++;
						
						if ( !ProfileScreen.isAchieved( 1 ) && 
							BubbleGame.streak >= 10 )
						{
							// Lock this achievement.
							ProfileScreen.setAchieved( 1, true );
							
							// Show achievement.
							GameScreen.showDialog( tenWinStreakAchievementId );
						}
						
						PacketSender.sendWon( saveData.key, ProfileScreen.playerIds[ 0 ] );
					}
					else if ( playerBoard.score < playerBoard.rightScore )
					{
						// Lower score.
						GameScreen.lossCount++;
						
						BubbleGame.gamesPlayed++;
						
						// A loss resets the streak; a tie leaves it unchanged.
						BubbleGame.streak = 0;
						
						PacketSender.sendLost( saveData.key, ProfileScreen.playerIds[ 0 ] );
					}
					else
					{
						// Tied.
						PacketSender.sendTie( saveData.key, ProfileScreen.playerIds[ 0 ] );
						
						GameScreen.tieCount++;
						
						BubbleGame.gamesPlayed++;
					}
					
					if ( !ProfileScreen.isAchieved( 2 ) )
					{
						if ( playerBoard.score >= 1000 )
						{
							// Lock this achievement.
							ProfileScreen.setAchieved( 2, true );
							
							// Show achievement.
							GameScreen.showDialog( thousandPointAchievementId );
						}
					}
				}
				else if ( saveData.rightPlayerId == ProfileScreen.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.rightScore )
					{
						// Lower score.
						GameScreen.lossCount++;
						
						BubbleGame.gamesPlayed++;
						
						BubbleGame.streak = 0;
						
						PacketSender.sendLost( saveData.key, ProfileScreen.playerIds[ 0 ] );
					}
					else if ( playerBoard.score < playerBoard.rightScore )
					{
						// Higher score.
						GameScreen.winCount++;
						
						BubbleGame.gamesPlayed++;
						
						BubbleGame.streak++;
						
						if ( !ProfileScreen.isAchieved( 1 ) && 
							BubbleGame.streak >= 10 )
						{
							// Lock this achievement.
							ProfileScreen.setAchieved( 1, true );
							
							// Show achievement.
							GameScreen.showDialog( tenWinStreakAchievementId );
						}
						
						PacketSender.sendWon( saveData.key, ProfileScreen.playerIds[ 0 ] );
					}
					else
					{
						// Tied.
						PacketSender.sendTie( saveData.key, ProfileScreen.playerIds[ 0 ] );
						
						GameScreen.tieCount++;
						
						BubbleGame.gamesPlayed++;
					}
					
					if ( !ProfileScreen.isAchieved( 2 ) )
					{
						if ( playerBoard.rightScore >= 1000 )
						{
							// Lock this achievement.
							ProfileScreen.setAchieved( 2, true );
							
							// Show achievement.
							GameScreen.showDialog( thousandPointAchievementId );
						}
					}
				}
			}
			else
			{
				// Offline only the result code is stored: 4 when score beats rightScore, 5 when it
				// is lower, 6 on a tie, and paint turns the code into a win or loss for the local
				// side.
				if ( saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.rightScore )
					{
						saveData.flags = 4;
					}
					else if ( playerBoard.score < playerBoard.rightScore )
					{
						saveData.flags = 5;
					}
					else
					{
						saveData.flags = 6;
					}
				}
				else if ( saveData.rightPlayerId == ProfileScreen.playerIds[ 0 ] )
				{
					if ( playerBoard.score > playerBoard.rightScore )
					{
						saveData.flags = 4;
					}
					else if ( playerBoard.score < playerBoard.rightScore )
					{
						saveData.flags = 5;
					}
					else
					{
						saveData.flags = 6;
					}
				}
			}
		}
		else
		{
			if ( !offlineGame )
			{
				// Null means no server message is waiting yet.
				byte[] arr = PacketSender.takeMessage( );
				if ( arr != null )
				{
					handleResponse( arr );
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
		
		// Type codes: 0 empty, 1 to 7 colours, 8 to 14 their dimmed forms, 15, 17 and 19 the bomb,
		// recolor and row-pop balls, and 16, 18 and 20 their dimmed forms, as pushNewRow and
		// popBall assign them.
		return false;
	}
	
	/**
	 * Returns true if ball is dimmed.
	 */
	public static boolean isDimmedBall( byte type )
	{
		// If dimmed ball.
		if ( type >= 8 && type <= 14 ) return true;
		
		// Dimmed balls are what popBall leaves when not instant.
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
		
		// Dimmed balls are not active, so they are not seeds in resolveBoard and popBall rejects
		// them.
		return false;
	}
	
	/**
	 * Pops all balls no longer connected to the ceiling.
	 */
	private void resolveBoard( BallBoard board, boolean instant )
	{
		// Clear marks.
		for ( int col = 0; col < 9; col++ )
		{
			// -1 marks cells not yet reached from the ceiling.
			for ( int row = 0; row < 10; row++ )
			{
				board.distances[ col ][ row ] = -1;
			}
		}
		
		// Prepare ceiling.
		for ( int col = 0; col < 9; col++ )
		{
			// Only active balls in row 0 start the spread, at distance 0.
			if ( isActiveBall( board.balls[ col ][ 0 ] ) )
			{
				board.distances[ col ][ 0 ] = 0;
			}
		}
		
		// Mark connected balls.
		board.spreadDistances( false, false );
		
		// For all balls.
		for ( int col = 0; col < 9; col++ )
		{
			// Each active ball the spread left at -1 is popped; dimmed balls and empty cells are
			// skipped, so popBall's type check holds.
			for ( int row = 0; row < 10; row++ )
			{
				if ( board.distances[ col ][ row ] == -1 )
				{
					if ( isActiveBall( board.balls[ col ][ row ] ) )
					{
						// Drop unattached ball.
						popBall( board, col, row, instant );
					}
				}
			}
		}
	}
	
	/**
	 * Shifts board.
	 */
	private void checkRowLimit( BallBoard board, boolean instant )
	{
		// At 0 or below the countdown resets to 5 and one row is pushed; a full bottom row sets
		// completed, which startNextTurn turns into game over.
		if ( board.shotsUntilNewRow <= 0 )
		{
			board.shotsUntilNewRow = 5;
			
			if ( !pushNewRow( board, 1 ) )
			{
				// Game Over!
				board.completed = true;
			}
			
			// resolveBoard then drops any balls left hanging.
			resolveBoard( board, instant );
		}
		
		// Leaving a level needs an offline game and both scores above the level's threshold: on
		// level 2, threshold 1500, scores 1600 and 1510 pass while 1600 and 1400 do not. Levels 0
		// and 1 hold Integer.MAX_VALUE, which no int score exceeds.
		if ( offlineGame && board.score > ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 5 ] && 
			board.rightScore > ( offlineGame ? gameRulesTable : alternateRulesTable )[ board.level ][ 5 ] )
		{
			advanceRow( board );
		}
	}
	
	/**
	 * Runs the ball motion until it settles.
	 */
	private void dropUntilStable( BallBoard board, boolean instant )
	{
		// Steps with no clock until stepBallMotion reports nothing moving, so a whole shot
		// resolves within one call, and each step pops with instant true.
		while ( stepBallMotion( board, true ) )
		{
			// Just keep looping.
		}
	}
	
	/**
	 * Updates ball state.
	 */
	private boolean stepFalling( BallBoard board, boolean instant )
	{
		// Starts true, so a frame with under 2 ms to process reports the ball as still moving.
		boolean falling = true;
		
		// Lazy init.
		if ( board.markTime == -1 )
		{
			board.markTime = Engine.now;
		}
		
		// Fixed 2 ms steps keep the path independent of frame rate: 7 ms since the mark gives
		// three steps and leaves 1 ms for the next call.
		while ( Engine.now - board.markTime > 2 )
		{
			board.markTime += 2;
			
			falling = stepBallMotion( board, false );
		}
		
		if ( !falling )
		{
			// Reset so the next shot starts its clock afresh.
			board.markTime = -1;
		}
		
		return falling;
	}
	
	/**
	 * Tries to process board.
	 */
	private boolean stepBallMotion( BallBoard board, boolean instant )
	{
		// Whether anything is still moving.
		boolean waiting = false;
		
		// Destroyed balls are waited.
		if ( board.countVanishing( ) > 0 )
		{
			// While balls are vanishing the flying ball is held still.
			waiting = true;
		}
		
		// A flightAngle of -1 means no ball is in flight.
		if ( board.flightAngle != -1 && !waiting )
		{
			// Ball in flight.
			waiting = true;
			
			// Calculate direction.
			board.flightX += FixedMath.multiply( FixedMath.cos( FixedMath.multiply( FixedMath.toFixed( board.flightAngle ), FixedMath.ONE_DEGREE ) ), BallBoard.timeStep );
			// Angles are degrees, 90 being straight up; x grows with cos and y is reduced by sin,
			// so angles below 90 move right and up on a screen whose y grows downward.
			board.flightY -= FixedMath.multiply( FixedMath.sin( FixedMath.multiply( FixedMath.toFixed( board.flightAngle ), FixedMath.ONE_DEGREE ) ), BallBoard.timeStep );
			
			// Resolve walls.
			if ( board.flightX < FixedMath.HALF )
			{
				// A bounce mirrors the position across the line half a ball from the wall and
				// reflects the angle, so 60 becomes 120.
				board.flightX = ( ( FixedMath.HALF << 1 ) - board.flightX );
				board.flightAngle = 180 - board.flightAngle;
			}
			else if ( board.flightX > board.fieldWidth - FixedMath.HALF )
			{
				board.flightX = ( ( board.fieldWidth - FixedMath.HALF << 1 ) - board.flightX );
				board.flightAngle = 180 - board.flightAngle;
			}
			
			// Find a hit ball.
			boolean stopped = false;
			boolean found = false;
			int collisionColumn = -1;
			int collisionRow = -1;
			for ( int col = 0; col < 9; col++ )
			{
				for ( int row = 0; row < 10; row++ )
				{
					if ( board.balls[ col ][ row ] != 0 )
					{
						// Cell centres form a hex grid in fixed-point ball units: odd rows shift
						// right by half a ball, and rows are sqrt(3)/2 apart.
						int positionX = FixedMath.HALF + FixedMath.toFixed( col ) + ( ( row % 2 == 1 ) ? ( FixedMath.HALF ) : ( 0 ) );
						int positionY = FixedMath.HALF + FixedMath.multiply( FixedMath.toFixed( row ), FixedMath.SQRT3_HALF );
						
						int dx = positionX - board.flightX;
						int dy = positionY - board.flightY;
						int d = FixedMath.multiply( dx, dx ) + FixedMath.multiply( dy, dy );
						
						// A squared distance under ONE means the centres are closer than one ball
						// width; the first hit in column order is taken.
						if ( d < FixedMath.ONE )
						{
							collisionColumn = col;
							collisionRow = row;
							stopped = true;
							found = true;
						}
					}
					
					if ( found ) break;
				}
				
				if ( found ) break;
			}
			
			// Passing the top line also stops the ball, without a hit ball.
			if ( board.flightY < FixedMath.HALF )
			{
				// Top wall.
				stopped = true;
			}
			
			if ( stopped )
			{
				// Stop motion.
				int bestDistance = FixedMath.ZERO;
				// ZERO marks no candidate yet; the nearest empty cell within SNAP_DISTANCE,
				// compared squared, wins.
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
							int positionX = FixedMath.HALF + FixedMath.toFixed( col ) + ( ( row % 2 == 1 ) ? ( FixedMath.HALF ) : ( 0 ) );
							int positionY = FixedMath.HALF + FixedMath.multiply( FixedMath.toFixed( row ), FixedMath.SQRT3_HALF );
							
							// Store if nearest.
							int dx = positionX - board.flightX;
							int dy = positionY - board.flightY;
							int distanceSqr = FixedMath.multiply( dx, dx ) + FixedMath.multiply( dy, dy );
							
							if ( distanceSqr > FixedMath.SNAP_DISTANCE )
							{
								// Outside radius.
								continue;
							}
							
							if ( bestDistance == FixedMath.ZERO || bestDistance > distanceSqr )
							{
								bestDistance = distanceSqr;
								bestColumn = col;
								bestRow = row;
							}
						}
					}
				}
				
				// When no empty cell is in reach, the board is marked completed and the flight
				// ends.
				if ( bestColumn == -1 || bestRow == -1 )
				{
					board.completed = true;
					board.flightAngle = -1;
				}
				else
				{
					// Stuck.
					board.balls[ bestColumn ][ bestRow ] = board.flyingBall;
					
					// Shot finished.
					board.flightAngle = -1;
					
					// Mark the group of the new ball.
					for ( int col = 0; col < 9; col++ )
					{
						for ( int row = 0; row < 10; row++ )
						{
							board.distances[ col ][ row ] = -1;
						}
					}
					
					// The group is grown from the new ball by spreadDistances( true, false ), and
					// every cell it marks counts toward groupSize.
					board.distances[ bestColumn ][ bestRow ] = 0;
					
					board.spreadDistances( true, false );
					
					int groupSize = 0;
					for ( int col = 0; col < 9; col++ )
					{
						for ( int row = 0; row < 10; row++ )
						{
							if ( board.distances[ col ][ row ] >= 0 )
							{
								groupSize++;
							}
						}
					}
					
					// Pop groups of three and more.
					if ( groupSize >= 3 )
					{
						// The combo sound plays only in local play states and only when the local
						// player holds the left slot.
						if ( ( mode == GameScreen.statePlayerAim || 
							   mode == GameScreen.stateBallFlight || 
							   ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) || 
							   mode == GameScreen.stateReplayMoves ) && GameScreen.saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
						{
							AudioController.play( Resources.SOUND_COMBO, 1 );
						}
						
						if ( !hintsShown[ 1 ] )
						{
							// Show this hint once.
							hintsShown[ 1 ] = true;
							
							GameScreen.showMessage( 17 );
						}
						
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( board.distances[ col ][ row ] >= 0 )
								{
									popBall( board, col, row, instant );
								}
							}
						}
					}
					
					// Resolve!
					resolveBoard( board, instant );
				}
				
				// Special effects use the ball that was hit, read after the group pop and drop; if
				// those already removed it, its new value matches none of 15, 17 and 19 and the
				// step returns.
				if ( collisionColumn != -1 && collisionRow != -1 )
				{
					byte collisionType = board.balls[ collisionColumn ][ collisionRow ];
					
					if ( collisionType == 15 )
					{
						// Detonation.
						if ( mode == GameScreen.statePlayerAim || 
							 mode == GameScreen.stateBallFlight || 
							 ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) || 
							 mode == GameScreen.stateReplayMoves )
						{
							if ( GameScreen.saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
							{
								AudioController.play( Resources.SOUND_SPECIAL, 1 );
							}
							
							if ( !hintsShown[ 2 ] )
							{
								// Show this hint once.
								hintsShown[ 2 ] = true;

								GameScreen.showMessage( 18 );
							}
						}
						
						// Clear all.
						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								board.distances[ col ][ row ] = -1;
							}
						}
						
						// The bomb's area is spread from the hit cell; the hit cell is then
						// unmarked so the loop skips it, and it is popped separately afterwards.
						board.distances[ collisionColumn ][ collisionRow ] = 0;

						board.spreadDistances( false, true );

						board.distances[ collisionColumn ][ collisionRow ] = -1;

						for ( int col = 0; col < 9; col++ )
						{
							for ( int row = 0; row < 10; row++ )
							{
								if ( board.distances[ col ][ row ] >= 0 )
								{
									popBall( board, col, row, instant );
								}
							}
						}
						
						// Kill hit ball.
						popBall( board, collisionColumn, collisionRow, instant );
					}
					else if ( collisionType == 17 )
					{
						// Show effect.
						if ( mode == GameScreen.statePlayerAim || 
							 mode == GameScreen.stateBallFlight || 
							 ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) || 
							 mode == GameScreen.stateReplayMoves )
						{
							if ( GameScreen.saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
							{
								AudioController.play( Resources.SOUND_SPECIAL, 1 );
							}
							
							if ( !hintsShown[ 3 ] )
							{
								// Show this hint once.
								hintsShown[ 3 ] = true;

								GameScreen.showMessage( 19 );
							}
						}

						// Mark colored balls.
						for ( int col = 0; col < 9; col++ )
						{
							// Colour balls are marked 1 and all others 0; at most 5 marked balls
							// then take the flying ball's colour.
							for ( int row = 0; row < 10; row++ )
							{
								if ( isColorBall( board.balls[ col ][ row ] ) )
								{
									board.distances[ col ][ row ] = 1;
								}
								else
								{
									board.distances[ col ][ row ] = 0;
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
										board.balls[ col ][ row ] = board.flyingBall;
									}
								}
							}
						}
						else
						{
							// Above 5, random marked cells are unmarked one at a time until 5
							// remain, so 8 colour balls means 3 unmarks; the do-while retries
							// until it draws a marked cell.
							while ( count > 5 )
							{
								int ax = 0;
								int ay = 0;

								do
								{
									// Unmark a random ball.
									ax = ( Engine.random.nextInt( ) >>> 1 ) % 9;
									ay = ( Engine.random.nextInt( ) >>> 1 ) % 10;
								}
								while ( board.distances[ ax ][ ay ] == 0 );

								// Each unmark is logged as a column byte and a row byte, so the
								// replay makes the same choice.
								if ( recordingMoves )
								{
									// Save result.
									GameScreen.extraOutput.write( ax );
									GameScreen.extraOutput.write( ay );
								}
								
								if ( replayingMoves )
								{
									// Read result.
									int rx = GameScreen.extraInput.read( );
									int ry = GameScreen.extraInput.read( );
									// Replay uses the logged cell only when it is in range;
									// otherwise the random cell found above stays.
									if ( rx >= 0 && rx < 9 && ry >= 0 && ry < 10 )
									{
										ax = rx;
										ay = ry;
									}
								}
								
								board.distances[ ax ][ ay ] = 0;

								count--;
							}

							// Transform marked.
							for ( int col = 0; col < 9; col++ )
							{
								for ( int row = 0; row < 10; row++ )
								{
									if ( board.distances[ col ][ row ] == 1 )
									{
										board.balls[ col ][ row ] = board.flyingBall;
									}
								}
							}
						}
						
						// Kill hit ball.
						popBall( board, collisionColumn, collisionRow, instant );
					}
					else if ( collisionType == 19 )
					{
						if ( mode == GameScreen.statePlayerAim || 
							 mode == GameScreen.stateBallFlight || 
							 ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) || 
							 mode == GameScreen.stateReplayMoves )
						{
							if ( GameScreen.saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
							{
								AudioController.play( Resources.SOUND_SPECIAL, 1 );
							}
							
							if ( !hintsShown[ 4 ] )
							{
								// Show this hint once.
								hintsShown[ 4 ] = true;

								GameScreen.showMessage( 20 );
							}
						}
						
						// Pop the hit row.
						for ( int col = 0; col < 9; col++ )
						{
							// Row-pop removes every active ball in the hit row, the hit ball
							// included.
							if ( isActiveBall( board.balls[ col ][ collisionRow ] ) )
							{
								popBall( board, col, collisionRow, instant );
							}
						}
					}
					else
					{
						return waiting;
					}
					
					// A special can cut balls loose, so the board is resolved again.
					resolveBoard( board, instant );
				}
			}
		}
		
		// True whenever a ball was in flight or balls were vanishing at the start of this step.
		return waiting;
	}
	
	/**
	 * Removes a ball or converts it to dimmed state.
	 */
	private void popBall( BallBoard board, int col, int row, boolean instant )
	{
		// Cleanup ball.
		byte type = board.balls[ col ][ row ];
		// Only active balls may be popped; callers filter with isActiveBall or with group marks.
		if ( !isActiveBall( type ) )
		{
			throw new RuntimeException( "Ball type denied!" );
		}

		// Instant removal is used by the solver and by row pushes after a local shot.
		if ( instant )
		{
			// Remove at once.
			board.balls[ col ][ row ] = 0;
		}
		else
		{
			if ( isColorBall( type ) )
			{
				// Unless instant, balls are dimmed instead of removed: colours 1..7 become 8..14,
				// and specials 15, 17 and 19 become 16, 18 and 20.
				board.balls[ col ][ row ] = ( byte )( 8 + ( board.balls[ col ][ row ] - 1 ) );
			}
			else if ( type == 15 )
			{
				board.balls[ col ][ row ] = 16;
			}
			else if ( type == 17 )
			{
				board.balls[ col ][ row ] = 18;
			}
			else if ( type == 19 )
			{
				board.balls[ col ][ row ] = 20;
			}
		}

		// Count points.
		if ( isColorBall( type ) )
		{
			// Points follow the type before removal: 10 for a colour ball, 20 for a special.
			addScore( board, 10 );
		}
		else if ( type == 15 || type == 17 || type == 19 )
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
		if ( mode == GameScreen.statePlayerAim || 
			 mode == GameScreen.stateBallFlight || 
			 ( mode == GameScreen.stateNextTurn && GameScreen.saveData.turnPlayerId == ProfileScreen.playerIds[ 0 ] ) )
		{
			// The score field is the left player's total and rightScore is the right player's. During
			// the local player's own shots the local side is credited, otherwise the other side.
			if ( GameScreen.saveData.leftPlayerId == ProfileScreen.playerIds[ 0 ] )
			{
				// In local play states the local player's own slot is credited.
				board.score += value;
				
				// bestScore keeps the highest total the local side reached, which computeScore
				// uses.
				if ( bestScore < board.score ) bestScore = board.score;
			}
			else if ( GameScreen.saveData.rightPlayerId == ProfileScreen.playerIds[ 0 ] )
			{
				board.rightScore += value;
				
				if ( bestScore < board.rightScore ) bestScore = board.rightScore;
			}
		}
		else
		{
			// Points of the opponent.
			if ( GameScreen.saveData.leftPlayerId != ProfileScreen.playerIds[ 0 ] )
			{
				// In any other state the points go to the slot the local id does not hold.
				board.score += value;
			}
			else if ( GameScreen.saveData.rightPlayerId != ProfileScreen.playerIds[ 0 ] )
			{
				board.rightScore += value;
			}
		}

		// Cached score texts are dropped so drawScoreBar rebuilds them with the new totals.
		leftScoreText = null;
		rightScoreText = null;
	}
	
	/**
	 * Reads the state.
	 */
	protected final void readExtra( DataInputStream stream ) throws IOException
	{
		// Read data.
		playerBoard.loadState( stream );
		
		// The order must match writeExtra: three boards, the phase byte, the sweep int, then the
		// mode.
		simulationBoard.loadState( stream );
		
		snapshotBoard.loadState( stream );
		
		phase = stream.readByte( );
		sweepValue = stream.readInt( );
		
		// Enter cached state.
		super.setMode( stream.readInt( ) );
	}
	
	/**
	 * Writes the state.
	 */
	protected final void writeExtra( DataOutputStream stream ) throws IOException
	{
		// Write data.
		playerBoard.saveState( stream );
		
		simulationBoard.saveState( stream );
		
		snapshotBoard.saveState( stream );
		
		// phase and sweepValue let a phone turn that was mid-sweep continue after loading.
		stream.writeByte( phase );
		stream.writeInt( sweepValue );
		stream.writeInt( mode );
	}
	
	/**
	 * Evaluates the score.
	 */
	public static int computeScore( )
	{
		// Evaluate score.
		return ( 1000 + bestScore ) / 10 * ( winCount ) + 30 * ( tieCount ) + 10 * ( lossCount );
	}
}
