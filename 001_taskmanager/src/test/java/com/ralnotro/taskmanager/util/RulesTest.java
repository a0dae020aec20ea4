/*
 * Checks small rules: the wording of process and service counts, how excluded names are stored in
 * the listExceptions preference and read back, and how ProcessesBuilder in the utils package
 * matches excluded names against processes.
 */
package com.ralnotro.taskmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.utils.ProcessesBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void countsWording() {
		// Only a count of 1 takes the singular; 0 and 3 take the plural.
		assertEquals("1 process", Utils.getFormattedCountProcesses(1));
		assertEquals("3 processes", Utils.getFormattedCountProcesses(3));
		assertEquals("1 service", Utils.getFormattedCountServices(1));
		assertEquals("0 services", Utils.getFormattedCountServices(0));
	}

	@Test
	public void excludedNamesRoundTripThroughThePreference() {
		PreferenceManager.getDefaultSharedPreferences(Application.getContext()).edit().putString("listExceptions", "  com.b  com.a ").commit();
		// Clearing the cached sExcluded makes getExcludedNames parse the preference again; surplus
		// spaces fall away and the order is kept.
		ReflectionHelpers.setStaticField(Collector.class, "sExcluded", null);
		assertEquals(List.of("com.b", "com.a"), Collector.getExcludedNames());

		Collector.addExcluded("com.c");
		// addExcluded appends to the preference, with names separated by single spaces.
		assertEquals("com.b com.a com.c", PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getString("listExceptions", null));
		ReflectionHelpers.setStaticField(Collector.class, "sExcluded", null);
		assertEquals(List.of("com.b", "com.a", "com.c"), Collector.getExcludedNames());
	}

	@Test
	public void earlierVersionExcludesAnAppWithItsSubProcesses() {
		ProcessesBuilder.addExcluded(Application.getContext(), "com.example.mail");
		// An excluded package also covers its ':'-suffixed processes, but not a shorter name that
		// it merely starts with.
		assertTrue(ProcessesBuilder.isExcluded(Application.getContext(), "com.example.mail:remote"));
		assertFalse(ProcessesBuilder.isExcluded(Application.getContext(), "com.example"));
	}
}
