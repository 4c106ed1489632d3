/*
 * Parses a scanned code block into a list of GS1 DataBar application-identifier entries and
 * renders such lists as text. getDatabarInfo wraps the block in a DMSPayload and continues only
 * when its protocol contains "DATABAR". It then sends the payload value to the native
 * databarHelper and parses the returned JSON with parseJson. It returns null when the protocol
 * does not match, the native call returns null, the JSON is invalid or "AI_List" is empty.
 * getFormatted and getDescriptions turn a non-null list into a compact or a verbose string.
 */
package com.talbemex.dms.utils;

import android.util.Log;

import com.talbemex.dms.DMSPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper information of databar code .
 * 
 */
public class DMDatabarInfo {

    private String AI;          /*Application identifiers */
	private String Description; /*Description of the AI */
	private String Value;       /*Value corresponding to the AI*/ 
	private String cpmPath;

	static final String TAG = DMDatabarInfo.class.getName();

	/**
	 * Runs once when the class loads, so the DMSUtils library is bound before databarHelper is
	 * first called.
	 */
	static
	{
		System.loadLibrary("DMSUtils");
	}

	public String getAI() {
		return  AI;
	}
	
	public String getValue() {
		return Value;
	}

	public String getAIDescription() {
		return Description;
	}
    
	/**
	 * Get the descriptions of ArrayList<DMDatabarInfo>
	 */
	public static String getDescriptions(List<DMDatabarInfo> result) {
		// result must be non-null, because describe calls size() on it.
		return describe(result);
	}
	
	/**
	 * The formatted output of ArrayList<DMDatabarInfo>
	 */
	public static String getFormatted(List<DMDatabarInfo> result)
	{
		StringBuilder b = new StringBuilder();
		
		// An empty list yields "". For example, entries ("01","0950") and ("17","2512") give
		// "(01)0950(17)2512".
		if (result.size() > 0)
		{
			for(DMDatabarInfo info : result)
			{
				b.append(String.format("(%s)%s", info.AI, info.Value));
			}
		}
		
		return b.toString();
	}
	
	/**
	 * Parse databar information from the scanned code block
	 */
	public static List<DMDatabarInfo> getDatabarInfo(String codeBlock)
    {
    	List<DMDatabarInfo>  info = null;
    	
    	DMSPayload payload = new DMSPayload(codeBlock);
    	
    	if (payload != null && payload.getProtocol().contains("DATABAR"))
    	{
    		// The native code returns JSON with an "AI_List" array whose objects carry "AI",
    		// "Description" and "Value" strings, as parseJson expects.
    		String json = databarHelper(payload.getValue());//get the info from native
    		if (json != null)
    			info = parseJson(json);
    	}

    	return info;
    }

	
	/*
	 * return the full information of the DMDatabarInfo
	 */
	private static String describe(List<DMDatabarInfo> result)
	{
		StringBuilder b = new StringBuilder();
		
		if (result.size() > 0)
		{
			// The wrapper text is added only for a non-empty list, so an empty list gives "".
			b.append("DMDatabarInfo ( ");
			
			for(DMDatabarInfo info : result)
			{
				b.append(String.format("(AI: %s Value: %s Description: %s) ", 
						info.AI, info.Value, info.Description));
			}
			
			b.append(" )");
		}
		return b.toString();
	}
	
	private DMDatabarInfo(String AI, String Description, String Value)
    {
        this.AI = AI;
        this.Description = Description;
        this.Value = Value;
    }

    private static List<DMDatabarInfo> parseJson(String json)
    {
    	ArrayList<DMDatabarInfo> infoList = null;

    	try {
			JSONObject jsonObj = new JSONObject(json);

			JSONArray jsonInfoArr = jsonObj.getJSONArray("AI_List");
			// An empty array leaves infoList null, so callers get null rather than an empty list.
			if (jsonInfoArr.length() > 0)
			{
				infoList = new ArrayList<>();
				for(int i=0; i< jsonInfoArr.length(); i++)
				{
					JSONObject jsonInfo = jsonInfoArr.getJSONObject(i);
					// A missing key in any entry throws JSONException, which discards the whole
					// list, not just that entry.
					String aiInfo = jsonInfo.getString("AI");
					
					String descriptionInfo = jsonInfo.getString("Description");
					String valueInfo = jsonInfo.getString("Value");
					
					DMDatabarInfo info = new DMDatabarInfo(aiInfo, descriptionInfo, valueInfo);
				    infoList.add(info);
					
				}
			}
		} catch (JSONException e) {
			Log.d(TAG,"Invalid json format: " + json);
			// Any malformed input, such as a missing "AI_List", ends with a null result after the
			// input is logged.
			infoList = null;
		}

    	return infoList;
    }
	
	private static native String databarHelper(String dl);

}
