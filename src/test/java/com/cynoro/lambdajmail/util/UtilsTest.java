package com.cynoro.lambdajmail.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void checksEveryAddressOfTheList() {
		assertTrue(Utils.isValidEmailAddress("one@example.com, two.three@mail.example.org ,four@example.com"));
		assertFalse(Utils.isValidEmailAddress("one@example.com, bad, two@example.com"));
		// Each rule: an @, no leading dot, a dot after the @, then the strict parse.
		assertFalse(Utils.isValidEmailAddress("one.example.com"));
		assertFalse(Utils.isValidEmailAddress(".one@example.com"));
		assertFalse(Utils.isValidEmailAddress("one.two@example"));
		assertFalse(Utils.isValidEmailAddress("one@two@example.com"));
	}

}
