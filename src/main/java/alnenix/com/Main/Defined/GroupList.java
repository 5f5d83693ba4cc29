/*
 * Parses one association group's id, capacity and associated node ids from optional JSON keys.
 */
package alnenix.com.Main.Defined;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupList{
	public int group_id;
	public int max_supported_nodes;
	public ArrayList<Integer> associated_node_id = new ArrayList<Integer>();
	
	public GroupList(){
	}
	
	/**
	 * Keys are read in a fixed order inside one try, so a bad node-id element keeps the ids
	 * appended before it and the two ints already set.
	 */
	public GroupList(JSONObject grouplist_info){
		try{
   		if( grouplist_info.has("group_id") ) group_id = grouplist_info.getInt("group_id");
   		if( grouplist_info.has("max_supported_nodes") ) max_supported_nodes = grouplist_info.getInt("max_supported_nodes");
   		if( grouplist_info.has("associated_node_id")){JSONArray associated_node_id_JSONArray = grouplist_info.getJSONArray("associated_node_id");
   			for(int i = 0;i < associated_node_id_JSONArray.length(); i ++){
   				associated_node_id.add(associated_node_id_JSONArray.getInt(i));
   		}}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
