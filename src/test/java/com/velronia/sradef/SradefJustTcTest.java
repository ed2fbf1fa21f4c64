package com.velronia.sradef;

import static com.velronia.sradef.SradefTestServer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** BootLoader.justTc: starts only Tomcat (no system-property file), serves the mapped operations and returns. */
public class SradefJustTcTest {

	@Test
	public void justTcServesWithoutTheRestOfTheStartup() throws Exception {
		// Set before start; the server starts once per JVM, so this counts only if no other test
		// started it first.
		onlyTomcat = true;
		SradefTestServer.start();
		assertTrue(get(client(), "/app?operation=echo&text=tc").body().contains("text=tc"));
		assertTrue(get(client(), "/app?operation=vLogs").body().contains("name=\"pwd\""));
		// Stays unset because justTc skips the system-property file.
		assertNull(System.getProperty("change.operator.2.viewpage"));
		assertTrue(get(client(), "/index.htm").body().contains("<h1>Welcome</h1>"));
	}
}
