/*
 * Describes an analytics event whose fields come from the ';' parts of its token, filled in order.
 * A fourth part sets gaValue. With exactly four parts, that part goes to parseNewAF; with exactly
 * five, parts four and five go to parseOldAF.
 */
package com.cybetec.model.template.analytics;

public class AnalyticsEventInfo extends AnalyticsInfo
	{

	public String category;

	public String action;

	public String label;

	public String gaValue;

	private AnalyticsEventInfo(String token)
		{
		super(token);
		}

	@Override
	protected void parse(String[] parts) {
		// split drops trailing empty parts, so "c;a;;" yields one entry for each of c and a only.
		// The label and later fields then stay null.
		if (parts.length > 0) {
            category = parts[0];
            if (parts.length > 1) {
                action = parts[1];
                if (parts.length > 2) {
                    label = parts[2];
                    if (parts.length > 3) {
                        gaValue = parts[2];
                        if (parts.length == 4) {
                            parseNewAF(parts[3]);
                        } else if (parts.length == 5){
                            parseOldAF(parts[3], parts[4]);
                        }
                    }
                }
            }
		}
		
	}

	public static AnalyticsEventInfo create(String token)
		{
		// A null token yields null rather than reaching the constructor, which would split it.
		return token != null ? new AnalyticsEventInfo(token) : null;
		}

	}
