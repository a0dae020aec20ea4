package com.ralnotro.taskmanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralnotro.taskmanager.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Kills.class)
public class ManagerTest {

	@Test
	public void killAllLeavesProtectedAndExcludedAlone() throws Exception {
		Device.processes("u0_a14 612 120 com.android.systemui", "u0_a35 812 120 com.example.mail",
				"u0_a35 815 120 com.example.mail:remote", "u0_a53 902 120 com.example.news");
		Collector.addExcluded("com.example.news");

		Manager.killAllProcesses(false, false);
		assertEquals(List.of("com.example.mail"), Device.Kills.KILLED);

		Device.Kills.KILLED.clear();
		Manager.killAllProcesses(false, true);
		assertEquals(List.of("com.example.mail", "com.example.news"), Device.Kills.KILLED);
	}

	static byte[] read(String data, String flag) throws Exception {
		return Manager.readUntilFlag(new ByteArrayInputStream(data.getBytes()), flag);
	}

	@Test
	public void readUntilFlag() throws Exception {
		assertArrayEquals("line 1\nline 2\n".getBytes(), read("line 1\nline 2\n--flag\nafter", "--flag"));
		// a partial match of the flag stays data
		assertArrayEquals("a --fl b\n".getBytes(), read("a --fl b\n--flag", "--flag"));
		assertArrayEquals("---".getBytes(), read("-----flag", "--flag"));
		assertThrows(EOFException.class, () -> read("no flag here", "--flag"));
	}
}
