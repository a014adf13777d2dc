/*
 * Plain data holder that groups a list of message chunk strings with a message id and a remote
 * party number.
 */
package com.selnevan.ello.ui.model;

import java.util.ArrayList;

public class ChunkMessageDetail {

	public ArrayList<String> chunkMessage;
	public int msg_id;
	public String remotePartyNumber;
	
}
