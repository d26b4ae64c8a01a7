/*
 * A WebSocket client that sends one login request, built from this machine's OS properties and the
 * client's revision numbers, as soon as the connection opens, then prints received messages and
 * close events to standard output. main uses the draft constructor, so no account id is set and
 * the login carries a null id.
 */
package com.valrodor.live.client.test;

import com.valrodor.live.client.model.ClientRequest;
import com.valrodor.live.client.view.ThinClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;

public class ExampleClient extends WebSocketClient
{
	private Long userAccountId;
	
	public ExampleClient(URI serverUri, Draft draft)
	{
		super(serverUri, draft);
	}

	public ExampleClient(URI serverURI, Long userAccountId)
	{
		super(serverURI);
		this.setUserAccountId(userAccountId); 
	}

	@Override
	public void onOpen(ServerHandshake handshakedata)
	{
		System.out.println("opened connection");

		try
		{
			// Version is major.two-digit minor.three-digit build, so 1, 2 and 7 give 1.02.007; the
			// OS part joins name, version and architecture with pipes.
			send(ClientRequest.getLoginRequest("thin-client", String.format("%s|%s|%s", System.getProperty("os.name"),
							System.getProperty("os.version"), System.getProperty("os.arch")), String.format("%d.%02d.%03d", ThinClient.MAJOR_REV, ThinClient.MINOR_REV, ThinClient.BUILD_NUMBER), ClientRequest.LOGIN_CMD, this.getUserAccountId()));
		}
		catch (NotYetConnectedException ncx)
		{
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onMessage(String message)
	{
		System.out.println("received: " + message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote)
	{
		System.out.println("Connection closed by " + (remote ? "remote peer" : "us"));
	}

	@Override
	public void onError(Exception ex)
	{
		ex.printStackTrace();
	}

	public static void main(String[] args) throws URISyntaxException
	{
		// connect starts the connection on its own thread, and the login is sent later from
		// onOpen.
		ExampleClient c = new ExampleClient(new URI("ws://localhost:8887"), new Draft_10());
		c.connect();
	}

	public Long getUserAccountId()
	{
		return userAccountId;
	}

	public void setUserAccountId(Long userAccountId)
	{
		this.userAccountId = userAccountId;
	}
}
