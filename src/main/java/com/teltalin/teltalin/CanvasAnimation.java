/*
 * Draws a note animation on top of an on-screen piano keyboard, in one of two layouts chosen by
 * PlayerActivity.isFallingNotes: rounded bars that fall onto the key views, or circles laid out
 * along a horizontal time axis with a red playhead. Song time is not pushed every frame.
 * syncTimeOfSong stores an anchor pair of uptime and song time, and onDraw extrapolates from that
 * pair using the activity's rateFactor. The event list, key views and display options are read
 * from PlayerActivity and TeltaLin_App. onDraw moves the activity's eventsIndex forward past
 * events that have left the screen, so the activity and this view share that cursor. Screen size
 * and circle radius stay zero until surfaceChanged or onSizeChanged runs.
 */
package com.teltalin.teltalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

class CanvasAnimation extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Corner radius in pixels, used for both the filled falling bar and its black border so the
     * two outlines match.
     */
    private static final int FALLING_NOTES_ROUNDED_CORNERS = 10;
    // Konstanta visine piksela u milisekundama
    private float msToPxFactor;
    // Konstanta sirine piksela u milisekundama
    private float msToPxFactorHorizontal;

    /**
     * Reference key count for the horizontal layout: finger text is scaled by this divided by the
     * number of keys actually shown, so it grows when fewer keys are on screen.
     */
    private static final int NUMBER_OF_TONES = 87;
    /**
     * The circle of a note that is sounding now is drawn this many times larger, e.g. a radius of
     * 40 px becomes 60 px.
     */
    private static final float CIRCLE_MAGNIFIER_CURRENT_NOTE_BY = 1.5f;

    /**
     * Static but overwritten by every constructor call, so the last view constructed sets these
     * sizes for all instances; both are sp values.
     */
    private static int WHITE_NOTES_ABC_TEXT_SIZE = 10;
    private static int FALLING_NOTES_FINGER_TEXT_SIZE = 8;

    // Vrijednosti koliko je horizontalno s lijeve/desne strane ekrana prikazano
    private static final int HORIZONTAL_LEFT_SPACE = 300;
    private static final int HORIZONTAL_RIGHT_SPACE = 250;

    // Sirina ekrana trenutno pozicioniranog i krajnja tocka
    private int screenWidth = 0;
    /**
     * Window of the horizontal layout in song pixels (song ms times msToPxFactorHorizontal); the
     * start stays 0 until onDraw first moves the window.
     */
    private int currentScreenStartPixel = 0;
    private int currentScreenEndPixel = 0;


    // Visina ekrana
    private int screenHeight;

    /**
     * Builds every Paint once so onDraw only changes colour, alpha and size on existing objects,
     * then registers for surface callbacks.
     */
    public CanvasAnimation(Context context){
        super(context);
        this.context = context;

        // 0.2 dp per millisecond; at density 3 this is 0.6 px/ms, so one second of song spans 600
        // px vertically and 480 px horizontally (0.8 of that).
        msToPxFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.2f, getResources().getDisplayMetrics());
        msToPxFactorHorizontal = msToPxFactor * 0.8f;

        // Must run before the Paints below, because paintTextAbcDrm and paintTextFingerCircle read
        // these sizes at construction.
        if(TeltaLin_App.isTablet(getContext())) {

            WHITE_NOTES_ABC_TEXT_SIZE = 18;
            FALLING_NOTES_FINGER_TEXT_SIZE = 12;
        }else {

            WHITE_NOTES_ABC_TEXT_SIZE = 12;
            FALLING_NOTES_FINGER_TEXT_SIZE = 8;
        }

        pBorder = new Paint();
        pBorder.setStyle(Paint.Style.STROKE);
        pBorder.setColor(Color.BLACK);
        pBorder.setStrokeWidth(2);

        fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        fpsPaint.setTextSize(30);
        fpsPaint.setColor(getResources().getColor(android.R.color.white));

        paintLeftHand = new Paint();
        paintLeftHand.setColor(getResources().getColor(R.color.falling_left_hand));
        paintLeftHand.setStyle(Paint.Style.FILL);

        paintRightHand = new Paint();
        paintRightHand.setColor(getResources().getColor(R.color.falling_right_hand));
        paintRightHand.setStyle(Paint.Style.FILL);

        paintLeftHandCircle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintLeftHandCircle.setColor(getResources().getColor(R.color.falling_left_hand));
        paintLeftHandCircle.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);

        paintRightHandCircle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintRightHandCircle.setColor(getResources().getColor(R.color.falling_right_hand));
        paintRightHandCircle.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);

        paintTextAbcDrm = new Paint();
        paintTextAbcDrm.setColor(getResources().getColor(R.color.White));
        paintTextAbcDrm.setShadowLayer(1.0f, 3.0f, 3.0f, Color.BLACK);
        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, WHITE_NOTES_ABC_TEXT_SIZE, getResources().getDisplayMetrics()));
        paintTextAbcDrm.setTextAlign(Paint.Align.CENTER);

        paintTextFinger = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintTextFinger.setStyle(Paint.Style.FILL);
        paintTextFinger.setColor(Color.WHITE);
        paintTextFinger.setTextAlign(Paint.Align.CENTER);
        paintTextFinger.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));

        stkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        stkPaint.setStrokeWidth(16);
        stkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        stkPaint.setColor(Color.BLACK);
        // Alpha 110 of 255 makes the black disc behind finger digits translucent, so the note
        // colour still shows through.
        stkPaint.setAlpha(110);
        stkPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics()));

        paintBoxLine = new Paint();
        paintBoxLine.setColor(getResources().getColor(R.color.Gray));
        paintBoxLine.setStrokeWidth(2);

        paintTextLine = new Paint();
        paintTextLine.setColor(getResources().getColor(R.color.White));
        paintTextLine.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paintTextLine.setTextAlign(Paint.Align.CENTER);


        paintHorizontalLineMovement = new Paint();
        paintHorizontalLineMovement.setColor(getResources().getColor(R.color.Red));
        paintHorizontalLineMovement.setStrokeWidth(5);

        paintTextFingerCircle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paintTextFingerCircle.setColor(getResources().getColor(R.color.White));
        paintTextFingerCircle.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, FALLING_NOTES_FINGER_TEXT_SIZE, getResources().getDisplayMetrics()));
        paintTextFingerCircle.setTextAlign(Paint.Align.CENTER);

        // Without this registration surfaceCreated and surfaceChanged would never be called, and
        // screen size and circle radius would stay 0.
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public void surfaceCreated(SurfaceHolder holder) {

        surfaceCanvas = null;
        // Uses whatever width the last size callback stored; if none has run yet, screenWidth is 0
        // and the end pixel becomes -250 until onDraw recomputes the window.
        currentScreenEndPixel = screenWidth - HORIZONTAL_RIGHT_SPACE;

    }

    /**
     * Sets the anchor that onDraw extrapolates from: the uptime when the call arrives and the song
     * position the caller reports for that moment.
     */
    public void syncTimeOfSong(long currentTimeInSong_local) {

        currentSystemTimeGlobalSYNC = SystemClock.uptimeMillis();
        currentTimeInSongGlobalSYNC = currentTimeInSong_local;


        // Only the first sync triggers playNextFrame; later syncs only move the anchor.
        if (isFirstTime) {

            playNextFrame();
            isFirstTime = false;
        }
    }
    Paint fpsPaint;
    private final Paint pBorder;
    private final Paint paintLeftHand;
    private final Paint paintRightHand;

    private final Paint paintTextAbcDrm;
    private final Paint paintTextFinger;
    private final Paint stkPaint;
    private final Paint paintBoxLine;
    private final Paint paintTextLine;
    private final Paint paintHorizontalLineMovement;
    private final Paint paintTextFingerCircle;

    private final Paint paintLeftHandCircle;
    private final Paint paintRightHandCircle;

    // Rectangle used to draw the falling note
    final RectF rectF = new RectF();

    // Current time in the song in ms
    public double currentSystemTimeGlobal = -1;
    public double currentTimeInSongGlobal = -1;
    /**
     * Anchor pair written only by syncTimeOfSong; until the first sync, onDraw extrapolates from
     * -1 for both.
     */
    public double currentSystemTimeGlobalSYNC = -1;
    public double currentTimeInSongGlobalSYNC = -1;

    private boolean isFirstTime = true;
    /**
     * Set by clearView and consumed by the next onDraw, which then draws no notes and resets it,
     * so exactly one frame is skipped.
     */
    private boolean isClearView = false;

    private int framesCountAvg = 0;
    private int framesCount = 0;
    private long framesTimer = 0;


    /**
     * Circle radius in pixels for the horizontal layout, 4% of view height on phones and 3% on
     * tablets.
     */
    private int circleRadius;
    private int circleRadiusTablet;


    private Canvas surfaceCanvas;

    private long now;
    private final Context context;



    /**
     * Only raises the flag; the blank frame happens on the next onDraw, which lowers it again.
     */
    public void clearView() {

        isClearView = true;
    }

    //postavljanje mjera razlucivosti za ekran koji se pravi
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

        screenWidth = width;
        screenHeight = height;

        // Visina kruga koja se koristi ako je pjesma u HORIZONTALNOM rezimu
        circleRadius = (int) (height * 0.04f);
        // Example: a 1000 px tall surface gives a radius of 40 px on a phone, replaced by 30 px
        // when isTablet is true.
        circleRadiusTablet = (int) (height * 0.03f);

        if(TeltaLin_App.isTablet(getContext())){

            circleRadius = circleRadiusTablet;
        }

    }


    /**
     * Repeats the surfaceChanged sizing, so whichever callback arrives last decides screen size
     * and radius.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        screenWidth = w;
        screenHeight = h;

        // Visina kruga koja se koristi ako je pjesma u HORIZONTALNOM rezimu
        circleRadius = (int) (h * 0.04f);
        circleRadiusTablet = (int) (h * 0.03f);

        if(TeltaLin_App.isTablet(getContext())){

            circleRadius = circleRadiusTablet;
        }
    }


    @Override
    protected void onDraw(Canvas canvas){

        super.onDraw(canvas);

        // Update current time of song based on the System time
        currentTimeInSongGlobal = ((SystemClock.uptimeMillis() - currentSystemTimeGlobalSYNC) * ((PlayerActivity)context).rateFactor + 0.5) + currentTimeInSongGlobalSYNC;
        currentSystemTimeGlobal = SystemClock.uptimeMillis();

        // Song time for the frame comes from the line above: elapsed uptime since the anchor,
        // times rateFactor, plus 0.5, plus the anchored song time. E.g. anchor at uptime 10000 and
        // song 5000 ms, now 10200, rate 1.0 gives 5200.5 ms. It is copied once so every note in
        // the frame uses the same time.
        final double currentTimeDouble = currentTimeInSongGlobal;

        // Number of semitones between the first white key and the last key shown; the horizontal
        // layout divides the usable height by it to get pixels per semitone.
        final int remLastToneFirst = PlayerActivity.lastKeyboardNote - PlayerActivity.firstWhiteKeyboradNote;

        // When a clear was requested, the else branch at the end resets the flag and this frame
        // draws nothing.
        if(!isClearView) {

                // Trenutno prikazani event
                int eventIndex = ((PlayerActivity) context).eventsIndex;

            EventsAnimEvent event = null;
            int currentStartNote;
            float currentEndNote;
            float currentNoteLength;

                // Any exception thrown while drawing, including reading past the end of
                // lEventsAnim, is caught by the empty catch below, which ends this frame's drawing
                // with whatever was already painted.
                try {

                    // Falling layout: time runs upward, so a note's bottom edge reaches the bottom
                    // of the view exactly when the song time equals its startMS.
                    if (PlayerActivity.isFallingNotes) {

                        event = PlayerActivity.lEventsAnim.get(eventIndex);
                        currentNoteLength = (event.noteLength * msToPxFactor);
                        // Top edge = screenHeight minus (pixels until the note starts plus the bar
                        // length). E.g. height 1000, 0.6 px/ms, startMS 6000, now 5000, length 500
                        // ms: 300 px bar, top at 1000 - (600 + 300) = 100, bottom at 400.
                        currentStartNote = (int) (screenHeight - (msToPxFactor * (event.startMS - currentTimeDouble) + currentNoteLength) + 0.5);



                        // Traži tak nulu odnosno trenutačno vrijeme U PJESMI
                        while (currentStartNote > screenHeight && ((PlayerActivity) context).eventsIndex < PlayerActivity.lEventsAnim.size()) {

                            ((PlayerActivity) context).eventsIndex++;
                            // Moves the shared eventsIndex, so events skipped here are not
                            // rechecked on later frames; the loop stops at the first event whose
                            // top edge is not below the view.
                            eventIndex = ((PlayerActivity) context).eventsIndex;
                            event = PlayerActivity.lEventsAnim.get(eventIndex);

                            currentNoteLength = (event.noteLength * msToPxFactor);
                            currentStartNote = (int) (screenHeight - (msToPxFactor * (event.startMS - currentTimeDouble) + currentNoteLength) + 0.5);
                        }

                        // Bottom edge of the bar; the draw loop below continues while this is at
                        // or below the top of the view.
                        currentEndNote = currentNoteLength + currentStartNote;


                        // Becomes 20 once letters are drawn and keeps that value for the rest of
                        // the frame, shifting finger circles down and right so they do not cover
                        // the letter.
                        int fingerOffsetForLetters = 0;

                        // Walks forward from the first visible event; the loop ends at the first
                        // event whose bottom edge is above the top of the view, or when the list
                        // runs out and the catch ends the frame.
                        while ((currentEndNote >= 0 || currentStartNote >= screenHeight)) {

                            // A note of -1 marks a non-note event: a measure line or a chord name,
                            // handled in the else branch.
                            if (event.note != -1) {

                                // currentTranspose more or less + and - ofset in notes
                                final int midiTone = event.note + TeltaLin_App.getCurrentTranspose() - 21;

                                // Remainder za kej je nota
                                final int remNote = midiTone % 12;

                                // View za dohvac koordinata note
                                final TextView note = PlayerActivity.mKeyboards[midiTone];
                                // Sirina bijele i crne
                                final int noteWidth;

                                // Subtracting 21 makes the index count from MIDI note 21, so both
                                // the key view and the note class are relative to that key; e.g.
                                // MIDI 60 with no transpose gives index 39 and note class 3. A
                                // getNote value of 1 picks the black key width.
                                if (TeltaLin_App.whiteKeyAbcDrmList[remNote].getNote() == 1) {

                                    noteWidth = PlayerActivity.blackViewWidth;
                                } else {

                                    noteWidth = PlayerActivity.whiteViewWidth;
                                }

                                // Ceter Note X
                                float pX = ((float) note.getLeft() + note.getRight()) / 2.0f;

                                // Reset to white for each note, because a hidden hand below
                                // switches them to black and that must not carry over to the next
                                // note.
                                paintTextAbcDrm.setColor(Color.WHITE);
                                paintTextFinger.setColor(Color.WHITE);

                                // RIGHT HAND
                                if (event.track == 1) {

                                    // Value 3 hides the bar, 1 draws it opaque and 2 draws it at
                                    // alpha 110; track 1 is the right hand and every other track
                                    // uses the left-hand paint.
                                    if (PlayerActivity.showRightHand != 3) { // 3 == don't show

                                        if (PlayerActivity.showRightHand == 1) { // 1 == show

                                            paintRightHand.setAlpha(0xFF);

                                        } else if (PlayerActivity.showRightHand == 2) { // 2 == Only falling notes

                                            paintRightHand.setAlpha(110);
                                        }
                                        paintRightHand.setStrokeWidth(noteWidth);

                                        // The bar spans exactly the key view's left and right
                                        // edges, so it lands on its key.
                                        rectF.set(note.getLeft(), currentStartNote, note.getRight(), currentEndNote);

                                        canvas.drawRoundRect(rectF, FALLING_NOTES_ROUNDED_CORNERS, FALLING_NOTES_ROUNDED_CORNERS, paintRightHand);

                                        // Rectangle of any note black or white
                                        canvas.drawRoundRect(rectF, FALLING_NOTES_ROUNDED_CORNERS, FALLING_NOTES_ROUNDED_CORNERS, pBorder);

                                        // Ako ne prikazujemo duge obojene
                                    } else {

                                        // With no bar behind the text, letters and finger digits
                                        // are drawn in black.
                                        paintTextAbcDrm.setColor(Color.BLACK);
                                        paintTextFinger.setColor(Color.BLACK);
                                    }
                                    // Ako je lijeva ruka ili bilo koji drugi track
                                } else {

                                    // Same rules as the right hand, applied to every track other
                                    // than 1.
                                    if (PlayerActivity.showLeftHand != 3) { // 3 == don't show

                                        if (PlayerActivity.showLeftHand == 1) { // 1 == show

                                            paintLeftHand.setAlpha(0xFF);

                                        } else if (PlayerActivity.showLeftHand == 2) { // 2 == Only falling notes

                                            paintLeftHand.setAlpha(110);
                                        }
                                        paintLeftHand.setStrokeWidth(noteWidth);

                                        rectF.set(note.getLeft(), currentStartNote, note.getRight(), currentEndNote);

                                        canvas.drawRoundRect(rectF, FALLING_NOTES_ROUNDED_CORNERS, FALLING_NOTES_ROUNDED_CORNERS, paintLeftHand);

                                        // Rectangle of any note black or white
                                        canvas.drawRoundRect(rectF, FALLING_NOTES_ROUNDED_CORNERS, FALLING_NOTES_ROUNDED_CORNERS, pBorder);

                                        // Ako ne prikazujemo duge obojene
                                    } else {

                                        paintTextAbcDrm.setColor(Color.BLACK);
                                        paintTextFinger.setColor(Color.BLACK);
                                    }
                                }

                                final float upt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                                // Baseline reference 2 dp above the bar's bottom edge, so labels
                                // sit inside the lower end of the bar.
                                final float ma = currentEndNote - upt;

                                String text;

                                // Letter type 0 draws no letters here, 1 draws ABC names and any
                                // other value draws do-re-mi names.
                                if (TeltaLin_App.getKeyboardLettersType() != 0) {

                                    // ABC
                                    if (TeltaLin_App.getKeyboardLettersType() == 1) {

                                        text = TeltaLin_App.whiteKeyAbcDrmList[remNote].getAbc();
                                        // Text size follows key width through integer division,
                                        // e.g. a 61 px key gives 20 sp for ABC, while do-re-mi
                                        // uses width / 4.4 because its names are longer.
                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, noteWidth / 3, getResources().getDisplayMetrics()));

                                        // DO RE MI
                                    } else {

                                        text = TeltaLin_App.whiteKeyAbcDrmList[remNote].getDrm();
                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) (noteWidth / 4.4), getResources().getDisplayMetrics()));
                                    }

                                    paintTextAbcDrm.setStrokeWidth(noteWidth);

                                    // Draw ABC or DRM
                                    canvas.drawText(text, pX, ma - 5, paintTextAbcDrm);

                                    fingerOffsetForLetters = 20;
                                }

                                // Draw FINGERS
                                if (TeltaLin_App.isShowingFingerNumbers()) {

                                    // An empty finger string means no fingering for this note, so
                                    // neither the disc nor the digit is drawn.
                                    if (!event.finger.equals("")) {

                                        // Translucent disc of radius 11 px behind the digit; the
                                        // digit baseline is 12 px lower than the disc centre.
                                        canvas.drawCircle(pX + fingerOffsetForLetters, ma - 15 + fingerOffsetForLetters, 11, stkPaint);

                                        // Draw Finger number 1 to 5
                                        canvas.drawText(event.finger, pX + fingerOffsetForLetters, ma - 3 + fingerOffsetForLetters, paintTextFinger);
                                    }
                                }
                            } else {

                                // Chord "-1" marks a measure boundary; any other chord value is a
                                // harmony name shown at the left edge.
                                if (event.chord.equals("-1")) {

                                    // Runs from the left edge at the event's top to the right edge
                                    // at its bottom, so it is horizontal when the event's length
                                    // maps to zero pixels.
                                    canvas.drawLine(0, currentStartNote, screenWidth, currentEndNote, paintBoxLine);

                                    // Draw measure number for LTR
                                    canvas.drawText(String.valueOf(event.number), screenWidth - paintTextLine.measureText(String.valueOf(event.number)) / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics()), currentEndNote - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), paintTextLine);

                                    // It is harmony
                                } else {

                                    // Draw chord name
                                    canvas.drawText(String.valueOf(event.chord), paintTextLine.measureText(String.valueOf(event.chord)) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), currentEndNote - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), paintTextLine);
                                }
                            }
                            // Compute the event and start index again for next event
                            eventIndex = eventIndex + 1;
                            // Only the local index moves here, so the shared eventsIndex still
                            // points at the first visible event for the next frame.
                            event = PlayerActivity.lEventsAnim.get(eventIndex);

                            // Start end again and so on
                            currentNoteLength = (event.noteLength * msToPxFactor);
                            currentStartNote = (int) (screenHeight - (msToPxFactor * (event.startMS - currentTimeDouble) + currentNoteLength) + 0.5);
                            currentEndNote = currentNoteLength + currentStartNote;

                        }

                        // The falling layout is finished, so the horizontal code below runs only
                        // when isFallingNotes is false.
                        return;
                    }

                    // Page flip: the window stays still while the playhead is inside it and jumps
                    // only when the playhead leaves it, for example after a seek backwards.
                    if (msToPxFactorHorizontal * currentTimeDouble > currentScreenEndPixel || msToPxFactorHorizontal * currentTimeDouble < currentScreenStartPixel) {

                        final int screenCurrentPosX = (int) (msToPxFactorHorizontal * currentTimeDouble);

                        currentScreenStartPixel = screenCurrentPosX - HORIZONTAL_LEFT_SPACE;
                        // Example: width 1200, 0.48 px/ms, time 10000 ms gives playhead 4800,
                        // window start 4500 and end 5450; the playhead is drawn at x = 300 and the
                        // next jump happens after about 11354 ms.
                        currentScreenEndPixel = currentScreenStartPixel + screenWidth - HORIZONTAL_RIGHT_SPACE;
                    }
                    // RISUJEM OD MISTA NA EKRANU

                    event = PlayerActivity.lEventsAnim.get(eventIndex);
                    // Screen x of the event's start inside the current window, rounded to the
                    // nearest pixel.
                    currentStartNote = (int) (0.5f + msToPxFactorHorizontal * event.startMS) - currentScreenStartPixel;

                    // Moves the shared eventsIndex past events that start left of the window;
                    // there is no list-size check here, so running off the end is handled by the
                    // catch.
                    while (currentStartNote < 0) {

                        ((PlayerActivity) context).eventsIndex++;
                        eventIndex = ((PlayerActivity) context).eventsIndex;
                        event = PlayerActivity.lEventsAnim.get(eventIndex);
                        currentStartNote = (int) (0.5f + msToPxFactorHorizontal * event.startMS) - currentScreenStartPixel;
                    }


                    // Draw red line for the current position, once per frame
                    canvas.drawLine((float) (msToPxFactorHorizontal * currentTimeDouble) - currentScreenStartPixel - circleRadius, 0, (float) (msToPxFactorHorizontal * currentTimeDouble) - currentScreenStartPixel - circleRadius, screenHeight, paintHorizontalLineMovement);

                    // Runs until an event starts at or beyond the right edge.
                    while (currentStartNote < screenWidth) {

                        // Only events strictly inside the width are drawn; one starting exactly at
                        // x = 0 is skipped.
                        if (currentStartNote > 0 && currentStartNote < screenWidth) {

                            if (event.note != -1) {

                                // currentTranspose more or less + and - ofset in notes
                                final int midiTone2 = event.note + TeltaLin_App.getCurrentTranspose();

                                // Transpose is applied, so the note class follows the transposed
                                // pitch, counted from MIDI 21 as in the falling layout.
                                final int remNotePixel = (midiTone2 - 21) % 12;
                                // Pixels per semitone, leaving one diameter of margin. E.g. height
                                // 1000, radius 40 and 48 semitones gives 920 / 48, about 19.2 px.
                                final float offsetRemForScreenFactor = (float) (screenHeight - circleRadius * 2) / remLastToneFirst;

                                // Vertical position of the note
                                int ma1 = (int) (offsetRemForScreenFactor * (PlayerActivity.mostRightTone - midiTone2));

                                // Finger text scales inversely with the number of semitones shown,
                                // e.g. 87 / 48 times 8 gives about 14.5 sp.
                                paintTextFingerCircle.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, ((NUMBER_OF_TONES / (float) remLastToneFirst) * FALLING_NOTES_FINGER_TEXT_SIZE), getResources().getDisplayMetrics()));

                                // RIGHT HAND
                                if (event.track == 1) {

                                    // Alpha is set before the visibility check, and hidden notes
                                    // (3) still get labels from the code below the hand branches.
                                    if (PlayerActivity.showRightHand == 1) { // 1

                                        paintRightHandCircle.setAlpha(0xFF);

                                    } else if (PlayerActivity.showRightHand == 2) { // 2

                                        paintRightHandCircle.setAlpha(110);
                                    }

                                    if(PlayerActivity.showRightHand != 3) { // 3 - DONT show

                                        // A note sounding at the current time, with startMS and
                                        // endMS both inclusive, gets the enlarged circle.
                                        if (currentTimeDouble >= event.startMS && currentTimeDouble <= event.endMS) {

                                            canvas.drawCircle(currentStartNote, circleRadius + ma1, circleRadius * CIRCLE_MAGNIFIER_CURRENT_NOTE_BY, paintRightHandCircle);

                                        } else {

                                            canvas.drawCircle(currentStartNote, circleRadius + ma1, circleRadius, paintRightHandCircle);
                                        }
                                        // Draw finger number 1 to 5 on the middle of current note
                                        if (TeltaLin_App.isShowingFingerNumbers()) {

                                            if (!event.finger.equals("")) {

                                                // Digit offsets depend on radius; the right hand
                                                // adds 32 px vertically, which the left-hand branch
                                                // does not.
                                                canvas.drawText(event.finger, currentStartNote - circleRadius / 1.3f - 10, circleRadius + ma1 - circleRadius / 1.3f + 32, paintTextFingerCircle);
                                            }
                                        }
                                    }
                                } else {

                                    if (PlayerActivity.showLeftHand == 1) { // 1

                                        paintLeftHandCircle.setAlpha(0xFF);

                                    } else if (PlayerActivity.showLeftHand == 2) { // 2

                                        paintLeftHandCircle.setAlpha(110);
                                    }

                                    if(PlayerActivity.showLeftHand != 3) { // 3 - DONT show

                                        if (currentTimeDouble >= event.startMS && currentTimeDouble <= event.endMS) {

                                            canvas.drawCircle(currentStartNote, circleRadius + ma1, circleRadius * CIRCLE_MAGNIFIER_CURRENT_NOTE_BY, paintLeftHandCircle);

                                        } else {

                                            canvas.drawCircle(currentStartNote, circleRadius + ma1, circleRadius, paintLeftHandCircle);
                                        }
                                        // Draw finger number 1 to 5 on the middle of current note
                                        if (TeltaLin_App.isShowingFingerNumbers()) {

                                            if (!event.finger.equals("")) {

                                                canvas.drawText(event.finger, currentStartNote - circleRadius / 1.3f - 10, circleRadius + ma1 - circleRadius / 1.3f, paintTextFingerCircle);
                                            }
                                        }
                                    }
                                }


                                // Choose letter size
                                String text2;
                                // Unlike the falling layout, type 0 also shows ABC names here,
                                // because circles have no other label.
                                if (TeltaLin_App.getKeyboardLettersType() == 0 || TeltaLin_App.getKeyboardLettersType() == 1) {

                                    text2 = TeltaLin_App.whiteKeyAbcDrmList[remNotePixel].getAbc();

                                    if (currentTimeDouble >= event.startMS && currentTimeDouble <= event.endMS) {

                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, WHITE_NOTES_ABC_TEXT_SIZE, getResources().getDisplayMetrics()));

                                    } else {

                                        // Sounding notes use the full size and others are shrunk,
                                        // truncated to whole sp; a size of 18 gives 18 and 15 for
                                        // ABC, and 16 and 13 for do-re-mi.
                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (int) (WHITE_NOTES_ABC_TEXT_SIZE * 0.85), getResources().getDisplayMetrics()));
                                    }

                                } else {

                                    text2 = TeltaLin_App.whiteKeyAbcDrmList[remNotePixel].getDrm();

                                    if (currentTimeDouble >= event.startMS && currentTimeDouble <= event.endMS) {

                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (int) (WHITE_NOTES_ABC_TEXT_SIZE * 0.9), getResources().getDisplayMetrics()));

                                    } else {

                                        paintTextAbcDrm.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (int) (WHITE_NOTES_ABC_TEXT_SIZE * 0.75), getResources().getDisplayMetrics()));
                                    }
                                }
                                paintTextAbcDrm.setStrokeWidth(circleRadius);

                                // Letter baseline is half a radius below the circle centre, using
                                // integer division of the radius.
                                canvas.drawText(text2, currentStartNote, ma1 + circleRadius + (circleRadius / 2), paintTextAbcDrm);

                            } else {

                                // Measure boundaries become full-height vertical lines, placed one
                                // radius left of the event x to line up with the circles' left
                                // edges like the red playhead.
                                if (event.chord.equals("-1")) {

                                    canvas.drawLine(currentStartNote - circleRadius, 0, currentStartNote - circleRadius, screenHeight, paintBoxLine);

                                    // Draw measure number for LTR
                                    canvas.drawText(String.valueOf(event.number), currentStartNote - circleRadius + (paintTextLine.measureText(String.valueOf(event.number))) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics()), screenHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, getResources().getDisplayMetrics()), paintTextLine);

                                    // It is harmony
                                } else {

                                    // Draw chord name
                                    canvas.drawText(String.valueOf(event.chord), currentStartNote - circleRadius + (paintTextLine.measureText(String.valueOf(event.chord))) / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics()), 20 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()), paintTextLine);
                                }
                            }
                        }
                        // Next event
                        eventIndex++;
                        // Only the local index moves, so the shared eventsIndex keeps the first
                        // on-screen event for the next frame.
                        event = PlayerActivity.lEventsAnim.get(eventIndex);
                        // Start end again and so on
                        currentStartNote = (int) (0.5f + msToPxFactorHorizontal * event.startMS) - currentScreenStartPixel;

                    }
                } catch(Exception ignored){

                }
        }else isClearView = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    public void playNextFrame() {
    }

}
