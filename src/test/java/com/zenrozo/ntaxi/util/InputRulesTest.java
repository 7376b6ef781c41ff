/*
 * Checks two input rules under Robolectric: a NewMaskedWatcher on a real EditText, which moves
 * between a ten-digit and an eleven-digit phone mask as digits are typed and deleted, and the
 * check-digit test of ValidaCPF.isCPF.
 */
package com.zenrozo.ntaxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.zenrozo.ntaxi.util.mask.NewMaskedWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputRulesTest {

    /** As SignupActivity sets it up: masks sorted, then the watcher on the phone field. */
    @Test
    public void phoneMaskFollowsTheNumberOfDigits() {
        ArrayList<String> masks = new ArrayList<String>(Arrays.asList("(##) #####-####", "(##) ####-####"));
        Collections.sort(masks, new ArrayComparator());
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        phone.addTextChangedListener(new NewMaskedWatcher(masks));
        // Appending one digit at a time makes the watcher reformat after every keystroke, as it
        // would while someone types.
        for (char c : "1123456789".toCharArray())
            phone.append(String.valueOf(c));
        assertEquals("(11) 2345-6789", phone.getText().toString());
        phone.append("0");
        // The eleventh digit switches to the longer mask, so the hyphen moves one place to the
        // right.
        assertEquals("(11) 23456-7890", phone.getText().toString());
        // Deleting the last six characters, "6-7890", leaves six digits, which are shown as a
        // partial mask without the hyphen.
        phone.getText().delete(phone.length() - 6, phone.length());
        assertEquals("(11) 2345", phone.getText().toString());
    }

    @Test
    public void cpfCheckDigits() {
        assertTrue(ValidaCPF.isCPF("52998224725"));
        assertFalse(ValidaCPF.isCPF("52998224726"));
        // The check digits of this all-equal number work out, yet it is still expected to fail.
        assertFalse(ValidaCPF.isCPF("11111111111"));
    }
}
