/*
 * Routes Android touch events to the sprites of a Mastermind screen and turns them into game
 * actions: dropping candidate pegs on the board or the code panel, removing and swapping pegs,
 * scoring with feedback pegs, menu and settings buttons, and swipes. dispatchTouch copies the
 * event and refreshes controller, then processTouch claims currentTouchTarget for the first sprite
 * touched and branches on that sprite's parentId to one handler per panel. The handlers share the
 * dragging and touchActive flags, the drag offsets, the swipe start, the pending gesture object
 * and the long-press task. Any ending action (up, cancel, outside, scroll) ends in
 * clearTouchState, which releases the owner so the next down can claim a new one.
 */
package app.game;

import android.content.SharedPreferences;
import android.view.MotionEvent;


import grid.TableroPanel;
import board.Cell;

import game.screen.CodigoPanel;

import app.input.BoardTouchHandler;
import app.input.GameStateUpdater;
import app.input.GestureHandler;
import input.GestureTouchHandler;
import app.input.MenuTouchHandler;
import app.input.StoreLinkHandler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import com.google.android.material.snackbar.Snackbar;

import pieces.Piece;

import rc4812.android.classicmasterthinker.R;

import scores.RecordsPanel;

import session.SessionFlags;

import game.GameState;

import sound.SoundPlayer;

import sprites.Sprite;

import app.mastermind.GameRecord;
import app.mastermind.MastermindGame;

import records.RecordKeys;

import widget.LabelFormatter;

import mastermind.board.BoardView;

/**
 * Singleton reached through getInstance; one instance keeps the drag and gesture state from one
 * event of a touch sequence to the next.
 */
public final class TouchHandler {

	// active gesture handler (menu, board scroll, store link, ...)
	public GestureHandler gesture;

	/**
	 * Distance from the finger to the dragged piece's top-left corner, so later moves keep the
	 * piece at the same spot under the finger; the record drag derives it from the piece position,
	 * handlePieceDrag sets it to half the piece size.
	 */
	public float dragOffsetX, dragOffsetY;

	/**
	 * Coordinates of the event being processed, stored by processTouch before any handler runs;
	 * handlers read these fields instead of the event.
	 */
	public float touchX, touchY;

	/**
	 * X of the first move of a swipe; the distance from it is compared with getMinDimension times
	 * 2 for menu tiles and times 10 for the settings swipe.
	 */
	public float swipeStartX;

	// ghost copy of a placed piece while it is dragged
	public Piece draggedPiece;

	// sprite that currently owns the touch sequence
	public AtomicReference currentTouchTarget = null;

	// game state access
	public final GameController game;

	/**
	 * Same object as game.game at construction; being final, it keeps pointing there even if
	 * game.game is reassigned later, and the methods read both.
	 */
	public final MastermindGame gameState;

	// game board panel
	public TableroPanel panTablero;

	/**
	 * Becomes true once a move turns a press into a drag; release handlers use it to choose
	 * between drop logic and tap logic.
	 */
	public final AtomicBoolean dragging;

	/**
	 * Set by the down handlers; move handlers play the pick-up sound only when it is false, i.e.
	 * when a drag starts without a down seen by that handler.
	 */
	public final AtomicBoolean touchActive;

	// long-press detection
	public final AtomicBoolean longPressFired;

	/**
	 * Pending task posted with an 850 ms delay by handleLongPress; non-null means a long press is
	 * still waiting and blocks scheduling another.
	 */
	public LongPressTask longPressTask;

	/**
	 * Refreshed from game.panels on every dispatchTouch; handlers call it without null checks, so
	 * they rely on dispatchTouch having set it.
	 */
	public BoardView controller;

	// lock for creating gesture handlers
	public final Object lock;

	/**
	 * Starts with no owner, no gesture, no pending long press and all flags false; game state
	 * comes from the GameController singleton.
	 */
	public TouchHandler() {
		currentTouchTarget = new AtomicReference<>(null);
		this.game = GameController.getInstance();
		this.gameState = game.game;
		this.panTablero = null;
		dragging = new AtomicBoolean(false);
		touchActive = new AtomicBoolean(false);
		longPressFired = new AtomicBoolean(false);
		longPressTask = null;
		controller = null;
		lock = new Object();
	}

	/**
	 * Drops the shared instance so the next getInstance builds a new one that picks up the current
	 * GameController game.
	 */
	public static void clearInstance() {
		synchronized (TouchHandlerHolder.class) {
			TouchHandlerHolder.instance = null;
		}
	}

	/**
	 * Lazily creates the instance with a double null check around a class lock.
	 */
	public static TouchHandler getInstance() {
		if (TouchHandlerHolder.instance == null) {
			synchronized (TouchHandler.class) {
				if (TouchHandlerHolder.instance == null) {
					TouchHandlerHolder.instance = new TouchHandler();
				}
			}
		}
		return TouchHandlerHolder.instance;
	}

	// ----- Menu tile press -----

	public final void handleMenuTouch(Sprite spr) {
		// Handles the press of a menu tile: clears the selection, stops the sound playing, plays a
		// click, marks the tile pressed and starts a fresh gesture; ids 91 and 90 install the
		// handler that the release completes, and id 99 in two-player mode checks the secret code.
		int touchType = spr.id;

		// The candidate selection is dropped on any menu press, so a pending placement can't
		// survive into the new screen.
		game.clearSelection();
		if (game.game.soundEnabled) {
			// stop current sound
			SoundPlayer player = game.soundPlayer;
			if (player != null) {
				player.stopCurrentSound();
			}
		}
		// Id 99 gets no sound here; in two-player mode the check below plays 10 when the code is
		// accepted or 4 when it is not.
		if (touchType != 99) {
			game.playSound(touchType == 91 ? /* go.mp3 multisound */10 : 4);
		}
		spr.onPress();
		// Any handler from an earlier sequence is discarded before a new one is chosen.
		gesture = null;
		dragging.set(false);
		// touchActive true makes the move case of handleCodeTouch ignore the rest of this
		// sequence, so a press can't also fire as a swipe.
		touchActive.set(true);

		// Id 91 in two-player mode installs no gesture; its release in handleCodeTouch then resets
		// the board.
		if (touchType == 91) {
			if (!gameState.isTwoPlayer()) {
				gesture = new GameStateUpdater();
				return;
			}
		} else if (touchType == 90) {
			gesture = new MenuTouchHandler();
			return;
		} else if (touchType == 99 && gameState.isTwoPlayer()) {
			// two-player mode: validate the entered secret code
			MastermindGame state = game.game;
			// A 0 in the secret marks an unfilled slot; the check only runs when blank colors are
			// not allowed.
			boolean hasEmpty = false;
			if (!state.allowBlankColor) {
				for (int i = 0; i < state.secret.length; i++) {
					if (state.secret[i] == 0) {
						hasEmpty = true;
						break;
					}
				}
			}
			// Pairwise comparison of all slots; for {1, 2, 1, 3} the pair i = 0, k = 2 matches.
			// Blank slots compare too, so with blanks allowed and repeats not, {0, 0, 1, 2} counts
			// as repeated.
			boolean hasRepeats = false;
			if (!state.allowRepeats) {
				for (int i = 0; i < state.secret.length - 1 && !hasRepeats; i++) {
					for (int k = i + 1; k < state.secret.length; k++) {
						if (state.secret[i] == state.secret[k]) {
							hasRepeats = true;
							break;
						}
					}
				}
			}
			// 1 = valid, 2 = empty hole, 3 = repeated elements, 4 = both
			int codeError;
			// Both faults give 4, so the message can name both reasons.
			if (hasEmpty && hasRepeats) {
				codeError = 4;
			} else if (hasRepeats) {
				codeError = 3;
			} else if (hasEmpty) {
				codeError = 2;
			} else {
				codeError = 1;
			}
			boolean valid = codeError == 1;
			if (!valid) {
				// The localized message is used only when the array has exactly four entries:
				// title, intro, reason for repeats and settings hint; otherwise the English
				// fallbacks below apply.
				String[] lines = game.loadStringArray(R.array.mensaje_codigo_incorrecto);
				boolean hasLines = lines != null && lines.length == 4;
				String title = hasLines ? lines[0] : "INCORRECT CODE";
				String intro = hasLines ? lines[1] : "The code has";
				String hint = hasLines ? lines[3] : "you must activate it in the settings";
				String reason;
				// Reason by case: 2 gives the empty-hole string, 3 gives lines[2] or "repeated
				// elements", and 4 gives the empty-hole string plus " + " in front of lines[2] or
				// "repeated elements".
				if (codeError != 2) {
					reason = "repeated elements";
					if (codeError != 3) {
						if (codeError == 4) {
							String emptyHole = LabelFormatter.getString(R.string.hueco_vacio, "Empty hole", game.activity)
									.concat(" + ");
							if (hasLines) {
								reason = lines[2];
							}
							reason = emptyHole.concat(reason);
						}
					} else if (hasLines) {
						reason = lines[2];
					}
				} else {
					reason = LabelFormatter.getString(R.string.hueco_vacio, "Empty hole", game.activity);
				}
				// Four lines joined by newlines: title, intro, reason and hint.
				String message = title.concat("\n").concat(intro).concat("\n").concat(reason).concat("\n")
						.concat(hint);
				// A visible snackbar is dismissed first, and the new one is posted 100 ms later on
				// the main handler.
				Snackbar snackbar = game.snackbar;
				if (snackbar != null) {
					snackbar.dismiss();
				}
				game.mainHandler.postDelayed(new SnackbarTask(game, message, 0, 3), 100L);
			}
			// An accepted code installs GameStateUpdater, which receives the release in
			// handleCodeTouch.
			if (valid) {
				gesture = new GameStateUpdater();
				game.playSound(/* go.mp3 multisound */10);
				return;
			}
			// invalid code
			game.playSound(4);
		}
	}

	// ----- Long-press on positioned piece -----

	public final void handleLongPress(Piece piece, MotionEvent event) {
		// Detects a long press on a placed piece: a down schedules a task after 850 ms, moving off
		// the piece cancels it, and an ending action returns the piece and clears all touch state.
		// longPressFired is read by processTouch to skip normal dragging once the task has fired.
		int action = event.getAction();
		AtomicBoolean fired = this.longPressFired;
		if (action == MotionEvent.ACTION_DOWN) {
			// Only one task is scheduled at a time; a second down while one is pending is ignored.
			if (longPressTask == null) {
				fired.set(false);
				LongPressTask task = longPressTask = new LongPressTask(this, piece, 15, false);
				controller.postTask(850L, task);
				return;
			}
		} else if (longPressTask != null) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// moving away from the piece cancels the long press
				if (!piece.contains(touchX, touchY)) {
					controller.cancelTask(longPressTask);
					longPressTask = null;
					fired.set(false);
					return;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == 4 /* MotionEvent.ACTION_OUTSIDE */) {
				// clearTouchState also cancels the pending task and resets longPressFired.
				piece.resetPosition();
				clearTouchState();
			}
		}
	}

	/**
	 * True when no sprite owns the current touch sequence; it locks the same monitor as
	 * clearTouchState and cancelDrag.
	 */
	public final synchronized boolean isIdle() {
		return currentTouchTarget.get() == null;
	}

	/**
	 * Handles each event on a copy obtained from MotionEvent.obtain and recycles the copy on every
	 * path. Nothing happens while game.panels is null. An exception thrown by the handlers ends
	 * the event silently, leaving the touch state as it was.
	 */
	public final void dispatchTouch(Sprite spr, MotionEvent event) {
		// work on a copy of the event; the copy is recycled afterwards
		MotionEvent copy = MotionEvent.obtain(event);
		if ((controller = game.panels) != null) {
			try {
				processTouch(spr, copy);
			} catch (Exception ignored) {
				return;
			} finally {
				copy.recycle();
			}
			return;
		}
		copy.recycle();
	}

	/**
	 * Main router: refreshes the board panel, makes the touched sprite the owner unless another
	 * already owns the sequence, checks the evaluated-row lock, stores the coordinates, then
	 * dispatches on the owner's parentId. Every ending action finally releases the owner.
	 */
	public final void processTouch(Sprite spr, MotionEvent event) {
		// update board panel reference to current game state
		panTablero = controller.getPanelTablero();

		// claim the touch sequence for this sprite unless another one owns it
		do {
		} while (!currentTouchTarget.compareAndSet(null, spr) &&
				currentTouchTarget.get() == null);

		// After the claim loop this is either spr or the sprite that already owned the sequence,
		// so moves that stray onto other sprites still go to the first one touched. The loop
		// retries only while the claim failed yet the slot reads null.
		Sprite target = (Sprite) currentTouchTarget.get();
		if (target != null) {
			// The parent panel id selects the handler: 55 settings, 57 records, 120 store link,
			// 100 scroll, 102 gesture B, 103 OK button, 22 board, 40 code panel, 50 candidates, 60
			// options, and 105, 107, 108, 109 hints.
			int group = target.parentId;

			// no touches on the board or candidates once the row is evaluated
			if (gameState.isRowEvaluated() && (group == 22 || group == 50)) {
				clearTouchState();
				return;
			}
			// Stored before any branch because every handler below reads the fields rather than
			// the event.
			touchX = event.getX();
			touchY = event.getY();
			if (group == 55) {
				handleSettingsSwipe(target, event);
			} else if (group == 57) {
				if (target.id == 36) {
					Piece piece = (Piece) target;
					MastermindGame state = gameState;
					// the record piece can only be dragged off its row
					if (piece.cell.index == state.bestRow && state.currentRow == 0) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								dragging.set(false);
								touchActive.set(true);
								game.playSound(3);
								break;
							// The first move centers the piece on the finger and then derives the
							// offset from that position. A 40×40 piece at touch (100, 200) is
							// placed at (80, 180), giving offset (20, 20), which later moves keep.
							case MotionEvent.ACTION_MOVE:
								if (!dragging.get()) {
									if (!touchActive.get()) {
										game.playSound(3);
									}
									piece.setPosition(
											touchX - piece.getWidth() / 2f,
											touchY - piece.getHeight() / 2f);
									dragging.set(true);
									dragOffsetX = touchX - piece.getX();
									dragOffsetY = touchY - piece.getY();
									controller.setDragged(piece);
								}
								piece.setPosition(touchX - dragOffsetX, touchY - dragOffsetY);
								break;
							// A drag that ends outside the record's row deletes the saved record
							// whose key is built from the current mode, code length and color
							// options; a drop back on the row plays sound 8. The piece returns
							// home in both cases.
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_OUTSIDE:
								controller.setDragged(null);
								if (dragging.get()) {
									RecordsPanel panRecords = controller.getPanelRecords();
									Sprite rowSpr = panRecords.rows[piece.cell.index];

									if (!rowSpr.hitTest(piece.getX(), piece.getY(), piece.getHeight())) {
										// dropped off the row: delete the record
										MastermindGame current = gameState;
										if (current.bestRow != -1) {
											SharedPreferences settings = GameController.getInstance().activity
													.getSharedPreferences("recordsMastermind", 0);
											GameRecord levelRecord = new GameRecord();
											levelRecord.playerMode = current.playerMode;
											levelRecord.codeLength = current.codeLength;
											levelRecord.allowRepeats = current.allowRepeats;
											levelRecord.hasExtraColor = current.hasExtraColor;
											levelRecord.allowBlankColor = current.allowBlankColor;
											SharedPreferences.Editor editor = settings.edit();
											if (editor != null) {
												// A failing removal is caught, and bestRow is reset
												// to -1 anyway, so the screen drops the record even
												// if the stored value remains.
												try {
													editor.remove(RecordKeys.buildKey(levelRecord));
													editor.apply();
												} catch (Exception exc) {
													// the record remains
												}
											}
											current.bestRow = -1;
											rowSpr.active = false;
											game.playSound(7);
										}
									} else {
										game.playSound(8);
									}
								}
								piece.resetPosition();
								dragging.set(false);
								touchActive.set(false);
								break;
							default:
								break;
						}
					} else {
						handleSettingsSwipe(target, event);
					}
				} else {
					// tapping the marked record row discards the selection,
					// a swipe opens the menus
					int bestRow = gameState.bestRow;
					// A touch whose target lies inside the marked best row releases the touch;
					// anything else is treated as a swipe.
					boolean shouldDeselect = bestRow != -1 && controller.getPanelRecords().rows[bestRow].contains(
							target.getX(),
							target.getY());
					if (shouldDeselect)
						clearTouchState();
					else
						handleSettingsSwipe(target, event);
				}
			} else if (group == 120) {
				// Store link: down creates a StoreLinkHandler under lock and feeds it the event,
				// moves are forwarded, and an ending action is forwarded under the handler's own
				// monitor before it is dropped.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						synchronized (lock) {
							gesture = new StoreLinkHandler();
							gesture.onTouch(target, event);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (gesture != null)
							gesture.onTouch(target, event);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						if (gesture != null) {
							synchronized (gesture) {
								gesture.onTouch(target, event);
							}
							gesture = null;
						}
						break;
					default:
						break;
				}
			} else if (group == 100) {
				handleScrollGesture(target, event);
			} else if (group == 102) {
				handleGestureB(target, event);
			} else if (group == 103) {
				// OK button
				if (target.id == 104) {
					// OK button: the down presses it with sound 4, and the release performs the
					// action.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							target.onPress();
							game.playSound( /* okw.mp3 multisound */4);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							target.onRelease();
							// single-player: advance
							// two-player: show the hints panel if the row is complete,
							// not yet evaluated and the game is not over
							if (!gameState.isTwoPlayer()) {
								// In two-player mode the release acts only when the current row is
								// full, not yet evaluated, and the code is not being set.
								game.advance();
							} else if (!game.game.isRowEvaluated()
									&& game.game.isRowFilled()
									&& !game.game.isSettingCode()) {
								game.playSound( /* go.mp3 multisound */10);
								game.panels.hideOK();
								MastermindGame state = game.game;
								SessionFlags flags = state.sessionFlags;
								// Clears sessionFlags.codeShown and busy, then marks the
								// session active, before the hints panel is shown for the current
								// row.
								if (flags != null) {
									// codeShown and busy are cleared and scoring is set, which
									// makes later board touches go to the clearTouchState path at
									// isScoring.
									flags.codeShown.set(false);
									state.busy = false;
								}
								SessionFlags activeFlags = game.game.sessionFlags;
								if (activeFlags != null) {
									activeFlags.scoring.set(true);
								}
								if (game.panels.getPanelCodigo().state.ready) {
									game.panels.getPanelCodigo().reset();
								}
								// disable the current board row
								int currentRow = game.game.currentRow;
								TableroPanel tablero = game.panels.getPanelTablero();
								// Bounds check because currentRow may lie outside the board rows.
								boolean validRow = currentRow >= 0 && currentRow < tablero.rows.length;
								if (validRow)
									tablero.rows[currentRow].active = false;
								game.panels.positionPistasOK(currentRow);
							}
							break;
						default:
							break;
					}
				}
			} else if (group != target.id) {
				if (group == 22) {
					// Board pegs react only while no scoring is in progress; anything else on the
					// board releases the touch.
					if (target.id == 36 && !gameState.isScoring()) {
						Piece piece = (Piece) target;
						boolean cellEmpty = gameState.isGuessEmpty(piece.cell.index, piece.index);
						int touchCell = piece.cell.index;

						// filled piece in a previous row: long press or drag a copy
						if (!cellEmpty && touchCell >= 0 && touchCell < gameState.currentRow) {
							handleLongPress(piece, event);
							// Once the long press has fired, this sequence does no dragging.
							if (!longPressFired.get()) {
								// re-check after the long-press handler
								touchCell = piece.cell.index;
								// The condition is checked again after handleLongPress, and this
								// time allows the current row as well (<=).
								if (!gameState.isGuessEmpty(touchCell, piece.index) &&
										touchCell >= 0 && touchCell <= gameState.currentRow) {
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											dragging.set(false);
											touchActive.set(true);
											game.playSound(3);
											game.clearSelection();
											break;
										case MotionEvent.ACTION_MOVE:
											// The first move builds a ghost with the same
											// geometry, index and cell, and makes it the owner, so
											// the rest of the sequence is routed to the ghost. It
											// is drawn on layer 7 while the original piece is put
											// back.
											if (!dragging.get()) {
												if (!touchActive.get())
													game.playSound(3);
												Piece ghost = new Piece(
														piece.getX(),
														piece.getY(),
														piece.getWidth(),
														piece.getHeight(),
														piece.index,
														piece.cell);
												ghost.ghost = true;
												draggedPiece = ghost;
												dragging.set(true);
												currentTouchTarget.set(draggedPiece);
												draggedPiece.setPosition(
														touchX - draggedPiece.getWidth() / 2f,
														touchY - draggedPiece.getHeight() / 2f);
												controller.addSprite(7, draggedPiece);
												controller.setDragged(draggedPiece);
												piece.resetPosition();
											}
											if (draggedPiece != null)
												draggedPiece.setPosition(
														touchX - draggedPiece.getWidth() / 2f,
														touchY - draggedPiece.getHeight() / 2f);
											break;
										case MotionEvent.ACTION_UP:
										case MotionEvent.ACTION_CANCEL:
										case 4 /* MotionEvent.ACTION_OUTSIDE */:
											// On release the ghost is removed; if the piece's
											// position hits the current row, the hole under the
											// finger receives the copy through placeSelected,
											// otherwise sound 8 plays.
											if (dragging.get()) {
												controller.setDragged(null);
												controller.removeSprite(draggedPiece);
												draggedPiece = null;
												int activeRow = gameState.currentRow;
												if (panTablero.rows[activeRow].hitTest(
														piece.getX(),
														piece.getY(),
														piece.getHeight())) {
													Piece targetPiece = panTablero.findPiece(
															touchX, touchY, activeRow);
													game.placeSelected(piece, targetPiece);
												} else {
													game.playSound(8);
												}
												dragging.set(false);
												touchActive.set(false);
											}
											break;
										default:
											break;
									}
								}
							}
						} else if (touchCell == gameState.currentRow) {
							// current row
							handleLongPress(piece, event);
							// Current row: an empty hole accepts the selected candidate, and a
							// filled hole is dragged through handlePieceDrag.
							if (!longPressFired.get()) {
								if (cellEmpty) {
									// empty hole: place the selected candidate
									if (gameState.isGuessEmpty(piece.cell.index, piece.index)
											&& piece.cell.index == gameState.currentRow) {
										Piece selectedPiece = (Piece) game.selectedTile.get();
										if (selectedPiece != null) {
											switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													dragging.set(false);
													break;
												case MotionEvent.ACTION_MOVE:
													// only a real drag matters
													if (!piece.contains(touchX, touchY)) {
														dragging.set(true);
													}
													break;
												case MotionEvent.ACTION_UP:
												case MotionEvent.ACTION_CANCEL:
												case 4 /* MotionEvent.ACTION_OUTSIDE */:
													// After a drag the target is the hole under the
													// finger in the current row instead of the one first
													// touched; without a drag the touched hole is used,
													// and the selection is cleared either way.
													if (dragging.get()) {
														if (piece.parentId == 22) {
															piece = panTablero.findPiece(touchX, touchY,
																	gameState.currentRow);
														}
														dragging.set(false);
													}
													game.placeSelected(selectedPiece, piece);
													game.clearSelection();
													break;
												default:
													break;
											}
										}
									}
								} else {
									handlePieceDrag(piece, event);
								}
							}
						} else if (touchCell != gameState.currentRow
								|| cellEmpty && (Piece) game.selectedTile.get() == null) {
							clearTouchState();
						}
					} else {
						clearTouchState();
					}
				} else if (group == 40) {
					handleCodeTouch(target, event);
				} else if (group == 50) {
					// In the candidate panel only pieces (id 36) can be dragged or tapped.
					if (target.id == 36) {
						handlePieceDrag((Piece) target, event);
					} else
						clearTouchState();
				} else if (group == 60) {
					handleOptionButton(target, event);
				} else if (group == 105 || group == 107 || group == 108 || group == 109) {
					if (target.id == 36) {
						Piece piece = (Piece) target;
						// empty feedback holes cannot be dragged
						boolean blocked = piece.parentId == 107
								? gameState.isFeedbackEmpty(piece.cell.index, piece.index)
								: false;
						if (piece.cell.index == gameState.currentRow && !blocked)
							handlePieceDrag(piece, event);
						else
							clearTouchState();
					} else {
						// Hint buttons: the down presses with sound 4, and any other action
						// besides an ending one, including a move, releases the touch.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								target.onPress();
								game.playSound( /* okw.mp3 multisound */4);
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case 4 /* MotionEvent.ACTION_OUTSIDE */:
								target.onRelease();
								if (target.id == 110) {
									// two-player: go to the next row
									if (game.game.isTwoPlayer()) {
										// Next row in two-player mode: codeShown, busy and scoring
										// are cleared and the code panel is reset before
										// advancing.
										MastermindGame state = game.game;
										SessionFlags flags = state.sessionFlags;
										if (flags != null) {
											flags.codeShown.set(false);
											state.busy = false;
										}
										game.game.busy = false;
										BoardView panels = game.panels;
										if (panels.codigo != null) {
											panels.codigo.reset();
										}
										SessionFlags activeFlags = game.game.sessionFlags;
										if (activeFlags != null) {
											activeFlags.scoring.set(false);
										}
										// capture the row before advancing
										int advanceRow = game.game.currentRow;
										game.advance();
										game.panels.dismissPistasOK();
										// The saved row number redraws the row just scored, since
										// advance runs before this call.
										game.panels.getPanelTablero().updateRow(advanceRow);
									}
								} else if (target.id == 111) {
									// two-player hold/unlock toggle
									MastermindGame state = game.game;
									if (state.sessionFlags != null && state.isTwoPlayer()) {
										// This flips sessionFlags.codeShown, and busy takes the new
										// value: codeShown true becomes false with busy false, and
										// codeShown false becomes true with busy true.
										boolean locked = !state.sessionFlags.codeShown.get();
										state.sessionFlags.codeShown.set(locked);
										state.busy = locked;
									}
									// After the toggle, a shown code is revealed; otherwise busy
									// is cleared and the code panel reset, which hides it.
									if (game.game.isTwoPlayer()) {
										if (game.game.isCodeShown()) {
											game.revealCode();
										} else {
											game.game.busy = false;
											BoardView panels = game.panels;
											if (panels.codigo != null)
												panels.codigo.reset();
										}
									}
								}
								break;
							default:
								clearTouchState();
								break;
						}
					}
				} else {
					clearTouchState();
				}
			} else {
				clearTouchState();
			}
		}
		// the touch sequence ends here
		switch (event.getAction()) {
			// Every ending action releases the owner and resets the flags, so the next down can
			// claim a new target; down and move keep the current owner.
			case MotionEvent.ACTION_CANCEL:
			case 4 /* MotionEvent.ACTION_OUTSIDE */:
			case MotionEvent.ACTION_UP:
			case 8 /* MotionEvent.ACTION_SCROLL */:
				clearTouchState();
		}
	}

	// explicit cancel path
	public final synchronized void cancelDrag() {
		// Cancels a drag from outside the event flow: a ghost owner is removed from the view, a
		// real piece goes back home, and errors are ignored so clearTouchState always runs.
		try {
			Sprite target = (Sprite) currentTouchTarget.get();
			if (target != null && target.id == /* typePiece */36) {
				Piece piece = (Piece) target;
				if (piece.ghost) {
					// ghost drags are removed entirely
					controller.removeSprite(piece);
				} else {
					piece.resetPosition();
				}
			}
		} catch (Exception ignored) {
		}
		clearTouchState();
	}

	// release the current touch target and reset the drag state
	public final void clearTouchState() {
		// Resets in this order: pending long press, dragged highlight and ghost sprite, owner
		// (with its release visuals), gesture, and then the flags. It is synchronized on this,
		// like isIdle and cancelDrag.
		synchronized (this) {
			// cancel pending long press
			LongPressTask task = this.longPressTask;
			if (task != null) {
				controller.cancelTask(task);
				this.longPressTask = null;
				longPressFired.set(false);
			}

			if (controller != null) {
				controller.setDragged(null);
				// remove the ghost drag sprite
				Piece ghost = this.draggedPiece;
				if (ghost != null)
					controller.removeSprite(ghost);
			}

			Sprite target = (Sprite) currentTouchTarget.get();
			if (target != null) {
				// onRelease runs before the owner is cleared, so a pressed button loses its
				// pressed look even when the sequence was cut short.
				target.onRelease();
				currentTouchTarget.set(null);
			}

			// clear gesture state
			if (gesture != null)
				gesture = null;

			dragging.set(false);
			touchActive.set(false);
		}
	}

	// ----- Board scroll gesture -----

	public final void handleScrollGesture(Sprite spr, MotionEvent event) {
		// Board scroll: down creates a BoardTouchHandler under lock and feeds it the event, moves
		// are forwarded, and an ending action is forwarded under the handler's monitor before it
		// is dropped. Without a down, gesture stays null and moves and ends are ignored.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				synchronized (lock) {
					BoardTouchHandler handler = new BoardTouchHandler();
					gesture = handler;
					handler.onTouch(spr, event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case 4 /* MotionEvent.ACTION_OUTSIDE */:
				// gesture flush: synchronize on the gesture object
				if (gesture != null) {
					synchronized (gesture) {
						gesture.onTouch(spr, event);
					}
					gesture = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (gesture != null)
					gesture.onTouch(spr, event);
				break;
			default:
				break;
		}
	}

	// ----- Code panel and menu buttons -----

	public final void handleCodeTouch(Sprite spr, MotionEvent event) {
		// Code panel group: while a code is being set, pegs of panel 40 are filled from the
		// selection or dragged. Other sprites are menu tiles, where ids 90, 91, 97, 98 and 99 act
		// and every other id, including pegs when no code is being set, releases the touch.
		int touchType = spr.id;
		Piece piece;
		int touchCell;
		Piece selectedPiece;

		if (spr.id == /* typePiece */36 && gameState.isSettingCode()) {
			piece = (Piece) spr;
			if (piece.parentId == 40) {
				touchCell = piece.index;
				boolean isEmptySlot;
				try {
					// piece.index is the secret slot; an index outside the array counts as a
					// filled slot and sends the touch to handlePieceDrag.
					isEmptySlot = gameState.secret[touchCell] == 0;
				} catch (Exception e) {
					isEmptySlot = false;
				}

				// An empty slot with no candidate selected has nothing to do.
				if (isEmptySlot && (Piece) game.selectedTile.get() == null) {
					clearTouchState();
					return;
				}
				if (!isEmptySlot) {
					// slot filled; allow drag-off via handlePieceDrag
					handlePieceDrag(piece, event);
					return;
				}
				// slot empty - attempt to place the selected tile
				touchCell = piece.index;
				int slotValue;
				try {
					slotValue = gameState.secret[touchCell];
				} catch (Exception e) {
					return;
				}
				if (slotValue == 0 && gameState.isSettingCode()) {
					selectedPiece = (Piece) game.selectedTile.get();
					if (selectedPiece != null) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								dragging.set(false);
								break;
							case MotionEvent.ACTION_MOVE:
								// leaving the slot starts a drag
								if (!piece.contains(touchX, touchY))
									dragging.set(true);
								break;
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
							case 4 /* MotionEvent.ACTION_OUTSIDE */:
								// After a drag the slot under the finger is taken instead of the
								// one first pressed; without a drag the pressed slot receives the
								// value.
								if (dragging.get()) {
									// dropped: take the slot under the finger
									if (piece.parentId == 40 && gameState.isSettingCode()) {
										CodigoPanel panCodigo = controller.getPanelCodigo();
										if (panCodigo.state.ready) {
											piece = panCodigo.pieces.pieceAt(touchX, touchY);
										}
									}
									dragging.set(false);
								}
								game.placeValue(selectedPiece, piece);
								game.clearSelection();
								break;
							default:
								break;
						}
					}
				}
			}
		} else {
			if (touchType != 90 && touchType != 91 && touchType != 97 && touchType != 98 && touchType != 99) {
				clearTouchState();
				return;
			}
			switch (event.getAction()) {
				// handleMenuTouch sets touchActive, so the move case below ignores the rest of a
				// sequence that began on this tile.
				case MotionEvent.ACTION_DOWN:
					handleMenuTouch(spr);
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchActive.get())
						break;
					// The first move stores the swipe start, and later moves compare the distance
					// with twice getMinDimension. With a minimum dimension of 10, a start of 100
					// and a touch at 125 give 25 > 20, a right swipe, which fires when the
					// settings panel is absent or not ready; a left swipe needs the panel present
					// or ready.
					if (!dragging.get()) {
						swipeStartX = touchX;
						dragging.set(true);
						break;
					}
					// horizontal swipe acts like a press
					if (touchX - swipeStartX > game.getMinDimension() * 2.0F
							? controller.getPanelSettings() == null || !controller.isReady()
							: swipeStartX - touchX > game.getMinDimension() * 2.0F
									&& (controller.getPanelSettings() != null || controller.isReady()))
						handleMenuTouch(spr);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case 4 /* MotionEvent.ACTION_OUTSIDE */:
					spr.onRelease();
					// Showing the code flags the game so that no record is saved, and stops here
					// in single-player mode, or in two-player mode while the code is neither set
					// nor scored.
					if (touchType == 97) {
						// The code is revealed in every mode; codePeeked is set only on the paths
						// that return here.
						game.revealCode();
						MastermindGame state = gameState;
						if (!state.isTwoPlayer()) {
							state.codePeeked = true;
							return;
						}
						if (!state.isSettingCode() && !state.isScoring()) {
							state.codePeeked = true;
							return;
						}
					} else if (touchType == 98) {
						// Id 98 hides the code again by clearing busy and resetting the code
						// panel.
						game.game.busy = false;
						BoardView panels = game.panels;
						if (panels.codigo != null)
							panels.codigo.reset();
					} else {
						// A handler from the press gets the release under lock and is then
						// dropped; for id 99 while a code is being set, hints are refreshed first.
						if (gesture != null) {
							if (touchType == 99 && gameState.isSettingCode())
								game.updateHints();
							synchronized (lock) {
								gesture.onTouch(spr, event);
								gesture = null;
							}
							return;
						}
						// Start in two-player mode has no gesture, so its release resets the board
						// directly.
						if (touchType == /* start */91 && gameState.isTwoPlayer())
							game.resetBoard();
					}
					break;
				default:
					break;
			}
		}
	}

	// ----- Settings swipe -----

	public final void handleSettingsSwipe(Sprite spr, MotionEvent event) {
		// Swipe across the settings area: down arms it, the first move stores the start, and
		// moving more than ten times getMinDimension creates a MenuTouchHandler. That handler sees
		// only the final release, and the same left and right panel conditions as the menu swipe
		// apply.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging.set(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// Once a handler exists, further moves are ignored.
				if (gesture != null)
					break;
				if (!dragging.get()) {
					swipeStartX = touchX;
					dragging.set(true);
					gesture = null;
				} else if (touchX - swipeStartX > game.getMinDimension() * 10.0F
						? controller.getPanelSettings() == null || !controller.isReady()
						: swipeStartX - touchX > game.getMinDimension() * 10.0F
								&& (controller.getPanelSettings() != null || controller.isReady())) {
					gesture = new MenuTouchHandler();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case 4 /* MotionEvent.ACTION_OUTSIDE */:
				// gesture flush: synchronize on the gesture object
				if (gesture != null) {
					synchronized (gesture) {
						gesture.onTouch(spr, event);
						gesture = null;
					}
				}
				break;
			default:
				break;
		}
	}

	// ----- Gesture B -----

	public final void handleGestureB(Sprite spr, MotionEvent event) {
		// Same pattern as handleScrollGesture, with a GestureTouchHandler created on down and fed
		// the moves and the final event.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				synchronized (lock) {
					GestureTouchHandler handler = new GestureTouchHandler();
					gesture = handler;
					handler.onTouch(spr, event);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case 4 /* MotionEvent.ACTION_OUTSIDE */:
				// gesture flush: synchronize on the gesture object
				if (gesture != null) {
					synchronized (gesture) {
						gesture.onTouch(spr, event);
					}
					gesture = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (gesture != null)
					gesture.onTouch(spr, event);
				break;
			default:
				break;
		}
	}

	// ----- Settings/OK button press+release -----

	public final void handleOptionButton(Sprite spr, MotionEvent event) {
		// Id 61 ignores touches and releases the sequence.
		if (spr.id == 61) {
			clearTouchState();
			return;
		}
		int action = event.getAction();
		int touchType = spr.id;
		// Ids 91 to 95 are menu buttons driven by a MenuTouchHandler; every other id is an option
		// that takes effect on the down.
		boolean isMenuButton = touchType == 92 || touchType == 91 || touchType == 94 || touchType == 93
				|| touchType == 95;
		if (action != MotionEvent.ACTION_DOWN) {
			// Only up or cancel on a menu button completes it (outside does not); the handler from
			// the down receives the release and is dropped.
			if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isMenuButton) {
				spr.onRelease();
				if (touchType == 91 && gameState.isSettingCode())
					game.updateHints();
				if (gesture != null) {
					synchronized (gesture) {
						gesture.onTouch(spr, event);
					}
					gesture = null;
					return;
				}
			}
			return;
		}
		// Default sound 4; the start button plays 10, and option buttons play 5 even when no
		// pending settings exist.
		int sound = /* okw.mp3 multisound */4;
		if (isMenuButton) {
			spr.onPress();
			if (touchType == 91)
				sound = /* go.mp3 multisound */10;
			if (touchType == 92) {
				// Id 92 marks the pending settings invalid, while any option button marks them
				// valid.
				GameState ref = game.pendingSettings.get();
				if (ref != null)
					ref.valid = false;
			}
			synchronized (lock) {
				gesture = new MenuTouchHandler();
			}
		} else {
			// option buttons change the pending settings
			GameState ref = game.pendingSettings.get();
			if (ref != null) {
				ref.valid = true;
				switch (touchType) {
					// Ids 62 to 65 give code lengths 3 to 6.
					case 62:
						ref.codeLength = 3;
						break;
					case 63:
						ref.codeLength = 4;
						break;
					case 64:
						ref.codeLength = 5;
						break;
					case 65:
						ref.codeLength = 6;
						break;
					case 66:
						// The labels and the marker are refreshed only when the symbol set
						// actually changes.
						if (ref.symbolSet != 0) {
							ref.symbolSet = 0;
							game.panels.getPanelSettings().menu.useColorLabels();
							game.panels.getPanelSettings().selectSymbol(0);
						}
						break;
					case 67:
						if (ref.symbolSet != 1) {
							ref.symbolSet = 1;
							game.panels.getPanelSettings().menu.useNumberLabels();
							game.panels.getPanelSettings().selectSymbol(1);
						}
						break;
					case 68:
						if (ref.symbolSet != 2) {
							ref.symbolSet = 2;
							game.panels.getPanelSettings().menu.useLetterLabels();
							game.panels.getPanelSettings().selectSymbol(2);
						}
						break;
					case 69:
						if (ref.symbolSet != 3) {
							ref.symbolSet = 3;
							game.panels.getPanelSettings().menu.useShapeLabels();
							game.panels.getPanelSettings().selectSymbol(3);
						}
						break;
					case 70:
						// XOR with true flips the flag, so each press toggles it.
						ref.allowRepeats ^= true;
						break;
					case 71:
						ref.hasExtraColor ^= true;
						break;
					case 72:
						ref.allowBlankColor ^= true;
						break;
					case 73: {
						boolean soundOn = !ref.soundEnabled;
						ref.soundEnabled = soundOn;
						MastermindGame state = game.game;
						// Sound and flash are also copied to the running game at once, while the
						// other options stay in the pending settings.
						if (state.soundEnabled != soundOn) {
							state.soundEnabled = soundOn;
						}
						break;
					}
					case 74: {
						boolean vibrationOn = !ref.flashEnabled;
						ref.flashEnabled = vibrationOn;
						MastermindGame state = game.game;
						if (state.flashEnabled != vibrationOn) {
							state.flashEnabled = vibrationOn;
						}
						break;
					}
					case 75:
						// Color groups change only when isLevelAvailable allows that level;
						// otherwise the press keeps the old group.
						if (game.isLevelAvailable(0))
							ref.colorGroup = 0;
						break;
					case 76:
						if (game.isLevelAvailable(1))
							ref.colorGroup = 1;
						break;
					case 77:
						if (game.isLevelAvailable(2))
							ref.colorGroup = 2;
						break;
					case 78:
						ref.playerMode = 1;
						break;
					case 79:
						ref.playerMode = 2;
						break;
					case 81:
						if (game.isLevelAvailable(3))
							ref.colorGroup = 3;
						break;
					case 82:
						if (game.isLevelAvailable(4))
							ref.colorGroup = 4;
						break;
					default:
						break;
				}
			}
			sound = 5;
		}
		game.playSound(sound);
	}

	// ----- Piece drag (two-path: drag vs tap) -----

	public final void handlePieceDrag(Piece piece, MotionEvent event) {
		// Drag or tap for a peg of any panel: the down arms it, moves make the piece follow the
		// finger, and on release a drop target is found from the piece's panel and the game state
		// is changed for it. The sprite always returns to its home position at the end.
		Piece target;
		Piece selectedPiece;
		int touchCell;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging.set(false);
				touchActive.set(true);
				game.playSound(3);
				// The selected candidate only loses its highlight here; it stays selected until
				// the release decides.
				selectedPiece = (Piece) game.selectedTile.get();
				if (selectedPiece != null)
					selectedPiece.setHighlighted(false);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging.get()) {
					if (!touchActive.get()) {
						game.playSound(3);
						selectedPiece = (Piece) game.selectedTile.get();
						if (selectedPiece != null)
							selectedPiece.setHighlighted(false);
					}
					// activate drag mode
					dragOffsetX = piece.getWidth() / 2f;
					dragOffsetY = piece.getHeight() / 2f;
					controller.setDragged(piece);
					dragging.set(true);
				}
				piece.setPosition(touchX - dragOffsetX, touchY - dragOffsetY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case 4 /* MotionEvent.ACTION_OUTSIDE */:
				// end drag mode
				controller.setDragged(null);
				target = null;
				touchCell = gameState.currentRow;

				if (piece.parentId == /* candidate */50) {
					// A release inside the candidate counts as a tap that toggles the selection:
					// none selected selects it, the same one deselects, and a different one moves
					// the highlight. dragging is reset so no drop follows.
					if (piece.contains(touchX, touchY)) {
						// tap on a candidate: toggle the selection
						AtomicReference selected = game.selectedTile;
						if (selected.get() == null) {
							selected.set(piece);
							((Piece) selected.get()).setHighlighted(true);
						} else if (((Piece) selected.get()).equals(piece)) {
							// deselect if the same candidate is retouched
							((Piece) selected.get()).setHighlighted(false);
							selected.set(null);
						} else {
							// select new candidate tile
							((Piece) selected.get()).setHighlighted(false);
							selected.set(piece);
							((Piece) selected.get()).setHighlighted(true);
						}
						dragging.set(false);
					} else {
						// Releasing a candidate elsewhere drops any selection and looks for a code
						// slot or a current-row hole under the finger.
						game.clearSelection();
						// While the code is set, drops target the code panel, otherwise the hole
						// under the finger on the current row.
						if (gameState.isSettingCode()) {
							// target is a digit of the code panel
							CodigoPanel panCodigo = controller.getPanelCodigo();
							if (panCodigo.state.ready) {
								for (Piece codePiece : panCodigo.pieces.tiles) {
									if (codePiece.contains(touchX, touchY)) {
										target = codePiece;
										break;
									}
								}
							}
						} else {
							target = panTablero.findPiece(touchX, touchY, touchCell);
						}
					}
				} else {
					game.clearSelection();
					if (piece.parentId == /* board piece */22) {
						TableroPanel board = panTablero;
						// The board target is searched only in the current row, and only when that
						// row is in range and active.
						boolean validRow = touchCell >= 0 && touchCell < board.rows.length;
						if (validRow && board.rows[touchCell].active) {
							Cell cell = board.rows[touchCell];
							if (cell.contains(touchX, touchY)) {
								target = cell.pieces.pieceAtX(touchX);
							}
						}
					} else if (game.isReady()) {
						try {
							target = controller.getPanelPistasOK().labelSprite.pieceAt(touchX, touchY);
						} catch (NullPointerException ignored) {
						}
					} else if (piece.parentId == /* code piece */40 && gameState.isSettingCode()) {
						try {
							CodigoPanel codePanel = controller.getPanelCodigo();
							if (codePanel.state.ready) {
								target = codePanel.pieces.pieceAt(touchX, touchY);
							}
						} catch (NullPointerException ignored) {
						}
					}
				}
				// Drop actions apply only to real drags; a tap on a non-candidate just resets the
				// piece.
				if (dragging.get()) {
					if (piece.parentId == 50) {
						// place the candidate on the board or the code panel
						if (target != null) {
							if (target.parentId == 22) {
								game.placeSelected(piece, target);
							} else if (target.parentId == 40) {
								game.placeValue(piece, target);
							}
						} else
							game.playSound(8);
					} else if (piece.parentId == 22) {
						// A board peg whose top-left lands outside the current row is erased (set
						// to 0) unless a code is being set; otherwise it is swapped with the
						// target through trySwapAnswers.
						if (!panTablero.rows[touchCell].hitTest(
								piece.getX(),
								piece.getY(),
								piece.getHeight())) {
							// dropped outside the row: clear the hole
							if (!game.game.isSettingCode()) {
								MastermindGame state = game.game;
								int row = piece.cell.index;
								int col = piece.index;
								if (state.guesses != null && state.isValidPosition(row, col)) {
									int[][] guesses = state.guesses;
									if (guesses[row][col] != /* EMPTY */0) {
										synchronized (guesses) {
											state.guesses[row][col] = /* EMPTY */0;
										}
										game.playSound( /* futail.mp3 multisound */7);
										// When blank colors are not allowed, erasing a peg also
										// hides the OK button.
										if (!game.game.allowBlankColor)
											game.panels.hideOK();
									}
								}
							}
						} else {
							game.trySwapAnswers(piece, target);
						}
					} else if (game.isReady()) {
						// Feedback pegs from panels 108 and 109 are copied with their value into
						// the target hole only if it is an empty hole of the current row and
						// rowResult is -1; sound 6 marks success and 8 refusal.
						if (piece.parentId == 108 || piece.parentId == 109) {
							// feedback peg dropped on a hole of the current row
							if (game.isReady() && game.game.isScoring()) {
								if (target != null) {
									int targetCell = target.cell.index;
									int targetIndex = target.index;
									int value = game.getCellValue(
											piece.cell.index,
											piece.index, piece.parentId);
									MastermindGame state = game.game;
									// A peg lands only on an empty feedback hole of the current
									// row while rowResult is -1.
									if (targetCell == state.currentRow &&
											state.rowResult == -1 &&
											state.isFeedbackEmpty(targetCell, targetIndex)) {
										state.feedback[targetCell][targetIndex] = value;
										game.playSound(6);
									} else {
										game.playSound(8);
									}
								} else {
									game.playSound(8);
								}
							}
						} else if (piece.parentId == 107) {
							try {
								// A feedback peg of panel 107 dropped outside the hints label is
								// erased during scoring; dropped inside, it is swapped through
								// trySwapCandidates.
								if (!controller.getPanelPistasOK().labelSprite.hitTest(
										piece.getX(), piece.getY(), piece.getHeight())) {
									// dropped off the hints: remove the feedback peg
									if (game.isReady() && game.game.isScoring()) {
										MastermindGame state = game.game;
										int row = piece.cell.index;
										int col = piece.index;
										if (state.feedback != null && state.isValidPosition(row, col)) {
											int[] rowFeedback = state.feedback[row];
											if (rowFeedback[col] != /* EMPTY */0) {
												rowFeedback[col] = /* EMPTY */0;
												game.playSound( /* futail.mp3 multisound */7);
											}
										}
									}
								} else
									game.trySwapCandidates(piece, target);
							} catch (NullPointerException ignored) {
							}
						}
					} else if (piece.parentId == /* code piece */40 && gameState.isSettingCode()) {
						try {
							CodigoPanel codePanel = controller.getPanelCodigo();
							if (codePanel.state.ready) {
								// A code peg dropped outside the code panel clears its secret slot
								// when the slot is in range and filled; dropped inside, it is
								// swapped through trySwapCells.
								if (!codePanel.pieces.hitTest(
										piece.getX(), piece.getY(), piece.getHeight())) {
									// dropped off the code panel: clear the slot
									if (game.game.isSettingCode()
											&& game.panels.getPanelCodigo().state.ready) {
										MastermindGame state = game.game;
										int slot = piece.index;
										if (state.isSettingCode() && slot >= 0) {
											int[] secret = state.secret;
											if (slot < secret.length && secret[slot] != 0) {
												secret[slot] = 0;
												game.playSound( /* futail.mp3 multisound */7);
											}
										}
									}
								} else {
									game.trySwapCells(piece, target);
								}
							}
						} catch (NullPointerException ignored) {
						}
					}
				}
				// The dragged sprite always returns home; any drop effect comes from the game
				// calls above, and the flags are reset for the next sequence.
				piece.resetPosition();
				dragging.set(false);
				touchActive.set(false);
				break;
			default:
				break;
		}
	}
}
