/*
 * Describes a screen view. parse takes the first ';' part as the screen name, passes a second part
 * alone to parseNewAF, and passes the second and third parts to parseOldAF.
 */
package com.cybetec.model.template.analytics;

public class AnalyticsScreenInfo extends AnalyticsInfo
	{

	public String screen;

	private AnalyticsScreenInfo(String token)
		{
		super(token);
		}

	@Override
	protected void parse(String[] parts) {
		if (parts.length > 0) {
            screen = parts[0];
            if (parts.length == 2){
                parseNewAF(parts[1]);
            } else if (parts.length == 3){
                parseOldAF(parts[1], parts[2]);
            }
		}
		
	}

	public static AnalyticsScreenInfo create(String token)
		{
		// A null token returns null instead of being split.
		return token != null ? new AnalyticsScreenInfo(token) : null;
		}

	}
