/*
 * Parses one association group from JSON into its endpoints, id, capacity and member node ids,
 * with every key optional. A single try covers all reads, so a failure keeps any endpoints or
 * nodes already appended and leaves later fields at their defaults.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group{
	public ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
	public int group_id;
	public int max_nodes_supported = 0 ; 
	public ArrayList<Integer> nodes = new ArrayList<Integer>();
	
	public Group(){
	}
	
	/**
	 * "endpoints" is read first, so a malformed endpoint entry leaves group_id and
	 * max_nodes_supported at 0 as well as cutting the endpoint list short.
	 */
	public Group(JSONObject group_info){
		try{
			if( group_info.has("endpoints") ) {JSONArray endpoints_JSONArray = group_info.getJSONArray("endpoints");
   			for(int i = 0;i < endpoints_JSONArray.length(); i ++){
   				Endpoint endpoint = new Endpoint(endpoints_JSONArray.getJSONObject(i));
   				endpoints.add(endpoint);
   			}
   		}
   		if( group_info.has("group_id") ) group_id = group_info.getInt("group_id");
   		if( group_info.has("max_nodes_supported") ) max_nodes_supported = group_info.getInt("max_nodes_supported");
   		if( group_info.has("nodes") ) {JSONArray nodes_JSONArray = group_info.getJSONArray("nodes");
   			for(int i = 0;i < nodes_JSONArray.length(); i ++){
   				// Each element must be readable as an int, or the loop stops with the ids
   				// collected so far.
   				nodes.add(nodes_JSONArray.getInt(i));
   		}}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
