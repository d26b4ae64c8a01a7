package com.valrodor.live.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The start loads messages_en, messages_it or messages_de by the user's language: each must hold every key
 */
public class LanguageBundlesTest {

	@Test
	void italianAndGermanHoldEveryEnglishKey() {
		// The sets must be equal, so a translation with extra keys fails as well. TreeSet lists
		// the keys of a failure in sorted order.
		TreeSet<String> english = new TreeSet<String>(ResourceBundle.getBundle("resources/messages_en").keySet());
		assertEquals(english, new TreeSet<String>(ResourceBundle.getBundle("resources/messages_it").keySet()));
		assertEquals(english, new TreeSet<String>(ResourceBundle.getBundle("resources/messages_de").keySet()));
	}
}
