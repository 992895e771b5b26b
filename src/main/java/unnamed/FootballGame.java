/*
 * Runs the per-frame logic and drawing for a football match screen, judging by the down and
 * touchdown texts it builds. tick advances a state machine keyed on RaceEngine.raceStatus: 2
 * chooses plays, 3 holds the lined-up teams until the play starts, 4 runs the live play, 5 is a
 * pause menu, 6 announces and applies the result, and 7 closes a period or the match. Each case
 * treats RaceEngine.raceTime == 0 as its entry frame and writes RaceEngine.nextState, which is
 * handed to RaceEngine.applyPendingState at the end of every tick. render draws the same state and
 * shares flags such as overlayShown and replayActive with tick. reinitialize is stepped through
 * GameFlow.nextLoadStep to clear this state and load resources before play.
 */
package unnamed;

public final class FootballGame
{

	/**
	 * A zero lastTickTime marks the first tick, which then measures a zero delta instead of the
	 * whole time since the epoch of currentTime.
	 */
	private static long lastTickTime = 0L, currentTickTime = 0L;

	/**
	 * replayActive records which of soft keys 141 and 27 state 3 shows and makes render draw
	 * LevelMenu in replay form; deferredReset postpones state 6's saving until its wrap-up when a
	 * score is pending; overlayShown is set by render when it drew the play menu and stops the
	 * next frame from drawing the field; introShown makes the pause text layout run once per
	 * pause.
	 */
	private static boolean replayActive = false, deferredReset = false, overlayShown = false, introShown = false;

	/**
	 * Cleared by resetState and again by the last load step of reinitialize; elapsedTime sums the
	 * tick deltas, truncated to int.
	 */
	private static int tickCount, elapsedTime;

	/**
	 * Incremented on each tick; state 3 sets its timed transition 40 of these ticks after its
	 * entry frame.
	 */
	static int frameTicks;

	/**
	 * gameOver makes tick call Engine.endGame after the state machine; actionDone allows a single
	 * 0x40000 timeout until it is cleared when state 3 hands over to 4 or on state 4's entry
	 * frame.
	 */
	static boolean gameOver, actionDone;

	/**
	 * Set when a play's flags or view mode switch the camera view; while it is set, state 3 cannot
	 * move to state 4, a 0x1010 press opens the camera panel, and it is cleared once
	 * Camera.autoScroll lets applyRunBlock run.
	 */
	private static boolean pauseToggled;

	/**
	 * Set in state 3 by a 0x1010 press or by the 40-tick deadline; together with a clear
	 * pauseToggled it moves play to state 4, and while set it blocks the timeout key.
	 */
	private static boolean clockStopped;

	/**
	 * Return value of RaceEngine.assignPositions; only bit 0 is read, to decide when
	 * Hud.setPlayerMarkers(true) is called.
	 */
	private static int yardsGained;

	/**
	 * Meaning depends on the state: in state 3 a frameTicks deadline, in state 6 a raceTime at
	 * which the result wrap-up runs, and in state 7 a marker where 1 and 2 record which input
	 * arrived and 0 means none.
	 */
	private static int nextEventTick;

	/**
	 * Plays chosen in state 2; state 3 reads their flags to switch camera views, and applyRunBlock
	 * reads offensePlay's bit 2.
	 */
	static Flags offensePlay, defensePlay;

	private static boolean wasPlaying;

	/**
	 * Steps of the end-of-match sequence in state 7: quitRequested ends play instead of starting a
	 * new period, overtimeFlag records that the final score text was shown, endRequested that text
	 * 233 was shown and the restart key is awaited.
	 */
	static boolean quitRequested, overtimeFlag, endRequested;

	/**
	 * Distance of each of the 22 cars to targetPoint, refilled on every live-play tick before
	 * blockers and defenders are picked.
	 */
	private static int playerDistances[] = new int[22];
	/**
	 * Up to four defenders kept for matching, always the nearest to targetPoint among those
	 * eligible.
	 */
	private static int defenderCandidates[] = new int[4];
	/**
	 * Up to four blockers from the Config.team side kept for matching, the nearest to targetPoint
	 * among those eligible.
	 */
	private static int blockerCandidates[] = new int[4];
	/**
	 * candidateScores[b][d] is the distance from blocker b to defender d; the fifth column is the
	 * slot an unmatched blocker points at.
	 */
	private static int candidateScores[][] = new int[4][5];
	/**
	 * For each blocker, the column of candidateScores it is matched to, or 4 for no defender.
	 */
	private static int candidateOrder[] = new int[4];

	/**
	 * Point live-play distances are measured from: the focused car's x and z, or
	 * ActorController.position when no car is focused.
	 */
	private static Point targetPoint = new Point();
	/**
	 * Chooses the destination of showMessage: 0 is Ui.textBuffer, 1 Camera.textBufferA, 2
	 * Camera.textBufferB; tick resets it to 0 before building its messages.
	 */
	static byte menuMode;

	/**
	 * Appended by showMessage in place of an unknown '#' code.
	 */
	private static MutableString placeholderText = new MutableString("???");

	/**
	 * Five formations of ten {x, y} offsets, indexed by selectedIndex; each offset is multiplied
	 * by 288 and by RaceEngine.getSideSign() and subtracted from the focused car's position to
	 * give the goal of one teammate slot.
	 */
	private static int formationOffsets[][][] =
	{
	{
	{ 0, 6 }, { -2, 6 }, { -5, 5 }, { -7, 4 }, { -9, 2 }, { -9, 0 }, { -4, 2 }, { -3, 3 }, { 0, 3 }, { -3, 3 } },
	{
	{ 0, 6 }, { 2, 6 }, { 5, 5 }, { 7, 4 }, { 9, 2 }, { 9, 0 }, { 4, 2 }, { -3, 3 }, { 0, 3 }, { -3, 3 } },
	{
	{ -6, 5 }, { -4, 3 }, { -2, 5 }, { 0, 3 }, { 2, 5 }, { 4, 3 }, { 6, 5 }, { -3, 3 }, { 0, 3 }, { -3, 3 } },
	{
	{ 0, 4 }, { -1, 3 }, { 1, 3 }, { -4, 2 }, { 4, 2 }, { -7, 1 }, { 7, 1 }, { -3, 3 }, { 0, 3 }, { -3, 3 } },
	{
	{ -1, 1 }, { 1, 1 }, { 0, 2 }, { -4, 0 }, { 4, 0 }, { -3, -2 }, { 3, -2 }, { -3, 3 }, { 0, 3 }, { -3, 3 } } };

	/**
	 * For each formation and slot, up to four other slot numbers (255 ends the list) whose player
	 * may move into this slot when it is left empty, so vacancies fill from the listed neighbours
	 * first.
	 */
	private static int blockingTargets[][][] =
	{
	{
	{ 6, 255, 255, 255 }, { 6, 2, 255, 255 }, { 3, 6, 255, 255 }, { 4, 255, 255, 255 }, { 5, 255, 255, 255 },
			{ 255, 255, 255, 255 }, { 5, 4, 3, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 },
			{ 255, 255, 255, 255 } },
	{
	{ 6, 255, 255, 255 }, { 6, 2, 255, 255 }, { 3, 6, 255, 255 }, { 4, 255, 255, 255 }, { 5, 255, 255, 255 },
			{ 255, 255, 255, 255 }, { 5, 4, 3, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 },
			{ 255, 255, 255, 255 } },
	{
	{ 255, 255, 255, 255 }, { 0, 255, 255, 255 }, { 0, 1, 255, 255 }, { 1, 5, 2, 4 }, { 6, 5, 255, 255 },
			{ 5, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 },
			{ 255, 255, 255, 255 } },
	{
	{ 255, 255, 255, 255 }, { 3, 0, 255, 255 }, { 4, 0, 255, 255 }, { 5, 255, 255, 255 }, { 6, 255, 255, 255 },
			{ 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 },
			{ 255, 255, 255, 255 } },
	{
	{ 2, 3, 255, 255 }, { 2, 4, 255, 255 }, { 255, 255, 255, 255 }, { 5, 255, 255, 255 }, { 6, 255, 255, 255 },
			{ 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 }, { 255, 255, 255, 255 },
			{ 255, 255, 255, 255 } } };

	/**
	 * Formation slot to player; null marks a slot with no idle player assigned.
	 */
	private static Unit selectedPlayers[] = new Unit[10];
	/**
	 * Indices of teammates that were not idle at home when the formation was built, packed at the
	 * front and padded with -1; they are moved into empty slots once they become idle.
	 */
	private static int freeSlots[] = new int[10];
	/**
	 * Field goal {x, z} of each of the ten formation slots for the current tick.
	 */
	private static int targetPositions[][] = new int[10][2];
	/**
	 * selectedIndex is the formation used last tick (255 when no player was focused, -1 after a
	 * play result); lastPlayIndex is the car the formation was built around, whose team decides if
	 * the old assignment can be kept.
	 */
	private static int selectedIndex, lastPlayIndex;

	/**
	 * Clears the per-game flags, counters and chosen plays; the formation arrays, replayActive and
	 * the overlay flags keep their values.
	 */
	private static void resetState()
	{
		tickCount = 0;
		elapsedTime = 0;
		frameTicks = 0;
		gameOver = false;
		quitRequested = overtimeFlag = endRequested = false;
		actionDone = false;
		pauseToggled = false;
		clockStopped = false;
		yardsGained = 0;
		nextEventTick = 0;
		offensePlay = null;
		defensePlay = null;
	}

	/**
	 * Advances one frame: measures the time since the last call, runs the case of
	 * RaceEngine.raceStatus, steps the overlay banner fade when option 131072 is set, then hands
	 * RaceEngine.nextState to RaceEngine.applyPendingState and ends the game if gameOver was set.
	 */
	final static void tick(final long currentTime)
	{
		currentTickTime = currentTime;
		if(lastTickTime == 0L)
		{
			lastTickTime = currentTime;
		}
		// Example: calls at 1000 and 1033 give dt 33 on the second call; the first call sees
		// lastTickTime 0, copies currentTime into it and gets dt 0.
		long deltaTime = (currentTime - lastTickTime);
		lastTickTime = currentTickTime;
		int dt = (int) deltaTime;
		elapsedTime += dt;
		tickCount++;
		frameTicks++;
		// While Globals.paused, bit 2 of a counter that rises on each tick flips the value every
		// four ticks, so Globals.frameCounter alternates between the two values.
		if(Globals.paused)
		{
			Globals.frameCounter = (Globals.screenHeight++ & 4) != 0 ? 0xff0000 : 0xff8040;
		}
		// Outside the pause state, whenever Camera.isReady, builds a status message into a cleared
		// Ui.textBuffer and flashes it until cleared, then closes the camera menu.
		if(RaceEngine.raceStatus != 5 && Camera.isReady())
		{
			Ui.textBuffer.setLength(0);
			menuMode = 0;
			int menuOpen;
			// Text 223 or 224 is picked when menu flag 0x10 is set, split on whether
			// Config.downCount is 4; otherwise 225 when the player's team has a zero entry in
			// RaceEngine.pitCounts, else 226; text 234 is always appended.
			if((menuOpen = (Camera.menuFlags & 0x10) == 16 ? 1 : 0) != 0 && Config.downCount != 4)
			{
				showMessage(223);
			}
			else if(menuOpen != 0 && Config.downCount == 4)
			{
				showMessage(224);
			}
			else if(RaceEngine.pitCounts[Config.team] == 0)
			{
				showMessage(225);
			}
			else
			{
				showMessage(226);
			}
			showMessage(234);
			Hud.showFlash(-1);
			Camera.closeMenu();
		}
		switch(RaceEngine.raceStatus)
		{
			default:
				break;

			// Entry state: on its first frame hides the panel, and on every frame requests state
			// 2.
			case 1:
				if(RaceEngine.raceTime == 0)
				{
					Camera.panelVisible = false;
					Camera.closePanel();
				}
				RaceEngine.nextState = 2;
				break;

			case 2:
				// Key input is ignored during the first frames of state 2, while raceTime is 2 or
				// less.
				if(Ui.keyPressed && RaceEngine.raceTime > 2)
				{
					int key = Ui.prevMask;
					if(Globals.paused)
					{
						// Key sequence that opens the editor for time, downs and scores.
						if(Globals.pendingPhase > 3 && key == Globals.touchX)
						{
							Globals.pendingPhase = 0;
							Globals.running = false;
						}
						else
						{
							// Set by any value change so the HUD is flushed once after the switch.
							int changed = 0;
							switch(Globals.pendingPhase)
							{
								// Phases 0 to 3 need lastX, lastY, touchY and touchX in that
								// order; a wrong key in phases 1 to 3 starts over at 0, while
								// phase 0 just waits.
								case 0:
									if(key == Globals.lastX)
									{
										Globals.pendingPhase++;
									}
									break;

								case 1:
									if(key != Globals.lastY)
									{
										Globals.pendingPhase = 0;
									}
									else
									{
										Globals.pendingPhase++;
									}
									break;

								case 2:
									if(key != Globals.touchY)
									{
										Globals.pendingPhase = 0;
									}
									else
									{
										Globals.pendingPhase++;
									}
									break;

								// Completing the sequence selects the time field by pointing
								// clipRect at cursorRect and sets Globals.running.
								case 3:
									if(key != Globals.touchX)
									{
										Globals.pendingPhase = 0;
									}
									else
									{
										Globals.pendingPhase = 4;
										Globals.cursorRect
												.set(Camera.baseX + 61 + 17, Camera.baseY + 1, 25, 8);
										Globals.clipRect = Globals.cursorRect;
										Globals.running = true;
									}
									break;

								case 4:
									// Time steps by 15000 within 5000 to 900000: 890000 + 15000 is
									// clamped to 900000, while any value below 20000 drops
									// straight to 5000, so 18000 becomes 5000 and 35000 becomes
									// 20000; touchY moves the selection to the downs field.
									if(key == Globals.lastX)
									{
										if((Config.roundMs += 15000) > 900000)
										{
											Config.roundMs = 900000;
										}
										changed = 1;
									}
									else if(key == Globals.lastY)
									{
										if(Config.roundMs < 20000)
										{
											Config.roundMs = 5000;
										}
										else
										{
											Config.roundMs -= 15000;
										}
										changed = 1;
									}
									else if(key == Globals.touchY)
									{
										Globals.pauseRect.set(Camera.baseX + 61, Camera.baseY + 10, 25, 8);
										Globals.clipRect = Globals.pauseRect;
										Globals.pendingPhase++;
									}
									break;

								case 5:
									// Downs stay within 0 to 3; touchY moves on to the score
									// presets.
									if(key == Globals.lastX)
									{
										if(Config.downCount != 3)
										{
											Config.downCount++;
										}
										changed = 1;
									}
									else if(key == Globals.lastY)
									{
										if(Config.downCount != 0)
										{
											Config.downCount--;
										}
										changed = 1;
									}
									else if(key == Globals.touchY)
									{
										Globals.dirtyRect.set(Camera.baseX + 61, Camera.baseY, 149, 8);
										Globals.clipRect = Globals.dirtyRect;
										Globals.pendingPhase++;
									}
									break;

								case 6:
									// Presets one team to 50 and the other to 0.
									if(key == Globals.lastX)
									{
										Config.scores[0] = 50;
										Config.scores[1] = 0;
										changed = 1;
									}
									else if(key == Globals.lastY)
									{
										Config.scores[0] = 0;
										Config.scores[1] = 50;
										changed = 1;
									}
									else if(key == Globals.touchY)
									{
										Globals.viewRect.set(Camera.baseX + 61 + 45, Camera.baseY + 1, 48, 8);
										Globals.clipRect = Globals.viewRect;
										Globals.pendingPhase++;
									}
									// Either preset also jumps to Config.quarter 3 with 5000 left,
									// so the period ends almost at once.
									if(key == Globals.lastX || key == Globals.lastY)
									{
										Config.quarter = 3;
										Config.roundMs = 5000;
									}
									break;

								case 7:
									// Individual scores can rise without limit but never go below
									// 0; touchY on the second score wraps back to the time field
									// at phase 4.
									if(key == Globals.lastX)
									{
										Config.scores[0]++;
										changed = 1;
									}
									else if(key == Globals.lastY)
									{
										if(Config.scores[0] > 0)
										{
											Config.scores[0]--;
										}
										changed = 1;
									}
									else if(key == Globals.touchY)
									{
										Globals.sceneRect.set(Camera.baseX + 61 + 93, Camera.baseY + 1, 48, 8);
										Globals.clipRect = Globals.sceneRect;
										Globals.pendingPhase++;
									}
									break;

								case 8:
									if(key == Globals.lastX)
									{
										Config.scores[1]++;
										changed = 1;
									}
									else if(key == Globals.lastY)
									{
										if(Config.scores[1] > 0)
										{
											Config.scores[1]--;
										}
										changed = 1;
									}
									else if(key == Globals.touchY)
									{
										Globals.clipRect = Globals.cursorRect;
										Globals.pendingPhase = 4;
									}
									break;
							}
							if(changed == 1)
							{
								Camera.flushHud();
							}
						}
					}
					// A 0x40000 press spends one of Config.timeouts unless one was already used
					// (actionDone) or viewMode is 1; text 186 is flashed for 60.
					if((Ui.pressedKeys & 0x40000) != 0 && !actionDone && Config.timeouts != 0
							&& Config.viewMode != 1)
					{
						Config.timeouts--;
						actionDone = true;
						RaceEngine.resetBoost();
						RaceEngine.roundTimer();
						Camera.panelVisible = false;
						pauseToggled = false;
						Assets.loadTextInto(186, Ui.textBuffer);
						Hud.showFlash(60);
						Camera.flushHud();
					}
					else
					{
						// Any other key goes to the play menu as its selection input.
						LevelMenu.pickRandomItem(Ui.prevMask);
					}
				}
				// Entry frame of state 2: places the camera target at the line and picks the human
				// side, which is the opposite of Config.team when viewMode is 1.
				if(RaceEngine.raceTime == 0)
				{
					Camera.closeMenu();
					Camera.panelVisible = false;
					if(Config.viewMode != 1)
					{
						RaceEngine.playerSide = Config.team;
					}
					else
					{
						RaceEngine.playerSide = Config.team ^ 1;
					}
					RaceEngine.resetField();
					RaceEngine.setSelectedCar(-1);
					RaceEngine.switchCar(-1);
					ActorController.position.x = Config.centerX;
					ActorController.position.y = 0;
					ActorController.position.z = Config.centerY;
					ActorController.setMode(512);
					// When viewMode is 1 and side 1 is the player's, both plays are picked by
					// LevelMenu without input and play moves straight to state 3; the break skips
					// the timer and menu updates for this tick.
					if(Config.viewMode == 1 && RaceEngine.playerSide == 1)
					{
						defensePlay = LevelMenu.pickItemForCode(0);
						offensePlay = LevelMenu.pickItemBase();
						RaceEngine.nextState = 3;
						RaceEngine.selectedPlays[0] = offensePlay;
						RaceEngine.selectedPlays[1] = defensePlay;
						Config.persistGame();
						break;
					}
					Hud.setPlayerMarkers(false);
					Hud.setOverlayVisible(false);
					RaceEngine.restoreAction();
					LevelMenu.releaseState();
					// The limit is extended only when no timeout was used before this play.
					if(Config.viewMode != 1 && !actionDone)
					{
						RaceEngine.extendLimit();
					}
				}
				// Time running out (roundMs 0) ends the period through state 7 except in viewMode
				// 2; a restart request shows text 188 instead.
				RaceEngine.updateTimer(dt);
				if(RaceEngine.restartFlag)
				{
					RaceEngine.restartFlag = false;
					RaceEngine.resetBoost();
					RaceEngine.roundTimer();
					Assets.loadTextInto(188, Ui.textBuffer);
					Hud.showFlash(60);
				}
				if(Config.roundMs == 0 && Config.viewMode != 2)
				{
					Hud.setOverlayVisible(true);
					RaceEngine.nextState = 7;
				}
				else
				{
					// LevelMenu.tick returns true once a play is chosen; selectedPlays[0] always
					// holds the play from the menu and [1] the other team's play, which comes from
					// pickItemForCode unless Config.team is 1 outside viewMode 1, where the
					// earlier defensePlay is kept.
					if(LevelMenu.tick())
					{
						if(Config.team == 1 && Config.viewMode != 1)
						{
							RaceEngine.selectedPlays[1] = defensePlay;
							offensePlay = LevelMenu.currentItem();
							RaceEngine.selectedPlays[0] = offensePlay;
						}
						else
						{
							offensePlay = LevelMenu.currentItem();
							RaceEngine.selectedPlays[0] = offensePlay;
							defensePlay = LevelMenu.pickItemForCode(offensePlay.id);
							RaceEngine.selectedPlays[1] = defensePlay;
						}
						Hud.setOverlayVisible(true);
						RaceEngine.nextState = 3;
						// Soft key 141 opens the replay view of the chosen play; it is offered
						// only to the human side.
						if(Config.viewMode != 1 || Config.team == 1)
						{
							Ui.addSoftKey(141, 4);
							replayActive = false;
						}
					}
					Camera.updateScroll();
					Hud.update();
				}
				break;

			case 3:
				// Soft keys 141 and 27 toggle replayActive; while it is set, the rest of state 3,
				// including its entry setup and timers, is suspended.
				if(Ui.softKeyPressed)
				{
					if(!replayActive && Ui.pressedSoftKey == 141)
					{
						Ui.releaseSoftKey(141);
						Ui.addSoftKey(27, 4);
						replayActive = true;
					}
					if(replayActive && Ui.pressedSoftKey == 27)
					{
						Ui.releaseSoftKey(27);
						Ui.addSoftKey(141, 4);
						replayActive = false;
						overlayShown = false;
					}
				}
				if(!replayActive)
				{
					wasPlaying = true;
					// Any key sets overlayState to 3 so a showing banner fades out.
					if(Ui.keyPressed && RaceEngine.raceTime > 0)
					{
						Config.overlayState = 3;
						// Timeout here also needs the player to be side 0 in viewMode 1 and the
						// clock not already stopped, and it returns play to state 2.
						if((Ui.pressedKeys & 0x40000) != 0 && !actionDone && Config.timeouts != 0
								&& (Config.viewMode != 1 || RaceEngine.playerSide == 0) && !clockStopped)
						{
							Config.overlayState = 3;
							Ui.releaseSoftKey(141);
							Config.timeouts--;
							actionDone = true;
							RaceEngine.nextState = 2;
							RaceEngine.resetBoost();
							RaceEngine.roundTimer();
							Camera.panelVisible = false;
							pauseToggled = false;
							Assets.loadTextInto(186, Ui.textBuffer);
							Hud.showFlash(60);
							Camera.flushHud();
						}
						// A 0x1010 press both stops the clock and, when the view was switched,
						// opens the camera panel.
						clockStopped = (Ui.pressedKeys & 0x1010) != 0;
						if(pauseToggled && (Ui.pressedKeys & 0x1010) != 0)
						{
							Camera.openPanel();
							Config.overlayState = 3;
						}
					}
					// Entry frame of state 3: clears the previous play's input and HUD, sets the
					// 40-tick deadline and lines the teams up with assignPositions.
					if(RaceEngine.raceTime == 0)
					{
						Tracer.flush();
						RaceEngine.warnTime = 0;
						Camera.closeMenu();
						Hud.resetRange();
						Hud.resetMenu();
						Ui.resetKeys();
						clockStopped = pauseToggled = false; // a kick meter armed when the clock ran out before the snap must not hold this play
						nextEventTick = frameTicks + 40;
						RaceEngine.swapTeams = false;
						if(Config.viewMode != 1)
						{
							RaceEngine.playerSide = Config.team;
						}
						else
						{
							RaceEngine.playerSide = Config.team ^ 1;
						}
						RaceEngine.resetCarControls();
						RaceEngine.gameType = Config.viewMode;
						// assignPositions takes the plays in team order, so when Config.team is 1
						// the defensive play is passed first.
						if(Config.team == 1)
						{
							yardsGained = RaceEngine.assignPositions(defensePlay, offensePlay);
						}
						else
						{
							yardsGained = RaceEngine.assignPositions(offensePlay, defensePlay);
						}
						// Markers appear now only for side 0; state 4's entry frame shows them for
						// side 1.
						if((yardsGained & 0x1) != 0 && RaceEngine.playerSide != 1)
						{
							Hud.setPlayerMarkers(true);
						}
						ActorController.stopAll();
						// In viewMode 1 the camera is chosen by side: side 0 switches view and
						// holds the transition to state 4 through pauseToggled, side 1 sets
						// Camera.sideFlag unless RaceEngine.isOnlineOwner, in which case it copies
						// the owner flag instead.
						if(Config.viewMode == 1)
						{
							ActorController.setMode(32);
							ActorController.updateState();
							if(RaceEngine.playerSide == 0)
							{
								Camera.switchView(RaceEngine.isOnlineOwner() ? 2 : 1, false);
								pauseToggled = true;
							}
							else if(!RaceEngine.isOnlineOwner())
							{
								Camera.sideFlag = true;
							}
							else
							{
								Camera.sideFlag = false;
								Camera.ownerFlag = RaceEngine.isOnlineOwner();
							}
						}
						// Play flag bit 1 on offense switches to view 1 and bit 2 to view 2, both
						// holding the transition; bit 1 on defense only sets Camera.sideFlag.
						if((offensePlay.flags & 0x2) != 0)
						{
							Camera.switchView(1, false);
							pauseToggled = true;
						}
						else if((defensePlay.flags & 0x2) != 0)
						{
							Camera.sideFlag = true;
						}
						if((offensePlay.flags & 0x4) != 0)
						{
							Camera.switchView(2, false);
							pauseToggled = true;
						}
						// Outside viewMode 1 the controlled car is 3 when Config.team is 1, else
						// 0.
						if(Config.team == 1 && Config.viewMode != 1)
						{
							RaceEngine.switchCar(3);
						}
						else if(Config.viewMode != 1)
						{
							RaceEngine.switchCar(0);
						}
						Camera.updateScroll();
						Camera.updateFocus();
						if(RaceEngine.isFocusedCarValid())
						{
							Hud.showPlayerTooltip(RaceEngine.getFocusIndex());
						}
						// The offset flag is cleared when downCount is 4, the last action was 4,
						// or the current route has bit 0 set.
						if(Config.downCount == 4 || RaceEngine.currentAction == 4 || (RaceEngine.currentRoute.flags & 0x1) != 0)
						{
							RaceEngine.clearOffsetFlag();
						}
					}
					// A hint banner is started at most 80 ticks after warnTime, unless a banner is
					// fully shown or a return to state 2 is pending; the hint depends on whether
					// the panel is open and on Camera.focusMode.
					if(RaceEngine.warnTime + 80 >= RaceEngine.raceTime && Config.overlayState != 2
							&& RaceEngine.nextState != 2)
					{
						if(!Camera.panelVisible)
						{
							if(Config.team != 1)
							{
								startOverlay(301);
							}
						}
						else if(RaceEngine.playerSide == 0)
						{
							if(Camera.focusMode == 0 || Camera.focusMode == 1)
							{
								startOverlay(304);
							}
							else if(Camera.focusMode == 2)
							{
								startOverlay(302);
							}
						}
					}
					// Running out of time goes to state 7; a restart request flashes text 188 and
					// goes back to state 2; otherwise the frame is simulated and drawn.
					RaceEngine.updateTimer(dt);
					if(Config.roundMs == 0 && Config.viewMode != 2)
					{
						RaceEngine.nextState = 7;
					}
					else if(RaceEngine.restartFlag)
					{
						RaceEngine.restartFlag = false;
						RaceEngine.resetBoost();
						RaceEngine.roundTimer();
						Assets.loadTextInto(188, Ui.textBuffer);
						Hud.showFlash(60);
						RaceEngine.nextState = 2;
					}
					else
					{
						RaceEngine.prepareGrid();
						Camera.updateScroll();
						Renderer.update();
						Hud.update();
						if(Camera.panelVisible)
						{
							Camera.updateView();
						}
						// The run-block bounds wait for the auto-scroll so applyRunBlock runs once
						// per view switch.
						if(pauseToggled && Camera.autoScroll)
						{
							applyRunBlock();
							pauseToggled = false;
						}
						// The deadline stops the clock for Config.team 0 in viewMode 1 and for
						// team 1 otherwise; for the other case only a 0x1010 press does.
						if(Config.viewMode == 1)
						{
							if(frameTicks > nextEventTick && Config.team == 0)
							{
								clockStopped = true;
							}
						}
						else if(frameTicks > nextEventTick && Config.team == 1)
						{
							clockStopped = true;
						}
						// Leaving for state 4 re-enables the timeout and replaces the replay soft
						// key with key 140.
						if(clockStopped && !pauseToggled)
						{
							RaceEngine.nextState = 4;
							actionDone = false;
							Ui.releaseSoftKey(141);
							Ui.addSoftKey(140, 2);
						}
					}
				}
				break;

			case 4:
				{

					// Any soft key other than 140 closes a shown tip.
					if(Ui.softKeyPressed && Ui.pressedSoftKey != 140 && RaceEngine.waitActive)
					{
						RaceEngine.closeTip();
					}
					// While Hud.handleInput returns false, play is frozen: only scroll, HUD and
					// renderer update, and pending keys are dropped.
					if(!Hud.handleInput(Ui.pressedKeys))
					{
						Camera.updateScroll();
						Hud.update();
						Renderer.update();
						Ui.resetKeys();
						break;
					}
					else
					{
						if(Ui.keyPressed && RaceEngine.raceTime > 0)
						{
							int buttons = 0;
							// Action keys take priority over direction keys; within them the order
							// is 0x1010, 0x20000, 0x80, then 0x40000, so holding several applies
							// only the first found, and any of them first cancels a pending chase
							// on the active car.
							if((Ui.pressedKeys & 0x61090) != 0)
							{
								if(RaceEngine.pendingAction && RaceEngine.hasActiveCar()
										&& (ActorController.stateId & 448) == 0)
								{
									RaceEngine.pendingAction = false;
									RaceEngine.getActiveCar().chasing = false;
									RaceEngine.getActiveCar().brain.actionState = 1;
								}
								if((Ui.pressedKeys & 0x1010) != 0)
								{
									buttons = 4112;
								}
								else if((Ui.pressedKeys & 0x20000) != 0)
								{
									buttons = 131072;
								}
								else if((Ui.pressedKeys & 0x80) != 0)
								{
									buttons = 128;
								}
								else if((Ui.pressedKeys & 0x40000) != 0)
								{
									buttons = 262144;
								}
							}
							else if((Ui.pressedKeys & 0x1ef0f) != 0)
							{
								if(RaceEngine.pendingAction && RaceEngine.hasActiveCar()
										&& (ActorController.stateId & 448) == 0)
								{
									RaceEngine.pendingAction = false;
									RaceEngine.getActiveCar().chasing = false;
									RaceEngine.getActiveCar().brain.actionState = 1;
								}
								buttons = Ui.directionKeys;
							}
							if(buttons != 0 && RaceEngine.hasActiveCar())
							{
								RaceEngine.getActiveCar().applyButtons(buttons);
							}
							if(pauseToggled && (Ui.pressedKeys & 0x1010) != 0)
							{
								Camera.openPanel();
							}
						}
						// On key release the active car turns toward the released key's direction.
						if(Ui.pressedKeyFlag && RaceEngine.raceTime > 0)
						{
							if(Ui.lastReleased != 0 && RaceEngine.hasActiveCar())
							{
								RaceEngine.getActiveCar().faceTarget(Ui.lastReleased);
							}
						}
						// Entry frame of state 4: the first car of Config.team's side either
						// lunges when it is more than 768 ahead of centerY in z (for example 2000
						// against 1000), or becomes the selected car; in viewMode 1 neither
						// happens.
						if(RaceEngine.raceTime == 0)
						{
							Config.overlayState = 3;
							Ui.resetKeys();
							int teamBase = Config.team == 1 ? 11 : 0;
							int behind = 0;
							if(RaceEngine.cars[teamBase].position.z - Config.centerY > 768)
							{
								behind = 1;
							}
							if(Config.viewMode != 1)
							{
								if(behind != 0)
								{
									ActorController.startLunge(teamBase);
								}
								else
								{
									ActorController.setMode(0);
									RaceEngine.setSelectedCar(teamBase);
								}
							}
							if((yardsGained & 0x1) != 0 && RaceEngine.playerSide == 1)
							{
								Hud.setPlayerMarkers(true);
							}
							// In view modes 2 and 3, with option 8192 and Config.team 1, the
							// action target depends on the active car: more than 96 behind centerY
							// clears it, otherwise the side's first car within 331776 of it gives
							// type 3 with phase 10 at the line, else type 2.
							if(Config.viewMode == 3 || Config.viewMode == 2)
							{
								if(Config.team == 1)
								{
									if(Config.isSet(8192))
									{
										Unit carA;
										if((carA = RaceEngine.getActiveCar()).position.z < Config.centerY - 96)
										{
											RaceEngine.setActionTarget((byte) 0, 0, 0);
										}
										else
										{
											if(RaceEngine.cars[RaceEngine.playerSide * 11].distanceTo(carA.index) < 331776)
											{
												RaceEngine.setActionTarget((byte) 0x3, carA);
												RaceEngine.setPhaseState(10, Config.centerX, Config.centerY);
											}
											else
											{
												RaceEngine.setActionTarget((byte) 0x2, carA);
											}
										}
									}
								}
								if(RaceEngine.isNeutral() && Config.viewMode != 2)
								{
									RaceEngine.clockRunning = true;
								}
							}
							actionDone = false;
							RaceEngine.resetBoost();
						}
						// Simulation time pauses while gridLocked counts down, one step per tick.
						if(RaceEngine.gridLocked > 0)
						{
							RaceEngine.gridLocked--;
						}
						ActorController.updateState();
						// nextTargets holds one blocking target per slot of Config.team's side; -1
						// means none.
						for(int s = 0; s < 11; s++)
						{
							RaceEngine.nextTargets[s] = -1;
						}
						int focusIdx;
						boolean hasFocus;
						// The focus is the active slot, or for ActorController states 2, 4, 8, 64
						// and 128 its focused slot; without either, distances are taken from
						// ActorController.position.
						if(!(hasFocus = GameFlow.isValidIndex(focusIdx = RaceEngine.activeSlot)))
						{
							switch(ActorController.stateId)
							{
								default:
									break;
								case 2:
								case 4:
								case 8:
								case 64:
								case 128:
									hasFocus = GameFlow.isValidIndex(focusIdx = ActorController.focusedSlot);
									break;
							}
						}
						if(hasFocus)
						{
							targetPoint.x = RaceEngine.cars[focusIdx].position.x;
							targetPoint.y = RaceEngine.cars[focusIdx].position.z;
						}
						else
						{
							targetPoint.x = ActorController.position.x;
							targetPoint.y = ActorController.position.z;
						}
						for(int s = 0; s < 22; s++)
						{
							playerDistances[s] = RaceEngine.cars[s].distanceTo(targetPoint);
						}
						// offBase is Config.team's side and defBase the other side, 11 cars each.
						int offCount = 0;
						int defCount = 0;
						int minIdx = -1;
						int offBase = Config.team * 11;
						int defBase = (Config.team ^ 1) * 11;
						int usedBlitz = 0;
						// When Config.team is 1, the lead car is ready and the ball carrier is
						// within 8294400 of the focus and less than 864 before centerY, the
						// nearest free player of the side that can target the carrier is sent at
						// it first; usedBlitz then limits defenders below to chasing ones.
						if(RaceEngine.isLeadCarReady() && Config.team == 1 && RaceEngine.hasActiveCar()
								&& playerDistances[RaceEngine.currentCar] < 8294400
								&& Config.centerY - RaceEngine.getActiveCar().position.z < 864)
						{
							int bestSlot = -1;
							int bestDist = 0;
							for(int s = 0; s < 11; s++)
							{
								int idx = s + offBase;
								Unit unit;
								if((unit = RaceEngine.cars[idx]).carState == 1 && unit.priority == 0
										&& unit.canTarget(RaceEngine.currentCar))
								{
									int dist = RaceEngine.cars[idx].distanceTo(RaceEngine.currentCar);
									if(bestSlot == -1 || dist < bestDist)
									{
										bestSlot = idx;
										bestDist = dist;
									}
								}
							}
							if(GameFlow.isValidIndex(bestSlot))
							{
								Unit unit;
								// A previous non-zero priority other than 3 on another target is
								// abandoned before retargeting.
								if((unit = RaceEngine.cars[bestSlot]).priority != 0 && unit.priority != 0x3
										&& unit.targetId != RaceEngine.currentCar)
								{
									unit.abandon();
								}
								RaceEngine.nextTargets[bestSlot % 11] = RaceEngine.currentCar;
								usedBlitz = 1;
							}
						}
						// Keeps the four nearest free players of the side within range with no
						// target yet; a player whose brain already has a pending target takes it
						// instead of competing.
						for(int s = 0; s < 11; s++)
						{
							int idx = s + offBase;
							Unit unit;
							if((unit = RaceEngine.cars[idx]).carState == 1 && unit.priority == 0 && unit.canTarget(-1)
									&& playerDistances[idx] <= 8294400 && RaceEngine.nextTargets[s] == -1
									&& (offCount != 4 || playerDistances[idx] <= playerDistances[blockerCandidates[minIdx]]))
							{
								int dist;
								if ((dist = unit.brain.getPendingTarget()) != -1)
								{
									RaceEngine.nextTargets[s] = dist;
								}
								else
								{
									// minIdx is the farthest of the four kept; a nearer player
									// replaces it and the farthest is searched again. Example with
									// distances 5, 9, 7, 6: minIdx points at 9, a new 8 replaces
									// it, and the rescan picks 8.
									if (offCount == 4)
									{
										blockerCandidates[minIdx] = idx;
										minIdx = 0;
										for (int k = 1; k < offCount; k++)
										{
											if (playerDistances[blockerCandidates[k]] > playerDistances[blockerCandidates[minIdx]])
											{
												minIdx = k;
											}
										}
									}
									else
									{
										if (minIdx == -1 || playerDistances[idx] > playerDistances[blockerCandidates[minIdx]])
										{
											minIdx = offCount;
										}
										blockerCandidates[offCount++] = idx;
									}
								}
							}
						}
						// Defenders are gathered only when blockers exist, keeping at most as many
						// as there are blockers, chosen nearest in the same way among those alive,
						// not blocked, in range and not priority 3.
						if(offCount != 0)
						{
							int bestSlot = -1;
							for(int s = 0; s < 11; s++)
							{
								int idx = s + defBase;
								Unit unit;
								if(!(unit = RaceEngine.cars[idx]).dead && unit.priority != 0x3
										&& playerDistances[unit.index] <= 8294400 && !unit.isBlocked
										&& (usedBlitz == 0 || unit.chasing)
										&& (defCount != offCount || playerDistances[idx] <= playerDistances[defenderCandidates[bestSlot]]))
								{
									if(defCount == offCount)
									{
										defenderCandidates[bestSlot] = idx;
										bestSlot = 0;
										for(int k = 1; k < defCount; k++)
										{
											if(playerDistances[defenderCandidates[k]] > playerDistances[defenderCandidates[bestSlot]])
											{
												bestSlot = k;
											}
										}
									}
									else
									{
										if(bestSlot == -1 || playerDistances[idx] > playerDistances[defenderCandidates[bestSlot]])
										{
											bestSlot = defCount;
										}
										defenderCandidates[defCount++] = idx;
									}
								}
							}
							if(defCount != 0)
							{
								int swapped;
								for(int s = 0; s < offCount; s++)
								{
									for(int k = 0; k < defCount; k++)
									{
										candidateScores[s][k] = RaceEngine.cars[blockerCandidates[s]]
												.distanceTo(defenderCandidates[k]);
									}
								}
								// Blockers beyond the defender count start matched to 4, no
								// defender; with defCount 2 the order is {0, 1, 4, 4}.
								for(int s = 0; s < 4; s++)
								{
									candidateOrder[s] = s < defCount ? s : 4;
								}
								// Pairwise exchange: two blockers swap defenders when that lowers
								// their summed distance, repeated until a full pass makes no swap.
								// Example: A to X 10, A to Y 2, B to X 3, B to Y 9 gives 19 for
								// the start and 5 after swapping, so A takes Y and B takes X.
								do
								{
									swapped = 1;
									for(int k = 0; k < offCount; k++)
									{
										for(int m = k + 1; m < offCount; m++)
										{
											if(candidateScores[k][candidateOrder[m]]
													+ candidateScores[m][candidateOrder[k]]
													< candidateScores[k][candidateOrder[k]]
															+ candidateScores[m][candidateOrder[m]])
											{
												int tmp = candidateOrder[k];
												candidateOrder[k] = candidateOrder[m];
												candidateOrder[m] = tmp;
												swapped = 0;
											}
										}
									}
								}
								while(swapped == 0);
								// Writes each matched pair into nextTargets at the blocker's slot
								// on its side.
								for(int k = 0; k < offCount; k++)
								{
									if(candidateOrder[k] == 4)
									{
										continue;
									}
									RaceEngine.nextTargets[blockerCandidates[k] % 11] = defenderCandidates[candidateOrder[k]];
								}
							}
						}
						if(RaceEngine.gridLocked == 0)
						{
							RaceEngine.updateTimer(dt);
						}
						RaceEngine.prepareGrid();
						int focusIdx2, ballIdx, prevSelected;
						// The formation centre is picked the same way as the focus above, except
						// an invalid index is kept and yields formation 255.
						if(!GameFlow.isValidIndex(focusIdx2 = RaceEngine.activeSlot))
						{
							switch(ActorController.stateId)
							{
								default:
									break;
								case 2:
								case 4:
								case 8:
								case 64:
								case 128:
									focusIdx2 = ActorController.focusedSlot;
									break;
							}
						}
						prevSelected = selectedIndex;
						ballIdx = focusIdx2;
						int posX;
						// Formation by the focused car's x: at or below -5664 uses 1, at or above
						// 5664 uses 0, otherwise 2 when gameType is 1 and ActorController state
						// bit 32 is clear, 3 when the route has bit 2, else 4.
						if(GameFlow.isValidIndex(focusIdx2))
						{
							if((posX = RaceEngine.cars[ballIdx].position.x) <= -5664)
							{
								selectedIndex = 1;
							}
							else if(posX >= 5664)
							{
								selectedIndex = 0;
							}
							else
							{
								if(RaceEngine.gameType == 1 && (ActorController.stateId & 32) == 0)
								{
									selectedIndex = 2;
								}
								else if((RaceEngine.currentRoute.flags & 2) != 0)
								{
									selectedIndex = 3;
								}
								else
								{
									selectedIndex = 4;
								}
							}
						}
						else
						{
							selectedIndex = 255;
						}
						if(selectedIndex != 255)
						{
							int[][] offsets = formationOffsets[selectedIndex];
							posX = RaceEngine.cars[focusIdx2].position.x;
							int posY = RaceEngine.cars[focusIdx2].position.z;
							for(int s = 0; s != 10; s++)
							{
								// Example: focus at x 1000 with side sign 1 and offset {-2, 6}
								// gives slot x 1000 + 576 = 1576 and z 1728 below the focus.
								targetPositions[s][0] = posX - RaceEngine.getSideSign() * offsets[s][0] * 288;
								targetPositions[s][1] = posY - RaceEngine.getSideSign() * offsets[s][1] * 288;
							}
							// With the same formation and team as last tick the existing
							// assignment is kept, and only teammates in freeSlots that have become
							// idle are placed into the first empty slot.
							if(prevSelected == selectedIndex
									&& RaceEngine.cars[focusIdx2].team == RaceEngine.cars[lastPlayIndex].team)
							{
								for(int s = 0; s != freeSlots.length && freeSlots[s] != -1;)
								{
									Unit unit;
									if((unit = RaceEngine.cars[freeSlots[s]]).brain.isIdleAtHome())
									{
										for(int k = 0; k != 10; k++)
										{
											if(selectedPlayers[k] == null)
											{
												selectedPlayers[k] = unit;
												break;
											}
										}
										// Removes entry s by moving the last used entry into it
										// and clearing the last one; s is not advanced, so the
										// moved entry is checked next.
										int last = s;
										for(; last + 1 != freeSlots.length && freeSlots[last + 1] != -1; last++)
										{
											;
										}
										freeSlots[s] = -1;
										int swapTmp = freeSlots[s];
										freeSlots[s] = freeSlots[last];
										freeSlots[last] = swapTmp;
									}
									else
									{
										s++;
									}
								}
							}
							else
							{
								// Otherwise rebuilds: the ten teammates other than the focused car
								// fill slots in team order, idle ones get a distance to every goal
								// and others go to freeSlots with a null slot and a constant
								// score.
								lastPlayIndex = focusIdx2;
								int s = (0 + RaceEngine.cars[focusIdx2].team * 11) | 0;
								int base = (s + 11);
								int[][] scores = new int[10][10];
								int slot = -1;
								int freeCount = 0;
								for(; s != base; s++)
								{
									Unit unit;
									if((unit = RaceEngine.cars[s]).index != focusIdx2)
									{
										slot++;
										if(unit.brain.isIdleAtHome())
										{
											selectedPlayers[slot] = unit;
											Point point = new Point();
											for(int j = 0; j != 10; j++)
											{
												point.x = targetPositions[j][0];
												point.y = targetPositions[j][1];
												scores[slot][j] = unit.distanceTo(point);
											}
										}
										else
										{
											freeSlots[freeCount++] = unit.index;
											selectedPlayers[slot] = null;
											for(int j = 0; j != 10; j++)
											{
												scores[slot][j] = 0x600DF00D;
											}
										}
									}
								}
								while(freeCount != freeSlots.length)
								{
									freeSlots[freeCount++] = -1;
								}
								// Assignment problem: greedy swaps to optimize assignment of 10 players to 10 slots.
								int swapped;
								// Exchanges players k and m whenever scores[m][k] is greater than
								// scores[k][k], swapping only those two entries of column k, and
								// repeats until a pass makes no exchange.
								do
								{
									swapped = 1;
									for(int k = 0; k != 10; k++)
									{
										if(selectedPlayers[k] == null)
										{
											continue;
										}
										for(int m = k + 1; m < 10; m++)
										{
											if(selectedPlayers[m] == null)
											{
												continue;
											}
											if(scores[k][k] < scores[m][k])
											{
												Unit unit = selectedPlayers[k];
												selectedPlayers[k] = selectedPlayers[m];
												selectedPlayers[m] = unit;
												int tmp = scores[k][k];
												scores[k][k] = scores[m][k];
												scores[m][k] = tmp;
												swapped = 0;
											}
										}
									}
								}
								while(swapped == 0);
							}
							// Fills each empty slot from the first filled slot in its
							// blockingTargets list; the moved player's slot becomes empty and is
							// filled the same way on a later pass. Example in formation 0: with
							// slot 0 empty and slot 6 filled, the player at 6 moves to 0.
							int swapped;
							do
							{
								swapped = 1;
								for(int k = 0; k != 10; k++)
								{
									if(selectedPlayers[k] != null)
									{
										continue;
									}
									for(int m = 0; m != 4 && blockingTargets[selectedIndex][k][m] != 255; m++)
									{
										if(selectedPlayers[blockingTargets[selectedIndex][k][m]] == null)
										{
											continue;
										}
										Unit unit = selectedPlayers[k];
										selectedPlayers[k] = selectedPlayers[blockingTargets[selectedIndex][k][m]];
										selectedPlayers[blockingTargets[selectedIndex][k][m]] = unit;
										swapped = 0;
										break;
									}
								}
							}
							while(swapped == 0);
							// Every filled slot sends its player to that slot's goal, the slot
							// number passed as the third argument.
							for(int k = 0; k != 10; k++)
							{
								if(selectedPlayers[k] == null)
								{
									continue;
								}
								selectedPlayers[k].brain.setGoal(targetPositions[k][0], targetPositions[k][1], k);
							}
						}
						Camera.updateScroll();
						Hud.update();
						if(Camera.panelVisible)
						{
							Camera.updateView();
						}
						Renderer.update();
						if(pauseToggled && Camera.autoScroll)
						{
							applyRunBlock();
							pauseToggled = false;
						}
						// Once RaceEngine.isNeutral is false the play is over: a shown tip is
						// closed and state 6 follows.
						if(!RaceEngine.isNeutral())
						{
							if(RaceEngine.waitActive)
							{
								RaceEngine.closeTip();
							}
							RaceEngine.nextState = 6;
						}
						// Timeout length follows ActorController.stateId: 75 for 128 and 256, 50
						// for 2, otherwise cleared; auto mode then sets 25, overriding these.
						if(!RaceEngine.replayFlag)
						{
							switch(ActorController.stateId)
							{
								default:
									RaceEngine.clearTimeout();
									break;
								case 128:
								case 256:
									RaceEngine.setTimeout(75);
									break;
								case 2:
									RaceEngine.setTimeout(50);
									break;
							}
						}
						if(RaceEngine.autoMode)
						{
							RaceEngine.setTimeout(25);
						}
						// A tip stays for waitTicks, reduced by dt on each tick, and closes once
						// that is zero or less.
						if(RaceEngine.waitActive)
						{
							if(RaceEngine.waitTicks > 0)
							{
								RaceEngine.waitTicks -= dt;
							}
							else
							{
								RaceEngine.closeTip();
							}
						}
						// In auto mode the same wait is spent while play is neutral with a current
						// car; during a replay, replayTicks also counts down and ends auto mode
						// early when it goes negative.
						if(RaceEngine.raceStatus != 5)
						{
							int spend = dt;
							if(RaceEngine.autoMode)
							{
								if(RaceEngine.waitTicks > 0 && RaceEngine.isNeutral() && RaceEngine.currentCar != -1)
								{
									if(RaceEngine.replayActive)
									{
										if((RaceEngine.replayTicks -= spend) < 0)
										{
											RaceEngine.waitTicks = 0;
											RaceEngine.setAutoMode(false);
											Hud.resetMenu();
										}
									}
									RaceEngine.waitTicks -= spend;
								}
								else
								{
									RaceEngine.setAutoMode(false);
								}
							}
						}
						break;
					}
				}

			// Pause menu: keys 0x100 and 0x200 and soft keys 34 and 2 stop the clocks, set flag 1,
			// save the game and leave through GameFlow.changeState(4); 0x100 and 0x200 also ask to
			// confirm menus 31 and 35.
			case 5:
				if(RaceEngine.raceTime > 0)
				{
					if(Ui.keyPressed && Ui.prevMask == 0x100)
					{
						RaceEngine.clockRunning = false;
						RaceEngine.extensionRunning = false;
						Config.setFlag(1, true);
						Config.persistGame();
						GameFlow.dirtyFlag = false;
						GameFlow.confirmPending = true;
						GameFlow.menuId = 31;
					}
					else if(Ui.keyPressed && Ui.prevMask == 0x200)
					{
						RaceEngine.clockRunning = false;
						RaceEngine.extensionRunning = false;
						Config.setFlag(1, true);
						Config.persistGame();
						GameFlow.dirtyFlag = false;
						GameFlow.confirmPending = true;
						GameFlow.menuId = 35;
					}
					else if(!Ui.softKeyPressed)
					{
						break;
					}
					else if(Ui.pressedSoftKey == 27)
					{
						// Soft key 27 resumes the state that was paused; the clocks restart only
						// when no timeout is in use, and the soft keys of that state are restored.
						RaceEngine.nextState = RaceEngine.previousState;
						Ui.releaseSoftKey(2);
						Ui.releaseSoftKey(27);
						Ui.addSoftKey(140, 2);
						if(!actionDone)
						{
							RaceEngine.clockRunning = true;
							RaceEngine.extensionRunning = true;
						}
						if(RaceEngine.nextState == 3)
						{
							if(Config.viewMode != 1 || Config.team == 1)
							{
								Ui.addSoftKey(replayActive ? 27 : 141, 4);
							}
						}
						if(Hud.isMenuOpen())
						{
							Ui.addSoftKey(14, 4);
						}
						break;
					}
					else if(Ui.pressedSoftKey != 34 && Ui.pressedSoftKey != 2)
					{
						break;
					}
					else
					{
						RaceEngine.clockRunning = false;
						RaceEngine.extensionRunning = false;
						Config.setFlag(1, true);
						Config.persistGame();
						GameFlow.dirtyFlag = false;
						// Soft key 2 also clears the menu id and closes the submenu before
						// leaving.
						if(Ui.pressedSoftKey == 2)
						{
							GameFlow.menuId = 0;
							GameFlow.closeSubmenu();
						}
					}
					GameFlow.changeState(4);
				}
				break;

			// Result state: the entry frame announces the finished play, scores and moves the ball
			// by RaceEngine.currentAction, then the frame keeps simulating until nextEventTick is
			// reached.
			case 6:
				if(wasPlaying)
				{
					wasPlaying = false;
				}
				if((Ui.keyPressed || Ui.softKeyPressed && Ui.pressedSoftKey != 140)
						&& RaceEngine.raceTime > 0)
				{
					// With menu flag 2 set, key 0x1000 (side 0 only) or 0x80 picks menu flags 20
					// or 36; otherwise, after 10 ticks and with no pending score, a key sets the
					// wrap-up to raceTime 10, which has already passed.
					if((Camera.menuFlags & 0x2) == 2)
					{
						if(RaceEngine.playerSide == 0 && Ui.prevMask == 0x1000 || Ui.prevMask == 0x80)
						{
							if(Ui.prevMask == 0x1000)
							{
								Camera.menuFlags = 20;
							}
							else
							{
								Camera.menuFlags = 36;
							}
						}
					}
					else if(RaceEngine.raceTime > 10 && RaceEngine.pendingScore == 0)
					{
						nextEventTick = 10;
					}
				}
				// Entry frame of state 6; the wrap-up below needs a positive nextEventTick, and
				// after this entry sets it to -1 only the key press above makes it positive.
				if(RaceEngine.raceTime == 0)
				{
					if(RaceEngine.pendingScore == 0)
					{
						deferredReset = false;
					}
					else
					{
						deferredReset = true;
					}
					selectedIndex = -1;
					lastPlayIndex = -1;
					if(RaceEngine.currentAction != 4)
					{
						Tracer.trace(117);
					}
					Hud.resetMenu();
					Hud.setPlayerMarkers(false);
					nextEventTick = -1;
					RaceEngine.savePausedState();
					RaceEngine.resetBoost();
					RaceEngine.extendLimit();
					Camera.flushHud();
					Hud.resetState();
					menuMode = 0;
					// Each result writes its messages into Ui.textBuffer and places the ball;
					// setBallPosition with a negated value is used whenever the ball must be seen
					// from the other side.
					switch(RaceEngine.currentAction)
					{
						case 2:
							if(RaceEngine.gameType == 1)
							{
								RaceEngine.roundTimer();
								if(GameFlow.isValidIndex(RaceEngine.blockerCar))
								{
									showMessage(177);
									showMessage(181);
									RaceEngine.setBallPosition(RaceEngine.lineDist);
									if(RaceEngine.offenseTeam != RaceEngine.playerSide)
									{
										RaceEngine.setBallPosition(-RaceEngine.ballPos);
									}
								}
								else
								{
									if(Config.isSet(8192))
									{
										showMessage(205);
									}
									else
									{
										showMessage(181);
									}
									RaceEngine.setActionTarget((byte) 0, 0, 0);
									RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
									// After a change of possession the ball goes to the mirrored
									// line when lineDist is above -2880; otherwise to lineDist
									// when RaceEngine.isOnlineOwner, else to 2880.
									if(RaceEngine.lineDist > -2880)
									{
										RaceEngine.setBallPosition(-RaceEngine.lineDist);
									}
									else if(RaceEngine.isOnlineOwner())
									{
										RaceEngine.setBallPosition(RaceEngine.lineDist);
									}
									else
									{
										RaceEngine.setBallPosition(2880);
									}
									RaceEngine.updateBallLimit();
									if(Config.isSet(8192))
									{
										Ui.textBuffer.append(Assets.blank);
										// With option 8192 the message ends with 50 minus the ball
										// position divided by 288, made positive; ballPos -5760
										// gives 30.
										Ui.textBuffer.appendInt(50 - Math.abs(RaceEngine.ballPos / 288));
										Ui.textBuffer.append(".");
									}
								}
								RaceEngine.playPhase = 3;
								RaceEngine.downNumber = 0;
								RaceEngine.updateBallLimit();
								break;
							}
							else
							{
								if(GameFlow.isValidIndex(RaceEngine.kickCar))
								{
									showMessage(181);
									RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
									RaceEngine.downNumber = 0;
									RaceEngine.setBallPosition(-RaceEngine.lineDist);
									RaceEngine.updateBallLimit();
								}
							}
						// Case 2 reaches here when gameType is not 1, and this case then runs for
						// it as well.
						case 1:
							RaceEngine.roundTimer();
							if(RaceEngine.gameType == 2)
							{
								showMessage(168);
								RaceEngine.playPhase = 1;
								RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
								RaceEngine.downStart = 0;
								RaceEngine.setBallPosition(5760);
								RaceEngine.updateBallLimit();
								RaceEngine.clearOffsetFlag();
								break;
							}
							else
							{
								RaceEngine.playPhase = 3;
								RaceEngine.downStart = RaceEngine.actionX;
								RaceEngine.setBallPosition(RaceEngine.lineDist);
								if(RaceEngine.gameType == 1)
								{
									if(Config.team != RaceEngine.playerSide)
									{
										RaceEngine.setBallPosition(-RaceEngine.ballPos);
									}
									RaceEngine.downNumber = 0;
									RaceEngine.updateBallLimit();
								}
								else if(RaceEngine.closing == 0 && RaceEngine.ballPos <= RaceEngine.ballLimit)
								{
									if(RaceEngine.blockerCar != -1)
									{
										showMessage(351);
									}
									else
									{
										showMessage(180);
									}
									RaceEngine.downNumber = 0;
									RaceEngine.updateBallLimit();
								}
								else if(RaceEngine.closing != 0 || RaceEngine.tickCounter())
								{
									if(RaceEngine.closing == 0)
									{
										showMessage(179);
										RaceEngine.offenseTeam ^= 1;
									}
									RaceEngine.downNumber = 0;
									if(RaceEngine.offenseTeam != RaceEngine.playerSide)
									{
										RaceEngine.setBallPosition(-RaceEngine.ballPos);
									}
									RaceEngine.updateBallLimit();
								}
							}
							announceDown();
							// Message 207 is skipped only for a case-2 result that has a valid
							// kickCar.
							if(RaceEngine.currentAction != 2 || !GameFlow.isValidIndex(RaceEngine.kickCar))
							{
								showMessage(207);
							}
							break;

						case 3:
							if(RaceEngine.gameType == 2)
							{
								showMessage(168);
								RaceEngine.playPhase = 1;
								RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
								RaceEngine.downNumber = 0;
								RaceEngine.downStart = 0;
								RaceEngine.setBallPosition(5760);
								RaceEngine.ballLimit = 0;
								RaceEngine.clearOffsetFlag();
							}
							else if(!RaceEngine.hasPendingPit)
							{
								showMessage(206);
								RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
								RaceEngine.downStart = 0;
								// The other team takes over at the mirrored line, or at 8640 when
								// lineDist is at or below -14400.
								if(RaceEngine.lineDist <= -14400)
								{
									RaceEngine.setBallPosition(8640);
								}
								else
								{
									RaceEngine.setBallPosition(-RaceEngine.lineDist);
								}
								RaceEngine.downNumber = 0;
								RaceEngine.updateBallLimit();
								RaceEngine.roundTimer();
							}
							else
							{
								RaceEngine.playPhase = 3;
								if(RaceEngine.gameType == 1)
								{
									RaceEngine.roundTimer();
								}
								RaceEngine.downStart = RaceEngine.actionX;
								RaceEngine.setBallPosition(RaceEngine.lineDist);
								if(RaceEngine.gameType == 1)
								{
									if(RaceEngine.offenseTeam != RaceEngine.playerSide)
									{
										RaceEngine.setBallPosition(-RaceEngine.ballPos);
									}
									RaceEngine.downNumber = 0;
									RaceEngine.updateBallLimit();
								}
								else if(RaceEngine.closing == 0 && RaceEngine.ballPos <= RaceEngine.ballLimit)
								{
									if(RaceEngine.blockerCar != -1)
									{
										showMessage(351);
									}
									else
									{
										showMessage(180);
									}
									RaceEngine.downNumber = 0;
									RaceEngine.updateBallLimit();
								}
								else if(RaceEngine.closing != 0 || RaceEngine.tickCounter())
								{
									if(RaceEngine.closing == 0)
									{
										showMessage(179);
										RaceEngine.offenseTeam ^= 1;
									}
									RaceEngine.downNumber = 0;
									if(RaceEngine.offenseTeam != RaceEngine.playerSide)
									{
										RaceEngine.setBallPosition(-RaceEngine.ballPos);
									}
									RaceEngine.updateBallLimit();
									RaceEngine.roundTimer();
								}
								announceDown();
								if(RaceEngine.turnover)
								{
									showMessage(185);
								}
								else if(RaceEngine.trailCar != -1)
								{
									showMessage(182);
								}
							}
							break;

						case 4:
							if(RaceEngine.gameType == 2)
							{
								showMessage(167);
								// In gameType 2 this result adds 2 to the offense and hands over;
								// otherwise it adds 6 and sets down 4 with the ball at -13824, so
								// the next '#d' reads as the down-4 text.
								RaceEngine.pitCounts[RaceEngine.offenseTeam] += 2;
								RaceEngine.offenseTeam ^= 1;
								RaceEngine.playPhase = 1;
								RaceEngine.downNumber = 0;
								RaceEngine.setBallPosition(5760);
								RaceEngine.ballLimit = 0;
							}
							else
							{
								if(RaceEngine.fourthCar != -1 && RaceEngine.kickCar != -1)
								{
									showMessage(212);
								}
								else if(RaceEngine.blockerCar != -1)
								{
									showMessage(214);
								}
								else if(RaceEngine.tackleCar != -1)
								{
									showMessage(213);
								}
								else if(RaceEngine.trailCar != -1)
								{
									showMessage(211);
								}
								else
								{
									showMessage(210);
								}
								RaceEngine.pitCounts[RaceEngine.offenseTeam] += 6;
								RaceEngine.playPhase = 2;
								RaceEngine.downNumber = 4;
								RaceEngine.setBallPosition(-13824);
								RaceEngine.updateBallLimit();
							}
							RaceEngine.downStart = 0;
							RaceEngine.clearOffsetFlag();
							RaceEngine.roundTimer();
							break;

						// Adds 2 to the team not on offense, remembers the offense in lastTeam,
						// hands the ball over and sets the kickoff flag.
						case 5:
							showMessage(215);
							RaceEngine.playPhase = 1;
							RaceEngine.lastTeam = RaceEngine.offenseTeam;
							RaceEngine.pitCounts[RaceEngine.offenseTeam ^ 1] += 2;
							RaceEngine.offenseTeam ^= 1;
							RaceEngine.downNumber = 0;
							RaceEngine.downStart = 0;
							RaceEngine.setBallPosition(8640);
							RaceEngine.ballLimit = 0;
							RaceEngine.kickoff = true;
							RaceEngine.roundTimer();
							RaceEngine.clearOffsetFlag();
							break;

						case 6:
							if(RaceEngine.blockerCar != -1)
							{
								showMessage(351);
							}
							else
							{
								showMessage(176);
							}
							if(RaceEngine.gameType == 2)
							{
								showMessage(168);
								RaceEngine.playPhase = 1;
								RaceEngine.offenseTeam ^= 1;
								RaceEngine.downNumber = 0;
								RaceEngine.downStart = 0;
								RaceEngine.setBallPosition(5760);
								RaceEngine.ballLimit = 0;
								RaceEngine.clearOffsetFlag();
							}
							else
							{
								RaceEngine.playPhase = 3;
								if(RaceEngine.sixthCar != -1)
								{
									showMessage(178);
								}
								// A true tickCounter hands the ball to the other team at the
								// mirrored limit.
								if(RaceEngine.tickCounter())
								{
									showMessage(179);
									RaceEngine.offenseTeam ^= 1;
									RaceEngine.downNumber = 0;
									RaceEngine.setBallPosition(-RaceEngine.ballLimit);
									RaceEngine.updateBallLimit();
								}
							}
							RaceEngine.roundTimer();
							break;

						// gameType 2 adds 1 with message 166, otherwise 3 with message 201; either
						// way the other team restarts at 5760.
						case 7:
							if(RaceEngine.gameType == 2)
							{
								showMessage(166);
								RaceEngine.pitCounts[RaceEngine.offenseTeam]++;
							}
							else
							{
								showMessage(201);
								RaceEngine.pitCounts[RaceEngine.offenseTeam] += 3;
							}
							RaceEngine.roundTimer();
							RaceEngine.playPhase = 1;
							RaceEngine.offenseTeam ^= 1;
							RaceEngine.downNumber = 0;
							RaceEngine.downStart = 0;
							RaceEngine.setBallPosition(5760);
							RaceEngine.ballLimit = 0;
							RaceEngine.clearOffsetFlag();
							break;

						case 8:
							if(RaceEngine.gameType == 2)
							{
								showMessage(203);
								RaceEngine.playPhase = 1;
								RaceEngine.setBallPosition(5760);
								RaceEngine.ballLimit = 0;
								RaceEngine.clearOffsetFlag();
							}
							else
							{
								showMessage(202);
								// Example: ballPos -2880 gives -10 + 7 = -3, above -30, so the
								// ball goes to -(2016 - 2880) = 864; at -8928 or below it goes to
								// 8640.
								if(RaceEngine.ballPos / 288 + 7 > -30)
								{
									RaceEngine.setBallPosition(-(2016 + RaceEngine.ballPos));
								}
								else
								{
									RaceEngine.setBallPosition(8640);
								}
								RaceEngine.updateBallLimit();
							}
							RaceEngine.roundTimer();
							RaceEngine.offenseTeam ^= 1;
							RaceEngine.downNumber = 0;
							RaceEngine.downStart = 0;
							break;

						case 9:
							showMessage(204);
							if(RaceEngine.gameType == 1)
							{
								RaceEngine.offenseTeam = RaceEngine.playerSide ^ 1;
							}
							else if(RaceEngine.closing % 2 == 0)
							{
								RaceEngine.offenseTeam = Config.team ^ 1;
							}
							RaceEngine.downNumber = 0;
							RaceEngine.setBallPosition(8640);
							RaceEngine.updateBallLimit();
							RaceEngine.playPhase = 3;
							RaceEngine.roundTimer();
							break;

						case 10:
							// Near the end of the field the ball moves half way toward -14400:
							// ballPos -12960 becomes -14400 + 720 = -13680; elsewhere it moves
							// back 1440.
							if(RaceEngine.ballPos < -11520)
							{
								RaceEngine.setBallPosition(-14400 - (-14400 - RaceEngine.ballPos) / 2);
							}
							else
							{
								RaceEngine.setBallPosition(RaceEngine.ballPos - 1440);
							}
							// Reaching ballLimit resets the downs; the message depends on whether
							// centerY is below -11520.
							if(RaceEngine.ballPos <= RaceEngine.ballLimit)
							{
								RaceEngine.updateBallLimit();
								RaceEngine.downNumber = 0;
								if(Config.centerY < -11520)
								{
									showMessage(232);
								}
								else
								{
									showMessage(218);
								}
							}
							else if(Config.centerY < -11520)
							{
								showMessage(231);
							}
							else
							{
								showMessage(217);
							}
							RaceEngine.setActionTarget((byte) 0, 0, 0);
							RaceEngine.roundTimer();
							break;
					}
					// Text 234 follows only when no score is pending, and the saving is deferred
					// in the same case.
					if(RaceEngine.pendingScore == 0)
					{
						showMessage(234);
					}
					Hud.showFlash(-1);
					Ui.releaseSoftKey(140);
					Camera.resetHud();
					if(!actionDone)
					{
						RaceEngine.extendLimit();
					}
					GameFlow.cursorPosition[0] = 0;
					GameFlow.cursorPosition[1] = 0;
					GameFlow.cpuTurn = false;
					if(!deferredReset)
					{
						RaceEngine.restoreState();
						Config.persistProgress();
						Config.persistGame();
						Config.persistOptions();
					}
					Hud.resetMenu();
				}
				else if(RaceEngine.raceTime == 30)
				{
					GameFlow.cpuTurn = true;
				}
				RaceEngine.updateTimer(dt);
				ActorController.updateState();
				RaceEngine.prepareGrid();
				Camera.updateScroll();
				Renderer.update();
				Hud.update();
				// Wrap-up once raceTime reaches nextEventTick: apply the score delta unless paused
				// or in gameType 1, save when deferred, then go to state 7 when the last period is
				// over with unequal scores or time is out, else back to play selection.
				if(nextEventTick > 0 && RaceEngine.raceTime >= nextEventTick)
				{
					Hud.resetState();
					if(!RaceEngine.pausedSaved && RaceEngine.gameType != 1)
					{
						LevelMenu.applyScore(RaceEngine.savedDelta);
					}
					if(deferredReset)
					{
						RaceEngine.restoreState();
						Config.persistProgress();
						Config.persistGame();
						Config.persistOptions();
					}
					Camera.flushHud();
					if((Config.quarter > 3 && Config.scores[0] != Config.scores[1])
							|| (Config.roundMs == 0 && Config.viewMode != 2))
					{
						RaceEngine.nextState = 7;
					}
					else
					{
						RaceEngine.nextState = 2;
					}
					Hud.resetState();
				}
				break;

			// End-of-period state: the panel and play menu are hidden on every frame while the
			// stats screen runs.
			case 7:
				Camera.panelVisible = false;
				Camera.closePanel();
				replayActive = false;
				overlayShown = false;
				// 0x1010 steps the stats screen and, once Hud.advanceStats returns true, allows
				// the period change; 0x20000 after the end text confirms the restart through value
				// 2.
				if((Ui.pressedKeys & 0x1010) != 0 && RaceEngine.raceTime > 0)
				{
					Ui.resetKeys();
					if(Hud.advanceStats())
					{
						nextEventTick = 1;
					}
				}
				else if(endRequested && ((Ui.pressedKeys & 0x20000) != 0) && RaceEngine.raceTime > 0)
				{
					Ui.resetKeys();
					Hud.resetState();
					nextEventTick = 2;
				}
				if(Hud.stage == 1)
				{
					Ui.scrollText(4);
				}
				if(RaceEngine.raceTime == 0)
				{
					Hud.startStats();
					nextEventTick = 0;
					RaceEngine.enableFlag();
					// Records the result after the third quarter or later, only when scores
					// differ, and a separate trace in quarter 1.
					if(Config.quarter > 2)
					{
						if(Config.scores[0] > Config.scores[1])
						{
							Tracer.trace(106);
						}
						else if(Config.scores[0] < Config.scores[1])
						{
							Tracer.trace(104);
						}
					}
					else if(Config.quarter == 1)
					{
						Tracer.trace(107);
					}
				}
				Hud.tooltipShown = false;
				Hud.update();
				// Runs once input has set nextEventTick, after 20 ticks, unless the game is
				// already over.
				if(RaceEngine.raceTime > 20 && nextEventTick != 0 && !FootballGame.gameOver)
				{
					Hud.statsVisible = false;
					Tracer.flush();
					switch(Config.quarter)
					{
						// From quarter 3 on, unequal scores end the match; equal scores end it too
						// when option 256 is off, past quarter 3, periods remain and no key is
						// held; otherwise another period starts with a random team, 2 timeouts and
						// the ball at 5760.
						default:
							if(Config.scores[0] != Config.scores[1])
							{
								quitRequested = true;
							}
							else if(!Config.isSet(256) && Config.quarter > 3 && Config.periodsLeft > 0
									&& !RaceEngine.isKeyHeld() && Config.scores[0] == Config.scores[1])
							{
								quitRequested = true;
							}
							else
							{
								Config.quarter++;
								RaceEngine.setActiveTeam(RaceEngine.randomBool() ? 0 : 1);
								Config.timeouts = 2;
								Config.viewMode = 1;
								Config.downCount = 0;
								RaceEngine.setThrottle(0);
								RaceEngine.setHeading(5760);
								RaceEngine.clearOffsetFlag();
								Config.persistGame();
								Config.persistOptions();
							}
							break;

						// Quarters 0 and 2 just advance; quarter 1 also gives the ball to the
						// other side with 3 timeouts.
						case 0:
						case 2:
							Config.quarter++;
							Config.persistGame();
							Config.persistOptions();
							break;

						case 1:
							Config.quarter++;
							RaceEngine.setActiveTeam(Config.currentTeam ^ 1);
							RaceEngine.playerSide = Config.team ^ 1;
							Config.timeouts = 3;
							Config.viewMode = 1;
							Config.downCount = 0;
							RaceEngine.setThrottle(0);
							RaceEngine.setHeading(5760);
							RaceEngine.clearOffsetFlag();
							Config.persistGame();
							Config.persistOptions();
							break;
					}
					if(!quitRequested)
					{
						RaceEngine.resetTimer();
						RaceEngine.resetBoost();
					}
					if(!FootballGame.overtimeFlag)
					{
						Camera.flushHud();
					}
					// The first pass shows the final score and sets overtimeFlag, with
					// nextEventTick 0 so another input is needed; the next pass either shows text
					// 233 and waits for the restart key, restarts the whole match on value 2, or
					// sets gameOver.
					if(quitRequested)
					{
						if(FootballGame.overtimeFlag)
						{
							if(Config.periodsLeft == 0 && Config.scores[1] >= Config.scores[0] && !endRequested)
							{
								Assets.loadTextInto(233, Ui.textBuffer);
								Hud.showFlash(-1);
								nextEventTick = 0;
								endRequested = true;
							}
							else if(endRequested && nextEventTick == 2)
							{
								Config.setFlag(65536, false);
								RaceEngine.reset(true);
								resetState();
								RaceEngine.restartRace();
								ActorController.resetState();
								Hud.reset();
								for(short s = 0; s < 22; s++)
								{
									RaceEngine.cars[s].setUp(s);
								}
								tickCount = 0;
								FootballGame.elapsedTime = 0;
								frameTicks = 0;
								Camera.flushHud();
								Config.persistProgress();
								Config.persistGame();
								Config.persistOptions();
							}
							else
							{
								FootballGame.gameOver = true;
							}
						}
						else
						{
							// The winner's team name leads with text 324 when scores differ, else
							// text 61; the score is written winner first, so 14 to 21 reads "21 -
							// 14".
							int rank = Config.userTeam;
							int winner = 0;
							if(Config.scores[1] > Config.scores[0])
							{
								rank = Config.opponentTeam;
								winner = 1;
							}
							Ui.textBuffer.setLength(0);
							if(Config.scores[winner] != Config.scores[winner ^ 1])
							{
								Ui.textBuffer.append(League.teams[rank].name);
								Ui.textBuffer.append(Assets.blank);
								Ui.textBuffer.append(Assets.getText(324));
							}
							else
							{
								Ui.textBuffer.append(Assets.getText(61));
							}
							Ui.textBuffer.appendInt(Config.scores[winner]);
							Ui.textBuffer.append(" - ");
							Ui.textBuffer.appendInt(Config.scores[winner ^ 1]);
							Ui.textBuffer.append("|");
							Ui.textBuffer.append(Assets.getText(156));
							Hud.showFlash(-1);
							nextEventTick = 0;
							FootballGame.overtimeFlag = true;
						}
					}
					else
					{
						RaceEngine.nextState = 2;
					}
					Config.persistGame();
					Config.persistOptions();
				}
				break;
		}
		// Banner fade with option 131072: state 1 brightens fadeStep toward 9, state 3 dims it
		// toward 0, and fadePos scrolls left until -fadeLength.
		if(Config.isSet(131072))
		{
			if(Config.overlayState != 0 && RaceEngine.raceStatus != 5)
			{
				if(Config.overlayState == 3 && Camera.fadeStep > 0)
				{
					Camera.fadeStep--;
				}
				if(Config.overlayState == 1 && Camera.fadeStep < 9)
				{
					Camera.fadeStep++;
				}
				if(Camera.fadePos > -Camera.fadeLength)
				{
					Camera.fadePos--;
				}
				// Fully dimmed returns to state 0 and starts the queued banner, or stamps warnTime
				// so the next hint waits 80 ticks; fully bright becomes state 2, and a text
				// scrolled within 11 of its length starts fading out.
				if(Camera.fadeStep <= 0 && Config.overlayState != 0)
				{
					Config.overlayState = 0;
					if(Camera.pendingOverlay != -1)
					{
						startOverlay(Camera.pendingOverlay);
					}
					else
					{
						RaceEngine.warnTime = RaceEngine.raceTime;
					}
				}
				else if(Camera.fadeStep >= 9 && Config.overlayState != 2)
				{
					Config.overlayState = 2;
				}
				else if(Camera.fadePos <= -Camera.fadeLength + 11 && Config.overlayState != 3)
				{
					Config.overlayState = 3;
				}
			}
		}
		RaceEngine.applyPendingState();
		if(FootballGame.gameOver)
		{
			Engine.endGame();
		}
	}

	/**
	 * Starts a banner at once when none is showing, otherwise fades the current one out and queues
	 * this id; only one id is queued, so a later call replaces an earlier one.
	 */
	private static void startOverlay(int overlayId)
	{
		if(Config.overlayState == 0)
		{
			Config.overlayState = 1;
			Camera.fadeStep = 0;
			Assets.loadTextInto(overlayId, Camera.messageBuffer);
			Camera.fadeLength = GameFlow.fontNormal.measure(Camera.messageBuffer);
			// The text starts at the right edge of the display, the full width.
			Camera.fadePos = 100 * Display2.display.getWidth() / 100;
			Camera.pendingOverlay = -1;
		}
		else
		{
			Config.overlayState = 3;
			Camera.pendingOverlay = overlayId;
		}
	}

	/**
	 * Draws the frame for the current state; nothing is drawn during the first two ticks of a
	 * state.
	 */
	final static void render(final Graphics2 gfx)
	{
		if(RaceEngine.raceTime < 2)
		{
			return;
		}
		gfx.translate(Camera.view.originX, Camera.view.originY);
		// overlayShown still holds the previous frame's value here, so the field is skipped while
		// the play menu covers it.
		if(!overlayShown)
		{
			Camera.drawField(gfx, 240 + Camera.getOffsetX(), 540 + Camera.getOffsetY());
		}
		Renderer.drawLayers(gfx);
		// Pause screen: draws the play menu only if it was showing, lays out text 235 on the first
		// paused frame, and returns with the view translation still applied.
		if(RaceEngine.raceStatus == 5)
		{
			if(overlayShown)
			{
				LevelMenu.draw(gfx, replayActive);
			}
			if(!introShown)
			{
				introShown = true;
				Camera.clipBounds.set(0, 0, 100 * Display2.display.getWidth() / 100, 100
						* Display2.display.getHeight() / 100);
				Ui.layoutText(235, Ui.fonts[0], Camera.clipBounds, 0x3);
			}
			Ui.drawSoftKeyBar(gfx, 17, true);
			return;
		}
		// The first frame after a pause resets the HUD state once.
		if(introShown)
		{
			introShown = false;
			Hud.resetState();
		}
		gfx.translate(-Camera.view.originX, -Camera.view.originY);
		if(Camera.panelVisible)
		{
			Camera.drawPanel(gfx);
		}
		if(Hud.tooltipShown)
		{
			Hud.drawPlayerTooltip(gfx);
		}
		Hud.drawHud(gfx);
		Hud.paint(gfx);
		if(Hud.statsVisible)
		{
			Ui.releaseSoftKey(140);
			Hud.drawStats(gfx);
		}
		if(Camera.overlayOn)
		{
			Camera.drawHighlight(gfx);
		}
		// Recomputed below for the next frame; the play menu is drawn only for the human side, in
		// state 2 or in state 3 replay.
		overlayShown = false;
		if(RaceEngine.raceTime > 0
				&& (Config.viewMode != 1 || Config.viewMode == 1 && Config.team == 1))
		{
			if(RaceEngine.raceStatus == 2)
			{
				overlayShown = true;
				LevelMenu.draw(gfx, false);
			}
			else if(RaceEngine.raceStatus == 3)
			{
				// A key released in the same state as the previous mask is dropped so it cannot
				// act on the menu twice.
				if(Ui.lastReleased == Ui.prevMask)
				{
					Ui.resetKeys();
				}
				if(replayActive)
				{
					overlayShown = true;
					LevelMenu.draw(gfx, true);
				}
			}
		}
		if(Hud.flashing)
		{
			Camera.view.paint(gfx);
			Ui.drawSoftKeyBar(gfx, 17, true);
		}
		// The tip is drawn over the HUD and closed as soon as the active car's carState is not 4.
		if(RaceEngine.waitActive)
		{
			Camera.drawHud(gfx);
			if(RaceEngine.getActiveCar().carState != 4)
			{
				RaceEngine.closeTip();
			}
		}
		if(Config.isSet(131072))
		{
			Camera.drawBorder(gfx);
		}
	}

	static int getFrameTicks()
	{
		return frameTicks;
	}

	/**
	 * Loads the screen in steps, each run only when GameFlow.nextLoadStep allows; a step that
	 * throws reports its position through GameFlow.loadFailed, and Display2.sync is called between
	 * steps. Calls without a step check, such as the camera reset and sprite page 0, run on every
	 * call; it returns true whenever it returns normally.
	 */
	static boolean reinitialize()
	{
		if(GameFlow.nextLoadStep())
		{
			try
			{
				resetState();
				Renderer.reset();
				GameFlow.mainPanel.set(0, 0, Camera.view.width, Camera.view.height);
				Renderer.setTarget(GameFlow.mainPanel);
				Display2.sync();
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 834);
			}
		}
		if(GameFlow.nextLoadStep())
		{
			try
			{
				RaceEngine.startRace();
				Display2.sync();
				Camera.rebuildLayout();
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 849);
			}
		}
		Camera.resetCamera();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				Camera.switchView(0, false);
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 862);
			}
		}
		if(GameFlow.nextLoadStep())
		{
			try
			{
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 868);
			}
		}
		if(GameFlow.nextLoadStep())
		{
			try
			{
				Camera.loadResources();
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 876);
			}
		}
		Sprites.clear();
		Sprites.loadPage(0);
		Display2.sync();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				ActorController.initState();
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 932);
			}
		}
		Display2.sync();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				// Every one of the 22 cars is set up with its own index.
				for(short s = 0; s < 22; s += 1)
				{
					RaceEngine.cars[s].setUp(s);
				}
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 948);
			}
		}
		Display2.sync();
		Hud.loadAssets();
		Display2.sync();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				LevelMenu.loadImages();
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 967);
			}
		}
		Display2.sync();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				Sprites.loadPage(1);
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 977);
			}
		}
		Display2.sync();
		if(GameFlow.nextLoadStep())
		{
			try
			{
				// Timers are cleared last so loading time does not count toward the first frame's
				// delta.
				tickCount = 0;
				elapsedTime = 0;
				frameTicks = 0;
				Display2.sync();
			}
			catch(Exception e)
			{
				GameFlow.loadFailed("playScreen.java", 1001);
			}
		}
		return true;
	}

	/**
	 * Appends the down summary chosen from the closing phase, which cars are set, a pending pit
	 * and the sign of yardDelta; some combinations append nothing.
	 */
	private final static void announceDown()
	{
		// Each position is divided by 288 before subtracting, so remainders are dropped
		// separately: 2900 and 2500 past the offset give 10 - 8 = 2, a positive delta.
		int yardDelta = (Config.centerY - Config.offset) / 288
				- (RaceEngine.lineDist - Config.offset) / 288;
		if(RaceEngine.closing != 0)
		{
			if(RaceEngine.blockerCar != -1)
			{
				showMessage(177);
				if(RaceEngine.kickCar != -1)
				{
					showMessage(184);
				}
				return;
			}
			if(RaceEngine.trailCar != -1)
			{
				showMessage(183);
				return;
			}
			if(RaceEngine.kickCar != -1 && RaceEngine.currentAction != 2)
			{
				showMessage(187);
				return;
			}
			// A tackle during the closing phase returns without a message.
			if(RaceEngine.tackleCar != -1)
			{
				return;
			}
		}
		else
		{
			if(RaceEngine.leaderCar != -1)
			{
				if(RaceEngine.trailCar != -1)
				{
					if(RaceEngine.hasPendingPit)
					{
						if(yardDelta > 0)
						{
							showMessage(170);
							return;
						}
						if(yardDelta < 0)
						{
							showMessage(172);
							return;
						}
						showMessage(171);
						return;
					}
					showMessage(177);
					return;
				}
			}
			else
			{
				if(RaceEngine.tackleCar != -1)
				{
					// A tackle by a player of the selected car's team gets 216, any other 187.
					if(RaceEngine.cars[RaceEngine.tackleCar].team == RaceEngine.getSelectedCar().team)
					{
						showMessage(216);
						return;
					}
					showMessage(187);
					return;
				}
				if(RaceEngine.hasPendingPit)
				{
					if(yardDelta > 0)
					{
						showMessage(173);
						return;
					}
					if(yardDelta < 0)
					{
						showMessage(175);
						return;
					}
					showMessage(174);
					return;
				}
				showMessage(177);
				return;
			}
		}
	}

	/**
	 * Expands the template text into the buffer chosen by menuMode, then appends a blank
	 * separator. A '#' starts a code that is replaced by a name or number; the text up to and
	 * including the next '#' is then skipped. Example: "#d# and" becomes "1st down and" when
	 * downNumber is 0.
	 */
	final static void showMessage(int messageId)
	{
		int flag = 0;
		MutableString src = Assets.getText(messageId);
		int pos = 0;
		int len = src.getLength();
		MutableString dst = null;
		// A menuMode other than 0, 1 or 2 leaves dst null.
		switch(menuMode)
		{
			default:
				break;
			case 0:
				dst = Ui.textBuffer;
				break;
			case 1:
				dst = Camera.textBufferA;
				break;
			case 2:
				dst = Camera.textBufferB;
				break;
		}
		while(pos < len)
		{
			if(src.charAt(pos) == '#')
			{
				pos++;
				switch(src.charAt(pos))
				{
					default:
						dst.append(placeholderText);
						break;

					case 'd':
						{
							// Down 4 always reads as the touchdown text, so the repeat-down branch
							// after it is never taken.
							if(RaceEngine.downNumber == 4)
							{
								dst.append("Touchdown");
							}
							else if(RaceEngine.downNumber == 4 && Config.downCount == 4)
							{
								dst.append("Repeat down");
							}
							else
							{
								if(RaceEngine.downNumber == 0)
								{
									dst.append("1st down");
								}
								else if(RaceEngine.downNumber == 1)
								{
									dst.append("2nd down");
								}
								else if(RaceEngine.downNumber == 2)
								{
									dst.append("3rd down");
								}
								else
								{
									dst.append("4th down");
								}
							}
							break;
						}
					case 'n':
						break;

					case 'k':
						if(GameFlow.isValidIndex(RaceEngine.tackleCar))
						{
							dst.append(RaceEngine.cars[RaceEngine.tackleCar].stats.getName());
						}
						break;

					// Yard gap between centerY and the line; with gameType 1 or a kicker it is
					// instead the gap of two field marks clamped to 0 to 100, for example lineDist
					// 2880 and bonusC 0 give 60 - 50 = 10.
					case 'g':
						{
							int diff = (Config.centerY - Config.offset) / 288
									- (RaceEngine.lineDist - Config.offset) / 288;
							if(RaceEngine.gameType == 1 || RaceEngine.kickCar != -1)
							{
								int a;
								if((a = 50 + RaceEngine.lineDist / 288) < 0)
								{
									a = 0;
								}
								if(a > 100)
								{
									a = 100;
								}
								int b;
								if((b = 50 + RaceEngine.bonusC / 288) < 0)
								{
									b = 0;
								}
								if(b > 100)
								{
									b = 100;
								}
								diff = a - b;
							}
							// A code written as "gn" keeps the sign; plain "g" prints the absolute
							// gap.
							if(src.charAt(pos + 1) != 'n')
							{
								diff = Math.abs(diff);
							}
							dst.appendInt(diff);
							break;
						}
					case 's':
						dst.appendInt(50 - Math.abs(RaceEngine.lineDist / 288));
						break;

					case 'p':
						if(RaceEngine.actionTarget != null)
						{
							dst.append(RaceEngine.actionTarget.stats.getName());
						}
						break;

					case 'c':
						if(RaceEngine.hasPendingPit)
						{
							dst.append(RaceEngine.cars[RaceEngine.activeSlot].stats.getName());
							if(RaceEngine.closing != 0
									|| (RaceEngine.gameType == 1 && RaceEngine.tackleCar != -1 && RaceEngine.cars[RaceEngine.tackleCar].team == RaceEngine.cars[RaceEngine.activeSlot].team))
							{
								appendTeamName(dst, RaceEngine.cars[RaceEngine.activeSlot].team);
							}
						}
						break;

					case 'b':
						dst.append(RaceEngine.cars[RaceEngine.sixthCar].stats.getName());
						break;

					case 'i':
						pos++;
						switch(src.charAt(pos))
						{
							case 'd':
								{
									dst.append(RaceEngine.cars[RaceEngine.trailCar].stats.getName());
									break;
								}
							case 'n':
								if(GameFlow.isValidIndex(RaceEngine.leaderCar))
								{
									dst.append(RaceEngine.cars[RaceEngine.leaderCar].stats.getName());
								}
								break;
						}
						break;

					// When trailCar is not a valid index, flag stays 1 and the whole destination
					// is emptied at the end instead of printing a partial line.
					case 't':
						{
							flag = 1;
							if(GameFlow.isValidIndex(RaceEngine.trailCar))
							{
								dst.append(RaceEngine.cars[RaceEngine.trailCar].stats.getName());
								flag = 0;
							}
							if(RaceEngine.closing != 0 && GameFlow.isValidIndex(RaceEngine.trailCar))
							{
								appendTeamName(dst, RaceEngine.cars[RaceEngine.trailCar].team);
								flag = 0;
							}
							break;
						}
					case 'I':
						{
							int pct;
							// Prints the leader's field mark, 50 minus z / 288 made positive,
							// raised to 1 when it would be 0 or less.
							if((pct = 50 - Math.abs(RaceEngine.cars[RaceEngine.leaderCar].position.z / 288)) <= 0)
							{
								pct = 1;
							}
							dst.appendInt(pct);
							break;
						}
					case 'r':
						pos++;
						switch(src.charAt(pos))
						{
							case 's':
								{
									dst.appendInt(50 - Math.abs(RaceEngine.bonusC / 288));
									break;
								}
							case 'e':
								if(GameFlow.isValidIndex(RaceEngine.kickCar))
								{
									dst.append(RaceEngine.cars[RaceEngine.kickCar].stats.getName());
									appendTeamName(dst, RaceEngine.cars[RaceEngine.kickCar].team);
								}
								break;
							default:
								dst.append(placeholderText);
								break;
						}
						break;

					case 'f':
						pos++;
						switch(src.charAt(pos))
						{
							case 'g':
								{
									// Prints 67 plus centerY divided by 288; centerY -5760 gives
									// 47.
									dst.appendInt(67 + Config.centerY / 288);
									break;
								}
							case 'u':
								if(GameFlow.isValidIndex(RaceEngine.blockerCar))
								{
									dst.append(RaceEngine.cars[RaceEngine.blockerCar].stats.getName());
									appendTeamName(dst, RaceEngine.cars[RaceEngine.blockerCar].team);
								}
								break;
							case 's':
								{
									dst.appendInt(50 - Math.abs(RaceEngine.bonusA / 288));
									break;
								}
							default:
								dst.append(placeholderText);
								break;
						}
						break;
				}
				// Skips to the character after the closing '#', or stops at a 0 character.
				while(src.charAt(pos) != 0 && src.charAt(pos++) != '#')
					;
				continue;
			}
			// Plain characters are copied one at a time by growing the buffer and setting the new
			// last character.
			int dstLen = dst.getLength();
			dst.setLength(dstLen + 1);
			dst.setChar(dstLen, src.charAt(pos++));
		}
		if(flag == 0)
		{
			dst.append(Assets.blank);
		}
		else
		{
			dst.setLength(0);
		}
	}

	/**
	 * Restricts the bounds once the view has switched: x within ±6192 and z from 20160 to 5760
	 * before centerY, only for an offensive play with flag bit 1 outside viewMode 1.
	 */
	private static void applyRunBlock()
	{
		if(Config.viewMode != 1 && (offensePlay.flags & 2) != 0)
		{
			RaceEngine.setBoundsA(-6192, 6192);
			RaceEngine.setBoundsB(Config.centerY - 20160, Config.centerY - 5760);
		}
	}

	/**
	 * Adds a blank and then a team name: the user's team for 0, the opponent's for any other
	 * value.
	 */
	private static void appendTeamName(MutableString dst, int team)
	{
		dst.append(Assets.blank);
		if(team == 0)
		{
			dst.append(Config.userTeamInfo.name);
		}
		else
		{
			dst.append(Config.opponentTeamInfo.name);
		}
	}

	/**
	 * Moves the player of a formation slot to the first -1 entry of freeSlots so it is reassigned
	 * once idle again; when freeSlots has no -1 entry the index is not recorded, but the slot is
	 * still emptied.
	 */
	final static void releaseSlot(int slot)
	{
		int i = 0;
		while(i != freeSlots.length)
		{
			if(freeSlots[i] == -1)
			{
				freeSlots[i] = selectedPlayers[slot].index;
				break;
			}
			i++;
		}
		selectedPlayers[slot] = null;
	}
}
