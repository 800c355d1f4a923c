/*
 * Draws an OpenGL piano keyboard in two phases. GenerateKeyboard runs only when CheckRegenerate
 * sees a new keyboard, a new target rect, a size change or a request from the state. It lays out
 * every key inside mTarget and fills three static batches: white keys, black keys and note-name
 * text. Render then runs each frame: it flushes those batches and streams the overlays for pressed
 * keys, finger numbers, black-key highlights, a border strip and note text. Initialize must run
 * before SetParent, and SetTargetRect and CheckRegenerate must run before Render, because Render
 * reads mTarget, the frames and the layout fields that generation sets.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;
import android.util.Log;

import com.teltalin.teltalin.R;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;

public class KeyboardRenderer implements IPianoRenderState {
    private OpenglDynamicTextureCreator mTexture;
    private StreamDrawer mStreamDrawer;

    private PianoKeyboard mCurrentKeyboard = null;
    /**
     * Set by SetTargetRect and SizeChanged, and cleared by CheckRegenerate once the layout has
     * been rebuilt.
     */
    private boolean mRegenerateKeyboard = false;

    private RectF mDarkBorder = new RectF();

    /**
     * Built once per layout in GenerateKeyboard and only flushed in Render, so unpressed keys cost
     * no per-frame rebuilding.
     */
    private StaticDrawer mKeyboardWhiteDrawer;
    private StaticDrawer mKeyboardBlackDrawer;
    private StaticDrawer mKeyboardTextDrawer;

    private PianoOpenglRenderer mRenderer;
    private RectF mTarget;
    private float mWhiteNoteHeight;
    private float mBlackNoteHeight;
    /**
     * Atlas frames looked up from mTexture in GenerateKeyboard. They stay null until the first
     * generation.
     */
    RectF mBlackKeyYellow;
    RectF mBlackKeyBlue;
    RectF mBlackKey;

    RectF mWhiteKeyYellow;
    RectF mWhiteKeyBlue;
    RectF mWhiteKey;
    RectF mWhiteKeyShadow;
    RectF mBlackHighlight;

    @Override
    public void SetParent(PianoOpenglRenderer renderer, PianoView view) {
        // The drawers created in Initialize are needed here, so calling this before Initialize
        // would throw a NullPointerException.
        mRenderer = renderer;
        mTexture = renderer.getTexture();
        mKeyboardWhiteDrawer.SetProgram(renderer.getProgram());
        mKeyboardBlackDrawer.SetProgram(renderer.getProgram());
        mKeyboardTextDrawer.SetProgram(renderer.getProgram());

        mStreamDrawer = renderer.getDrawer();
    }

    @Override
    public void Initialize(EGLConfig config) {
        mKeyboardWhiteDrawer = new StaticDrawer(4096);
        mKeyboardBlackDrawer = new StaticDrawer(4096);
        mKeyboardTextDrawer = new StaticDrawer(4096);
    }


    /**
     * Black keys are shorter than white keys. Both heights are copied from the state in
     * CheckRegenerate.
     */
    private float getKeyboardNoteHeight(PianoKeyboard.KeyboardButton btn){
        return btn.isBlack()? mBlackNoteHeight:mWhiteNoteHeight;
    }

    // pressedState: 1 = left hand, 2 = right hand, anything else = not pressed
    private RectF getKeyboardFrame(PianoState state,
                                   PianoKeyboard.KeyboardButton btn,
                                   int pressedState){


        // A pressed key whose hand track is hidden gets no frame. Callers skip it, so neither the
        // overlay nor the black-key name is drawn.
        if((pressedState == PianoRendererCommon.Button_Left_Hand) && (PianoRendererCommon.Track_None == state.mShowLeftHand)){
            return null;
        }else if((pressedState == PianoRendererCommon.Button_Right_Hand) && (PianoRendererCommon.Track_None == state.mShowRightHand)){
            return null;
        }

        // Left hand uses the yellow variant and right hand the blue one. An unpressed white key
        // uses the shadow variant only when hasShadow() is true.
        if(btn.isBlack()){
            if(pressedState == PianoRendererCommon.Button_Left_Hand){
                return mBlackKeyYellow;
            }else if(pressedState == PianoRendererCommon.Button_Right_Hand){
                return mBlackKeyBlue;
            }else {
                return mBlackKey;
            }
        }else{
            if(pressedState == PianoRendererCommon.Button_Left_Hand){
                return mWhiteKeyYellow;
            }else if(pressedState == PianoRendererCommon.Button_Right_Hand){
                return mWhiteKeyBlue;
            }else if(btn.hasShadow() == false){
                return mWhiteKey;
            }
            return mWhiteKeyShadow;
        }

    }

    /**
     * Scratch rects shared by the per-frame loops so no RectF is allocated per key. Their contents
     * only hold within one loop iteration.
     */
    private RectF mTmpPosition = new RectF();
    private RectF mTmpFrame = new RectF();
    /**
     * Called twice per frame, first for white keys and then for black ones, so the static black
     * batch can be flushed between the two calls.
     */
    private void AddPressedButtons(PianoState state,
                                   PianoKeyboard keyboard, boolean black){

        int pressedCount = keyboard.getPressedKeyCount();
        for(int i = 0 ; i < pressedCount ; ++i){
            PianoKeyboard.PressedState pressed = keyboard.getPressedKeyAt(i);
            if(pressed == null){
                continue;
            }
            PianoKeyboard.KeyboardButton btn = keyboard.getButton(pressed.mButtonIndex);
            if( btn == null){
                continue;
            }
            if(btn.isBlack() != black){
                continue;
            }
            RectF frame = getKeyboardFrame(state,btn,pressed.mPressedState);
            if(frame == null){
                continue;
            }

            // Copies the key rect so the changes further down never touch the button's stored
            // position.
            mTmpPosition.set(btn.GetPosition());

            mStreamDrawer.AddItem(frame,mTmpPosition);

            //render finger number if needed
            if(state.mShowFingures){
                String finger = pressed.mFinger;
                if(finger != null){
                    // mTexture is shared by all drawing, so shading and scale are reset to false
                    // and 1.0 right after the finger text.
                    mTexture.SetShaded(true);
                    mTexture.SetTextScale(mRenderer.getDefaultTextScale());
                    mTexture.DrawText(mStreamDrawer,finger,
                            mTmpPosition.centerX(),
                            mTmpPosition.bottom - mCircleDiameter);
                    mTexture.SetTextScale(1.0f);
                    mTexture.SetShaded(false);
                }
            }

            // A black key with a visible name gets a highlight circle at the bottom of the key.
            // For example, mBlackNoteHeight 200 gives diameter 100 and radius 50, so the circle
            // spans centerX±50 and bottom-100 to bottom. DrawNotesText later writes the name
            // inside it.
            if(black){
                String name = getNoteName(state,btn);
                if(name != null) {

                    mTmpFrame.set(mBlackHighlight);
                    mTmpPosition.set(mTmpPosition.centerX() - mCircleRadius,
                            mTmpPosition.bottom - mCircleDiameter,
                            mTmpPosition.centerX() + mCircleRadius,
                            mTmpPosition.bottom);
                    mStreamDrawer.AddItem(mTmpFrame,mTmpPosition);
                }
            }else{
                // The pressed overlay covers the red marker on the key with Id 60, so it is drawn
                // again at the rect saved during generation.
                if(btn.Id() == 60){
                    mStreamDrawer.AddItem(mTexture.getRedCircleFrame(),mCNoteRect);
                }
            }
        }
    }

    /**
     * Draws names on top of the pressed overlays. White keys reuse WriteNoteName, because their
     * static text is hidden under the overlay. Black-key names sit 0.45 of a radius above the key
     * bottom, inside the highlight circle.
     */
    private void DrawNotesText(PianoState state,
                               PianoKeyboard keyboard){

        int pressedCount = keyboard.getPressedKeyCount();
        for(int i = 0 ; i < pressedCount ; ++i){
            PianoKeyboard.PressedState pressed = keyboard.getPressedKeyAt(i);
            if(pressed == null){
                continue;
            }
            PianoKeyboard.KeyboardButton btn = keyboard.getButton(pressed.mButtonIndex);
            if( btn == null){
                continue;
            }

            if (btn.isBlack() == false){
                WriteNoteName(mStreamDrawer,state,btn);
                continue;
            }
            RectF frame = getKeyboardFrame(state,btn,pressed.mPressedState);
            if(frame == null){
                continue;
            }
            String name = getNoteName(state,btn);
            if(name != null) {
                mTmpPosition.set(btn.GetPosition());

                mTexture.SetTextScale(mTextScale);
                mTexture.DrawText(mStreamDrawer,name,
                        mTmpPosition.centerX(),mTmpPosition.bottom - mCircleRadius * 0.45f);
                mTexture.SetTextScale(mRenderer.mScale);
            }
        }
    }
    /**
     * Set during generation to 1% of the white key height below the key top. It is the top of the
     * dark backing and the bottom of the border strip.
     */
    private float mWhiteButtonTop;

    // 0 = no names, 1 = ABC names, otherwise Do-Re-Mi names
    String getNoteName(PianoState state,PianoKeyboard.KeyboardButton btn){
        // Hide_Names yields null, which every caller treats as "draw nothing". Any value other
        // than the two checked ones falls back to getmDrmName().
        if(state.mShowNoteNames == PianoRendererCommon.Hide_Names){
            return null;
        }else if(state.mShowNoteNames == PianoRendererCommon.Show_Abc_Names){
            return btn.getAbcName();
        }else{
            return btn.getmDrmName();
        }
    }

    /**
     * The drawer passed in decides where the text goes: the static text batch during generation,
     * or the stream drawer for pressed keys. Text is centred 3 units above the key bottom.
     */
    void WriteNoteName(AbstractDrawer drawer,PianoState state,PianoKeyboard.KeyboardButton btn){

        String name = getNoteName(state,btn);
        if(name == null){
            return;
        }

        RectF frame = btn.GetPosition();
        mTexture.SetTextScale(mTextScale);
        mTexture.DrawText(drawer,name,
                frame.centerX(),frame.bottom - 3);
        mTexture.SetTextScale(1.0f);
    }

    /**
     * Defaults only. GenerateKeyboard derives both values from mBlackNoteHeight.
     */
    private float mCircleRadius = 30.0f;
    private float mCircleDiameter = 60.0f;
    private RectF mCNoteRect = null;
    private void GenerateKeyboard(PianoState state,
                                 PianoKeyboard keyboard){
        Log.w("keyboard regenarate","called");
        // Without clearing, each regeneration would append a second copy of every key to the
        // batches.
        mKeyboardWhiteDrawer.Clear();
        mKeyboardBlackDrawer.Clear();
        mKeyboardTextDrawer.Clear();

        mBlackKeyYellow = mTexture.getResourceFrame(R.drawable.keyboard_blackkey_yellow);
        mBlackKeyBlue = mTexture.getResourceFrame(R.drawable.keyboard_blackkey_blue);
        mBlackKey = mTexture.getResourceFrame(R.drawable.keyboard_blackkey);

        mWhiteKeyYellow = mTexture.getResourceFrame(R.drawable.keyboard_whitekey_yellow);
        mWhiteKeyBlue = mTexture.getResourceFrame(R.drawable.keyboard_whitekey_blue);
        mWhiteKey = mTexture.getResourceFrame(R.drawable.keyboard_whitekey);
        mWhiteKeyShadow = mTexture.getResourceFrame(R.drawable.keyboard_whitekey_shadow);
        mBlackHighlight = mTexture.getResourceFrame(R.drawable.keyboard_blackkey_highlight);

        //count internal white
        int totalWhiteLocation = keyboard.getInternalWhiteCount();
        // Integer truncation can leave spare width, which xBase centres. For example, width 1000
        // with 52 white keys gives 19, uses 988 and leaves xBase (1000-988)/2 = 6.
        int scaledWidth  = (int) (mTarget.width() / (double) totalWhiteLocation);

        float whiteBlackWidth = scaledWidth * PianoRendererCommon.BlackKeyScaleFactor; //this for black;

        mCircleDiameter = mBlackNoteHeight * 0.5f;
        mCircleRadius = mCircleDiameter * 0.5f;

        //calculated offset
        int xBase = ((int) mTarget.width() - totalWhiteLocation * scaledWidth) / 2;

        int totalCount = keyboard.getTotalCount();

        RectF frame = new RectF();
        float keyTop = mTarget.bottom - mWhiteNoteHeight;
        mWhiteButtonTop = keyTop + 0.01f* mWhiteNoteHeight;

        // Moves a black key left by half its width so it straddles the boundary between two white
        // keys.
        float blackOffset = -whiteBlackWidth * 0.5f;

        int locationId = 0;
        ArrayList<Integer> touch = new ArrayList<Integer>();
        float xnow = 0.0f;

        String maxStr = "Sol";
        // The text scale is fitted so the string "Sol" spans one white key width.
        mTextScale = mTexture.FitTextScale(maxStr,scaledWidth);

        mCNoteRect = null;

        // Added before any key so the keys draw over this dark backing, which runs from
        // mWhiteButtonTop down to the target bottom.
        RectF darkRect = new RectF(mTarget);
        darkRect.top = mWhiteButtonTop;
        mKeyboardWhiteDrawer.AddItem(mTexture.getBlackFrame(),darkRect);

        //first pass - find how much to decrease from x
        for(int i = 0 ; i < totalCount ; ++i){

            PianoKeyboard.KeyboardButton btn = keyboard.getButton(i);
            // xnow is read before locationId is incremented, so it equals scaledWidth times the
            // number of white keys before the current button. It stops at the button matching
            // FromNote. For example, 3 whites before it give xnow = 3*scaledWidth. If no button
            // matches, xnow holds the value for the last button.
            xnow = scaledWidth * locationId;
            if(btn.isBlack() == false){
                locationId++;
            }
            if(keyboard.FromNote() == btn.Id()){
                //this button should be after current button
                break;
            }
        }

        int xGlobal = 0;
        //second pass - generate frames

        for(int i = 0 ; i < totalCount ; ++i){

            PianoKeyboard.KeyboardButton btn = keyboard.getButton(i);

            RectF src = getKeyboardFrame(state,btn,PianoRendererCommon.Button_Unpressed);
            // Subtracting xnow shifts the layout so the FromNote key starts at mTarget.left +
            // xBase. A black key uses the current xGlobal, which is the count of whites already
            // placed, so its x is the left edge of the next white key.
            float x = mTarget.left + xBase + xGlobal * scaledWidth - xnow;
            float noteHeight = getKeyboardNoteHeight(btn);
            float width;
            if(btn.isBlack()){
                x = x + blackOffset;
                width = whiteBlackWidth;
            }else{
                xGlobal++;
                width = scaledWidth;
            }


            frame.set(x,keyTop,x+width,noteHeight+keyTop);
            btn.SetPosition(frame);
            btn.SetFrame(src);
            if(btn.isBlack()){
                mKeyboardBlackDrawer.AddItem(btn.GetFrame(),btn.GetPosition());
            }else{
                mKeyboardWhiteDrawer.AddItem(btn.GetFrame(),btn.GetPosition());
                // Marks the key with Id 60 using a square of side scaledWidth at the key bottom,
                // inset by 30% on each side. For scaledWidth 19 that leaves a 7.6 by 7.6 rect.
                if(btn.Id() == 60){
                    RectF nRect = new RectF(btn.GetPosition());
                    nRect.top = nRect.bottom - scaledWidth;
                    nRect.inset(0.3f * scaledWidth,0.3f*scaledWidth);
                    mCNoteRect = nRect;

                    mKeyboardWhiteDrawer.AddItem(mTexture.getRedCircleFrame(),nRect);
                }
                //draw note text
                WriteNoteName(mKeyboardTextDrawer,state,btn);
            }
        }
    }

    @Override
    public void SetTargetRect(RectF target){
        // Only flags regeneration. The new rect takes effect at the next CheckRegenerate.
        mTarget = target;
        mRegenerateKeyboard = true;
    }
    
    @Override
    public void SizeChanged(int width,int height){
        mRegenerateKeyboard = true;
    }

    private float mTextScale = 1.0f;

    /**
     * Regenerates when the keyboard object differs from the cached one, a flag is pending, or the
     * state requests it. The heights must be copied before GenerateKeyboard because the layout
     * reads them.
     */
    public void CheckRegenerate(PianoState state){
        //generate keyboard if needed

        PianoKeyboard keyboard = state.getKeyboard();

        if(keyboard == null){
            return;
        }

        if((mCurrentKeyboard == null)||
                (mCurrentKeyboard != keyboard)||
                mRegenerateKeyboard||
                state.RegenerateKeyboard()){

            mWhiteNoteHeight = state.mWhiteNoteHeight;
            mBlackNoteHeight = state.mBlackNoteHeight;

            mCurrentKeyboard = keyboard;
            mRegenerateKeyboard = false;

            GenerateKeyboard(state,mCurrentKeyboard);

            mCurrentKeyboard.mActive = true;
        }
    }

    @Override
    public void Render(PianoState state){


        PianoKeyboard keyboard = state.getKeyboard();

        if(keyboard == null){
            return;
        }

        // Draw order sets the layering: white keys, then static text, pressed white overlays,
        // black keys, pressed black overlays with the border, and finally the note text on top.
        mKeyboardWhiteDrawer.SetTexture(mTexture.getTextureHandle());
        mKeyboardWhiteDrawer.Flush();

        // The colour change applies only to this flush. It is reset to 1,1,1,1 so later flushes of
        // the same drawer are unaffected.
        mKeyboardTextDrawer.SetColor(0.5f,0f,0f,0f);
        mKeyboardTextDrawer.SetTexture(mTexture.getTextureHandle());
        mKeyboardTextDrawer.Flush();
        mKeyboardTextDrawer.SetColor(1f,1f,1f,1f);

        mStreamDrawer.Clear();
        AddPressedButtons(state,keyboard,false);
        mStreamDrawer.SetTexture(mTexture.getTextureHandle());
        mStreamDrawer.Flush();

        mKeyboardBlackDrawer.SetTexture(mTexture.getTextureHandle());
        mKeyboardBlackDrawer.Flush();

        mStreamDrawer.Clear();
        AddPressedButtons(state,keyboard,true);


        // A strip of height mRedBorderHeight across the full target width, ending at
        // mWhiteButtonTop.
        mDarkBorder.set(mTarget.left, mWhiteButtonTop - state.mRedBorderHeight,
                mTarget.right,
                mWhiteButtonTop);
        mStreamDrawer.AddItem(mTexture.getDarkRedFrame(),mDarkBorder);

        mStreamDrawer.SetTexture(mTexture.getTextureHandle());
        mStreamDrawer.Flush();

        mStreamDrawer.Clear();
        // The note text is streamed with its own colour, and the colour is reset after the flush.
        mStreamDrawer.SetColor(1f,0f,0f,0f);
        DrawNotesText(state,keyboard);

        mStreamDrawer.SetTexture(mTexture.getTextureHandle());
        mStreamDrawer.Flush();
        mStreamDrawer.SetColor(1f,1f,1f,1f);
    }

    @Override
    public  String name(){

        return "keyboard";
    }

}
