/*
 * Checks that clicks step a TriStateButton from false to null, to true and back to false,
 * reporting each new state to its listener, with false shown as Off.
 */
package com.telsatia.view;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TriStateButtonTest {

    @Test
    public void clicksCycleThroughTheThreeStates() {
        TriStateButton button = new TriStateButton(RuntimeEnvironment.getApplication());
        final List<Boolean> states = new ArrayList<>();
        button.setOnStateChangedListener(new TriStateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(TriStateButton b, Boolean state) {
                states.add(state);
            }
        });
        // Setting the state in code does not call the listener, since the list holds just the
        // three clicked states.
        button.setBooleanState(false);
        assertEquals("Off", button.getText().toString());

        button.performClick();
        button.performClick();
        button.performClick();
        assertEquals(Arrays.asList(null, true, false), states);
        assertEquals("Off", button.getText().toString());
    }
}
