/*
 * Reads the record flag, server IP and port from a record element using MModel's static helpers.
 * If any step fails, all three fields are reset to their defaults.
 */
package com.ixnodor.agent.app.conf;

import org.w3c.dom.Node;

/**
 * 该类支持的xml格式
 * 
 *         <code>
 * <record>
 * 	<record>false</record>
 * 	<serverIP>127.0.0.1</serverIP>
 * 	<serverPort>22</serverPort>
 * </record>
 * </code>
 */

public class MRecordInfo  {
	
	public boolean isRecord = false;
	public String server_ip = "";
	public int server_port = 2000;
	
	public void parse(Node recordNode) {
		if (null == recordNode){
			return;
		}
		
		try{
			// A missing element gives null, which Boolean.valueOf turns into false.
			isRecord=Boolean.valueOf(MModel.getContent(recordNode, "record"));
			server_ip=MModel.getContent(recordNode, "serverIP");
			// A missing or non-numeric port throws, so the catch also undoes the flag and IP
			// already set.
			server_port=Integer.valueOf(MModel.getContent(recordNode, "serverPort"));
		}catch(Exception e){
			e.printStackTrace();
			isRecord = false;
			server_ip = "";
			server_port = 2000;
		}
	}
}
