package com.valrodor.live.client.controller;

import com.valrodor.live.client.view.ThinClient;

public class ThinClientKeepAlive implements Runnable {

	/**
	 * Milliseconds. The first keep-alive is sent 45 seconds after start.
	 */
	private final long PULSE_RATE = 45000;
	private Thread t;
	private volatile boolean alive;
	
	/**
	 * Constructor
	 */
	public ThinClientKeepAlive() {
		this.setAlive(true);
		t = new Thread(this);
	}

	/**
	 * @return whether the keep alive loop is running
	 */
	public boolean isAlive() {
		return alive;
	}

	/**
	 * @param alive whether the keep alive loop should run
	 */
	private void setAlive(boolean alive) {
		this.alive = alive;
	}

	@Override
	public void run() {
		
		while (this.isAlive()) {
			try {
				Thread.sleep(PULSE_RATE);
				ThinClient.wsClient.sendKeepAliveMessage();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				break;
			} 
			
			
		}
	}

	/**
	 * Start timer
	 */
	public void start(){
		setAlive(true);
		// A Thread can be started only once, so calling start after stop throws
		// IllegalThreadStateException.
		t.start();
	}


	/**
	 * Stop timer
	 */
	public void stop(){
		this.setAlive(false);
		// The interrupt wakes the sleep, and run() exits on the InterruptedException. join waits
		// at most 100 ms.
		t.interrupt();

		try {
			t.join(100);
		} catch (Exception ex) {
		}
	}	

}
