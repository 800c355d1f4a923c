/*
 * Holds the piano's list of keys and records which ones are pressed. Callers set the note range
 * with SetFromTo, add keys with AddButton, and then call ApplyButtons. ApplyButtons sorts the keys
 * by note id and builds the id-to-index map that every lookup and SetKeyboardPressedState rely on.
 * Pressed keys sit in a list keyed by button index: a released entry becomes a null slot that a
 * later press reuses, so the list only shrinks through ClearAllKeys or ClearKeyboard. Each
 * KeyboardButton stores rectangles that the renderer fills in and reads.
 */
package com.teltalin.teltalin.pianoAnimation;

import android.graphics.RectF;
import android.util.Log;

import com.teltalin.teltalin.TeltaLin_App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PianoKeyboard {
    /**
     * One pressed key. mButtonIndex is its position in the sorted button list, not its note id,
     * and mPressedState is one of the hand constants in PianoRendererCommon.
     */
    public static class PressedState {
        public int mButtonIndex;
        public int mPressedState;
        public String mFinger;
    }

    public class KeyboardButton {
        /**
         * The setters copy values into these rects, while the getters hand out the live objects.
         */
        RectF mPosition = new RectF();
        RectF mFrame = new RectF();
        /**
         * ApplyButtons sets this on the key just before each black key.
         */
        boolean mHasShadow;
        private int mId;
        private boolean mIsBlack;
        private String mDrmName;
        private String mAbcName;

        public KeyboardButton(int id, boolean isBlack, String drm, String abc) {
            mDrmName = drm;
            mAbcName = abc;
            mId = id;
            mIsBlack = isBlack;
        }

        public String getAbcName() {
            return mAbcName;
        }

        public String getmDrmName() {
            return mDrmName;
        }

        public RectF GetPosition() {
            return mPosition;
        }

        public RectF GetFrame() {
            return mFrame;
        }

        public void SetFrame(RectF new_frame) {
            mFrame.set(new_frame);
        }

        public void SetPosition(RectF new_position) {
            mPosition.set(new_position);
        }

        public boolean hasShadow() {
            return mHasShadow;
        }

        public boolean isBlack() {
            return mIsBlack;
        }

        public int Id() {
            return mId;
        }
    }

    private List<KeyboardButton> mButtons = new ArrayList<>();
    private ArrayList<PressedState> mPressedKeys = new ArrayList<>();
    /**
     * Maps a note id to its index in the sorted mButtons. It is valid only after ApplyButtons.
     */
    private Map<Integer, Integer> mIdToIndex = new HashMap<>();
    private int mFromNote;
    private int mToNote;
    private int mWhiteCount;
    private int mBlackCount;
    /**
     * Counts the white keys whose id falls in the inclusive SetFromTo range, tallied as keys are
     * added.
     */
    private int mInternalCount;

    boolean mActive = false;

    public void SetFromTo(int from, int to) {
        mFromNote = from;
        mToNote = to;
    }

    public int FromNote() {
        return mFromNote;
    }

    public int ToNote() {
        return mToNote;
    }

    public void ClearKeyboard() {
        mIdToIndex.clear();
        mPressedKeys.clear();
        mButtons.clear();
        mWhiteCount = 0;
        mBlackCount = 0;
        mInternalCount = 0;
    }

    public int getPressedKeyCount() {
        return mPressedKeys.size();
    }

    /**
     * Can return null for a released slot, because getPressedKeyCount counts null slots too.
     */
    public PressedState getPressedKeyAt(int index) {
        return mPressedKeys.get(index);
    }

    public void AddButton(int id, boolean is_black, String[] names) {
        // Names repeat every 12 ids counting from 21: ids 21 and 33 both map to index 0, and id 22
        // maps to 1. An id below 21 gives a negative index, and the array access then throws.
        int index = (id - 21) % 12;
        String abc_name = names[index];
        String drm_name = TeltaLin_App.whiteKeyAbcDrmList[index].getDrm();
        if (is_black) {
            ++mBlackCount;
        } else {
            ++mWhiteCount;
            // Reads the range from SetFromTo, so that call has to come before the keys are added.
            if (id >= mFromNote && id <= mToNote) {
                ++mInternalCount;
            }
        }
        KeyboardButton keyboardButton = new KeyboardButton(id, is_black, drm_name, abc_name);
        mButtons.add(keyboardButton);
    }

    public void ApplyButtons() {

        Collections.sort(mButtons, new Comparator<KeyboardButton>() {
            @Override
            public int compare(KeyboardButton left, KeyboardButton right) {
                // Sorts in ascending order of note id.
                return left.mId - right.mId;
            }
        });

        for (int i = 0; i < mButtons.size(); ++i) {
            KeyboardButton keyboardButton = mButtons.get(i);
            mIdToIndex.put(keyboardButton.Id(), i);
            // After sorting, if the key at index 5 is black, the key at index 4 gets a shadow.
            // Both the map and the shadow flags depend on this sorted order.
            if (i > 0 && keyboardButton.isBlack()) {
                mButtons.get(i - 1).mHasShadow = true;
            }
        }
    }

    private PressedState RemovePressedKey(int index) {
        for (int i = 0; i < mPressedKeys.size(); ++i) {
            PressedState pressedState = mPressedKeys.get(i);
            if (pressedState != null && pressedState.mButtonIndex == index) {
                // Blanks the slot instead of removing it, so the other entries keep their
                // positions. Returns the released state.
                return mPressedKeys.set(i, null);
            }
        }
        return null;
    }

    private void PutPressedKey(PressedState pressedState) {
        // Ends up holding the last null slot seen, or the list size if there is none, so a new
        // press fills a hole before the list grows. For example, with [A, null, B, null] a new key
        // goes to index 3 unless it matches A or B.
        int put_index = mPressedKeys.size();
        for (int i = 0; i < mPressedKeys.size(); ++i) {
            PressedState current = mPressedKeys.get(i);
            if (current == null) {
                put_index = i;
            } else if (current.mButtonIndex == pressedState.mButtonIndex) {
                // already pressed, update
                mPressedKeys.set(i, pressedState);
                return;
            }
        }

        if (put_index == mPressedKeys.size()) {
            mPressedKeys.add(pressedState);
        } else {
            mPressedKeys.set(put_index, pressedState);
        }

    }

    public void SetKeyboardPressedState(int key, int pressed_state, String finger) {
        Integer key_index = mIdToIndex.get(key);
        if (key_index == null) {
            Log.e("missed button", "missed button");
            return;
        }
        if (key_index < 0 || key_index > mButtons.size()) {
            return;
        }
        // Button_Unpressed releases the key. Any other value adds the key or replaces its existing
        // entry, so a key never has two entries.
        if (pressed_state == PianoRendererCommon.Button_Unpressed) {
            RemovePressedKey(key_index);
        } else {
            PressedState pressedState = new PressedState();
            pressedState.mPressedState = pressed_state;
            pressedState.mFinger = finger;
            pressedState.mButtonIndex = key_index;
            PutPressedKey(pressedState);
        }
    }

    public void ClearAllKeys() {
        mPressedKeys.clear();
    }

    public int getTotalCount() {
        return mButtons.size();
    }

    public KeyboardButton getButton(int index) {
        return mButtons.get(index);
    }

    public Integer getIndexByNoteId(int id) {
        return mIdToIndex.get(id);
    }

    public KeyboardButton getButtonByNoteId(int id) {
        Integer index = mIdToIndex.get(id);
        if (index == null) return null;
        return getButton(index);
    }

    public int getWhiteCount() {
        return mWhiteCount;
    }

    public int getInternalWhiteCount() {
        return mInternalCount;
    }

    public int getBlackCount() {
        return mBlackCount;
    }


}
