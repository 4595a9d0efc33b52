/*
 * Keeps a nullable Boolean state, shows a string resource for each of the three values and cycles
 * the state on each click. Every constructor calls init after super, which installs the click
 * handler and shows the starting text. A click updates the text before the listener is called,
 * while setBooleanState changes the state without notifying.
 */
package com.telsatia.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import com.telsatia.nom.R;

/**
 * A button with three states: on, off and unset (null). Each click moves to the next state,
 * unset, on, off and round again, and tells the listener.
 */
public class TriStateButton extends AppCompatButton {

    /**
     * The state passed in may be null, meaning unset.
     */
    public interface OnStateChangedListener {
        void onStateChanged(TriStateButton button, Boolean state);
    }

    /**
     * Null stands for the unset state, which is the starting state.
     */
    private Boolean mState = null;
    private OnStateChangedListener mListener = null;

    public TriStateButton(Context context) {
        super(context);
        init();
    }

    public TriStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The button's own click listener drives the cycle, so a caller that sets a different
        // OnClickListener replaces it and stops the cycling.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == null) {
                    mState = Boolean.TRUE;
                } else if (mState) {
                    mState = Boolean.FALSE;
                } else {
                    mState = null;
                }
                // The text is updated before the listener runs, so the listener sees the button
                // already showing the new state.
                showState();
                if (mListener != null) {
                    mListener.onStateChanged(TriStateButton.this, mState);
                }
            }
        });
        // Sets the unset label at construction, before any click happens.
        showState();
    }

    /**
     * Sets the state without telling the listener.
     */
    public void setBooleanState(Boolean state) {
        // The listener is not called, so restoring a saved state does not report back as a user
        // change.
        mState = state;
        showState();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    private void showState() {
        setText(mState == null ? R.string.tristate_unset : (mState ? R.string.tristate_on : R.string.tristate_off));
    }
}
