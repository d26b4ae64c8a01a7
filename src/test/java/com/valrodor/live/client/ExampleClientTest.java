/*
 * Starts a WebSocket server on port 8887, runs ExampleClient's main and expects its clogin message
 * to name the agent thin-client.
 */
package com.valrodor.live.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valrodor.live.client.test.ExampleClient;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * test/ExampleClient against a WebSocket server on ws://localhost:8887
 */
@Order(3)
public class ExampleClientTest {

	@Test
	void exampleClientConnectsAndLogsIn() throws Exception {
		// The constructor starts the server and sleeps 300 ms before main runs.
		TestPeers.Server server = new TestPeers.Server(8887);
		ExampleClient.main(new String[0]);
		assertEquals("thin-client", server.await(m -> m.optString("cmd").equals("clogin"), 10).getString("agent"));
	}
}
