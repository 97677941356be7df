/*
 * Base for analytics descriptors built from a token. The constructor keeps the raw token, splits
 * it on ';' and passes the parts to the subclass parse. That parse may call parseOldAF or
 * parseNewAF to set afName and afParams. toString gives back the raw token.
 */
package com.cybetec.model.template.analytics;

import java.util.HashMap;
import java.util.Map;

public abstract class AnalyticsInfo
	{

	public String token;

	public Map<String, String> afParams;

    public String afName;

	public AnalyticsInfo(String token)
		{
		this.token = token;
		// parse runs during this constructor, before subclass field initializers. Any initializer
		// added to a subclass field would overwrite what parse set.
		parse(token.split(";"));
		}
	
	protected abstract void parse(String[] parts);

    protected void parseOldAF(String afNameStr, String afParamsStr) {
        // afName stays null here, and the map holds a single entry keyed by the name.
        afParams = new HashMap<String, String>();
        afParams.put(afNameStr, afParamsStr);
    }

    protected void parseNewAF(String afNameStr) {
        afName = afNameStr;

        // Format: name:key1=value1,key2=value2
        if (afName != null && afName.contains(":")) {
            // For "buy:item=7,qty=2", afName becomes "buy" and the map holds item→7 and qty→2.
            // Requires text after the colon and an '=' in every pair.
            String[] afStrs = afName.split(":");
            afName = afStrs[0];

            String[] afParamsStrs = afStrs[1].split(",");
            afParams = new HashMap<String, String>();
            for (String paramsStr : afParamsStrs) {
                String[] nameVal = paramsStr.split("=");
                // A repeated key keeps its last value. Text after a second '=' in one pair is
                // dropped.
                afParams.put(nameVal[0], nameVal[1]);
            }
        }
    }

	@Override
	public String toString()
		{
		return token;
		}
	}
