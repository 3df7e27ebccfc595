package ru.talriria.webposdisplay;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Arrays;
import java.util.List;

/**
 * Soft keyboard that cycles through letter layouts and switches to a number layout for numeric and
 * phone fields. Fullscreen mode is disabled.
 */
public class WebPosIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * The mode-change key cycles through this order. mLangId indexes into it.
     */
    private static final List<Integer> DEFAULT_LANG_ORDER = Arrays.asList(R.xml.kbd_qwerty, R.xml.kbd_jcuken);
    private KeyboardView mKeyboardView;
    private Keyboard mKeyboard;
    private boolean mShiftFlag = false;
    private int mImeOptions = 0;
    private List<Integer> mLangOrder = DEFAULT_LANG_ORDER;
    private int mLangId = 0;

    @Override
    public View onCreateInputView() {
        mKeyboardView = (KeyboardView)getLayoutInflater().inflate(R.layout.keyboard, null);
        mKeyboardView.setOnKeyboardActionListener(this);
        return mKeyboardView;
    }
    
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        
        mImeOptions = attribute.imeOptions;

        // TYPE_MASK_CLASS isolates the class bits. The number layout leaves mLangId untouched, so
        // the previous letter layout returns on the next text field.
        int inputClass = attribute.inputType & InputType.TYPE_MASK_CLASS;
        if (inputClass == InputType.TYPE_CLASS_NUMBER 
            || inputClass == InputType.TYPE_CLASS_PHONE ) {
            setKeyboardLayout(R.xml.kbd_number);
        }
        else {
            // Clamp a stale index before using it.
            if (mLangId >= mLangOrder.size()) {
                mLangId = 0;
            }
            setKeyboardLayout(mLangOrder.get(mLangId));
        }
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // prohibit fullscreen
        return false;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // Both the keyboard delete code and KEYCODE_DEL remove one character before the cursor.
        if (primaryCode == Keyboard.KEYCODE_DELETE || primaryCode == KeyEvent.KEYCODE_DEL) {
          ic.deleteSurroundingText(1, 0);
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            mShiftFlag = !mShiftFlag;
            mKeyboard.setShifted(mShiftFlag);
            mKeyboardView.invalidateAllKeys();
        }
        else if (primaryCode == Keyboard.KEYCODE_DONE) {
            onDonePressed();
        }
        else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            nextKeyboardLayout();
        }
        else {
          // Any other code is taken as a single UTF-16 char. It goes through onText so the shift
          // state applies.
          onText(String.valueOf((char)primaryCode));
        }
    }
    
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        String textStr = text.toString();
        // Case is always forced. Shift is one-shot and is cleared after a single commit.
        textStr = mShiftFlag ? textStr.toUpperCase() : textStr.toLowerCase();

        ic.commitText(textStr, 1);
        if (mShiftFlag) {
            mShiftFlag = false;
            mKeyboard.setShifted(false);
            mKeyboardView.invalidateAllKeys();
        }
    }
    
    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Requires mKeyboardView from onCreateInputView. The new layout keeps the current shift state.
     */
    private void setKeyboardLayout(int id) {
        mKeyboard = new Keyboard(this, id);
        mKeyboard.setShifted(mShiftFlag);
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setKeyboard(mKeyboard);
    }

    private void nextKeyboardLayout() {
        ++mLangId;
        if (mLangId >= mLangOrder.size()) {
            mLangId = 0;
        }
        setKeyboardLayout(mLangOrder.get(mLangId));
    }

    private void onDonePressed() {
        InputConnection ic = getCurrentInputConnection();
        // Including IME_FLAG_NO_ENTER_ACTION in the mask means a field with that flag matches no
        // action case and gets a plain Enter key.
        final int enterKeyType = mImeOptions & ( EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION );
        switch (enterKeyType) {
            case EditorInfo.IME_ACTION_NEXT:
                ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
                break;
            case EditorInfo.IME_ACTION_GO:
                ic.performEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
                break;
            case EditorInfo.IME_ACTION_SEND:
                ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
                break;
            default:
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
        }
    }
}
