/*
 * Unit tests of the AppUtils input checks, each with one accepted and one rejected value.
 */
package com.veltalia.online.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the register, password and contract forms run before sending. */
public class AppUtilsTest {

    @Test
    public void phoneNumber() {
        assertTrue(AppUtils.isPhoneNumber("13812345678"));
        // Ten digits, one short, is rejected.
        assertFalse(AppUtils.isPhoneNumber("1381234567"));
    }

    @Test
    public void password() {
        assertTrue(AppUtils.isValidPassword("abc12345"));
        assertFalse(AppUtils.isValidPassword("abcdefgh"));
    }

    @Test
    public void idCard() {
        assertTrue(AppUtils.isValidIdCard("11010519491231002X"));
        // Differs from the valid number only in its last character, so length and digits alone are
        // not what is checked.
        assertFalse(AppUtils.isValidIdCard("110105194912310021"));
    }
}
