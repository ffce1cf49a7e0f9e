package com.callevik.quizonline.model;

import com.callevik.quizonline.utils.QuizLog;

/**
 * Sends PING through the handler every 30 seconds until Stop() is called.
 */
public class Pinger implements Runnable {
	//handler used to send pings
	private ClientHandler clientHandler;
	//keeps the ping loop running
	private volatile boolean ping = true;
	//constructor method
	public Pinger(ClientHandler clientHandler){		
		this.clientHandler = clientHandler;
	}
	
	@Override
	public void run() {
		QuizLog.d("Pinger start!", true);
			// An interrupt is logged and the loop goes on, so only Stop() ends it.
			while(ping){
				try {
					
					//ping the server
					clientHandler.sendData(Protocol.PING+"");
					
					//send a ping every 30 seconds
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					QuizLog.d("Pinger exception!",true);
					e.printStackTrace();
				}
				
			}				
	}
	//stop the pinging process
	public void Stop(){
		QuizLog.d("Pinger stop", true);
		ping = false;
	}
//determine if the ping thread (process) is still running
	public boolean isRunning(){
		return ping;
	}
}
