/*
 * Runs WebPosIME as a created service with its keyboard view, typing into a plain EditText.
 * startInput stands in for the system: it sets the field's type and options and binds a connection
 * to the input method. Text edits reach the field, while editor actions and key events are only
 * recorded in mRequests. The tests check which layout each input type gets and what keys do to the
 * text and to mRequests.
 */
package ru.talriria.webposdisplay;

import static org.junit.Assert.assertEquals;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app's input method as Android runs it, typing into a field. */
@RunWith(RobolectricTestRunner.class)
public class WebPosIMETest {

    private WebPosIME mIme;
    /**
     * This is the view returned by onCreateInputView. firstKey reads the keyboard it currently
     * shows, so layout switches are observed through it.
     */
    private KeyboardView mKeyboardView;
    private EditText mField;
    /** What the input method asked of the field besides text: editor actions and key events. */
    private final List<String> mRequests = new ArrayList<>();

    @Before
    public void setUp() {
        mIme = Robolectric.buildService(WebPosIME.class).create().get();
        mKeyboardView = (KeyboardView) mIme.onCreateInputView();
        mField = new EditText(RuntimeEnvironment.getApplication());
    }

    @Test
    public void numberAndPhoneFieldsGetTheNumberLayoutAndTextFieldsTheLetterLayouts() {
        // Number and phone fields share the layout whose first key is 1. Text starts on the layout
        // led by q, and KEYCODE_MODE_CHANGE switches to the one led by й.
        startInput(InputType.TYPE_CLASS_NUMBER, 0);
        assertEquals("1", firstKey());
        startInput(InputType.TYPE_CLASS_TEXT, 0);
        assertEquals("q", firstKey());
        mIme.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertEquals("й", firstKey());
        startInput(InputType.TYPE_CLASS_PHONE, 0);
        assertEquals("1", firstKey());
        // The letter layout chosen last comes back on the next text field.
        startInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        assertEquals("й", firstKey());
        mIme.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        assertEquals("q", firstKey());
    }

    @Test
    public void keysTypeWithOneShotShiftDeleteAndPerformTheEnterAction() {
        startInput(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
        mIme.onKey('a', null);
        mIme.onKey(Keyboard.KEYCODE_SHIFT, null);
        mIme.onKey('b', null);
        mIme.onKey('c', null);
        mIme.onText("DE");
        // Trace: a is typed as is, and shift raises only the next key, so b becomes B and c stays
        // lower case. onText("DE") then adds de, giving aBcde.
        assertEquals("aBcde", mField.getText().toString());
        mIme.onKey(KeyEvent.KEYCODE_DEL, null);
        mIme.onKey(Keyboard.KEYCODE_DELETE, null);
        // The Android delete key code and the keyboard's own KEYCODE_DELETE each remove one
        // character: aBcde becomes aBc.
        assertEquals("aBc", mField.getText().toString());

        mIme.onKey(Keyboard.KEYCODE_DONE, null);
        startInput(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
        mIme.onKey(Keyboard.KEYCODE_DONE, null);
        startInput(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        mIme.onKey(Keyboard.KEYCODE_DONE, null);
        // With IME_ACTION_GO, done performs that action. With IME_ACTION_DONE, it sends ENTER down
        // and up instead. With IME_FLAG_NO_ENTER_ACTION set, the action is ignored and ENTER is
        // sent as well. Typing and deleting add nothing here, since only actions and key events
        // are recorded.
        assertEquals(List.of("action " + EditorInfo.IME_ACTION_GO, "down " + KeyEvent.KEYCODE_ENTER,
                "up " + KeyEvent.KEYCODE_ENTER, "down " + KeyEvent.KEYCODE_ENTER, "up " + KeyEvent.KEYCODE_ENTER),
                mRequests);
    }

    /** As Android starts input on a focused field and shows the input view. */
    private void startInput(int inputType, int imeOptions) {
        mField.setInputType(inputType);
        mField.setImeOptions(imeOptions);
        // onCreateInputConnection fills info from the field's input type and IME options, so the
        // input method sees what was set just above.
        EditorInfo info = new EditorInfo();
        // Wrapping the field's own connection keeps commits and deletes going to the EditText. The
        // two overrides record their call and return true without passing it on.
        InputConnection connection = new InputConnectionWrapper(mField.onCreateInputConnection(info), false) {
            @Override
            public boolean performEditorAction(int action) {
                mRequests.add("action " + action);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                mRequests.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
                return true;
            }
        };
        // doStartInput is not public in InputMethodService, so reflection calls it to bind the
        // connection and EditorInfo. false is the restarting flag, meaning a fresh input.
        // onStartInputView then picks the layout.
        ReflectionHelpers.callInstanceMethod(mIme, "doStartInput", ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        mIme.onStartInputView(info, false);
    }

    private String firstKey() {
        return mKeyboardView.getKeyboard().getKeys().get(0).label.toString();
    }
}
