/*
 * WebSocket client that sends a login on open and reads JSON messages from the server. A message
 * is accepted only if its cm_id matches the first one seen; any other value goes to guid-change
 * listeners. A successful login reply stores the account id, and "command" messages become
 * ServerRequest objects for command listeners. A close is turned into a synthetic disconnect
 * command. Outbound heartbeat, keep-alive and bridge setup messages are built by ClientResponse
 * and stamped with the stored account id. The listener lists are copy-on-write, so they can change
 * while socket callbacks iterate them.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.ClientRequest;
import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Base64;
import org.json.JSONObject;

public class WSClient extends WebSocketClient{

	private List<CommandReceivedListener> listeners = null;
	private List<GuidChangeListener> guidChangeListeners = null;
	private List<ConnectionListener> connectionListeners = null;
		
	/**
	 * Written on the socket thread after a successful login reply and read by the send methods
	 * from other threads.
	 */
	private volatile Long userAccountId= null;
	/**
	 * The first non-null cm_id received. Later messages must carry the same value to be handled.
	 */
	private String guid = null;
	
    public WSClient( URI serverUri, Draft draft, Long userAccountId ) {
        super( serverUri, draft );
        this.setUserAccountId(userAccountId);
        
        listeners = new CopyOnWriteArrayList<CommandReceivedListener>();
        guidChangeListeners = new CopyOnWriteArrayList<GuidChangeListener>();
        connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    }

    @Override
    public void onClose( int code, String reason, boolean remote ) {            
    	 // Command listeners learn of the disconnect through the same path as server commands, as
    	 // a ServerRequest carrying only the DisconnectedEvent id.
    	 close();
         ServerRequest deviceCommand = new ServerRequest();
         deviceCommand.setUserCommandId(Enumerations.ServerCommand.DisconnectedEvent.getValue());
         notifyListeners(deviceCommand);
                         
         // A close with NEVER_CONNECTED also tells connection listeners the attempt failed.
         if(code == CloseFrame.NEVER_CONNECTED){
        	 for(ConnectionListener listener : connectionListeners){
        		listener.notifyConnectionFailed();
             }
         	return;
         }
         
    }

    @Override
    public void onError( Exception ex ) {
        ex.printStackTrace();        
    }

    @Override
    public void onMessage( String message ) { 
    	
    	try{     
	    	System.out.println("received message: " + message);
	    	
	        JSONObject json = new JSONObject(message);
	        
	        // Example: the first message has cm_id "a", so guid becomes "a" and the message is
	        // handled. A later message with "b" notifies listeners with "b" and is dropped, while
	        // guid stays "a". A message with no cm_id is always dropped, with listeners told null.
	        String guid = json.isNull("cm_id") ? null :json.getString("cm_id");
	        if(getGuid() == null)
	        	setGuid(guid);
	        
	        if(guid == null || !guid.equals(getGuid())){
	        	notifyGuidChangeListeners(guid);
	        	return;
	        }
	        
	        
	        if(!json.isNull("cmd") && json.getString("cmd").equals(ClientRequest.LOGIN_CMD)) {
	        	// Only when the first decoded byte of status is 0 is user_id stored. Either way
	        	// the login reply goes no further.
	        	byte[] status = Base64.decode(json.getString("status"));
	        	if(status != null && status.length > 0 && status[0] == 0){
	        		setUserAccountId(json.getLong("user_id"));
	        	}
	        	return;
	        }
    		 
    		// Any other cmd, or none, is ignored. Malformed JSON or missing keys are printed and
    		// the message is dropped.
    		if(!json.isNull("cmd") && json.getString("cmd").equals("command") ) {        				     
    			ServerRequest deviceCommand = new ServerRequest(json);
    			notifyListeners(deviceCommand);
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void notifyGuidChangeListeners(String guid){
   	 for(GuidChangeListener l : guidChangeListeners){
   		l.notifyGuidChange(guid);
        }
   }

    @Override
    public void onOpen( ServerHandshake handshake ) {
    	// Connection listeners hear of the open before the login is sent.
    	for(ConnectionListener listener : connectionListeners){
    		listener.notifyConnectionOpened();
        }
    	
    	try{    
	         // Sends the client kind, an "os.name|os.version|os.arch" string, and a version such
	         // as "1.02.003" for revisions 1, 2 and 3. The account id may still be null on a first
	         // connect. Any send failure is discarded.
	         send(ClientRequest.getLoginRequest("thin-client",
	        		 String.format("%s|%s|%s",System.getProperty("os.name"),System.getProperty("os.version"),System.getProperty("os.arch")),
        		 	String.format("%d.%02d.%03d", ThinClient.MAJOR_REV, ThinClient.MINOR_REV, ThinClient.BUILD_NUMBER),
        		 	ClientRequest.LOGIN_CMD, getUserAccountId()));
	     }
    	catch (NotYetConnectedException ex) {
		}
    	catch (Exception ex) {
		}
    }
    
    public void addGuidChangeListener(GuidChangeListener listener){
    	
    	try{
    		if(guidChangeListeners != null )
    			guidChangeListeners.add(listener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    public void removeGuidChangeListener(GuidChangeListener listener){
    	
    	try{
    		// Removing a listener that was never added does nothing.
    		if(guidChangeListeners != null && guidChangeListeners.contains(listener))
    			guidChangeListeners.remove(listener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    public void addListener(CommandReceivedListener listener){
    	
    	try{
    		if(listeners != null )
    			listeners.add(listener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    public void removeListener(CommandReceivedListener listener){
    	
    	try{
    		if(listeners != null && listeners.contains(listener))
    			listeners.remove(listener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    public void addConnectionListener(ConnectionListener connectionListener){
    	
    	try{
    		if(connectionListeners != null )
    			connectionListeners.add(connectionListener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    public void removeConnectionListener(ConnectionListener connectionListener){
    	
    	try{
    		if(connectionListeners != null && connectionListeners.contains(connectionListener))
    			connectionListeners.remove(connectionListener);
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    private void notifyListeners(ServerRequest deviceCommand){
    	
    	try{
    		 // The try wraps the whole loop, so an exception from one listener ends delivery of
    		 // that command to the listeners after it.
    		 for(CommandReceivedListener listener : listeners){
    			 listener.commandReceived(deviceCommand);
             }
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Like the other send methods, it stamps the current account id and discards any exception. A
     * message sent while the socket is not open is lost without notice.
     */
    public void sendRadionHeartbeatMessage(boolean connected){
    	
    	try{    

	        send(
	        		ClientResponse.getClientRadionHeartbeat(getUserAccountId(), connected)
	        );
    	}
    	catch (Exception ex) {
		}
    }
    
    public void sendBridgeHeartbeatMessage(boolean connected){
    	
    	try{    

    		send(
    				ClientResponse.getClientBridgeHeartbeat(getUserAccountId(), connected)
	        );
    	}
    	catch (Exception ex) {
		}
    }
    
    public void sendKeepAliveMessage(){
    	
    	try{    

	        send(
	        		ClientResponse.getClientKeepAlive(getUserAccountId()) 
	        );
    	}
    	catch (Exception ex) {
		}
    }
    
    public void sendBridgeSetupInitMessage(String bridgeSerialNumber, boolean success){
    	
    	try{    

	        send(
	        		ClientResponse.getBridgeSetupInitMessageForSetup(getUserAccountId(), bridgeSerialNumber, success) 
	        );
    	}
    	catch (Exception ex) {
		}
    }
    
    public void sendBridgeReconnectMessageForSetup(String bridgeSerialNumber, boolean connected){
    	
    	try{    

	        send(
	        		ClientResponse.getBridgeReconnectMessageForSetup(getUserAccountId(), bridgeSerialNumber, connected) 
	        );
    	}
    	catch (Exception ex) {
		}
    }

	public Long getUserAccountId() {
		return userAccountId;
	}

	public void setUserAccountId(Long userAccountId) {
		this.userAccountId = userAccountId;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Besides onMessage's first-cm_id assignment, setting this changes which later messages are
	 * accepted.
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}
}
