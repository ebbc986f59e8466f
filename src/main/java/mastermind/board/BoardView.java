/*
 * Owns the board's panels: builds them from the template's rectangles, and keeps them in step
 * through sliding, theme changes, pause and resume. buildPanels must run once before
 * rebuildPanels, scaleBy or relayoutPanels, because those methods read the panels without null
 * checks. Each create method removes and releases the panel it replaces before adding the new one
 * at a fixed layer through addSprite. Pause and destroy release the panels and set released.
 * Resume then rebuilds them, sends them home and asks the game controller to refill them. The OK
 * button, the hint-confirm panel and the settings overlays (help, games, stars) are created on
 * demand and cleared again.
 */
package mastermind.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;


import app.board.sprite.ButtonSprite;
import app.board.sprite.PanelSprite;
import app.game.GameController;
import app.pegs.PegSpec;
import game.screen.CodigoPanel;
import game.screen.ShieldRow;
import ui.menu.SettingsPanel;
import grid.TableroPanel;
import hints.PistasPanel;
import pegrows.PegsPanel;
import digits.NumerosPanel;
import scores.RecordsPanel;
import savedgames.GamesPanel;
import rating.StarsPanel;
import help.AyudaPanel;
import sprites.SpriteListener;

import rc4812.android.classicmasterthinker.R;

public final class BoardView extends SpriteListener {

	// ── Dependencies ─────────────────────────────────────────────────────────
	public final GameController game;

	// ── Panels (volatile for safe publication) ────────────────────────────────
	public volatile TemplatePanel  plantilla;
	/**
	 * Each panel field stays null until its create, build or show method sets it, and the clear
	 * methods set the on-demand panels back to null.
	 */
	public volatile TableroPanel      tablero    = null;
	public volatile PistasPanel      pistas     = null;
	public volatile PegsPanel         pegs       = null;
	public volatile CodigoPanel        codigo     = null;
	public volatile NumerosPanel      numeros    = null;
	public volatile RecordsPanel    records    = null;
	public volatile SettingsPanel      settings   = null;
	public volatile GamesPanel      games      = null;
	public volatile StarsPanel     stars      = null;
	public volatile AyudaPanel      ayuda      = null;
	public volatile ButtonSprite    okPanel    = null;
	public volatile PanelSprite       pistasOK   = null;
	// Covers the secret code; CodigoPanel builds it.
	public volatile ShieldRow       codeCover  = null;

	/**
	 * Index 0 is the width and index 1 the height; they fix the surface buffer size and size the
	 * template.
	 */
	public final int[] boardSize;
	// ── State ─────────────────────────────────────────────────────────────────
	public volatile boolean needsRedraw;
	// Set when pause or destroy released the panels, so resume rebuilds them.
	public volatile boolean released;

	/**
	 * Guards clearOK and the three close methods; the show methods lock on this instead.
	 */
	public final Object panelLock = new Object();

	public BoardView(GameController g, int[] boardDims) {
		super(g.activity);
		game  = g;
		boardSize  = boardDims;
		needsRedraw = false;
		// A colour of 0 is fully transparent in Android's ARGB ints, so only what the sprites draw
		// is visible.
		setBackgroundColor(0);
		synchronized (holder) {
			holder.setFixedSize(boardDims[0], boardDims[1]);
		}
	}

	/**
	 * First build of every panel at its template rect, in rebuildPanels' order; rebuildPanels
	 * reads all six panels, so it can only run after this.
	 */
	public final void buildPanels() {
		synchronized (this) {
			createPlantilla();
			// Each rect is left, top, right, bottom; only the first two values go to the create
			// methods, as the panel's starting x and y.
			final float[] tableroRect = plantilla.getRectRecord3();
			createTablero(tableroRect[0], tableroRect[1]);
			final float[] pistasRect = plantilla.getRectRecord2();
			createPistas(pistasRect[0], pistasRect[1]);
			codigo = new CodigoPanel(plantilla.getRectTitle(), this);
			// The first argument of addSprite is the layer: template 1, codigo 2, records 3,
			// numeros 4, pistas 5, OK button 6, tablero 7, pegs 8, hint-confirm panel 9 and the
			// settings overlays 0.
			addSprite(2, codigo);
			final float[] numerosRect = plantilla.getRectMiddle();
			createNumeros(numerosRect[0], numerosRect[1]);
			final float[] recordsRect = plantilla.getRectLower();
			createRecords(recordsRect[0], recordsRect[1]);
			pegs = new PegsPanel(plantilla.getRectRecord1());
			addSprite(8, pegs);
		}
	}

	//--------------------------------------------------
	public final void rebuildPanels(boolean rebuildAll) {
		// Positions are read before the lock and before anything is replaced, so rebuilt panels
		// keep any slide offset; all six panels must already exist.
		float xTablero  = tablero.getX();
		float yTablero  = tablero.getY();
		float xPistas   = pistas.getX();
		float yPistas   = pistas.getY();
		float xPegs     = pegs.getX();
		float yPegs     = pegs.getY();
		float xCodigo   = codigo.getX();
		float yCodigo   = codigo.getY();
		float xNumeros  = numeros.getX();
		float yNumeros  = numeros.getY();
		float xRecords  = records.getX();
		float yRecords  = records.getY();
		
		synchronized (this) {
			// With rebuildAll the template is laid out again and every panel but pegs is recreated
			// at its old position; without it, only codigo reloads in place.
			if (rebuildAll) {
				createPlantilla();
				createTablero(xTablero, yTablero);
				createPistas(xPistas, yPistas);
				
				if (codigo != null) {
					removeSprite(codigo);
					codigo.release();
				}
				codigo = new CodigoPanel(plantilla.getRectTitle(), this);
				codigo.setPosition(xCodigo, yCodigo);
				addSprite(2, codigo);
				
				createNumeros(xNumeros, yNumeros);
				createRecords(xRecords, yRecords);
			} else {
				codigo.reload();
			}
			
			// pegs is recreated in both branches, always from the template's record1 rect.
			if (pegs != null) {
				removeSprite(pegs);
				pegs.release();
			}
			pegs = new PegsPanel(plantilla.getRectRecord1());
			pegs.setPosition(xPegs, yPegs);
			addSprite(8, pegs);
		}
	}
	//--------------------------------------------------
	public final void createNumeros(float x, float y) {
		// Same pattern as the other create methods: drop and release the old panel, build a new
		// one from the template's margin and rect, then move it to x, y. The template must already
		// exist.
		if (numeros != null) {
			removeSprite(numeros);
			numeros.release();
		}
		numeros = new NumerosPanel(
				plantilla.margin,
				plantilla.getRectMiddle());
		numeros.setPosition(x, y);
		addSprite(4, numeros);
	}
	//--------------------------------------------------
	public final void createPistas(float x, float y) {
		if (pistas != null) {
			removeSprite(pistas);
			pistas.release();
		}
		pistas = new PistasPanel(plantilla.margin,
				plantilla.getRectRecord2());
		pistas.setPosition(x, y);
		addSprite(5, pistas);
	}

	//--------------------------------------------------
	public final void createTablero(float x, float y) {

		if (tablero != null) {
			removeSprite(tablero);
			tablero.release();
		}
		// The OK button is cut from the old rows' spec.
		clearOK();
		
		// clearOK has already removed and released any OK button, so the next showOK builds a new
		// one against the new rows.
		tablero = new TableroPanel(plantilla.margin, plantilla.getRectRecord3());
		tablero.setPosition(x, y);
		addSprite(7, tablero);
	}

	//--------------------------------------------------
	public final void createRecords(float x, float y) {
		if (records != null) {
			removeSprite(records);
			records.release();
		}
		
		records = new RecordsPanel(
				plantilla.margin,
				plantilla.getRectLower());
		records.setPosition(x, y);
		addSprite(3, records);
	}
	//--------------------------------------------------

	public final void createPlantilla() {
		// A template that already exists is laid out again under its own lock and keeps its sprite
		// slot; only the first call creates it at the board size and adds it.
		if (plantilla != null) {
			synchronized (plantilla) {
				plantilla.layout();
			}
		} else {
			plantilla = new TemplatePanel(boardSize[0], boardSize[1]);
			plantilla.layout();
			addSprite(1, plantilla);
		}
	}

	//--------------------------------------------------

	public final boolean isReady() {
		// True only after scaleBy has moved the template off x = 0 and set needsRedraw;
		// relayoutPanels zeroes both again.
		return plantilla.getX() != 0 && needsRedraw;
	}

	//--------------------------------------------------
	public final void relayoutPanels() {
		// Undoes scaleBy by sending every panel back to its home position, then clears
		// needsRedraw.
		synchronized (this) {
			// The OK button has no home of its own; scaleBy moved it as far as the template.
			if (okPanel != null && plantilla != null)
				okPanel.moveBy(-plantilla.getX());
			// Has to follow the OK button's move, which reads the template's x before it is zeroed
			// here.
			if (plantilla != null)
				plantilla.setPosition(0, 0);

			if (codigo != null)
				codigo.setPosition(codigo.homeX, codigo.homeY);

			if (pegs != null) {
				pegs.setPosition(pegs.homeX, pegs.homeY);
				if (pegs.rows != null) {
					// A NullPointerException from a row's pieces or tiles ends the loop quietly.
					try {
						for (var row : pegs.rows) {
							if (row != null)
								for (var peg : row.pieces.tiles)
									peg.resetPosition();
						}
					} catch (NullPointerException ignored) {
					}
				}
			}

			if (tablero != null)
				tablero.setPosition(tablero.homeX, tablero.homeY);

			if (pistas != null)
				pistas.setPosition(pistas.homeX, pistas.homeY);

			if (numeros != null)
				numeros.setPosition(numeros.homeX, numeros.homeY);

			if (records != null) {
				records.setPosition(records.homeX, records.homeY);
				if (records.rows != null) {
					for (var row : records.rows) {
						for (var peg : row.pieces.tiles)
							peg.resetPosition();
					}
				}
			}

			if (pistasOK != null) {
				// The hint-confirm panel returns to x = 0 and to the y that positionPistasOK
				// stored as its restY.
				pistasOK.setPosition(0, pistasOK.restY);
				pistasOK.resetSprites();
			}
			needsRedraw = false;
		}
	}

	//--------------------------------------------------
	public final float scaleBy(float factor) {
		// Passes factor to moveBy on every panel, plus the OK button and hint-confirm panel when
		// present. It returns the template's new x, and relayoutPanels later uses that x to bring
		// the OK button back.
		synchronized (this) {
			// A positive factor moves pegs first and the template last; zero or a negative factor
			// uses the reverse order.
			if (factor > 0) {
				pegs.moveBy(factor);
				tablero.moveBy(factor);
				pistas.moveBy(factor);
				numeros.moveBy(factor);
				records.moveBy(factor);
				codigo.moveBy(factor);
				plantilla.moveBy(factor);
			} else {
				plantilla.moveBy(factor);
				codigo.moveBy(factor);
				records.moveBy(factor);
				numeros.moveBy(factor);
				pistas.moveBy(factor);
				tablero.moveBy(factor);
				pegs.moveBy(factor);
			}

			if (okPanel != null)
				okPanel.moveBy(factor);
			if (pistasOK != null)
				pistasOK.moveBy(factor);

			// Together with a non-zero template x, this is what isReady checks.
			needsRedraw = true;
			return plantilla.getX();
		}
	}
	//--------------------------------------------------

	public void setLabelTipoJuego(String tipoJuego) {
		if (codigo != null)
			codigo.setLabel(tipoJuego);
	}
	//--------------------------------------------------

	
	public final void refreshColors() {
		// The settings paints take their colours from the settings panel's own game loader, and
		// are set under that panel's lock before its menu reloads.
		if (settings != null) {
			final var panel = settings;
			final var owner = panel.game;
			owner.ensureLoader();
			final var ids = owner.loader;
			synchronized (panel) {
				final int colorBorders  = ids.theme.get().borderColor;
				final int colorUnused   = ids.theme.get().unusedColor;
				panel.backgroundPaint.setColor(ids.getBackgroundColor());
				panel.unusedPaint.setColor(colorUnused);
				panel.borderPaint.setColor(colorBorders);
				panel.unusedTextPaint.setColor(colorUnused);
				panel.borderTextPaint.setColor(colorBorders);
				panel.menu.reload();
			}
		}

		game.ensureLoader();
		plantilla.setPaintColor(game.loader.getBackgroundColor());
		if (codigo != null) codigo.applyColors();
		if (pistasOK != null) pistasOK.refresh();

		// All four peg specs are applied again with true as the second argument, and then the code
		// image is rebuilt.
		var pegBitmaps = game.pegBitmaps;
		pegBitmaps.applyBitmapSpec(pegBitmaps.currentSpec,  true);
		pegBitmaps.applyBitmapSpec(pegBitmaps.previousSpec, true);
		pegBitmaps.applyBitmapSpec(pegBitmaps.lastSpec,     true);
		pegBitmaps.applyBitmapSpec(pegBitmaps.pendingSpec,  true);

		pegBitmaps.rebuildCodeImage();
	}

	//--------------------------------------------------	
	
	public final boolean closeAyuda() {
		// Closes the help panel when present and returns the result of close(). With no panel it
		// returns false.
		synchronized(panelLock){
		if (ayuda != null)
			return ayuda.close();
		}
		return false;
	}
	//--------------------------------------------------

	public final void hideOK() {
		// Slides the button back toward restX and makes it untouchable. It is removed from drawing
		// but neither released nor nulled, so showOK reuses the same object.
		if (okPanel != null) {
			okPanel.setHiding(true);
			okPanel.game.playSound(9);
			okPanel.animateTo(okPanel.restX);
			okPanel.touchable = false;
			removeSprite(okPanel);
		}
	}
	/**
	 * Releases the panels but keeps the references, because rebuildPanels later reads their
	 * positions before replacing them. released records this state. The method takes no lock of
	 * its own; pause and destroy call it under this.
	 */
	public final void releasePanels() {

		if (plantilla != null)  plantilla.release();
		if (tablero != null)    tablero.release();
		if (pistas != null)    pistas.release();
		if (pegs != null)       pegs.release();
		if (codigo != null)     codigo.release();
		if (numeros != null)    numeros.release();
		if (records != null)  records.release();
		if (games != null)   games.release();
		if (stars != null)  stars.release();
		if (settings != null)settings.release();
		if (okPanel != null)   okPanel.release();
		if (codeCover != null) codeCover.release();
		if (ayuda != null)    ayuda.release();
		if (pistasOK != null) pistasOK.release();
		released = true;
	}

	/**
	 * After pause or destroy released the panels, rebuilds them at their home positions and
	 * syncs them with the game again.
	 */
	@Override
	public final void resume() {
		synchronized (this) {
			if (released) {
				// The hint-confirm panel, the settings overlays and the OK button are dropped
				// first, so the rebuild starts without them.
				hidePistasOK();
				resetSettings();
				clearOK();
				game.ensureLoader();
				// release recycled the separator, which layout does not reload
				plantilla.setPaintColor(game.loader.getBackgroundColor());
				// rebuildPanels recreates the panels at their last positions, and relayoutPanels
				// then sends them home before the game calls refill their contents.
				rebuildPanels(true);
				relayoutPanels();
				released = false;
				game.updateTitle();
				game.syncBoard();
				game.updateHintsAll();
				game.updateNumbers();
				game.syncRecords();
				game.refreshPanels();
				game.onCompleted();
			}
			// Runs on every resume, whether or not the panels were rebuilt.
			super.resume();
		}
	}

	/** Redraws row r of the board from the game. */
	public final void updateRow(int r) {
		if (tablero != null) tablero.updateRow(r);
	}

	/** Offers the OK button once the current row can be submitted. */
	public final void submitGuess() {
		// The button is offered only for a filled row that has not been evaluated yet.
		final var g = game.game;
		if (tablero != null && !g.isRowEvaluated() && g.isRowFilled())
			showOK(g.currentRow);
	}

	//--------------------------------------------------
	@Override
	public final void pause() {
		// super.pause runs before the release; an exception from either is dropped.
		try {
			synchronized (this) {
				super.pause();
				releasePanels();
			}
		} catch (Exception ignored) {}
	}
	
	@Override
	public final void destroy() {
		try {
			synchronized (this) {
				super.destroy();
				releasePanels();
			}
		} catch (Exception ignored) {}
	}
	/**
	 * Same contract as closeAyuda, plus a sound when a panel is closed.
	 */
	public final boolean closeStars() {
		synchronized (panelLock) {
			if (stars != null) {
				game.playSound(9);
				return stars.close();
			}
		}
		return false;
	}

	/**
	 * Same contract as closeStars, for the games panel.
	 */
	public final boolean closeGames() {
		synchronized (panelLock) {
			if (games != null) {
				game.playSound(9);
				return games.close();
			}
		}
		return false;
	}

	//--------------------------------------------------
	public final synchronized boolean showAyuda(String text) {
		// Opens only while settings is open and no help panel exists. Bounds are left, top, right,
		// bottom, so helpWidth and helpHeight are the settings width and height. If rendering the
		// text throws, the panel is still created, with a null bitmap.
		if ((ayuda == null) && (settings != null)) {
			final var settingsBounds = settings.getBounds();
			final float helpWidth = settingsBounds[2]-settingsBounds[0];
			final float helpHeight = settingsBounds[3]-settingsBounds[1];
			Bitmap helpBitmap = null;
			try {
				final var helper = game.bitmapHelper;
				game.ensureLoader();
				// The text size is 4% of the help width, so a 1000-wide settings panel gives 40;
				// Gravity.START aligns the text to the start edge.
				helpBitmap = helper.createTextBitmap(text, helpWidth, helpHeight, Gravity.START, helpWidth * 0.04f, GameController.sansTypeface, game.loader.theme.get().textColor);
			} catch (Exception ignored) {}
			ayuda = new AyudaPanel(
					settingsBounds, this, helpBitmap);
			addSprite(0, ayuda);
			if (settings != null) settings.touchable = false;
			final var panel = ayuda;
			// start the slide-in unless it is already shown or moving
			if (!panel.shown && !panel.animating) {
				panel.game.playSound(9);
				// velocity is the step negated, so a step of 12 gives -12; offset restarts at 0,
				// and the panel takes no touches while it slides.
				panel.velocity = panel.step * -1.0f;
				panel.animating = true;
				panel.offset = 0;
				panel.touchable = false;
			}
			return true;
		}
		return false;
	}

	//--------------------------------------------------
	public final synchronized boolean showGames() {
		// Opens only over an open settings panel, and only once. Settings stops taking touches
		// until clearGames gives them back.
		if ((games == null) && (settings != null)) {
			final float[] settingsBounds = settings.getBounds();
			games = new GamesPanel(settingsBounds, this);
			addSprite(0, games);
			if (settings != null) settings.touchable = false;
			game.playSound(9);
			games.open();
			return true;
		}
		return false;
	}

	//--------------------------------------------------
	public final synchronized boolean showStars() {
		if ((stars == null) && (settings != null)) {
			stars = new StarsPanel(settings.getBounds(), this);
			addSprite(0, stars);
			settings.touchable = false;
			game.playSound(9);
			stars.open();
			return true;
		}
		return false;
	}

	//--------------------------------------------------
	public final synchronized void showPistasOK(final int index) {
		// Any existing hint-confirm panel is hidden, released and nulled first.
		if (pistasOK != null) {
			hidePistasOK();
		}
		var tableroRect = plantilla.getRectRecord3();
		// The width is half the records width plus rect3's right edge; records 300 wide and a
		// right edge of 5000 give 5150.
		float pistasOKWidth = records.getWidth() / 2.0f + tableroRect[2];
		// The height is 1.2 times codigo's height. The top sits that height plus 1.5 margins above
		// the row, clamped at 0.
		float size          = codigo.getHeight() * 1.2f;
		float nudge         = plantilla.margin * 1.5f;
		float pistasOKTop = tablero.rows[index].getY() - size - nudge;
		if (pistasOKTop < 0)
			pistasOKTop = 0;
		pistasOK = new PanelSprite(pistasOKTop, pistasOKWidth, size, index, game.game.codeLength);
		// Built here but not added to the sprite list; positionPistasOK adds it at layer 9.
		pistasOK.touchable = false;
	}
	//--------------------------------------------------
	public final synchronized void positionPistasOK(int index) {
		// A new panel is built only while the game is scoring; with no panel and no scoring,
		// nothing happens.
		if ((pistasOK == null) && (game.game.isScoring()))
			showPistasOK(index);
		if (pistasOK != null) {
			// The sprites store the zero-based index, but the text shows index + 1, so row 0 reads
			// as 1.
			if (pistasOK.textSprite != null)
				pistasOK.textSprite.setText(
						GameController.numberToText(index + 1));
			if (pistasOK.labelSprite != null)
				pistasOK.labelSprite.index = index;
			if (pistasOK.whitePegSprite != null)
				pistasOK.whitePegSprite.index = index;
			if (pistasOK.blackPegSprite != null)
				pistasOK.blackPegSprite.index = index;

			// The board takes no touches while the panel is up; hidePistasOK and dismissPistasOK
			// turn them back on.
			tablero.touchable = false;
			pistasOK.hideSprites();

			final var row = tablero.rows[index];
			float panelY;
			// Rows up to two before the last put the panel above the row, and the last two put it
			// below. With 10 rows, index 7 gives 8 <= 8 and goes above, while index 8 goes below.
			if (index + 1 <= game.game.getMaxRows() - 2) {
				panelY = row.getY() - pistasOK.getHeight() - plantilla.margin * 1.5f;
			} else {
				panelY = row.getY() + row.getHeight() + plantilla.margin * 1.5f;
			}
			if (panelY < 0) panelY = 0;

			pistasOK.setPosition(plantilla.getX(), panelY);
			pistasOK.restY = panelY;

			pistasOK.resetSprites();
			pistasOK.game.playSound(9);
			pistasOK.setHiding(false);
			addSprite(9, pistasOK);
		}
	}
	//--------------------------------------------------
	public final void clearOK() {
		// Removes, releases and nulls the button, so the next showOK builds a fresh one.
		synchronized (panelLock) {
			if (okPanel != null) {
				removeSprite(okPanel);
				okPanel.release();
				okPanel = null;
			}
		}
	}
	/**
	 * Copies the current peg spec into the reused tempSpec, recycling its old content first, and
	 * gives the copy its own bitmap. The button gets that snapshot, or null when there is no
	 * current spec. Callers reach this through synchronized showOK.
	 */
	public final void createOKPanel(int index) {
		var pegBitmaps = game.pegBitmaps;
		var src = pegBitmaps.currentSpec;
		PegSpec snapshot = null;
		if (src != null) {
			if (pegBitmaps.tempSpec != null) {
				synchronized (pegBitmaps.tempSpec) {
					pegBitmaps.recycleSpec(pegBitmaps.tempSpec);
				}
			} else {
				pegBitmaps.tempSpec = new PegSpec();
			}
			src = pegBitmaps.currentSpec;
			pegBitmaps.tempSpec.copyFrom(src);

			var newSpec = pegBitmaps.tempSpec;
			Bitmap srcBmp = src.bitmap;
			Bitmap clone = null;

			// A missing or recycled source bitmap, or any failure while copying, leaves the
			// snapshot with a null bitmap.
			if (srcBmp != null && !srcBmp.isRecycled()) {
				try {
					clone = pegBitmaps.bitmapHelper.createBitmap(
							srcBmp.getWidth(), srcBmp.getHeight());
					if (clone != null) {
						var owner = pegBitmaps.host;
						owner.ensureLoader();
						Paint paint = owner.loader.theme.get().bitmapPaint;
						new Canvas(clone).drawBitmap(srcBmp, 0, 0, paint);
					}
				} catch (Exception ignored) {
				}
			}
			newSpec.bitmap = clone;
			snapshot = pegBitmaps.tempSpec;
		}

		// The button takes the bounds of the row's okSlot, so tablero and that row must exist.
		final var peg = tablero.rows[index].okSlot;
		okPanel    = new ButtonSprite(
				peg.getX(), peg.getY(),
				peg.getWidth(), peg.getHeight(),
				snapshot);
	}
	//--------------------------------------------------
	public final synchronized void showOK(int index) {
		if (okPanel == null) createOKPanel(index);

		final var peg = tablero.rows[index].okSlot;
		okPanel.setPosition(peg.getX(), peg.getY());
		okPanel.game.playSound(9);
		// The target is the slot's x minus offsetX; a slot at 900 with offsetX 120 gives 780.
		float slideX = okPanel.getX() - okPanel.offsetX;
		okPanel.animateTo(slideX);
		okPanel.setHiding(false);
		okPanel.touchable = true;
		// Added at layer 6 on every show; hideOK removes it again.
		addSprite(6, okPanel);
	}

	//--------------------------------------------------
	public final synchronized void hidePistasOK() {
		// Turns board touches back on and redraws the current row and, past row 0, the row before
		// it. It then removes, releases and nulls the panel.
		if (pistasOK != null) {
			int row = game.game.currentRow;
			tablero.touchable = true;
			tablero.updateRow(row);
			if (row > 0) tablero.updateRow(row - 1);

			synchronized (pistasOK) {
				removeSprite(pistasOK);
				pistasOK.release();
			}
			pistasOK = null;
		}
	}

	/**
	 * Unlike hidePistasOK, this keeps the panel object without releasing it, so positionPistasOK
	 * can show it again.
	 */
	public final void dismissPistasOK() {
		if (pistasOK != null) {
			pistasOK.game.playSound(9);
			pistasOK.setHiding(true);
			pistasOK.touchable = false;
			removeSprite(pistasOK);
			tablero.touchable = true;
		}
	}

	/**
	 * Creates settings once, covering the whole template from its origin; later calls return the
	 * same panel. Records stop taking touches while it is open.
	 */
	public final synchronized SettingsPanel ensureSettings() {
		if (settings == null) {
			final float[] settingsBounds  = {
					0,                 0,
					plantilla.getWidth(), plantilla.getHeight()
			};
			settings = new SettingsPanel(settingsBounds, this);
			addSprite(0, settings);
			// The shadow is 17% of the template width and its full height; a 1000-wide template
			// gives 170.
			plantilla.shadowBitmap = plantilla.game.pegBitmaps.decodeScaled(
					plantilla.getWidth() * 0.17f,
					plantilla.getHeight(),
					R.drawable.sombra_plantilla);
			game.playSound(9);
			records.touchable = false;
			settings.open();
		}
		return settings;
	}

	/**
	 * Clears the three overlays before settings itself, then drops the template's shadow.
	 */
	public final void resetSettings() {
		synchronized (this) {
			if (settings != null) {
				clearGames();
				clearAyuda();
				clearStars();
				removeSprite(settings);
				settings.release();
				settings = null;
				plantilla.releaseShadow();
			}
			// Input, clicks and record touches are turned back on even when no settings panel was
			// open, and the RelayoutTask is posted after the lock is left.
			inputBlocked = false;
			setClickable(true);
			records.touchable = true;
		}
		postTask(0, new RelayoutTask(17, this));
	}
	/**
	 * Gives touches back to settings whenever settings exists, even if no games panel was open.
	 */
	public final void clearGames() {
		if (games != null) {
			synchronized (games) {
				removeSprite(games);
				games.release();
			}
			games = null;
		}
		if (settings != null) {
			settings.touchable = true;
		}
	}
	public final void clearAyuda() {
		if (ayuda != null) {
			synchronized (ayuda) {
				removeSprite(ayuda);
				ayuda.release();
			}
			ayuda = null;
		}
		if (settings != null) {
			settings.touchable = true;
		}
	}

	public final void clearStars() {
		if (stars != null) {
			synchronized (stars) {
				removeSprite(stars);
				stars.release();
			}
			stars = null;
		}
		if (settings != null) {
			settings.touchable = true;
		}
	}

	// Basic Getter for public use
	//--------------------------------------------------------------
	public TemplatePanel getPlantilla() {
		// Each getter returns the live field, which may be null until its create, build or show
		// method runs; plantilla is set only once buildPanels has run.
		return plantilla;
	}
	//--------------------------------------------------------------
	public GamesPanel getPanelGames() {
		return games;
	}

	//--------------------------------------------------------------
	public AyudaPanel getPanelAyuda() {
		return ayuda;
	}
	//--------------------------------------------------------------
	public SettingsPanel getPanelSettings() {
		return settings;
	}
	//--------------------------------------------------------------
	public StarsPanel getPanelStars() {
		return stars;
	}
	//--------------------------------------------------------------
	public ButtonSprite getPanelOK() {
		return okPanel;
	}
	//--------------------------------------------------------------
	public TableroPanel getPanelTablero() {
		return tablero;
	}
	//--------------------------------------------------
	public PegsPanel getPanelPegs() {
		return pegs;
	}
	//--------------------------------------------------
	public PistasPanel getPanelPistas() {
		return pistas;
	}
	//--------------------------------------------------
	public NumerosPanel getPanelNumeros() {
		return numeros;
	}
	//--------------------------------------------------
	public CodigoPanel getPanelCodigo() {
		return codigo;
	}
	//--------------------------------------------------
	public RecordsPanel getPanelRecords() {
		return records;
	}
	//--------------------------------------------------
	public PanelSprite getPanelPistasOK() {
		return pistasOK;
	}
	//--------------------------------------------------
}
