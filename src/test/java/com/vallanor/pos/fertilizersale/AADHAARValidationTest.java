package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AADHAARValidationTest {

    @Test
    public void validNumberPassesAndOneChangedDigitFails() {
        assertTrue(AADHAARValidation.validateVerhoeff("234567890124"));
        assertFalse(AADHAARValidation.validateVerhoeff("234567890125")); // check digit changed
        assertFalse(AADHAARValidation.validateVerhoeff("234567890134")); // another digit changed
        assertFalse(AADHAARValidation.validateVerhoeff("334567890124")); // first digit changed
    }
}
