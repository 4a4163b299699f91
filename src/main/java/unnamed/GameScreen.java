package unnamed;

import com.peldetra.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends BaseScreen implements CommandListener {
	
	/**
	 * Stays -1 until a reply with request id 11 arrives.
	 */
	private static int serverVersion = -1;	//store the last response
	private static TextBlock versionErrorText;
	
	protected static boolean messageShown;
	protected static boolean dialogActive;
	protected static Menu dialogMenu;
	protected static MenuForm messageMenu;
	private static ScrollBar messageLabel;
	
	// State ids of the update loop
	private static byte stateCounter = 0;
	/**
	 * Ids run 1 to 9, then 11 to 43. All fit in a byte and must stay distinct, because update
	 * compares them with ==.
	 */
	protected static final byte stateStartVsPhone = ++stateCounter;
	protected static final byte stateGameOver = ++stateCounter;
	protected static final byte statePressOk = ++stateCounter;
	protected static final byte stateConnectionError = ++stateCounter;
	protected static final byte stateEditProfile = ++stateCounter;
	protected static final byte stateOnlineStart = ++stateCounter;
	protected static final byte stateSendVersionQuery = ++stateCounter;
	protected static final byte stateWaitVersionReply = ++stateCounter;
	protected static final byte stateWrongVersion = ++stateCounter;
	// the value 10 is skipped
	protected static final byte stateSendJoin = stateCounter += 2;
	protected static final byte stateWaitJoinReply = ++stateCounter;
	protected static final byte stateWaitResponse = ++stateCounter;	//Wait for response, then go to nextState
	protected static final byte stateFindOpponent = ++stateCounter;
	protected static final byte stateSendBoard = ++stateCounter;
	protected static final byte stateWaitBoardSent = ++stateCounter;
	protected static final byte statePollBoardCollected = ++stateCounter;
	protected static final byte stateWaitBoardCollected = ++stateCounter;
	protected static final byte statePollOpponentBoard = ++stateCounter;
	protected static final byte stateWaitOpponentBoard = ++stateCounter;
	protected static final byte stateFetchOpponentBoard = ++stateCounter;
	protected static final byte stateWaitOpponentBoardFetched = ++stateCounter;
	protected static final byte stateNextTurn = ++stateCounter;
	protected static final byte statePollMyTurn = ++stateCounter;
	protected static final byte stateWaitMyTurn = ++stateCounter;
	protected static final byte statePlayerAim = ++stateCounter;
	protected static final byte stateBallFlight = ++stateCounter;
	protected static final byte stateWaitEndTurnReply = ++stateCounter;
	protected static final byte stateSendMoveLog = ++stateCounter;
	protected static final byte stateWaitMoveLogSent = ++stateCounter;
	protected static final byte statePollMoveLogCollected = ++stateCounter;
	protected static final byte stateWaitMoveLogCollected = ++stateCounter;
	protected static final byte statePhoneThink = ++stateCounter;
	protected static final byte statePhoneShot = ++stateCounter;
	protected static final byte statePollOpponentTurn = ++stateCounter;
	protected static final byte stateWaitOpponentTurn = ++stateCounter;
	protected static final byte statePollOpponentLog = ++stateCounter;
	protected static final byte stateWaitOpponentLog = ++stateCounter;
	protected static final byte stateFetchOpponentLog = ++stateCounter;
	protected static final byte stateWaitOpponentLogFetched = ++stateCounter;
	protected static final byte stateReplayMoves = ++stateCounter;
	protected static final byte stateSendLeave = ++stateCounter;
	protected static final byte stateWaitLeaveReply = ++stateCounter;
	
	protected static byte nextState;  //State entered after stateWaitResponse got its response
	private static Menu resultMenu;
	protected static Menu leaveConfirmMenu;
	protected static boolean busy = false;
	public boolean resumeAvailable = false;
	public boolean active = true;
	public static int winCount = 0;
	public static int lossCount = 0;
	public static int tieCount = 0;
	public static boolean resultShown = false;
	protected boolean leaveConfirmShown = false;
	protected boolean leaveRequested = false;
	protected static DataRecord saveData = new DataRecord();
	protected static boolean offlineGame = false;
	protected static ByteArrayOutputStream extraOutput;
	protected static ByteArrayInputStream extraInput;
	protected static boolean recordingMoves;
	protected static boolean replayingMoves;
	protected boolean localTurn;
	protected static final IntArrayStore intArrays = new IntArrayStore((byte) 2, (byte) 5, 100);
	protected static long elapsedTime = -1;
	public static int bestScore = 0;
	protected static String playerName;
	protected static String opponentName;
	protected TextBlock leftScoreText = null;
	protected TextBlock rightScoreText = null;
	protected TextBlock leftNameText = null;
	protected TextBlock rightNameText = null;
	
	public GameScreen(int x, int y, int width, int height) {}

	/**
	 * messageMenu, dialogMenu and leaveConfirmMenu are static and built only once across all screens,
	 * while resultMenu is rebuilt on every call. This must run before showMessage, showDialog or any
	 * info menu paint.
	 */
	protected void initMenus() {
		if (messageMenu == null) {
			messageMenu = new MenuForm(this, new TextBlock(Resources.title));	
			messageLabel = new ScrollBar(new TextBlock(""), 0);
			messageMenu.addItem(messageLabel);
			messageMenu.addAction(Resources.menuLabel, 0);
		}
		if (dialogMenu == null) {
			dialogMenu = new Menu(this, 0);	
			dialogMenu.setTitle(new TextBlock("",
					Globals.assets.minigameBinPath, Globals.assets.minigamePngPath));	
			dialogMenu.setLeftButton(Globals.createText(Resources.okLabel), 0);
		}
		resultMenu = null;
		resultMenu = new Menu(this, 0);
		if (leaveConfirmMenu == null) {
			leaveConfirmMenu = new Menu(this, 0);	
			leaveConfirmMenu.setTitle(Globals.createGameText(8));
			leaveConfirmMenu.setLeftButton(Globals.createText(Resources.okLabel), 1);
			leaveConfirmMenu.setRightButton(Globals.createText(Resources.cancelLabel), 2);
		}
	}
	
	protected static void showMessage(int textId) {
		messageShown = true;
		messageLabel.text = new TextBlock(Resources.messageBase + textId);
		messageMenu.build();
		messageMenu.show();
	}
	
	protected static void showDialog(int textId) {
		dialogActive = true;
		dialogMenu.setTitle(new TextBlock(textId,
				Globals.assets.minigameBinPath, Globals.assets.minigamePngPath));	
	}
	
	/**
	 * Any command closes both the message and dialog overlays. Action 1 sets keyHold and 2 sets
	 * keyCancel, and update reads them on the next frame.
	 */
	public final void onCommand(Object source, int action) {
		messageShown = dialogActive = false;
		if (action == 1) {
			InputState.keyHold = true;
		} 
		if (action == 2) {
			InputState.keyCancel = true;
		}
	}
	
	/**
	 * Runs once per frame. Each network step is split into a send state and a wait state. A wait
	 * state polls takeMessage and stays put while it returns null, so at most one reply is handled
	 * per frame. Most states do nothing while busy is set.
	 */
	protected final void update(long time) {
		// stateEditProfile bypasses everything below, including input handling and the saveData.flags
		// checks.
		if (super.mode == stateEditProfile) {
			if (Globals.profile.finished) {
				super.finished = true;
				return;
			}
			Globals.profile.tick(time);
			AppScreen.updateParticles(time);
			return;
		}
		
		//Check if a message is shown
		if (messageShown) {
			messageMenu.update(time);
		}
		
		//Check if dialoging
		if (dialogActive) {
			dialogMenu.update(time);
		}
		
		// Checked before input and state handling, so a pending reload always goes through
		// stateSendLeave, which sends a leave message.
		if (leaveRequested) {
			setMode(stateSendLeave);
			leaveRequested = false;
			return;
		}
		
		//Check for input activity
		if (leaveConfirmShown) {
			leaveConfirmMenu.update(time);
			if (InputState.keyHold) {
				InputState.resetKeys();
				leaveConfirmShown = false;
				// Online, confirming leaves through the leave path, because leaveRequested sends the
				// chain to stateSendLeave on the next frame. The loss counter moves only
				// when saveData.flags is 1.
				if (!offlineGame) {
					if (saveData != null && saveData.flags == 1) {
						lossCount++;
						BubbleGame.gamesPlayed += 1;
						BubbleGame.streak = 0;
					}
					
					leaveRequested = true;
					Application.saveGame();
					Globals.gamePlay.saveGame();
					saveState();
				} else {
					Application.saveGame();
					Globals.gamePlay.saveGame();
					saveState();
					super.finished = true;
				}
			}
			if (InputState.keyCancel) {
				InputState.resetKeys();
				leaveConfirmShown = false;
			}
		}
		
		//Check for settings dialog trigger
		else {
			// Cancel also counts, as does a tap in the bottom-right corner, where both coordinates
			// lie within one and a half margins of the far edge. For example, width 240 and margin
			// 20 need lastX above 210.
			if (InputState.keyCancel ||
					((InputState.tapTracker.active) 
					&& (InputState.lastX 
					> GameConfig.screenRect.width
					- Globals.constants.softKeyTextOffset
					- (Globals.constants.softKeyTextOffset >> 1))
					&& (InputState.lastY 
					> GameConfig.screenRect.height
					- Globals.constants.softKeyTextOffset
					- (Globals.constants.softKeyTextOffset >> 1)))) {			
				InputState.resetKeys();
				InputState.consumeTrackers();
				if (offlineGame) {
					// stateGameOver, statePressOk and stateConnectionError end the screen at once. Every
					// other state first opens the leave prompt by setting leaveConfirmShown.
					if (!(super.mode == stateGameOver 
							|| super.mode == statePressOk 
							|| super.mode == stateConnectionError)) {
						leaveConfirmShown = true;
					} else {
						Globals.gamePlay.saveGame();
						super.finished = true;	
					}
				} else {
					if (!(super.mode == stateGameOver 
							|| super.mode == statePressOk 
							|| super.mode == stateConnectionError)) {
						leaveConfirmShown = true;
					} else {
						Application.saveGame();
						saveState();
						Globals.gamePlay.saveGame();
						super.finished = true;	
					}
				}
				return;
			}
			if (InputState.keyHold
					&& (super.mode == stateGameOver 
					|| super.mode == statePressOk 
					|| super.mode == stateConnectionError)) {
				Application.saveGame();	
				Globals.gamePlay.saveGame();
				saveState();
				super.finished = true;	
			}
			if (GameConfig.touchEnabled 
					&& (super.mode == stateGameOver 
					|| super.mode == statePressOk 
					|| super.mode == stateConnectionError)
					&& InputState.tapTracker.active) {
				InputState.consumeTrackers();
				Application.saveGame();
				Globals.gamePlay.saveGame();
				saveState();
				super.finished = true;
				return;
			}
		}
		// Checked every frame after input handling. Flags 2 to 6 force stateGameOver and flags 7
		// forces stateConnectionError, whatever state the chain is in.
		if ((saveData.flags == 2
				|| saveData.flags == 3 
				|| saveData.flags == 4
				|| saveData.flags == 5
				|| saveData.flags == 6)
				&& !(super.mode == stateGameOver)) {
			InputState.consumeTrackers();
			setMode(stateGameOver);
			if (offlineGame) {
				resumeAvailable = false;
			}
			return;
		}
		
		if (saveData.flags == 7) {
			InputState.consumeTrackers();
			InputState.resetKeys();
			if (super.mode != stateConnectionError) {
				setMode(stateConnectionError);
			}
		}
		
		if (super.mode == stateStartVsPhone) {
			if (!busy) {
				setMode(stateNextTurn);
			}	
		} else if (super.mode == stateOnlineStart) {
			if (!busy) {
				setMode(stateSendVersionQuery);	
			}
		} else if (super.mode == stateSendVersionQuery) {
			if (!busy) {
				PacketSender.sendVersionQuery();
				setMode(stateWaitVersionReply);
			}
		} else if (super.mode == stateWaitVersionReply) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					// Only a code of 29 continues to stateSendJoin; any other code is shown in
					// stateWrongVersion.
					if (serverVersion != 29) {
						setMode(stateWrongVersion);
					} else {
						setMode(stateSendJoin);
					}
				}
			}	
		} else if (super.mode == stateWrongVersion) {
			if (super.needsRedraw) {
				versionErrorText = Globals.createGameText(10);
				// A code of 27 shows " 27 / 29". The widget is built once, on entering the state.
				versionErrorText.setText(" " + serverVersion + " / " + 29);
				versionErrorText.layout(GameConfig.screenRect.width
						- Globals.constants.softKeyTextOffset
						- Globals.constants.formSideOffset);
			} else {
				if (InputState.keyHold) {
					InputState.resetKeys();
					super.finished = true;
				}
			}
		} else if (super.mode == stateConnectionError) {
			if (InputState.keyAny) {
				InputState.resetKeys();
				super.finished = true;
			}
		} else if (super.mode == stateSendJoin) {
			if (!busy) {
				PacketSender.sendData(200, ProfileScreen.playerIds[0], ProfileScreen.payloads[0]);
				setMode(stateWaitJoinReply);
			}	
		} else if (super.mode == stateWaitJoinReply) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
						setMode(stateFindOpponent);
					}
				}
			}	
		} else if (super.mode == stateFindOpponent) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						// With flags 0 the move is sent again and the state stays stateFindOpponent,
						// waiting for the next reply. Flags other than 0 and 1 also leave the
						// state unchanged.
						if (saveData.flags == 0) {
							PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
						} else if (saveData.flags == 1) {
							if (ProfileScreen.playerIds[0] == saveData.leftPlayerId) {
								opponentName = saveData.rightName;
							} else {
								opponentName = saveData.leftName;	
							}
							localTurn = (saveData.turnPlayerId == ProfileScreen.playerIds[0]);
							if (localTurn) {
								PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
								// nextState must be assigned before each switch to stateWaitResponse.
								// Apart from a reload, it is the only way out of that state.
								nextState = stateSendBoard;
								setMode(stateWaitResponse);
							} else {
								PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
								nextState = statePollOpponentBoard;
								setMode(stateWaitResponse);
							}
						}
					}
				}
			}	
		} else if (super.mode == stateWaitResponse) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						setMode(nextState);	
					}
				}
			}	
		} else if (super.mode == statePollOpponentBoard) {
			if (!busy) {
				PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
				setMode(stateWaitOpponentBoard);
			}	
		} else if (super.mode == stateWaitOpponentBoard) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						// Loops back to statePollOpponentBoard until the reply holds data for slot 0's own
						// side.
						if (hasAnswer()) {
							setMode(stateFetchOpponentBoard);	
						} else {
							setMode(statePollOpponentBoard);
						}	
					}
				}
			}	
		} else if (super.mode == stateFetchOpponentBoard) {
			if (!busy) {
				PacketSender.sendFetch(saveData.key, ProfileScreen.playerIds[0]);
				setMode(stateWaitOpponentBoardFetched);
			}	
		} else if (super.mode == stateWaitOpponentBoardFetched) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
						nextState = stateNextTurn;
						setMode(stateWaitResponse);
					}
				}
			}	
		} else if (super.mode == stateSendBoard) {
			if (!busy) {
				sendToOpponent(1);
				setMode(stateWaitBoardSent);
			}	
		} else if (super.mode == stateWaitBoardSent) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						setMode(statePollBoardCollected);	
					}
				}
			}	
		} else if (super.mode == statePollBoardCollected) {
			if (!busy) {
				PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
				setMode(stateWaitBoardCollected);
			}	
		} else if (super.mode == stateWaitBoardCollected) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						// Repeats the move while the data for the side opposite slot 0 is present.
						if (hasPendingAnswer()) {
							setMode(statePollBoardCollected);
						} else {
							PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
							nextState = stateNextTurn;
							setMode(stateWaitResponse);
						}	
					}
				}
			}	
		} else if (super.mode == stateNextTurn) {
			if (!busy) {
				startNextTurn();
			}	
		} else if (super.mode == statePollMyTurn) {
			if (!busy) {
				if (!offlineGame) {
					// With mode above 1 no move is sent. step is set locally and the chain goes
					// straight to statePlayerAim.
					if (saveData.mode > 1) {
						saveData.turnPlayerId = ProfileScreen.playerIds[0];
						setMode(statePlayerAim);
						return;
					}
					PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
				}
				setMode(stateWaitMyTurn);
			}	
		} else if (super.mode == stateWaitMyTurn) {
			if (!busy) {
				if (offlineGame) {
					setMode(statePlayerAim);
				} else {
					byte[] payload = PacketSender.takeMessage();
					if (payload != null) {
						handleResponse(payload);
						if (!leaveRequested) {
							// statePollMyTurn and stateWaitMyTurn repeat the move until the reply's step equals
							// slot 0.
							if (saveData.turnPlayerId == ProfileScreen.playerIds[0]) {
								setMode(statePlayerAim);
							} else {
								setMode(statePollMyTurn);	
							}
						}
					}
				}
			}	
		} else if (super.mode == statePollOpponentTurn) {
			if (!busy) { 
				PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);	
				setMode(stateWaitOpponentTurn);
			}	
		} else if (super.mode == stateWaitOpponentTurn) {
			if (!busy) { 
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						// statePollOpponentTurn and stateWaitOpponentTurn repeat the move until the reply's step equals slot 0.
						if (saveData.turnPlayerId == ProfileScreen.playerIds[0]) {
							setMode(statePollOpponentLog);
						} else {
							setMode(statePollOpponentTurn);
						}
					}
				}
			}	
		} else if (super.mode == statePollOpponentLog) {
			if (!busy) { 
				PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);	
				setMode(stateWaitOpponentLog);
			}	
		} else if (super.mode == stateWaitOpponentLog) {
			if (!busy) { 
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						if (hasAnswer()) {
							setMode(stateFetchOpponentLog);
						} else {
							setMode(statePollOpponentLog);
						}
					}
				}
			}	
		} else if (super.mode == stateFetchOpponentLog) {	
			if (!busy) { 
				PacketSender.sendFetch(saveData.key, ProfileScreen.playerIds[0]);	
				setMode(stateWaitOpponentLogFetched);
			}	
		} else if (super.mode == stateWaitOpponentLogFetched) {	
			if (!busy) { 
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
						nextState = stateReplayMoves;
						setMode(stateWaitResponse);
					}
				}
			}	
		} else if (super.mode == statePlayerAim) {
			if (!busy) { 
				updateAim(time);
			}	
		} else if (super.mode == stateBallFlight) {
			if (!busy) { 
				updateFlight(time);
			}	
		} else if (super.mode == stateWaitEndTurnReply) {
			if (!busy) {
				if (offlineGame) {
					setMode(stateSendMoveLog);
				} else {
					byte[] payload = PacketSender.takeMessage();
					if (payload != null) {
						handleResponse(payload);
						if (!leaveRequested) {
							PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
							nextState = stateSendMoveLog;
							setMode(stateWaitResponse);
						}
					}
				}
			}	
		} else if (super.mode == stateSendMoveLog) {
			if (!busy) {
				if (!offlineGame) {
					sendToOpponent(2);
				}
				setMode(stateWaitMoveLogSent);
			}
		} else if (super.mode == stateWaitMoveLogSent) {
			if (!busy) {
				if (offlineGame) {
					setMode(stateNextTurn);
				} else {
					byte[] payload = PacketSender.takeMessage();
					if (payload != null) {
						handleResponse(payload);
						if (!leaveRequested) {
							setMode(statePollMoveLogCollected);
						}
					}
				}
			}
		} else if (super.mode == statePollMoveLogCollected) {
			if (!busy) {
				PacketSender.sendPoll(saveData.key, ProfileScreen.playerIds[0]);
				setMode(stateWaitMoveLogCollected);
			}
		} else if (super.mode == stateWaitMoveLogCollected) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
					if (!leaveRequested) {
						if (hasPendingAnswer()) {
							setMode(statePollMoveLogCollected);
						} else {
							setMode(stateNextTurn);
						}
					}
				}
			}
		} else if (super.mode == statePhoneThink) {
			if (!busy) {
				updatePhoneThink();
			}
		} else if (super.mode == statePhoneShot) {
			if (!busy) {
				playPhoneShot();
			}
		} else if (super.mode == stateReplayMoves) {
			if (!busy) {
				updateReplay(time);
			}
		} else if (super.mode == statePressOk) {
			if (!busy && InputState.keyHold) {
				InputState.resetKeys();
				super.finished = true;
			}
		} else if (super.mode == stateGameOver) {
			finishGame();
			resultMenu.update(time);
		} else if (super.mode == stateSendLeave) {
			PacketSender.sendLeave(saveData.key, ProfileScreen.playerIds[0]);
			setMode(stateWaitLeaveReply);
		} else if (super.mode == stateWaitLeaveReply) {
			if (!busy) {
				byte[] payload = PacketSender.takeMessage();
				if (payload != null) {
					handleResponse(payload);
				}
				// Finishes as soon as busy is clear, whether or not a reply arrived.
				super.finished = true;
			}
		} else {
			// Every state id passed to setMode needs a branch here; stateEditProfile is handled at the
			// top.
			throw new RuntimeException("Wrong currentState = " + super.mode);
		}
	}
	
	// Draws the text centered in a bar at the bottom of the screen
	private void paintBar(Graphics graphics, TextBlock text) {
		// Nothing is drawn while the leave prompt waits for input.
		if (!leaveConfirmShown) {
			int textWidth = text.getLineWidth(0);
			int textHeight = text.getHeight();
			// Shift binds looser than minus, so this centres the text. Width 240 and text width
			// 100 give x 70.
			int x = GameConfig.screenRect.width - textWidth >> 1;
			int y = GameConfig.screenRect.height - textHeight - 1;
			graphics.setColor(59, 129, 208);
			// The bar extends one pixel above and below the text, with a white line one pixel
			// above the bar.
			graphics.fillRect(0, y - 1, GameConfig.screenRect.width, textHeight + 2);
			graphics.setColor(16777215);
			graphics.drawLine(0, y - 2, GameConfig.screenRect.width, y - 2);
			text.draw(graphics, x, y, 1);
		}
	}
	
	public final void paintSearchingBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(12));
	}
	
	public final void paintOpponentLeftBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(34));
	}
	
	public final void paintOpponentTurnBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(13));
	}
	
	public final void paintWaitingBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(0));
	}
	
	// Fills the info menu once, then paints it
	public static void paintWinMenu(Graphics graphics) {
		// resultShown is static and shared by the three info paint methods, so only the first one to
		// run fills the menu and plays its sound. A menu rebuilt by initMenus stays empty while
		// resultShown is true.
		if (!resultShown) {
			resultMenu.setTitle(Globals.createGameText(4));
			resultMenu.setLeftButton(Globals.createText(Resources.menuLabel), 1);
			AudioController.play(Resources.winSound, 1);
			resultShown = true;
		}
		resultMenu.paint(graphics);
	}
	
	public static void paintLoseMenu(Graphics graphics) {
		if (!resultShown) {
			resultMenu.setTitle(Globals.createGameText(5));
			resultMenu.setRightButton(Globals.createText(Resources.menuLabel), 1);
			AudioController.play(Resources.loseSound, 1);
			resultShown = true;
		}
		resultMenu.paint(graphics);
	}
	
	public static void paintTieMenu(Graphics graphics) {
		if (!resultShown) {
			resultMenu.setTitle(Globals.createGameText(6));
			resultMenu.setLeftButton(Globals.createText(Resources.menuLabel), 1);
			resultShown = true;
		}
		resultMenu.paint(graphics);
	}
	
	public final void paintCancelledBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(7));
	}
	
	public final void paintConnectionErrorBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(11));
	}
	
	public final void paintVersionErrorBar(Graphics graphics) {
		paintBar(graphics, versionErrorText);
	}
	
	public final void paintPressOkBar(Graphics graphics) {
		paintBar(graphics, Globals.createGameText(9));
	}
	
	protected abstract void sendToOpponent(int stage);
	
	protected abstract void receiveFromOpponent(byte[] data);
	
	/**
	 * Decodes one server reply, whose leading int request id selects what follows. Ids 2 to 10
	 * load saveData, and 5 also passes the data of slot 0's side to receiveFromOpponent. Id 11 reads only
	 * serverVersion. Any other id, or a reply that cannot be read, throws a RuntimeException
	 * that is not caught here.
	 */
	protected final void handleResponse(byte[] payload) {
		ByteArrayInputStream stream = new ByteArrayInputStream(payload);
		DataInputStream input = new DataInputStream(stream);
		try {
			int requestId = input.readInt();
			if (requestId == 2) {
				saveData.readFrom(input);
			} else if (requestId == 5) {
				saveData.readFrom(input);
				if (ProfileScreen.playerIds[0] == saveData.leftPlayerId) {
					receiveFromOpponent(saveData.leftInbox);
				} else if (ProfileScreen.playerIds[0] == saveData.rightPlayerId) {
					receiveFromOpponent(saveData.rightInbox);
				}
			} else if (requestId == 3 || requestId == 4 || requestId == 6 || requestId == 7
					|| requestId == 8 || requestId == 9 || requestId == 10) {
				saveData.readFrom(input);
			} else if (requestId == 11) {
				serverVersion = input.readInt();
			} else {
				throw new RuntimeException("Unknown requestId");
			}
		} catch (IOException e) {
			throw new RuntimeException("Bad reply: " + e);
		}
		// A reply may have set leaveRequested, so this jumps to stateSendLeave. Callers test
		// !leaveRequested afterwards so they do not overwrite that state.
		if (leaveRequested) {
			setMode(stateSendLeave);
		}
	}
	
	/**
	 * True when data is present for the side opposite slot 0. False when slot 0 matches neither
	 * minValue nor maxValue.
	 */
	private static boolean hasPendingAnswer() {
		if (ProfileScreen.playerIds[0] == saveData.leftPlayerId) {
			return saveData.rightInbox != null;
		}
		if (ProfileScreen.playerIds[0] == saveData.rightPlayerId) {
			return saveData.leftInbox != null;
		}
		return false;
	}
	
	/**
	 * Same as hasPendingAnswer, but tests the data of slot 0's own side.
	 */
	private static boolean hasAnswer() {
		boolean result = false;
		if (ProfileScreen.playerIds[0] == saveData.leftPlayerId) {
			result = saveData.leftInbox != null;
		} else if (ProfileScreen.playerIds[0] == saveData.rightPlayerId) {
			result = saveData.rightInbox != null;
		}
		return result;
	}
	
	/**
	 * Restores what saveState wrote into the static fields. Any exception while reading, including
	 * a store that does not exist yet, calls onLoadFailed. Fields read before the failure keep
	 * their new values.
	 */
	protected final void loadState() {
		RecordStore store = null;
		ByteArrayInputStream stream = null;
		DataInputStream input = null;
		try {
			try {
				store = RecordStore.openRecordStore(getStoreName(), false);
				byte[] record = store.getRecord(1);
				stream = new ByteArrayInputStream(record);
				input = new DataInputStream(stream);
				offlineGame = input.readBoolean();
				saveData.readFrom(input);
				playerName = input.readUTF();
				opponentName = input.readUTF();
				int outputLength = input.readInt();
				if (outputLength == -1) {
					extraOutput = null;
				} else {
					// Only the initial capacity is halved, since the buffer grows as bytes are
					// written. A length of 100 starts at 50.
					extraOutput = new ByteArrayOutputStream(outputLength >> 1);
					for (int i = 0; i < outputLength; i++) {
						extraOutput.write(input.readByte());
					}
				}
				int inputLength = input.readInt();
				if (inputLength == -1) {
					extraInput = null;
				} else {
					byte[] bytes = new byte[inputLength];
					for (int i = 0; i < inputLength; i++) {
						bytes[i] = input.readByte();
					}
					extraInput = new ByteArrayInputStream(bytes);
				}
				recordingMoves = input.readBoolean();
				replayingMoves = input.readBoolean();
				localTurn = input.readBoolean();
				int arrayCount = input.readInt();
				// Arrays are put back in saved order, each under the next value of counter.
				intArrays.clear();
				for (int i = 0; i < arrayCount; i++) {
					int length = input.readInt();
					int[] values = new int[length];
					for (int j = 0; j < length; j++) {
						values[j] = input.readInt();
					}
					intArrays.put(intArrays.counter++, values);
				}
				// Adds the current Engine.now back to the offset saved by saveState.
				elapsedTime = input.readLong() + Engine.now;
				bestScore = input.readInt();
				readExtra(input);
			} catch (Exception e) {
				onLoadFailed();
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {}
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {}
			System.gc();
		}
	}
	
	/**
	 * The record written here must match loadState field by field: offlineGame, the saveData fields as
	 * read back by saveData.readFrom, playerName, opponentName, the two extra streams, three booleans,
	 * the int arrays, the elapsed time, bestScore, then writeExtra. Any exception before the
	 * record is stored returns and nothing is saved. A null playerName or opponentName makes
	 * writeUTF throw, which ends the save that way.
	 */
	private void saveState() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		RecordStore store = null;
		try {
			output.writeBoolean(offlineGame);
			DataRecord record = saveData;
			output.writeInt(record.key);
			output.writeByte(record.flags);
			output.writeInt(record.leftPlayerId);
			output.writeInt(record.rightPlayerId);
			output.writeInt(record.turnPlayerId);
			output.writeInt(record.mode);
			// A length of -1 marks null; the extra streams use the same marker, and loadState
			// relies on it.
			if (record.leftInbox == null) {
				output.writeInt(-1);
			} else {
				output.writeInt(record.leftInbox.length);
				output.write(record.leftInbox);
			}
			if (record.rightInbox == null) {
				output.writeInt(-1);
			} else {
				output.writeInt(record.rightInbox.length);
				output.write(record.rightInbox);
			}
			// A failure writing title or description is printed, and saving continues with the
			// next fields.
			try {
				Globals.writeString(output, record.leftName);
				Globals.writeString(output, record.rightName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			output.writeUTF(playerName);
			output.writeUTF(opponentName);
			if (extraOutput == null) {
				output.writeInt(-1);
			} else {
				extraOutput.close();
				byte[] bytes = extraOutput.toByteArray();
				output.writeInt(bytes.length);
				for (int i = 0; i < bytes.length; i++) {
					output.writeByte(bytes[i]);
				}
			}
			if (extraInput == null) {
				output.writeInt(-1);
			} else {
				int available = extraInput.available();
				output.writeInt(available);
				// The unread bytes are copied and then read again by play after the save.
				extraInput.mark(available);
				for (int i = 0; i < available; i++) {
					output.writeByte(extraInput.read());
				}
				extraInput.reset();
			}
			output.writeBoolean(recordingMoves);
			output.writeBoolean(replayingMoves);
			output.writeBoolean(localTurn);
			output.writeInt(intArrays.size);
			for (int i = 0; i < intArrays.size; i++) {
				int[] values = (int[]) intArrays.getItems()[i];
				output.writeInt(values.length);
				for (int j = 0; j < values.length; j++) {
					output.writeInt(values[j]);
				}
			}
			// Time is stored relative to Engine.now and rebased on load. For example,
			// elapsedTime 5000 with now 3000 stores 2000, and a later now of 10000
			// restores 12000.
			output.writeLong(elapsedTime - Engine.now);
			output.writeInt(bestScore);
			writeExtra(output);
			byte[] bytes = stream.toByteArray();
			store = RecordStore.openRecordStore(getStoreName(), true);
			// setRecord fails while the store has no record 1. The first record added to a new
			// store gets id 1, so addRecord creates it.
			try {
				store.setRecord(1, bytes, 0, bytes.length);
			} catch (Exception e) {
				try {
					store.addRecord(bytes, 0, bytes.length);
				} catch (Exception ignored) {}
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {}
			try {
				output.close();
			} catch (Exception e) {}
			try {
				stream.close();
			} catch (Exception e) {}
			System.gc();
		}
	}
	
	protected abstract void readExtra(DataInputStream input) throws IOException;
	
	protected abstract void writeExtra(DataOutputStream output) throws IOException;
	
	public abstract String getStoreName();
	
	public abstract void onLoadFailed();
	
	public abstract void startNextTurn();
	
	public abstract void updateAim(long time);
	
	public abstract void updateFlight(long time);
	
	public abstract void updatePhoneThink();
	
	public abstract void playPhoneShot();
	
	public abstract void updateReplay(long time);
	
	public abstract void finishGame();
}
